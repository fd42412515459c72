package com.IxdaZo.gooddev;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset file. SKELETON.
 */
public class AssetMetadataTask extends BackgroundTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetMetadataTask(TrackInfoListener listener) { this.listener = listener; }

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) { return null; }
}
