package com.IxdaZo.gooddev;

/**
 * The cache settings. The app has no settings screen for them, so they are fixed: the cache is
 * on, its files go under the app's external files folder, and downloads left queued are not
 * started again by themselves.
 */
public final class CachePreferences {
	public static boolean isCacheEnabled() { return true; }
	public static boolean prefersExternalCacheFiles() { return true; }
	public static boolean prefersPersistCache() { return false; }
}
