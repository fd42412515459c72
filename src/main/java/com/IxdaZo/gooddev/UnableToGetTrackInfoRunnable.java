/*
 * Removes dialog 3 and shows a long toast that track info could not be got, leaving the activity's
 * track-info fields as they were.
 */
package com.IxdaZo.gooddev;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio486954 outer;

	UnableToGetTrackInfoRunnable(final Audio486954 _outer)
	{
		outer		= _outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}/* run */
}/* class fields and methods */
