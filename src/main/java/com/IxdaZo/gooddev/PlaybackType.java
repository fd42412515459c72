package com.IxdaZo.gooddev;

/**
 * How remote tracks are played: streamed, or downloaded to the cache first.
 */
public enum PlaybackType {
	STREAM,
	DOWNLOAD
}
