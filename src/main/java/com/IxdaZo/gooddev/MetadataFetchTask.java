package com.IxdaZo.gooddev;

/**
 * Asks a stream's server for its status page. SKELETON.
 */
public class MetadataFetchTask extends BackgroundTask<String, ShoutcastInfo> {
	public interface PlaylistListener {
		void onPlaylistLoaded(ShoutcastInfo info);

		void onPlaylistError(String uri, int responseCode);
	}

	private final PlaylistListener listener;

	public MetadataFetchTask(PlaylistListener listener) { this.listener = listener; }

	@Override
	protected ShoutcastInfo doInBackground(String... uris) { return null; }
}
