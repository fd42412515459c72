package com.IxdaZo.gooddev;

/**
 * An audio screen whose playlist is kept by Audio487594_PlaylistManager. Its track info callbacks
 * are Audio487594$16 to $19.
 */
public class Audio487594 extends AudioPlaylistActivity {
	public Audio487594() {
		super(R.string.Audio487594_activity_title,
				new int[] {R.array.Audio487594_track_files, R.array.Audio487594_track_titles,
						R.array.Audio487594_track_descriptions, R.array.Audio487594_track_types},
				R.layout.audio_list_row_audio487594, "Audio487594/playlist_487594", "Audio487594_playlist.json",
				Audio487594_PlaylistManager.class, Audio487594_PlaylistManager.getActionPrefix(),
				Audio487594_PlaylistManager.EXTRA_FILENAME);
	}

	@Override
	Playlist getManagerPlaylist() { return Audio487594_PlaylistManager.getCurrentPlaylist(); }
	@Override
	void setManagerPlaylist(Playlist playlist) { Audio487594_PlaylistManager.setCurrentPlaylist(playlist); }
	@Override
	MetadataFetchTask.PlaylistListener newStreamInfoListener(AudioItem item) { return new Audio487594$16(this, item); }
	@Override
	TrackInfoListener newFileInfoListener(AudioItem item) { return new Audio487594$17(this, item); }
	@Override
	Runnable newTitleOnlyRunnable(AudioItem item) { return new Audio487594$18(this, item); }
	@Override
	Runnable newUnableToGetTrackInfoRunnable() { return new Audio487594$19(this); }
}
