package com.IxdaZo.gooddev;

/**
 * A component that reports the cache status of its entries.
 */
public interface CacheStatusReporter {
	interface StatusCallback {
		void onStatusChanged(String file, CacheItem.CacheStatus status);
	}
}
