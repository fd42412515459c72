package com.IxdaZo.gooddev;

import android.app.IntentService;
import android.content.Intent;

/**
 * Makes a track the default ringtone, notification or alarm sound. SKELETON.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() { super("SetRingtoneService"); }

	@Override
	protected void onHandleIntent(Intent intent) {}
}
