package com.IxdaZo.gooddev;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes.
 */
public final class ThemeUtils {
	private ThemeUtils() {}

	/**
	 * The resource id that a theme attribute of the context's theme points at, or 0.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
		return value.resourceId;
	}

	public static Resources.Theme getTheme(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/**
	 * The colour of the theme's controls: its android:textColorPrimary.
	 */
	public static int getControlColor(Resources.Theme theme) {
		return getThemeColor(theme, android.R.attr.textColorPrimary, 0xdfffffff);
	}

	/**
	 * The theme's android:textColorSecondary, or the primary colour when it has none.
	 */
	public static int getSecondaryColor(Resources.Theme theme, int primaryColor) {
		return getThemeColor(theme, android.R.attr.textColorSecondary, primaryColor);
	}

	public static int getColor(Context context, int attr) {
		return getThemeColor(context.getTheme(), attr, 0);
	}

	private static int getThemeColor(Resources.Theme theme, int attr, int defaultColor) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, defaultColor);
		a.recycle();
		return color;
	}
}
