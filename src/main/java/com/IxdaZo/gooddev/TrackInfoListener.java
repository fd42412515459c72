package com.IxdaZo.gooddev;

/**
 * Receives the tags read from a file, or null when they cannot be read.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
