package com.IxdaZo.gooddev;

/**
 * SKELETON screen.
 */
public class Audio500873 extends AndromoActivity {
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrack;
	BackgroundTask backgroundTask;
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
	@Override
	protected boolean isParentReachable() { return false; }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected String getActivityTitleForAnalytics() { return ""; }

	void onMetadataLoaded(AudioItem item, ShoutcastInfo info) {}
}
