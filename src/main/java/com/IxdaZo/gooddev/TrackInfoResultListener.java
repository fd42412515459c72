package com.IxdaZo.gooddev;

/**
 * Passes stream status results for one item back to the activity.
 */
final class TrackInfoResultListener implements MetadataFetchTask.StreamInfoListener
{
	final Audio486954 outer;

	final AudioItem		item;

	TrackInfoResultListener(final Audio486954 _outer, final AudioItem _item)
	{
		outer		= _outer;
		item		= _item;
	}

	@Override
	public final void onStreamInfoLoaded(final ShoutcastInfo info)
	{
		outer.showTrackInfo(item, info);
	}/* onStreamInfoLoaded */

	@Override
	public final void onStreamInfoError(final String uri, final int error)
	{
		// Only error codes -3 and -1 record the URI. Other codes leave lastBadHtml as it was.
		if(error == -3 || error == -1)
			outer.lastBadHtml					= uri;
	}/* onStreamInfoError */
}/* class fields and methods */
