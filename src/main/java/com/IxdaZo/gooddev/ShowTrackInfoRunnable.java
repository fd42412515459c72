/*
 * Fills the activity's track-info fields from the item alone, with artist, album, year and stream
 * text set empty, clears the pending task and track, and then shows dialog 2.
 */
package com.IxdaZo.gooddev;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio486954 outer;

	final AudioItem		item;

	ShowTrackInfoRunnable(final Audio486954 _outer, final AudioItem _item)
	{
		outer		= _outer;
		item		= _item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.backgroundTask		= null;
		outer.pendingTrack			= null;
		outer.trackInfoTitle		= item.title;
		outer.trackInfoArtist		= "";
		outer.trackInfoAlbum		= "";
		outer.trackInfoYear			= "";
		outer.trackInfoShoutcast	= "";
		outer.trackInfoDescription	= item.description;

		// Scroll offset goes back to zero for each item shown.
		outer.trackInfoScrollY		= 0;

		outer.showingTrackInfo	= true;
		outer.showDialog(2);
	}/* run */
}/* class fields and methods */
