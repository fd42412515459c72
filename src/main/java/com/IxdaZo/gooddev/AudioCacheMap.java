package com.IxdaZo.gooddev;

/**
 * The cache entries of one cache file, by URI. SKELETON.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public DeleteListener deleteListener;
	public MetadataRequest.StatusCallback statusListener;

	public AudioCacheMap(DeleteListener deleteListener) { this.deleteListener = deleteListener; }

	public boolean hasEntry(String key) { return false; }
	public CacheItem getItem(String key) { return CacheItem.empty(); }
	public boolean isCached(String key) { return false; }
	public String getPath(String key) { return ""; }
	public void setPath(String key, String path) {}
	public CacheItem.CacheStatus getStatus(String key) { return CacheItem.CacheStatus.NONE; }
	public void setStatus(String key, CacheItem.CacheStatus status) {}
	public void setPersistent(String key, boolean persistent) {}
	public void setProgress(String key, int progress) {}
	public String getCacheDir() { return ""; }
	public String createPath(String key) { return ""; }
	public void mergeFrom(AudioCacheMap other) {}
}
