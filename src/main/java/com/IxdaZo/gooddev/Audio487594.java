/*
 * Sets up one audio playlist screen on AudioPlaylistActivity and ties it to
 * Audio487594_PlaylistManager, whose current playlist it reads and writes through static methods.
 * Track info requests end in one of the nested callbacks. Each callback holds this screen, and the
 * item where one is given. The callbacks fill the screen's trackInfo fields and swap dialog 3 for
 * dialog 2, or show a toast when no info could be had.
 */
package com.IxdaZo.gooddev;

import android.widget.Toast;

/**
 * An audio screen whose playlist is kept by Audio487594_PlaylistManager. Its track info callbacks
 * are the nested classes below.
 */
public class Audio487594 extends AudioPlaylistActivity {
	/**
	 * Hands the base screen its title, four resource arrays (track files, titles, descriptions and
	 * types), the row layout, an asset path, a playlist file name, and the manager's class, action
	 * prefix and filename extra.
	 */
	public Audio487594() {
		super(R.string.Audio487594_activity_title,
				new int[] {R.array.Audio487594_track_files, R.array.Audio487594_track_titles,
						R.array.Audio487594_track_descriptions, R.array.Audio487594_track_types},
				R.layout.audio_list_row_audio487594, "Audio487594/playlist_487594", "Audio487594_playlist.json",
				Audio487594_PlaylistManager.class, Audio487594_PlaylistManager.getActionPrefix(),
				Audio487594_PlaylistManager.EXTRA_FILENAME);
	}

	/**
	 * The playlist is not kept on the screen; it is read from and written to the manager.
	 */
	@Override
	Playlist getManagerPlaylist() { return Audio487594_PlaylistManager.getCurrentPlaylist(); }
	@Override
	void setManagerPlaylist(Playlist playlist) { Audio487594_PlaylistManager.setCurrentPlaylist(playlist); }
	/**
	 * Each factory builds a fresh callback on every call.
	 */
	@Override
	MetadataFetchTask.StreamInfoListener newStreamInfoListener(AudioItem item) { return new StreamInfoListener(this, item); }
	@Override
	TrackInfoListener newFileInfoListener(AudioItem item) { return new FileInfoListener(this, item); }
	@Override
	Runnable newTitleOnlyRunnable(AudioItem item) { return new TitleOnlyRunnable(this, item); }
	@Override
	Runnable newUnableToGetTrackInfoRunnable() { return new UnableToGetTrackInfoRunnable(this); }

	/**
	 * Passes loaded stream info for its item back to the screen; errors only record the failing
	 * URI.
	 */
	static final class StreamInfoListener implements MetadataFetchTask.StreamInfoListener {
		final Audio487594 audio;
		final AudioItem item;

		StreamInfoListener(Audio487594 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onStreamInfoLoaded(ShoutcastInfo info) {
			audio.onMetadataLoaded(item, info);
		}

		@Override
		public final void onStreamInfoError(String uri, int responseCode) {
			// Only codes -3 and -1 record the URI; any other error code is ignored.
			if (responseCode == -3 || responseCode == -1) {
				audio.lastBadHtml = uri;
			}
		}
	}

	static final class FileInfoListener
			implements TrackInfoListener {
		final AudioItem item;
		final Audio487594 audio;

		FileInfoListener(Audio487594 audio, AudioItem audioItem) {
			this.audio = audio;
			item = audioItem;
		}

		/**
		 * Removes dialog 3 and clears backgroundTask and pendingTrack, then sets every trackInfo
		 * field before showDialog(2) runs. A null trackInfo, meaning the tags could not be read,
		 * gives "" for artist, album and year, while title and description still come from the
		 * item.
		 */
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			audio.removeDialog(3);
			audio.backgroundTask = null;
			audio.pendingTrack = null;
			this.audio.trackInfoTitle = this.item.title;
			if (trackInfo != null) {
				this.audio.trackInfoArtist = trackInfo.artist;
				this.audio.trackInfoAlbum = trackInfo.album;
				this.audio.trackInfoYear = trackInfo.year;
			} else {
				this.audio.trackInfoArtist = "";
				this.audio.trackInfoAlbum = "";
				this.audio.trackInfoYear = "";
			}
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = this.item.description;
			this.audio.trackInfoScrollY = 0;
			this.audio.showingTrackInfo = true;
			this.audio.showDialog(2);
		}

	}

	static final class TitleOnlyRunnable implements Runnable {
		final Audio487594 audio;
		final AudioItem item;

		TitleOnlyRunnable(Audio487594 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.backgroundTask = null;
			audio.pendingTrack = null;
			audio.trackInfoTitle = this.item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = this.item.description;
			this.audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			this.audio.showDialog(2);
		}

	}

	static final class UnableToGetTrackInfoRunnable
			implements Runnable {
		final Audio487594 audio;

		UnableToGetTrackInfoRunnable(Audio487594 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			this.audio.removeDialog(3);
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}
}
