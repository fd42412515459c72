package com.IxdaZo.gooddev;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with the play order, the current track and the shuffle and repeat
 * modes. Its id is the expander's path, which also names the asset folder of its asset tracks.
 */
public class Playlist {
	public enum Mode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum UpdateMode { MANUAL, AUTOMATIC }

	/**
	 * MANUAL is a press of next or previous, AUTOMATIC the end of a track, which follows the
	 * repeat mode.
	 */
	public enum AdvanceType { MANUAL, AUTOMATIC }

	/**
	 * The track type of an entry that names a podcast feed, which expands into its episodes.
	 */
	static final String EXPANDABLE_TYPE = "podcast";

	public String id;
	public String name;
	public String audioFolder;
	public String ownerClassName;
	public Mode mode = Mode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public UpdateMode updateMode = UpdateMode.MANUAL;
	public AudioService.State playerState = AudioService.State.Stopped;
	public int currentTrack = -1;
	public int currentPosition;
	public String description;
	public String category;
	public String artwork;
	public String metadata;
	/**
	 * The resource entries the playlist was built from.
	 */
	public String[] fileNames;
	public String[] titles;
	public String[] descriptions;
	public String[] trackTypes;

	final List<AudioItem> items = new ArrayList<>();
	/**
	 * The shuffled play order as track indices; null until shuffled.
	 */
	int[] order;

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentTrack() {
		return currentTrack;
	}

