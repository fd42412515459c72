package com.IxdaZo.gooddev;

/**
 * The cache settings. SKELETON.
 */
public final class CachePreferences {
	public static boolean isCacheEnabled() { return true; }
	public static boolean prefersExternalCacheFiles() { return true; }
	public static boolean prefersPersistCache() { return false; }
}
