package com.IxdaZo.gooddev;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The app's player. It plays the tracks of the playlist a screen hands it with MediaPlayer, moves
 * on by the playlist's shuffle and repeat modes when a track ends, and reports its state, track
 * title, seek position and errors as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum State { Stopped, Preparing, Playing, Paused }

	static final String EXTRA_TRACK_INDEX = "com.demoapps.gooddev.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.demoapps.gooddev.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.demoapps.gooddev.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.demoapps.gooddev.extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_TITLE = "com.demoapps.gooddev.extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.demoapps.gooddev.extra.PLAYLIST_LOAD_INTENT";
	static final String BROADCAST_STATE_CHANGED = "com.demoapps.gooddev.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.demoapps.gooddev.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.demoapps.gooddev.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.demoapps.gooddev.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.demoapps.gooddev.broadcast.ERROR";
	static final String EXTRA_STATE = "com.demoapps.gooddev.extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.demoapps.gooddev.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.demoapps.gooddev.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.demoapps.gooddev.extra.ERROR_MESSAGE";
	/**
	 * The shared cache file; a remote track it holds is played from its file.
	 */
	static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * The running service, which the playlist managers reach through onPlaylistLoaded.
	 */
	private static volatile AudioService running;

	/**
	 * Tracks skipped in a row because they could not be played. Once every track of the playlist
	 * failed, the service stops. A user's command resets it.
	 */
	public int skipCount;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private State state = State.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private boolean streaming;
	private int playerType;
	/**
	 * Set for a track played on a download's request: when it ends the service stops instead of
	 * moving on. A screen unlocks it when the user picks a track.
	 */
	private boolean playlistLocked;
	/**
	 * A PLAY for a playlist the service does not hold waits here until that playlist is loaded.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private BroadcastReceiver loadFailedReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		running = this;
	}

	@Override
	public void onDestroy() {
		if (running == this) running = null;
		endWait();
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action == null) return START_NOT_STICKY;
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (action.equals(getPlayAction())) {
			play(intent);
		} else if (action.equals(getPauseAction())) {
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
		} else if (action.equals(getStopAction())) {
			endWait();
			stop();
		} else if (action.equals(getNextAction())) {
			if (playlist != null) startTrack(playlist.next(Playlist.AdvanceType.MANUAL));
		} else if (action.equals(getPreviousAction())) {
			if (playlist != null) startTrack(playlist.previous());
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() { return "com.demoapps.gooddev.audio.action.PLAY"; }
	public String getPauseAction() { return "com.demoapps.gooddev.audio.action.PAUSE"; }
	public String getStopAction() { return "com.demoapps.gooddev.audio.action.STOP"; }
	public String getNextAction() { return "com.demoapps.gooddev.audio.action.NEXT"; }
	public String getPreviousAction() { return "com.demoapps.gooddev.audio.action.PREVIOUS"; }

	public void setPlaylistLocked(boolean locked) {
		playlistLocked = locked;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the playlist the next commands act on; a screen without one yet hands null, which
	 * keeps the held one. A track that is playing plays on.
	 */
	public void setPlaylist(Playlist playlist) {
		if (playlist != null) this.playlist = playlist;
	}

	public State getState() { return state; }
	public boolean isStopped() { return state == State.Stopped; }
	public boolean isPaused() { return state == State.Paused; }
	public boolean isPlaying() { return state == State.Playing; }

	/**
	 * True when the current track is read from its remote URI rather than an asset or the cache.
	 */
	public boolean isStreaming() { return streaming; }

	public boolean hasTrack() { return state != State.Stopped && currentItem != null; }
	public String getNowPlayingText() { return nowPlayingText; }
	public AudioItem getCurrentItem() { return currentItem; }

	private boolean isPrepared() {
		return state == State.Playing || state == State.Paused;
	}

	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (!isPrepared()) return;
		player.seekTo(millis);
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, millis);
		send(intent);
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.Mode getPlaylistMode() {
		return playlist != null ? playlist.mode : Playlist.Mode.SEQUENTIAL;
	}

	/**
	 * Called by a playlist manager, on its worker thread, with a playlist it loaded.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		offer(playlist);
	}

	/**
	 * Called by a playlist manager, on its worker thread, with a playlist it expanded.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		offer(playlist);
	}

	private static void offer(final Playlist playlist) {
		final AudioService service = running;
		if (service == null || playlist == null) return;
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				service.playWhenLoaded(playlist);
			}
		});
	}

	/**
	 * PLAY with TRACK_INDEX. A PLAYLIST_ID comes with a download's request to play its track,
	 * which locks the playlist; when the held playlist has another id, that playlist is loaded
	 * first through PLAYLIST_LOAD_INTENT. The current track, when paused, resumes; when playing,
	 * it plays on. An index that is not in the playlist plays the next of its play order.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			waitForPlaylist(intent, playlistId, index);
			return;
		}
		endWait();
		if (playlist == null) return;
		if (playlistId != null) playlistLocked = true;
		if (!playlist.isValidIndex(index)) index = playlist.next(Playlist.AdvanceType.MANUAL);
		AudioItem item = playlist.getItem(index);
		if (item != null && state != State.Stopped && AudioItem.areSame(item, currentItem)) {
			if (state == State.Paused) {
				player.start();
				setState(State.Playing);
			}
			return;
		}
		startTrack(index);
	}

	private void waitForPlaylist(Intent intent, String playlistId, int index) {
		endWait();
		releasePlayer();
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (prefix != null) {
			// A load that fails ends the wait.
			loadFailedReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					endWait();
					stop();
					sendError(getString(R.string.audio_error_playlist_not_loaded));
				}
			};
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(loadFailedReceiver, filter);
		}
		String title = intent.getStringExtra(EXTRA_TITLE);
		currentItem = null;
		setNowPlayingText(title != null ? title : "");
		setState(State.Preparing);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (loadIntent != null) {
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				endWait();
				stop();
			}
		}
	}

	private void playWhenLoaded(Playlist loaded) {
		if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id) || !loaded.isValidIndex(pendingTrackIndex)) return;
		int index = pendingTrackIndex;
		endWait();
		playlist = loaded;
		playlistLocked = true;
		skipCount = 0;
		startTrack(index);
	}

	private void endWait() {
		pendingPlaylistId = null;
		if (loadFailedReceiver != null) {
			broadcastManager.unregisterReceiver(loadFailedReceiver);
			loadFailedReceiver = null;
		}
	}

	/**
	 * Makes the track current and starts preparing it; onPrepared starts it.
	 */
	private void startTrack(int index) {
		AudioItem item = playlist.getItem(index);
		if (item == null) return;
		releasePlayer();
		playlist.setCurrentTrack(index);
		currentItem = item;
		send(new Intent(BROADCAST_TRACK_CHANGED));
		setNowPlayingText(item.title);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(State.Preparing);
		try {
			setDataSource(item);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			skip();
		}
	}

	/**
	 * Assets come from the playlist's audio folder, remote files from the cache when it holds
	 * them, everything else from its URI.
	 */
	private void setDataSource(AudioItem item) throws IOException {
		if (item.isAsset()) {
			String folder = playlist.audioFolder;
			AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
			streaming = false;
			return;
		}
		String path = null;
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
		if (cache != null && cache.isCached(item.uri)) path = cache.getPath(item.uri);
		streaming = path == null || path.isEmpty();
		player.setDataSource(streaming ? item.uri : path);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player) return;
		skipCount = 0;
		player.start();
		setState(State.Playing);
	}

	/**
	 * A finished track is followed by the next of the play order, as the repeat mode says.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) return;
		int next = playlistLocked ? -1 : playlist.next(Playlist.AdvanceType.AUTOMATIC);
		if (next == -1) {
			stop();
		} else {
			releasePlayer();
			startTrack(next);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) skip();
		return true;
	}

	/**
	 * Reports the track that could not be played and moves on to the next, until every track of
	 * the playlist failed in a row.
	 */
	private void skip() {
		String message = getString(R.string.audio_error_unable_to_play, currentItem.title);
		releasePlayer();
		if (!playlistLocked && ++skipCount < playlist.size()) {
			sendError(message);
			startTrack(playlist.next(Playlist.AdvanceType.MANUAL));
		} else {
			stop();
			sendError(message);
		}
	}

	private void stop() {
		releasePlayer();
		setState(State.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) playlist.playerState = newState;
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		send(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		send(intent);
	}

	private void sendError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		send(intent);
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
