package com.IxdaZo.gooddev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in the map of the cache file
 * AUDIO_CACHE_FILENAME, read from its file when it is not registered, saves that file and reports
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() { super("AudioCacheUpdater"); }

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.notification(this));
		String filename = intent.getStringExtra("com.example.gooddev.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.gooddev.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
				AudioCacheService.putCacheMap(filename, map);
			}
			map.setPath(key, intent.getStringExtra("com.example.gooddev.extra.PATH"));
			map.setPersistent(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			map.write(this, filename);
			result = "SAVED";
		} catch (IOException | JSONException | IllegalArgumentException e) {
		}
		Intent broadcast = new Intent("com.example.gooddev.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
