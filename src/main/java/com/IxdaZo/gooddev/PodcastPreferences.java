package com.IxdaZo.gooddev;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings: how remote tracks are played.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {}

	/**
	 * The playback type kept in the app's default preferences, STREAM when none is set.
	 */
	public static PlaybackType getPlaybackType(Context context) {
		return PlaybackType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("podcast_playback_type", PlaybackType.STREAM.name()));
	}
}
