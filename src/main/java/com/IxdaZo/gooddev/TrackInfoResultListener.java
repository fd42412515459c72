package com.IxdaZo.gooddev;

/**
 * Passes stream status results for one item back to the activity.
 */
final class TrackInfoResultListener implements MetadataFetchTask.PlaylistListener
{
	final Audio486954 outer;

	final AudioItem		item;

	TrackInfoResultListener(final Audio486954 _outer, final AudioItem _item)
	{
		outer		= _outer;
		item		= _item;
	}

	@Override
	public final void onPlaylistLoaded(final ShoutcastInfo info)
	{
		outer.showTrackInfo(item, info);
	}/* onPlaylistLoaded */

	@Override
	public final void onPlaylistError(final String fileName, final int error)
	{
		// Only error codes -3 and -1 record the file name. Other codes leave lastBadHtml as it
		// was.
		if(error == -3 || error == -1)
			outer.lastBadHtml					= fileName;
	}/* onPlaylistError */
}/* class fields and methods */
