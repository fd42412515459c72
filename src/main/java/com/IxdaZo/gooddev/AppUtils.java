package com.IxdaZo.gooddev;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app's title and theme index.
 */
public final class AppUtils {
	private AppUtils() {}

	/**
	 * The index of the app's theme; the app has one theme, index 0.
	 */
	public static int getIndex(Context context) {
		return 0;
	}

	public static String getTitle(Context context, int themeIndex) {
		ApplicationInfo info = context.getApplicationInfo();
		return context.getPackageManager().getApplicationLabel(info).toString();
	}
}
