package com.IxdaZo.gooddev;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: content view, action bar with title and up button, and the hooks
 * that the screens fill.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/**
	 * Tells whether a screen's parent screen can be opened.
	 */
	public static class ParentHelper {
		/**
		 * True when one of the screen's parent classes exists in the app.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			for (String name : activity.getParentClassNamesArray()) {
				try {
					Class.forName(name);
					return true;
				} catch (ClassNotFoundException e) {
				}
			}
			return false;
		}
	}

	protected abstract void setContentView();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected boolean isToolbarEnabled() { return true; }

	protected boolean isDetailActivity() { return false; }

	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Called with the toolbar's colour and a text colour for it, -1 for none.
	 */
	protected void onToolbarSwatchReady(int color, int textColor) {}

	/**
	 * Called when an ad that was held back may be loaded.
	 */
	public void onDelayedAdLoad() {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShare) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