	public void setCurrentTrack(int index) {
		if (isValidIndex(index)) currentTrack = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentTrack);
	}

	public boolean isCurrentTrack(int index) {
		return index != -1 && index == currentTrack;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).uri)) return i;
		}
		return -1;
	}

	/**
	 * Draws a new play order that starts with the current track.
	 */
	public void shuffle() {
		int n = items.size();
		order = new int[n];
		for (int i = 0; i < n; i++) order[i] = i;
		Random random = new Random();
		for (int i = n - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
		for (int i = 0; i < n; i++) {
			if (order[i] == currentTrack) {
				order[i] = order[0];
				order[0] = currentTrack;
			}
		}
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && java.util.Arrays.equals(order, other.order);
	}

	public boolean isSameSource(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isIdenticalTo(Playlist other) {
		return this == other;
	}

	/**
	 * Passing through the class lock makes the playlist fields written by a playlist manager's
	 * worker thread visible to the caller.
	 */
	static synchronized void sync() {
	}

	private int[] playOrder() {
		if (mode == Mode.SHUFFLE) {
			if (order == null || order.length != items.size()) shuffle();
			return order;
		}
		int[] sequential = new int[items.size()];
		for (int i = 0; i < sequential.length; i++) sequential[i] = i;
		return sequential;
	}

	private int positionOf(int[] playOrder, int track) {
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == track) return i;
		}
		return -1;
	}

	/**
	 * Moves to the next track of the play order and returns it. At the end a manual step wraps
	 * around, and an automatic one wraps only with ALL_TRACKS; otherwise it returns -1 and the
	 * current track stays. An automatic step with ONE_TRACK stays on the current track.
	 */
	public int next(AdvanceType type) {
		if (items.isEmpty()) return -1;
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
			return currentTrack;
		}
		int[] playOrder = playOrder();
		int position = positionOf(playOrder, currentTrack) + 1;
		if (position >= playOrder.length) {
			if (type == AdvanceType.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) return -1;
			position = 0;
		}
		currentTrack = playOrder[position];
		return currentTrack;
	}

	/**
	 * Moves to the previous track of the play order, wrapping to the last, and returns it.
	 */
	public int previous() {
		if (items.isEmpty()) return -1;
		int[] playOrder = playOrder();
		int position = positionOf(playOrder, currentTrack) - 1;
		if (position < 0) position = playOrder.length - 1;
		currentTrack = playOrder[position];
		return currentTrack;
	}

	/**
	 * True when any entry of the track types is a podcast feed, so the playlist has to be
	 * expanded by its playlist manager.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (EXPANDABLE_TYPE.equalsIgnoreCase(types[i])) return true;
		}
		return false;
	}

	/**
	 * Builds a playlist from the resource arrays of a screen. Podcast entries are fetched and
	 * replaced by their episodes. cancel() stops it between entries.
	 */
	public static class PlaylistExpander {
		private static final int FEED_TIMEOUT_MILLIS = 10000;

		public String id;
		public String name;
		public String path;
		public String ownerClassName;
		public Mode mode = Mode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public UpdateMode updateMode = UpdateMode.MANUAL;
		public int currentTrack = -1;
		public int currentPosition;
		public String description;
		public String category;
		public String artwork;
		public String metadata;
		public String[] fileNames;
		public String[] titles;
		public String[] descriptions;
		public String[] trackTypes;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean running;
		private volatile boolean done;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds the entries of the resource arrays as they are, without fetching any feed.
		 */
		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			fileNames = resources.getStringArray(filesResId);
			titles = resources.getStringArray(titlesResId);
			descriptions = resources.getStringArray(descriptionsResId);
			trackTypes = resources.getStringArray(trackTypesResId);
			for (int i = 0; i < fileNames.length; i++) {
				AudioItem.Source source = sourceOf(trackTypes, i);
				if (source != null) items.add(new AudioItem(fileNames[i], entry(titles, i), entry(descriptions, i), source));
			}
			return this;
		}

		/**
		 * Adds the entries, expanding each podcast feed into its episodes. A feed that cannot be
		 * fetched or read makes build() return null.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			fileNames = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			running = true;
			for (int i = 0; i < files.length && !cancelled && !failed; i++) {
				AudioItem.Source source = sourceOf(trackTypes, i);
				if (source != null) {
					items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), source));
				} else {
					addFeed(files[i]);
				}
			}
			running = false;
			done = true;
			return this;
		}

		/**
		 * Adds each item of the RSS feed at the URI that has an enclosure as a remote track, and
		 * takes the channel's description, category and image for the unset fields.
		 */
		private void addFeed(String uri) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(uri).openConnection();
				connection.setConnectTimeout(FEED_TIMEOUT_MILLIS);
				connection.setReadTimeout(FEED_TIMEOUT_MILLIS);
				InputStream in = connection.getInputStream();
				try {
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(in, null);
					parseFeed(parser);
				} finally {
					in.close();
				}
			} catch (IOException | XmlPullParserException e) {
				failed = true;
			} finally {
				if (connection != null) connection.disconnect();
			}
		}

		private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
			boolean inImage = false;
			String title = "";
			String itemDescription = "";
			String enclosure = null;
			boolean inItem = false;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
				String tag = parser.getName();
				boolean plain = tag != null && "".equals(parser.getNamespace());
				if (event == XmlPullParser.START_TAG && plain) {
					if ("item".equals(tag)) {
						inItem = true;
						title = "";
						itemDescription = "";
						enclosure = null;
					} else if ("enclosure".equals(tag) && inItem) {
						enclosure = parser.getAttributeValue(null, "url");
					} else if ("image".equals(tag) && !inItem) {
						inImage = true;
					} else if ("title".equals(tag) && inItem) {
						title = parser.nextText().trim();
					} else if ("description".equals(tag)) {
						String text = parser.nextText().trim();
						if (inItem) itemDescription = text;
						else if (!inImage && description == null) description = text;
					} else if ("category".equals(tag) && !inItem && category == null) {
						category = parser.nextText().trim();
					} else if ("url".equals(tag) && inImage && artwork == null) {
						artwork = parser.nextText().trim();
					}
				} else if (event == XmlPullParser.END_TAG && plain) {
					if ("item".equals(tag)) {
						if (enclosure != null) items.add(new AudioItem(enclosure, title, itemDescription, AudioItem.Source.REMOTE));
						inItem = false;
					} else if ("image".equals(tag)) {
						inImage = false;
					}
				}
			}
		}

		static String entry(String[] array, int index) {
			return array != null && index < array.length ? array[index] : "";
		}

		/**
		 * The source of a track type, or null for a podcast feed.
		 */
		static AudioItem.Source sourceOf(String[] trackTypes, int index) {
			String type = entry(trackTypes, index);
			if (EXPANDABLE_TYPE.equalsIgnoreCase(type)) return null;
			return AudioItem.Source.valueOf(type.toUpperCase(java.util.Locale.ROOT));
		}

		/**
		 * The playlist, or null when a podcast feed could not be expanded.
		 */
		public Playlist build() {
			if (failed) return null;
			Playlist playlist = new Playlist();
			playlist.id = (id != null) ? id : path;
			playlist.name = (name != null) ? name : ownerClassName;
			playlist.audioFolder = (path != null) ? path : playlist.id;
			playlist.ownerClassName = ownerClassName;
			playlist.mode = mode;
			playlist.repeatMode = repeatMode;
			playlist.updateMode = updateMode;
			playlist.currentPosition = currentPosition;
			playlist.description = description;
			playlist.category = category;
			playlist.artwork = artwork;
			playlist.metadata = metadata;
			playlist.fileNames = fileNames;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.trackTypes = trackTypes;
			playlist.items.addAll(items);
			playlist.setCurrentTrack(currentTrack);
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !running && !done && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * Writes a playlist to a private file of the app and reads it back with the time it was saved.
	 */
	public static class PlaylistFileStore {
		public enum LoaderStopReason { NONE, FAILED, CANCELLED }

		public volatile LoaderStopReason stopReason = LoaderStopReason.NONE;
		public long savedTimeMillis;
		private Playlist playlist;
		private volatile boolean running;
		private volatile boolean done;

		public PlaylistFileStore() {
		}

		public PlaylistFileStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist and its save time from the file. A missing file throws
		 * FileNotFoundException; content that is no playlist sets FAILED, and a CANCELLED set
		 * meanwhile stops the read, both without a playlist.
		 */
		public void readFile(Context context, String fileName) throws IOException {
			running = true;
			try {
				StringBuilder text = new StringBuilder();
				Reader reader = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8);
				try {
					char[] buffer = new char[8192];
					for (int n; stopReason != LoaderStopReason.CANCELLED && (n = reader.read(buffer)) != -1; ) {
						text.append(buffer, 0, n);
					}
				} finally {
					reader.close();
				}
				if (stopReason == LoaderStopReason.CANCELLED) return;
				try {
					JSONObject json = new JSONObject(text.toString());
					Playlist read = fromJson(json);
					if (stopReason == LoaderStopReason.CANCELLED) return;
					savedTimeMillis = json.getLong("savedTime");
					playlist = read;
				} catch (JSONException | IllegalArgumentException e) {
					stopReason = LoaderStopReason.FAILED;
				}
			} finally {
				running = false;
				done = true;
			}
		}

		/**
		 * Writes the playlist with the current time as its save time to the app's private file.
		 */
		public void writeFile(Context context, String fileName) throws IOException {
			running = true;
			try {
				long now = System.currentTimeMillis();
				byte[] bytes;
				try {
					bytes = toJson(playlist).put("savedTime", now).toString().getBytes(StandardCharsets.UTF_8);
				} catch (JSONException e) {
					throw new IOException(e);
				}
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
				savedTimeMillis = now;
			} finally {
				running = false;
				done = true;
			}
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject()
					.put("id", p.id)
					.put("name", p.name)
					.put("audioFolder", p.audioFolder)
					.put("ownerClassName", p.ownerClassName)
					.put("mode", p.mode.name())
					.put("repeatMode", p.repeatMode.name())
					.put("updateMode", p.updateMode.name())
					.put("currentTrack", p.currentTrack)
					.put("currentPosition", p.currentPosition)
					.put("description", p.description)
					.put("category", p.category)
					.put("artwork", p.artwork)
					.put("metadata", p.metadata)
					.put("fileNames", toJson(p.fileNames))
					.put("titles", toJson(p.titles))
					.put("descriptions", toJson(p.descriptions))
					.put("trackTypes", toJson(p.trackTypes));
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				items.put(new JSONObject()
						.put("uri", item.uri)
						.put("title", item.title)
						.put("description", item.description)
						.put("artist", item.artist)
						.put("album", item.album)
						.put("year", item.year)
						.put("source", item.source.name()));
			}
			return json.put("items", items);
		}

		private static JSONArray toJson(String[] array) {
			return array != null ? new JSONArray(java.util.Arrays.asList(array)) : null;
		}

		private Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = string(json, "id");
			p.name = string(json, "name");
			p.audioFolder = string(json, "audioFolder");
			p.ownerClassName = string(json, "ownerClassName");
			p.mode = Mode.valueOf(json.getString("mode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
			p.currentPosition = json.getInt("currentPosition");
			p.description = string(json, "description");
			p.category = string(json, "category");
			p.artwork = string(json, "artwork");
			p.metadata = string(json, "metadata");
			p.fileNames = strings(json, "fileNames");
			p.titles = strings(json, "titles");
			p.descriptions = strings(json, "descriptions");
			p.trackTypes = strings(json, "trackTypes");
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length() && stopReason != LoaderStopReason.CANCELLED; i++) {
				JSONObject o = items.getJSONObject(i);
				AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
						AudioItem.Source.valueOf(o.getString("source")));
				item.artist = string(o, "artist");
				item.album = string(o, "album");
				item.year = string(o, "year");
				p.items.add(item);
			}
			p.setCurrentTrack(json.getInt("currentTrack"));
			return p;
		}

		private static String string(JSONObject json, String key) {
			return json.isNull(key) ? null : json.optString(key);
		}

		private static String[] strings(JSONObject json, String key) throws JSONException {
			JSONArray array = json.optJSONArray(key);
			if (array == null) return null;
			String[] strings = new String[array.length()];
			for (int i = 0; i < strings.length; i++) strings[i] = array.getString(i);
			return strings;
		}

		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		public boolean isCancelled() {
			return stopReason == LoaderStopReason.CANCELLED;
		}

		public boolean isFailed() {
			return stopReason == LoaderStopReason.FAILED;
		}

		public boolean isPending() {
			return !running && !done;
		}

		public boolean isRunning() {
			return running;
		}
	}
}
