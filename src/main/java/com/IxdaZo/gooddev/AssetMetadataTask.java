package com.IxdaZo.gooddev;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an asset file and hands them to the listener, null when they cannot be read.
 * The task closes the file.
 */
public class AssetMetadataTask extends BackgroundTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetMetadataTask(TrackInfoListener listener) { this.listener = listener; }

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				file.close();
			} catch (IOException e) {
				// Nothing is left to read from them.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
