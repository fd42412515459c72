package com.IxdaZo.gooddev;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
	/**
	 * Where the track comes from. The names are the track types of the resource arrays in lower
	 * case, for example "asset".
	 */
	public enum Source {
		ASSET,
		REMOTE,
		LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/**
	 * A remote file or stream, whose URI can be shared.
	 */
	public boolean isLink() {
		return source != Source.ASSET;
	}

	/**
	 * Only remote files can be downloaded into the cache.
	 */
	public boolean isDownloadable() {
		return source == Source.REMOTE;
	}

	public boolean sameAs(AudioItem other) {
		return areSame(this, other);
	}

	/**
	 * Two items are the same track when source and URI agree.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		return a.source == b.source && a.uri != null && a.uri.equals(b.uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.ASSET);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
