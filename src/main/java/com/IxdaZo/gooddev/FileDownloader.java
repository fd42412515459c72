package com.IxdaZo.gooddev;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON.
 */
public class FileDownloader extends IntentService {
	public FileDownloader() { super("FileDownloader"); }

	@Override
	protected void onHandleIntent(Intent intent) {}
}
