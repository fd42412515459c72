package com.IxdaZo.gooddev;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The status of a Shoutcast stream, read from its /7.html page.
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public int currentListeners;
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	public static ShoutcastInfo empty() { return EMPTY; }

	public String getSongTitle() { return songTitle; }

	/**
	 * Reads a 7.html page, whose body is "current listeners,status,peak listeners,max listeners,
	 * unique listeners,bitrate,song title" (the title may hold commas). Null when the body is not
	 * such a line.
	 */
	static ShoutcastInfo parse(String page) {
		Matcher body = BODY.matcher(page);
		String text = (body.find() ? body.group(1) : page).replaceAll("<[^>]*>", "").trim();
		String[] values = text.split(",", 7);
		if (values.length < 7) return null;
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(values[0].trim());
			info.status = Integer.parseInt(values[1].trim());
			info.peakListeners = Integer.parseInt(values[2].trim());
			info.maxListeners = Integer.parseInt(values[3].trim());
			info.uniqueListeners = Integer.parseInt(values[4].trim());
			info.bitrate = Integer.parseInt(values[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.songTitle = values[6].trim();
		return info;
	}
}
