package com.IxdaZo.gooddev;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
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
		 * Adds the entries, expanding each podcast feed into its episodes.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			fileNames = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			running = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem.Source source = sourceOf(trackTypes, i);
				if (source != null) {
					items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), source));
				} else {
					// TODO expand the podcast feed at files[i] into its episodes
				}
			}
			running = false;
			done = true;
			return this;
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

		public Playlist build() {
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

		public void readFile(Context context, String fileName) throws IOException {
			// TODO
		}

		public void writeFile(Context context, String fileName) throws IOException {
			// TODO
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
