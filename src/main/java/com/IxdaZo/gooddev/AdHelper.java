package com.IxdaZo.gooddev;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads no ads and leaves the content-ad
 * area empty.
 */
public final class AdHelper {
	private AdHelper() {}

	public static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
		if (contentAdLayout != null) contentAdLayout.removeAllViews();
	}

	public static void refresh() {
	}
}
