package com.IxdaZo.gooddev;

/**
 * An audio screen whose playlist is kept by Audio500873_PlaylistManager. Its track info callbacks
 * are Audio500873$16 to $19.
 */
public class Audio500873 extends AudioPlaylistActivity {
	public Audio500873() {
		super(R.string.Audio500873_activity_title,
				new int[] {R.array.Audio500873_track_files, R.array.Audio500873_track_titles,
						R.array.Audio500873_track_descriptions, R.array.Audio500873_track_types},
				R.layout.audio_list_row_audio500873, "Audio500873/playlist_500873", "Audio500873_playlist.json",
				Audio500873_PlaylistManager.class, Audio500873_PlaylistManager.getActionPrefix(),
				Audio500873_PlaylistManager.EXTRA_FILENAME);
	}

	@Override
	Playlist getManagerPlaylist() { return Audio500873_PlaylistManager.getCurrentPlaylist(); }
	@Override
	void setManagerPlaylist(Playlist playlist) { Audio500873_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override
	MetadataFetchTask.PlaylistListener newStreamInfoListener(AudioItem item) { return new Audio500873$16(this, item); }
	@Override
	TrackInfoListener newFileInfoListener(AudioItem item) { return new Audio500873$17(this, item); }
	@Override
	Runnable newTitleOnlyRunnable(AudioItem item) { return new Audio500873$18(this, item); }
	@Override
	Runnable newUnableToGetTrackInfoRunnable() { return new Audio500873$19(this); }
}
