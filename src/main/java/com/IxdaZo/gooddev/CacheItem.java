package com.IxdaZo.gooddev;

/**
 * The cache entry of one URI: its status, the name of its file in the cache folder, whether that
 * file is kept (cached), and the stored playback progress.
 */
public class CacheItem {
	public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

	public CacheStatus status = CacheStatus.NONE;
	public boolean persistent;
	public String fileName;
	public int progress;

	public static CacheItem empty() { return new CacheItem(); }
}
