package com.IxdaZo.gooddev;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URI and hands them to the listener, null when they
 * cannot be read.
 */
public class RemoteMetadataTask extends BackgroundTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public RemoteMetadataTask(TrackInfoListener listener) { this.listener = listener; }

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The form with headers is the one that reads network URIs.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to read from it.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
