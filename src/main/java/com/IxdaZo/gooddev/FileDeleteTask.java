package com.IxdaZo.gooddev;

import android.os.AsyncTask;

/**
 * Deletes a file off the main thread. SKELETON.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) { this.callback = callback; }

	@Override
	protected Boolean doInBackground(String... paths) { return false; }
}
