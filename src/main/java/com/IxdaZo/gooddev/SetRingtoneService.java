package com.IxdaZo.gooddev;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset of the
 * audio folder, or a remote file downloaded) to the shared folder of that kind, adds it to the
 * media store and sets it with RingtoneManager. Answers with the local broadcast RINGTONE_SET, or
 * ERROR when that fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String TAG = "SetRingtoneService";
	static final String EXTRA_AUDIO_ITEM = "com.demoapps.gooddev.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.demoapps.gooddev.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.demoapps.gooddev.SetRingtoneService.RINGTONE_TYPE";
	static final String ACTION_RINGTONE_SET = "com.demoapps.gooddev.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.demoapps.gooddev.SetRingtoneService.ERROR";

	public SetRingtoneService() { super("SetRingtoneService"); }

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String action = ACTION_ERROR;
		try {
			if (item != null) {
				Uri uri = addToMediaStore(item, folder, type);
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					action = ACTION_RINGTONE_SET;
				}
			}
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Unable to set " + (item != null ? item.uri : null), e);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	/**
	 * Copies the track into the shared folder of its sound type as a media store entry of that
	 * type and returns the entry's URI, or null when the media store refused it.
	 */
	private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
		String dirType = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null) name = item.title;
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		InputStream in = item.isAsset()
				? getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri)
				: new URL(item.uri).openStream();
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store names the file and the app writes it through the entry.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirType);
				Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) copy(in, resolver.openOutputStream(uri));
				return uri;
			}
			File dir = Environment.getExternalStoragePublicDirectory(dirType);
			if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create " + dir);
			File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			String path = file.getAbsolutePath();
			values.put(MediaStore.MediaColumns.DATA, path);
			Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
			// A copy set earlier is already in the media store under the same path.
			resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
			return resolver.insert(contentUri, values);
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		} finally {
			out.close();
		}
	}
}
