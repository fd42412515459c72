package com.IxdaZo.gooddev;

/**
 * Reads the tags of a remote file. SKELETON.
 */
public class RemoteMetadataTask extends BackgroundTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public RemoteMetadataTask(TrackInfoListener listener) { this.listener = listener; }

	@Override
	protected TrackInfo doInBackground(String... uris) { return null; }
}
