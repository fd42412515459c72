/*
 * Copies fetched info for one item into the activity's track-info fields, clears the pending task
 * and track, and shows dialog 2.
 */
package com.IxdaZo.gooddev;

final class TrackInfoReceiver implements TrackInfoListener
{
	final Audio486954 outer;

	final AudioItem		item;

	TrackInfoReceiver(final Audio486954 _outer, final AudioItem _item)
	{
		outer		= _outer;
		item		= _item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		outer.removeDialog(3);
		outer.backgroundTask	= null;
		outer.pendingTrack		= null;
		outer.trackInfoTitle	= item.title;
		// A null info still shows the dialog; artist, album and year become empty strings, not
		// values left from an earlier item.
		if(info != null)
		{
			outer.trackInfoArtist	= info.artist;
			outer.trackInfoAlbum	= info.album;
			outer.trackInfoYear		= info.year;
		}
		else
		{
			outer.trackInfoArtist	= "";
			outer.trackInfoAlbum	= "";
			outer.trackInfoYear		= "";
		}
		outer.trackInfoShoutcast	= "";
		outer.trackInfoDescription	= item.description;

		outer.trackInfoScrollY	= 0;

		outer.showingTrackInfo	= true;
		outer.showDialog(2);
	}/* onTrackInfo */
}/* class fields and methods */
