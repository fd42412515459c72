package com.IxdaZo.gooddev;

import android.content.Context;

/**
 * The podcast settings: how remote tracks are played.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {}

	public static PlaybackType getPlaybackType(Context context) {
		return PlaybackType.STREAM;
	}
}
