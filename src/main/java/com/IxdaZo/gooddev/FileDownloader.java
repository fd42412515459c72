package com.IxdaZo.gooddev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URI to a file, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras. A CANCEL
 * stops the download of its URI that was requested before it.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.example.gooddev.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.example.gooddev.FileDownloader.broadcast.";
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * The time of the latest cancel by URI. It is static so that the instance running a download
	 * sees a cancel that another instance received.
	 */
	private static final Map<String, Long> cancels = new ConcurrentHashMap<>();

	public FileDownloader() { super("FileDownloader"); }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is noted at once, not behind the download it stops in the queue.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) noteCancel(intent);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			noteCancel(intent);
			return;
		}
		String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		if (isCancelled(intent)) {
			send(intent, "CANCELLED", null);
			return;
		}
		send(intent, "DOWNLOADING", null);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromURI).openConnection();
			String accept = intent.getStringExtra("com.example.gooddev.extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.gooddev.extra.UNACCEPTABLE_MIME_TYPES");
			String type = connection.getContentType();
			if ((connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					|| ((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim()))) {
				throw new IOException(fromURI);
			}
			long total = connection.getContentLengthLong();
			long done = 0;
			long lastProgress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (isCancelled(intent)) {
						out.close();
						file.delete();
						send(intent, "CANCELLED", null);
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					if ((now - lastProgress >= PROGRESS_INTERVAL_MILLIS) || (done == total)) {
						lastProgress = now;
						Intent progress = new Intent().putExtra("com.example.gooddev.extra.PROGRESS_BYTES", done)
								.putExtra("com.example.gooddev.extra.TOTAL_BYTES", Math.max(total, done));
						send(intent, "PROGRESS", progress);
					}
				}
			}
			send(intent, "DOWNLOADED", null);
		} catch (IOException e) {
			file.delete();
			send(intent, "ERROR", new Intent().putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
					getString(R.string.unable_to_download, fromURI)));
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private static void noteCancel(Intent intent) {
		cancels.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
				intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
	}

	/**
	 * True, once, when the download was requested no later than a cancel of its URI.
	 */
	private static boolean isCancelled(Intent intent) {
		String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		Long cancelled = cancels.get(fromURI);
		if ((cancelled != null) && (cancelled >= intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0))) {
			cancels.remove(fromURI);
			return true;
		}
		return false;
	}

	private void send(Intent request, String event, Intent extras) {
		Intent broadcast = new Intent(BROADCAST + event);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		if (extras != null) broadcast.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
