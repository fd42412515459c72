package com.IxdaZo.gooddev;

/**
 * The tags of an audio file. SKELETON.
 */
public class TrackInfo {
	public String artist = "";
	public String album = "";
	public String year = "";
}
