package com.IxdaZo.gooddev;

/**
 * The status of a Shoutcast stream, read from its /7.html page. SKELETON.
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int currentListeners;
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	public static ShoutcastInfo empty() { return EMPTY; }

	public String getSongTitle() { return songTitle; }
}
