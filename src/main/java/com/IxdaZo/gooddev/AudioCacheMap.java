package com.IxdaZo.gooddev;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, by URI. An entry's file lives in the app's cache folder and
 * is kept by name. A status change is told to the status listener; a kept file that is given up
 * while it still exists is deleted and the delete listener told.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * The cache folder of every map, set by init.
	 */
	private static volatile String cacheDir = "";

	public DeleteListener deleteListener;
	public CacheStatusReporter.StatusCallback statusListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) { this.deleteListener = deleteListener; }

	/**
	 * Picks the cache folder: under the app's external files folder when that is preferred and
	 * mounted, else under its cache folder.
	 */
	static void init(Context context) {
		File root = CachePreferences.prefersExternalCacheFiles() ? context.getExternalFilesDir(null) : null;
		cacheDir = new File((root != null) ? root : context.getCacheDir(), "audio_cache").getPath();
	}

	public boolean hasEntry(String key) { return (key != null) && items.containsKey(key); }

	/**
	 * The entry of the key, or an empty one.
	 */
	public CacheItem getItem(String key) {
		CacheItem item = (key != null) ? items.get(key) : null;
		return (item != null) ? item : CacheItem.empty();
	}

	/**
	 * True when the entry keeps its file.
	 */
	public boolean isCached(String key) { return getItem(key).persistent; }

	/**
	 * The path of the entry's file, "" when it has none. A key without an entry is taken as the
	 * name of a file in the cache folder, as the screen checks an entry's fileName.
	 */
	public String getPath(String key) {
		CacheItem item = (key != null) ? items.get(key) : null;
		String name = (item != null) ? item.fileName : key;
		return ((name != null) && (name.length() > 0)) ? new File(cacheDir, name).getPath() : "";
	}

	public void setPath(String key, String path) { item(key).fileName = new File(path).getName(); }

	public CacheItem.CacheStatus getStatus(String key) { return getItem(key).status; }

	public void setStatus(String key, CacheItem.CacheStatus status) {
		CacheItem item = item(key);
		if (item.status != status) {
			item.status = status;
			CacheStatusReporter.StatusCallback listener = statusListener;
			if (listener != null) listener.onStatusChanged(key, status);
		}
	}

	/**
	 * Giving up a kept file that still exists deletes it off the main thread.
	 */
	public void setPersistent(final String key, boolean persistent) {
		CacheItem item = item(key);
		final String path = getPath(key);
		if (item.persistent && !persistent && (path.length() > 0) && new File(path).exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onResult(boolean success) {
					DeleteListener listener = deleteListener;
					if (listener != null) listener.onDeleteResult(key, path, success);
				}
			}).execute(path);
		}
		item.persistent = persistent;
	}

	public void setProgress(String key, int progress) { item(key).progress = progress; }

	public String getCacheDir() { return cacheDir; }

	/**
	 * A path in the cache folder for the URI's download, the same for the same URI: a hash of the
	 * URI and its last path segment, such as "1a2b3c4d_remote.wav".
	 */
	public String createPath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "audio";
		return new File(cacheDir, String.format("%08x_%s", key.hashCode(), name)).getPath();
	}

	/**
	 * Takes in the other map's entries, which are the newer: an entry this map lacks is added; for
	 * a key in both, the other's status and progress win where set, and its file, with whether it
	 * is kept, wins when it names one.
	 */
	public void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem theirs = entry.getValue();
			CacheItem mine = items.get(entry.getKey());
			if (mine == null) {
				items.put(entry.getKey(), theirs);
				continue;
			}
			if (theirs.status != CacheItem.CacheStatus.NONE) mine.status = theirs.status;
			if (theirs.progress != 0) mine.progress = theirs.progress;
			if ((theirs.fileName != null) && (theirs.fileName.length() > 0)) {
				mine.fileName = theirs.fileName;
				mine.persistent = theirs.persistent;
			}
		}
	}

	/**
	 * Reads the map saved in the app's private file; FileNotFoundException when there is none.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(filename)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
		}
		JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONObject entry = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			item.status = CacheItem.CacheStatus.valueOf(entry.optString("status", "NONE"));
			item.fileName = entry.optString("file", null);
			item.persistent = entry.optBoolean("persistent");
			item.progress = entry.optInt("progress");
			map.items.put(key, item);
		}
		return map;
	}

	/**
	 * Saves the map to the app's private file.
	 */
	void write(Context context, String filename) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("file", item.fileName)
					.put("persistent", item.persistent).put("progress", item.progress));
		}
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
}
