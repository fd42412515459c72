/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * seek controls, using a bound AudioService for playback and a bound AudioCacheService for
 * per-track download state. The playlist is either built directly from the track resource arrays
 * or, when those arrays need expanding, loaded or expanded by Audio486954_PlaylistManager through
 * started intents. The manager's answers come back as local broadcasts, and its static current
 * playlist is where the list is handed over. onStart binds both services and registers four local
 * receivers; onStop saves the playlist, cancels the cache scan, unbinds and unregisters, so
 * service and broadcast state are live only between those two calls. Shuffle and repeat modes
 * persist in an app-wide preference file, while the list scroll position goes to the activity's
 * own preferences.
 */
package com.IxdaZo.gooddev;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu callback, so every user action ends up in a method of this class.
 */
public class Audio486954 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
  private boolean retainingConfig;
  /**
   * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
	/**
	 * Text for the track info dialog, kept in fields and written to the instance state so
	 * onPrepareDialog can refill dialog 2 after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; set before showDialog(3) and cleared by showTrackInfo, a
	 * failed asset open, a spinner cancel or onDestroy. It is saved with the instance state, so
	 * onCreate counts a restored value as track info still pending.
	 */
	AudioItem pendingTrack;
	/**
	 * Fetch task behind dialog 3; cancelled when the spinner is cancelled or the activity is
	 * destroyed.
	 */
	BackgroundTask backgroundTask;
	/**
	 * A live item whose uri equals this value is shown with empty metadata in place of a network
	 * fetch; it survives recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays need the playlist manager to build the list; such a list is
	 * loaded from its JSON file, expanded on refresh, saved in onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistAdapter and the service connection start track 0 if no
	 * AutoPlayTrack index is waiting; both clear it after use.
	 */
	private boolean reloadPending;


  @Override
	protected boolean isParentReachable() { return helper.isReachable(this, "material"); }
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
    protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio486954_activity_title);
	}
	/**
	 * -1 until onCreate reads it from AppUtils; share text uses it to pick the app title.
	 */
	int themeIndex = -1;
	private static boolean enabled = true;
  /**
   * Static, so one ParentHelper serves every instance of this activity.
   */
  private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeTotalView;
	private TextView timeCurrentView;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Records that the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner and startRefreshAnimation clears the flag.
	 */
	private boolean pendingProgress;
	/**
	 * Keeps the refresh item in the options menu; set only for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Null whenever the refresh item was removed from the menu, which startRefreshAnimation treats
	 * as "remember for later".
	 */
	private MenuItem refreshItem;
	/**
	 * Sound action (1 ringtone, 2 notification, 3 alarm) and track position held while a
	 * permission prompt is open; -1 in both means nothing is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;
	private PlaybackType playerType = PlaybackType.STREAM;
	/**
	 * Reused by showToast so each message replaces the previous one.
	 */
	private Toast toast = null;
	/**
	 * Tint for the controls; applyThemeColors replaces it with a theme color or the toolbar
	 * swatch's text color.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * Background taken from the toolbar swatch and applied to the music controls bar.
	 */
	private int toolbarBarColor;
	/**
	 * serviceBound is true from onServiceConnected until disconnect or onStop;
	 * serviceBindRequested marks a bindService call still waiting, so onStart and playTrackAt
	 * don't bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate both the context menu entries and the handlers in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareItemEnabled = true;
	/**
	 * At most one scan is kept: updateCacheStates cancels the previous one and onStop cancels the
	 * last.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Phase of the paused-time blink; flipped by the blinker on each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created on the main thread, so runnables posted from fetch callbacks touch dialogs and views
	 * there.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track to start once both playlist and service are ready, taken from the AutoPlayTrack extra;
	 * -1 means none and it is reset after one use.
	 */
	private int autoPlayIndex = -1;

	/**
	 * A value of -1 means no explicit color: the primary color then comes from the control color
	 * of the toolbar theme, if that attribute resolves, and otherwise keeps its current value. The
	 * secondary color is derived from the primary through the same theme. Views missing from the
	 * layout are skipped one by one.
	 */
	private void applyThemeColors(int paneBackgroundColor) {
		if (paneBackgroundColor == -1) {
			int primaryColorIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (primaryColorIndex != 0) {
				primaryColor = ThemeUtils.getControlColor(ThemeUtils.getTheme(this, primaryColorIndex));
			}
		} else {
			primaryColor = paneBackgroundColor;
		}
		// Falls back to the primary color when the toolbar theme attribute does not resolve.
		secondaryColor = primaryColor;
		int primaryLightColorIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (primaryLightColorIndex != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, primaryLightColorIndex), primaryColor);
		}
		{
			ImageView v = (ImageView)findViewById(R.id.play);
			if (v != null) {
				v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView v = (ImageView)findViewById(R.id.pause);
			if (v != null) {
				v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView v = (TextView)findViewById(R.id.track_title);
			if (v != null) {
				v.setTextColor(primaryColor);
			}
		}
		{
			TextView v = (TextView)findViewById(R.id.time_current);
			if (v != null) {
				v.setTextColor(primaryColor);
			}
		}
		{
			ImageView v = (ImageView)findViewById(R.id.prev);
			if (v != null) {
				v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView v = (ImageView)findViewById(R.id.next);
			if (v != null) {
				v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			// Shuffle and repeat start in the secondary tint; the indicator updaters switch to the
			// primary tint when a mode is on.
			ImageView v = (ImageView)findViewById(R.id.indicator_shuffle);
			if (v != null) {
				v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
			if (v != null) {
				v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
		{
			TextView v = (TextView)findViewById(R.id.time_total);
			if (v != null) {
				v.setTextColor(primaryColor);
			}
		}
	}

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	/**
	 * Builds the controls and list, restores the saved dialog and title state, then chooses how
	 * the playlist is obtained depending on whether the playlist manager is busy. Theme colors are
	 * applied last because the controls exist only after the stub is inflated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean trackInfoPending;

		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio486954_activity_title);
		{
			ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.music_controls);
				stub.setInflatedId(View.NO_ID);
				if (stub.inflate() == null) stub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached because updatePlayPauseButtons swaps their
		// visibility on every state change.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		{
			ImageButton button = (ImageButton)findViewById(R.id.prev);
			if (button != null) button.setOnClickListener(this);
		}
		{
			ImageButton button = (ImageButton)findViewById(R.id.next);
			if (button != null) button.setOnClickListener(this);
		}
		{
			ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
			if (button != null) button.setOnClickListener(this);
		}
		{
			ImageButton button = (ImageButton)findViewById(R.id.indicator_repeat);
			if (button != null) button.setOnClickListener(this);
		}
		// Fixed size tells the RecyclerView that row changes do not resize the list itself.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = AppUtils.getIndex(this);
		}
		// Either ShowingTrackInfo or a saved pendingTrack counts as track info pending; that flag
		// later selects max age 0 for the playlist load.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title bar text before any service broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			pendingProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		{
			Intent intent = getIntent();
			if (intent != null) {
				// Read once here; refreshPlaylistAdapter or onServiceConnected consumes it.
				autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
				intent.getBooleanExtra("fromNotification", false);
			}
		}
		reloadPending = false;
		// With the manager idle the playlist is chosen afresh: expandable arrays are loaded from
		// the saved JSON file, others are built synchronously from the resource arrays.
		if (!Audio486954_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio486954_track_types, R.array.Audio486954_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is one day, the file age normally accepted; a rotation with the info
				// dialog open or its fetch pending passes 0 in place of one day.
				loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Non-expandable list: built from the four arrays with the stored shuffle and
				// repeat modes and shown at once, with no broadcast round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio486954/playlist_919225_653135_486954";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio486954_track_files,
						R.array.Audio486954_track_titles, R.array.Audio486954_track_descriptions, R.array.Audio486954_track_types);
				resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				resourceExpander.mode = getPlaylistMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Manager busy: a first launch still decides expandability, while a recreated activity
			// keeps the flags it restored.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio486954_track_types, R.array.Audio486954_track_files);
			}
			// The playlist the manager holds shows until its work ends and replaces it.
			playlist = Audio486954_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) refreshPlaylistAdapter();
			if (Audio486954_PlaylistManager.isLoading(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// onToolbarSwatchReady may repaint these colors later with the swatch's text color.
		applyThemeColors(-1);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	/**
	 * A color of -1 leaves the bar background alone; a textColor of -1 makes applyThemeColors fall
	 * back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			LinearLayout musicControls;

			toolbarBarColor = color;
			musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarBarColor);
		}

		applyThemeColors(textColor);
	}

  /**
   * Lower-cases "Audio" and appends "_event", giving "audio_event".
   */
  private static String eventName() {
    return "Audio".toLowerCase() + "_event";
  }
  /**
   * Writes every field that onCreate reads back, under the same keys.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

		// Stored only while a fetch runs; onCreate treats its presence as track info pending.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is not written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", pendingProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

  /**
   * Last text given to setTrackTitle, kept even when the title view is not found; compared with
   * the no_track string to decide whether a new title may overwrite it.
   */
  private String statusText;

  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy; most callers check it for
   * null because it is missing until the first connection.
   */
  private AudioService audioService;
	/**
	 * A playlist carrying only the path, update mode, shuffle and repeat settings and owner
	 * becomes the manager's current one before the EXPAND intent is sent. The manager receives the
	 * four resource ids and the file name as extras and saves after expanding. Its result comes
	 * back as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the spinner
	 * started here.
	 */
	private void expandPlaylist() {
    Intent intent = new Intent("com.demoapps.gooddev.Audio486954.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio486954_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio486954/playlist_919225_653135_486954";
    expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.mode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Playlist pl = expander.build();
    Audio486954_PlaylistManager.setCurrentPlaylist(pl);
    intent.putExtra("com.demoapps.gooddev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio486954_track_files);
    intent.putExtra("com.demoapps.gooddev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio486954_track_titles);
    intent.putExtra("com.demoapps.gooddev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio486954_track_descriptions);
    intent.putExtra("com.demoapps.gooddev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio486954_track_types);
    intent.putExtra("com.demoapps.gooddev.PlaylistManager.extra.FILENAME", "Audio486954_playlist.json");
    intent.putExtra("com.demoapps.gooddev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
	}

	/**
	 * Attaches the current playlist to the list, restores the scroll position and, when a start
	 * was requested, starts playback. It runs after onCreate builds a list and after each manager
	 * broadcast replaces it.
	 */
	private void refreshPlaylistAdapter() {
		int autoPlayRequestedIndex;
		boolean serviceIsAtSourcePlaylist;

    // Nothing can be shown before onCreate has found the list.
    if (recyclerView == null) return;

		// The adapter is created once; later calls only hand it the new playlist.
		if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio486954));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		// The new rows' cache states are reconciled once the cache service is bound.
		if (audioCacheService != null) updateCacheStates();
		{
			// Scrolls to the first fully visible row stored by savePlaybackPosition, or row 0 when
			// none was stored.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto play needs both playlist and a bound service; otherwise the request stays in
		// autoPlayIndex or reloadPending for onServiceConnected.
		if (playlist == null || audioService == null) return;
		// An explicit AutoPlayTrack index wins over reloadPending, which starts track 0; the index
		// is reset so it plays only once.
		if (autoPlayIndex >= 0) {
			autoPlayRequestedIndex = autoPlayIndex;
			autoPlayIndex = -1;
		} else if (reloadPending) {
			autoPlayRequestedIndex = 0;
		} else {
			return;
		}
		reloadPending = false;
		serviceIsAtSourcePlaylist = playlist.isSameSource(audioService.getPlaylist());
		// Since && binds tighter than ||, playback starts when the service is stopped, or paused
		// on another source. A service paused on this same source keeps its track, and the request
		// is dropped.
		if (audioService.isStopped() ||
				audioService.isPaused() && !serviceIsAtSourcePlaylist) {
			playTrackAt(autoPlayRequestedIndex);
		}
	}

	/**
	 * Starts the clicked row through playTrackAt; negative indexes are ignored.
	 */
	@Override
	public final void onPlaylistItemClick(int index) {
		if (index < 0) return;
		playTrackAt(index);

    eventName();
    getActivityTitleForAnalytics();
  }

	/**
	 * The playlist's current track is set before the row check, so the list marks the choice even
	 * when the service is not bound yet.
	 */
	private void playTrackAt(int index) {
    if (playlist != null) playlist.setCurrentTrack(index);

		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
			// Returns when the adapter has no item at the index or the service isn't bound; the
			// playlist's current track stays changed.
			if (audioItem == null || audioService == null) return;
		}
		// The service takes this playlist object with skipCount reset and the lock released, then
		// the PLAY intent with TRACK_INDEX starts playback.
		audioService.setPlaylist(playlist);
		audioService.skipCount = 0;
		audioService.setPlaylistLocked(false);
    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.demoapps.gooddev.extra.TRACK_INDEX", index);
		startService(intent);
		// Clearing the cached title view makes updatePlayerControls take the service's now-playing
		// text.
		trackTitleView = null;
		// Binds with the same PLAY intent only when no connection exists; onServiceConnected then
		// refreshes the controls.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlayerControls();
		}
	}

	/**
	 * App-wide preference file for shuffle and repeat modes, separate from the activity's own
	 * getPreferences file, which holds the list position.
	 */
	static final String PREFERENCE_NAME = "com.demoapps.gooddev.AudioActivity";
	static final String PREFERENCE_MODE_PLAYLIST = "PLAYLIST_MODE";
	static final String PREFERENCE_MODE_REPEAT = "REPEAT_MODE";
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
	}
	/**
	 * Applies the mode to service and playlist, repaints the indicator and stores the enum name
	 * with commit, which writes synchronously; a non-empty message is then shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode m, String message) {
		if (audioService != null) audioService.setRepeatMode(m);
		if (playlist != null) playlist.repeatMode = m;
		updateRepeatIndicator(m);
		{
			SharedPreferences prefs = getAppPreferences();
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putString(PREFERENCE_MODE_REPEAT, m.name());
					ed.commit();
				}
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}
	/**
	 * Applies the mode to both the activity's playlist and the service's, which may be the same
	 * object after onServiceConnected, then repaints the indicator, persists the name and toasts
	 * the message.
	 */
	private void setShuffleMode(Playlist.Mode m, String message) {
		Playlist p;

		if (playlist != null) {
			playlist.mode = m;
			// Turning shuffle on reshuffles the activity's playlist on every call, even when it
			// was already shuffled.
			if (m == Playlist.Mode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		p = null;
		if (audioService != null) p = audioService.getPlaylist();
		if (p != null) {
			p.mode = m;
			// If the shuffle mode is SHUFFLE, then shuffle the service's playlist unless it
			// already has the same order as the Activity's playlist.
			if (m == Playlist.Mode.SHUFFLE) {
				boolean shufflePlaylist = false;
				if (playlist == null) {
					shufflePlaylist = true;
				} else if (!p.hasSameOrder(playlist)) {
					shufflePlaylist = true;
				}
				if (shufflePlaylist) {
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(m);
		{
			SharedPreferences prefs = getAppPreferences();
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putString(PREFERENCE_MODE_PLAYLIST, m.name());
					ed.commit();
				}
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * The stored name is parsed with valueOf, so it must be a RepeatMode constant, as written by
	 * setRepeatMode; OFF is the default when nothing was stored.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode m = null;

    {
			SharedPreferences prefs = getAppPreferences();
			if (prefs != null) m = Playlist.RepeatMode.valueOf(prefs.getString(PREFERENCE_MODE_REPEAT, Playlist.RepeatMode.OFF.name()));
		}
		// Reached only when getAppPreferences returns null; the playlist's mode comes first, then
		// the service's, then OFF.
		if (m == null) m = (playlist != null) ? playlist.repeatMode : (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
		return m;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
	 */
	private Playlist.Mode getPlaylistMode() {
		Playlist.Mode m = null;

		{
			SharedPreferences prefs = getAppPreferences();
			if (prefs != null) m = Playlist.Mode.valueOf(prefs.getString(PREFERENCE_MODE_PLAYLIST, Playlist.Mode.SEQUENTIAL.name()));
		}
		if (m == null) m = (playlist != null) ? playlist.mode : (audioService != null) ? audioService.getPlaylistMode() : Playlist.Mode.SEQUENTIAL;
		return m;
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) in the activity's
	 * preferences, plus the playlist's player state and current track. It runs in onPause and
	 * before a manual refresh; refreshPlaylistAdapter reads listIndex back.
	 */
	private void savePlaybackPosition() {
		int listIndex;
		SharedPreferences prefs;

    if (layoutManager == null) return;
		listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) return;
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed == null) return;
			ed.putInt("listIndex", listIndex);
			if (playlist != null) {
				ed.putString("playerState", playlist.playerState.name());
				ed.putInt("currentTrack", playlist.getCurrentTrack());
			}
			ed.commit();
		}
	}

	// *********************************************************************************************
	// 							ServiceConnection (audioServiceConnection)
	// *********************************************************************************************
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Refreshes the controls first, then reconciles the two playlists, runs any waiting auto
		// play and finally repaints the mode indicators from the stored preferences.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service object is taken from the binder's serviceRef.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerControls();
			// A service already paused on this playlist starts the time blink at once.
			if (audioService != null && isServiceOnThisPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					if (blinker != null) blinker.start();
				}
			}
      if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes the activity's playlist; when the service already plays
				// the same source, the activity adopts the service's playlist, so both share one
				// object and the rows show the service's track state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.skipCount = 0;
					audioService.setPlaylistLocked(false);
				} else {
					if (playlist.isSameSource(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.skipCount = 0;
						audioService.setPlaylistLocked(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				// Auto play waiting from onCreate runs now that the service is bound; the index
				// wins over reloadPending, and both are cleared.
				if (autoPlayIndex >= 0) {
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
          reloadPending = false;
        } else if (reloadPending) {
          playTrackAt(0);
          reloadPending = false;
        }

      }
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
    }

		@Override
		public final void onServiceDisconnected(ComponentName className) { serviceBound = false; }
	};

	// *********************************************************************************************
	// 					 ServiceConnection for AudioCacheService (cacheServiceConnection)
	// *********************************************************************************************
	private boolean cacheServiceBound;
	/**
	 * Null until the cache connection arrives; context menu actions fall back to started intents
	 * while it is null.
	 */
	private AudioCacheService audioCacheService;
	private CacheStatusReporter cacheCallbackTask;
	/**
	 * On connect the service switches to the shared audio_cache.dat file and merges in, then
	 * deletes, this activity's own cache file, before the rows' states are reconciled.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadMergeAndDelete("Audio486954_cache.dat");
			updateCacheStates();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheCallbackTask = null;
    }
	};

	/**
	 * Share appears as an always-visible action with its icon, or is removed when disabled. The
	 * refresh item is kept only for expandable playlists, and a spinner requested earlier
	 * (pendingProgress) starts as soon as the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater;

		inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareItemEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (pendingProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs before each display of the menu, so the check marks follow the current preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;

		// Set check marks in menu items to reflect the latest status.

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// SEQUENTIAL checks Off; any other mode checks On.
				item = subMenu.findItem((getPlaylistMode() == Playlist.Mode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int resId;
				// A mode outside the three known values shows as Off.
				switch (mode) {
					case OFF: resId = R.id.repeat_mode_off; break;
					case ONE_TRACK: resId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
					default: resId = R.id.repeat_mode_off; break;
				}
				item = subMenu.findItem(resId);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items; unhandled ones go to super.
	 */
	@Override
  public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {

			case R.id.goto_current_track:
				// Scrolls only when the service plays this playlist and has a track; otherwise a
				// toast says there is no current track.
				if (isServiceOnThisPlaylist() && audioService.hasTrack() && layoutManager != null) {
					layoutManager.scrollToPosition(playlist.getCurrentTrack());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			// The shuffle items leave handled false, so super also receives them after the mode is
			// set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.Mode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.Mode.SHUFFLE, null);
				break;

			// Repeat items act only once a playlist exists; without one handled stays false.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;

			// Saves the scroll position first, then starts a manager expand; the new list arrives
			// later by broadcast.
			case R.id.refresh:
				{
					savePlaybackPosition();
					expandPlaylist();

          eventName();
          getActivityTitleForAnalytics();
          handled = true;
        }
				break;

			// Text choice: the service's now-playing text plus the uri of a link item; else the
			// activity's current track through describeTrack; else the app title. For example,
			// now-playing "Song" on a link item with uri U gives listening_to("Song") followed by
			// " U".
			case R.id.share:
				{
					String title = "";
					if (audioService != null && audioService.hasTrack()) {
						String streamTitle = audioService.getNowPlayingText();
						if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track))) {
							title = getString(R.string.listening_to, streamTitle);
						}
						AudioItem item2 = audioService.getCurrentItem();
						if (item2 != null && item2.isLink()) {
							if (title.length() > 0) {
                title += " ";
              }
							title += item2.uri;
						}
					} else if (playlist != null && playlist.getCurrentTrack() != -1) {
						title = describeTrack(playlist.getCurrentItem());
					}
					if (title.length() == 0) {
						title = getString(R.string.listening_to, AppUtils.getTitle(this, themeIndex));
					}
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, title);
					startActivity(sendIntent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when service and playlist both exist and the service's playlist comes from the
	 * same source; controls use it to decide whether service state belongs on this screen.
	 */
	private boolean isServiceOnThisPlaylist() {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSameSource(servicePlaylist)) return true;
		}
		return false;
	}

	/**
	 * Builds the per-track menu. The group id names the action (1 ringtone, 2 notification, 3
	 * alarm, 4 share, 6 track info, 11 to 19 the cache and playback entries that apply). The item
	 * id is the track position, which onContextItemSelected reads back as tag.
	 */
	@Override
	public final void onPlaylistContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				// Without the cache service every track counts as uncached and an empty cache item
				// supplies the status and progress.
				CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
				boolean cached = (audioCacheService != null) && audioCacheService.isCached(item.uri);
				boolean downloading = (cacheItem.status == CacheItem.CacheStatus.QUEUED) || (cacheItem.status == CacheItem.CacheStatus.DOWNLOADING);
				// "Current" means the service plays this playlist and this row is its current
				// track; pause and stop entries depend on it.
				boolean current = isServiceOnThisPlaylist() && playlist.isCurrentTrack(position);
				boolean playing = current && audioService.isPlaying();
				// Download entries appear only for downloadable, non-live tracks that are neither
				// cached nor queued or downloading.
				if (item.isDownloadable() && !item.source.isLive() && !cached && !downloading) {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				if (downloading) menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				// 14 plays the track from the cache, 15 from its source.
				if (!playing) menu.add(cached ? 14 : 15, position, 0, R.string.play);
				if (playing) menu.add(16, position, 0, R.string.pause);
				if (playing || (current && audioService.isPaused())) menu.add(17, position, 0, R.string.menu_stop);
				// Reset rewinds the service's current track, or clears the stored progress of another.
				if ((current && !audioService.isStopped()) || ((audioService != null) && (cacheItem.progress > 0))) menu.add(18, position, 0, R.string.audio_context_menu_reset);
				if (cached) menu.add(19, position, 0, R.string.audio_context_menu_delete_cache);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The sound entries are added for any valid position, even when the item itself is
			// null.
			if (ringtoneMenuEnabled && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The group id picks the action and the item id carries the playlist position set in
	 * onPlaylistContextMenu.
	 */
	@Override
  public boolean onContextItemSelected(MenuItem item) {
		int tag = item.getItemId();
		if (tag != -1) {
			switch (item.getGroupId()) {

				// Each sound entry first needs WRITE_SETTINGS on Android M and later, then the
				// storage permission; requestStoragePermission sets the sound once both are held.
				case 1: // Context menu sub-item: Set Ringtone
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, tag);
						} else {
							requestWriteSettings(1, tag);
						}
					}
					break;

				case 2: // Context menu sub-item: Set Notification Sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, tag);
						} else {
							requestWriteSettings(2, tag);
						}
					}
					break;

				case 3: // Context menu sub-item: Set Alarm Sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, tag);
						} else {
							requestWriteSettings(3, tag);
						}
					}
					break;

				case 4: // Context menu sub-item: Share
					if (shareMenuEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(tag);
							if (audioItem != null) {
								String title = describeTrack(audioItem);
								if (title.length() == 0) {
									title = getString(R.string.listening_to, AppUtils.getTitle(this, themeIndex));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) startActivity(sendIntent);
					}
					break;

				// Dialog 3 shows a spinner, and onPrepareDialog starts the fetch for pendingTrack.
				case 6: // Context menu sub-item: Show Track Info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(tag);
						if (audioItem != null) {
							audioItem.source.isLive();
							pendingTrack = audioItem;
							showDialog(3);
						}
					}
					break;

				// Download and play: the cache service downloads the file and then fires
				// loadAndPlayIntent, a PLAY intent for AudioService carrying the track index,
				// playlist id, manager prefix, title and a pending intent that reloads the
				// playlist file.
				case 11: // Context menu sub-item: Start download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(tag);
						if (audioItem != null &&
								audioItem.isDownloadable() &&
								!audioItem.source.isLive()) {
							// The code is drawn before the pending intents are built, so the outer
							// intent and the inner load intent each get their own.
							int requestCode = IdGenerator.next();
							Playlist p = playlist;
							String audioItemTitle = audioItem.title;
							Intent playIntent = new Intent("com.demoapps.gooddev.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.demoapps.gooddev.extra.TRACK_INDEX", tag);
							playIntent.putExtra("com.demoapps.gooddev.extra.PLAYER_TYPE", 0);

							// Set the playlist ID.
							if (p != null) playIntent.putExtra("com.demoapps.gooddev.extra.PLAYLIST_ID", p.id);

							// Set the playlist manager prefix.
              playIntent.putExtra("com.demoapps.gooddev.extra.PLAYLIST_MANAGER_PREFIX", Audio486954_PlaylistManager.getActionPrefix());

							// Set the user-visible title if it's available.
							if (audioItemTitle != null && !audioItemTitle.isEmpty()) playIntent.putExtra("com.demoapps.gooddev.extra.TITLE", audioItemTitle);

							// Pending intent that reloads the playlist.
							Intent loadIntent = Audio486954_PlaylistManager.newLoadIntent(this, "Audio486954_playlist.json");
							// Each PendingIntent gets its own request code from IdGenerator. With
							// FLAG_IMMUTABLE alone, an existing PendingIntent whose intent matches (extras are
							// ignored in that match) is returned unchanged. A shared code could
							// therefore hand back an older intent with stale extras.
							playIntent.putExtra("com.demoapps.gooddev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
							PendingIntent loadAndPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
							if (loadAndPlayIntent != null) {
								// A bound cache service gets a direct call; otherwise a DOWNLOAD
								// intent carries the same uri, autoplay flag and pending intent.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.uri, false, true, loadAndPlayIntent);
								} else {
									Intent cacheIntent = new Intent("com.demoapps.gooddev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.demoapps.gooddev.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.demoapps.gooddev.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.demoapps.gooddev.extra.AUTOPLAY_INTENT", loadAndPlayIntent);
									startService(cacheIntent);
								}

                eventName();
                getActivityTitleForAnalytics();
              } else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12: // Context menu sub-item: Start download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(tag);
						if (audioItem != null &&
								audioItem.isDownloadable() &&
								!audioItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							} else {
								Intent cacheIntent = new Intent("com.demoapps.gooddev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.demoapps.gooddev.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.demoapps.gooddev.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; there is no intent path here.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(tag);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Groups 14 and 15 both start the track through playTrackAt.
				case 14: // Context menu sub-item: Play track
					playTrackAt(tag);

          eventName();
          getActivityTitleForAnalytics();
          break;

				case 15: // Context menu sub-item: Play track
					playTrackAt(tag);

          eventName();
          getActivityTitleForAnalytics();
          break;

				// Pause and stop act only on the service's current track of this playlist, with
				// skipCount reset and the lock released first.
				case 16: // Context menu sub-item: Pause
					if (audioService != null && playlist != null && isServiceOnThisPlaylist() && playlist.isCurrentTrack(tag)) {
						audioService.skipCount = 0;
						audioService.setPlaylistLocked(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case 17: // Context menu sub-item: Stop
					if (audioService != null && playlist != null && isServiceOnThisPlaylist() && playlist.isCurrentTrack(tag)) {
						audioService.skipCount = 0;
						audioService.setPlaylistLocked(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				// On the current track Reset seeks to 0 and zeroes the stored progress; on another
				// track only the stored progress is zeroed, which needs the cache service. The
				// rows are redrawn when something changed.
				case 18: // Context menu sub-item: Reset
					boolean refresh = false;
					if (audioService != null && playlist != null) {
						if (isServiceOnThisPlaylist() && playlist.isCurrentTrack(tag)) {
							audioService.skipCount = 0;
							audioService.setPlaylistLocked(false);
							audioService.seekTo(0);
							if (audioCacheService != null) audioCacheService.setProgress(playlist.getItemUri(tag), 0);
							refresh = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(tag), 0);
								refresh = true;
							}
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;

				// A bound cache service deletes directly; otherwise a DELETE intent carries the
				// uri.
				case 19: // Context menu sub-item: Delete cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(tag);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								Intent intent = new Intent("com.demoapps.gooddev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.demoapps.gooddev.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The request is stored first because the rationale dialog and the system prompt answer later.
	 * Without the permission, a rationale dialog either asks the system (OK) or drops the request,
	 * or the system is asked directly; with it, the sound is set at once and the request cleared.
	 */
	private void requestStoragePermission(final int requestCode, final int value) {
		pendingRequestCode = requestCode;
		pendingRequestValue = value;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio486954.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingRequestValue = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Codes 1 to 3 map to ringtone, notification and alarm; any other code sets nothing
			// but still clears the request.
			switch (requestCode) {
				case 1:
					setAsRingtoneOrSound(value, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtoneOrSound(value, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtoneOrSound(value, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}

	/**
	 * Both buttons share positiveListener, which tells them apart by the button value; back or
	 * touch outside goes to cancelListener.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnCancelListener cancelListener) {
    new android.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Request codes 1 to 3 are the sound types from requestStoragePermission; only a grant of the
	 * first permission sets the sound for the stored position. The stored request is cleared in
	 * every case, including the default branch.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50;
	 * onActivityResult then checks the grant and continues to the storage permission with the
	 * stored request.
	 */
	private void requestWriteSettings(final int requestCode, final int value) {
		pendingRequestCode = requestCode;
		pendingRequestValue = value;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestValue = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		});
	}

	/**
	 * Before Android M there is no runtime write-settings grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	// *********************************************************************************************
	//                                  TRACK/STREAM INFO
	// *********************************************************************************************
	boolean showingTrackInfo;

	/**
	 * The task and pending track are cleared at once, then the UI work is posted to the
	 * main-thread handler: the spinner is removed, the title and stream status text are built and
	 * dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadataResponse) {
		backgroundTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// ShoutcastInfo.empty() is compared by reference as the no-metadata marker;
					// then only title and description are filled.
					if (metadataResponse != null && metadataResponse != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// A non-empty song title is added below the item title after a blank line,
						// for example "Station", two separators, then "Song".
						if (metadataResponse.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadataResponse.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Status lines are online or offline from the status flag (non-zero means
						// online), then current and unique listeners, peak, maximum and bitrate,
						// one per line.
						trackInfoShoutcast = getString(metadataResponse.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, metadataResponse.currentListeners, metadataResponse.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, metadataResponse.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, metadataResponse.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, metadataResponse.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

  /**
   * False for a null uri or one equal to lastBadHtml; a null lastBadHtml never equals a real uri.
   */
  private boolean isDifferentFromLastBad(final String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Managed dialogs: id 2 is the info sheet and id 3 the fetch spinner. The Activity calls this
	 * once per id until removeDialog, while onPrepareDialog runs on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
        // Inflated without a parent because the AlertDialog hosts it; the reference is kept for
        // onPrepareDialog and onSaveInstanceState.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.app.AlertDialog.Builder(this)
            .setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so
								// onSaveInstanceState stores false from then on.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the spinner stops a running fetch and removes dialog 3, so
						// the next showDialog(3) builds a fresh one.
						if (backgroundTask != null) {
							backgroundTask.cancel(true);
							backgroundTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields; dialog 3 starts a fetch for pendingTrack on
	 * every show.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		switch (id) {
			case 2:
				// Artist, album, year, stream status and description each show heading, divider
				// line and text only when their string is non-empty; otherwise all three are GONE.
				if (showingTrackInfo && trackInfoView != null) {
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					{
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
					}
					{
						View heading = trackInfoView.findViewById(R.id.album_heading);
						View line = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
					}
					{
						View heading = trackInfoView.findViewById(R.id.year_heading);
						View line = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
					}
					{
						View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View line = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
					}
					{
						View heading = trackInfoView.findViewById(R.id.description_heading);
						View line = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after layout, when the
									// restored offset can be reached; it is restored only when a
									// description is shown.
									scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (textView != null) textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// A recreated activity that restored pendingTrack restarts the fetch here when the
				// dialog is shown again.
				if (pendingTrack != null) {
          final AudioItem audioItem = pendingTrack;
          // Live items fetch stream metadata with MetadataFetchTask, unless the uri equals
          // lastBadHtml, in which case the dialog shows with empty metadata.
          if (audioItem.source.isLive()) {
						if (isDifferentFromLastBad(audioItem.uri)) {
							pendingTrack = audioItem;
							MetadataFetchTask task = new MetadataFetchTask(new TrackInfoResultListener(this, audioItem));
							backgroundTask = task;
							task.execute(new String[] {audioItem.uri});
						} else {
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
					} else {
						pendingTrack = audioItem;
						TrackInfoListener listener = new TrackInfoReceiver(this, audioItem);
						// Assets are read locally and other URIs through RemoteMetadataTask. Both
						// report back through TrackInfoReceiver.
						if (audioItem.isAsset()) {
							final AssetMetadataTask task = new AssetMetadataTask(listener);
							backgroundTask = task;

							final String fileName;
							String path;

							path = audioItem.uri;
							String audioFolder = (playlist != null) ? playlist.audioFolder : null;

							// Asset paths are relative to playlist.audioFolder when one is set.
							// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3". A
							// null or empty folder, or no playlist yet after recreation, uses the
							// uri as is.
							if (audioFolder == null || "".equals(audioFolder)) {
								fileName = path;
							} else {
								fileName = audioFolder + "/" + path;
							}

							try {
								// openFd throws for a missing asset and for one stored compressed;
								// then the task is dropped and ShowTrackInfoRunnable is posted for
								// the item.
								task.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
							} catch (IOException e) {
								e.printStackTrace();
								backgroundTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new ShowTrackInfoRunnable(this, audioItem));
								}
							}
						} else {
							RemoteMetadataTask task = new RemoteMetadataTask(listener);
							backgroundTask = task;
							task.execute(new String[] {audioItem.uri});
						}
					}
				} else {
					// Without a pending track UnableToGetTrackInfoRunnable is posted.
					if (handler != null) {
						handler.post(new UnableToGetTrackInfoRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Updates the seek bar and current time once per second; it reschedules itself only while the
	 * service reports playing, so a pause or stop ends the loop. A position of -1 sets progress -1
	 * and shows 0:00.
	 */
	private final Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int progress = audioService.getCurrentPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setTimeCurrent(TimeFormat.format(progress));
				} else {
					seekBar.setProgress(progress);
					setTimeCurrent("0:00");
				}
				if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Request code 50 is the write-settings screen; a grant resumes the stored sound request,
	 * which then asks for the storage permission, and a refusal clears it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50: // Check the result of asking for Settings.System.WRITE_SETTINGS
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestValue != -1) requestStoragePermission(pendingRequestCode, pendingRequestValue);
				} else {
					pendingRequestCode = -1;
					pendingRequestValue = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Handles the control bar; the transport buttons go to the service by intent, while shuffle and
   * repeat change local and stored modes.
   */
  @Override
  public void onClick(View view) {
		if (view == null) return;
    int v = view.getId();
    if (v == R.id.play) {
			// Play hands the activity's playlist to the service and plays its current track, or
			// index 0 without a playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.skipCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.demoapps.gooddev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentTrack() : 0);
				intent.putExtra("com.demoapps.gooddev.extra.PLAYER_TYPE", 0);
				startService(intent);

        eventName();
        getActivityTitleForAnalytics();
      }
    } else if (v == R.id.pause) {
			if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    } else if (v == R.id.stop) {
			if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    } else if (v == R.id.prev) {
			// Previous and next go to the service when it plays this playlist; otherwise they only
			// move the activity playlist's current track and redraw the rows.
			if (isServiceOnThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
    } else if (v == R.id.next) {
			if (isServiceOnThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceType.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (v == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns shuffle
			// off.
			Playlist.Mode mode = (getPlaylistMode() == Playlist.Mode.SEQUENTIAL) ? Playlist.Mode.SHUFFLE : Playlist.Mode.SEQUENTIAL;
			setShuffleMode(mode, getString((mode == Playlist.Mode.SHUFFLE) ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
		} else if (v == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
  }

	/**
	 * Without the menu item the request is remembered in pendingProgress, for onCreateOptionsMenu
	 * to start.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			pendingProgress = false;
		} else {
			pendingProgress = true;
		}
	}
	/**
	 * Clears pendingProgress even when the item is missing, so a later menu build shows no
	 * spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
		 	refreshItem.setActionView(null);
		}
		pendingProgress = false;
	}

	/**
	 * The seek bar is looked up again on each call because onStop clears it; without it in the
	 * layout nothing is updated.
	 */
	private void updatePlayerControls() {
		if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) == null) {
			return;
		}
		// No service, or a service on another playlist, resets the controls to idle and redraws
		// the rows.
		if (audioService == null || !isServiceOnThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setTimeCurrent("0:00");
			setTimeTotal("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			// The seek bar max is the duration in the service's units; positions and TimeFormat
			// use the same units.
			seekBar.setMax(audioService.getDuration());
			// The title is replaced only when the view was cleared, nothing was shown yet, or it
			// shows the no_track text, so status or error text stays.
			if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setTimeCurrent(TimeFormat.format(position));
			} else {
				seekBar.setProgress(0);
				setTimeCurrent("0:00");
			}
			position = audioService.getDuration();
			if (position != -1) {
				setTimeTotal(TimeFormat.format(position));
			} else {
				setTimeTotal("0:00");
			}
			// Starts the progress loop when playback is running.
			if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
		} else {
			seekBar.setProgress(0);
		}
		// The listener is set anew on each call; only user drags seek the service, and only while
		// it plays this playlist, though the time label follows the drag in both cases.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isServiceOnThisPlaylist()) audioService.seekTo(progress);
					setTimeCurrent(TimeFormat.format(progress));
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		boolean p = audioService.isPlaying();
		updatePlayPauseButtons(p);
		return;
	}

	/**
	 * Asks the manager to load the saved JSON file if it is within the given age; the answer is
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
		Intent intent = new Intent("com.demoapps.gooddev.Audio486954.PlaylistManager.action.LOAD", null, this, Audio486954_PlaylistManager.class);
		intent.putExtra("com.demoapps.gooddev.PlaylistManager.extra.FILENAME", "Audio486954_playlist.json");
		intent.putExtra("com.demoapps.gooddev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The activity's playlist becomes the manager's current one before the SAVE intent, and the
	 * manager writes it to the same JSON file that loads read.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.demoapps.gooddev.Audio486954.PlaylistManager.action.SAVE", null, Audio486954.this, Audio486954_PlaylistManager.class);
		intent.putExtra("com.demoapps.gooddev.PlaylistManager.extra.FILENAME", "Audio486954_playlist.json");
    Audio486954_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
	}

	/**
	 * Play and pause take opposite visibility; pause shows only while the service plays this
	 * playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isServiceOnThisPlaylist();
		if ((playButton) == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if ((pauseButton) == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * SHUFFLE keeps the current drawable and takes the primary tint; other modes reset the icon
	 * and use the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.Mode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the plain icon in the primary
	 * tint and OFF the plain icon in the secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch(mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Empty or null messages are ignored; one Toast object is reused and only its text changes
	 * between calls.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	private void setTimeTotal(String s) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) timeTotalView.setText(s);
	}

	private void setTimeCurrent(String s) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) timeCurrentView.setText(s);
	}

	/**
	 * statusText is updated even when the view isn't found, so onSaveInstanceState still keeps the
	 * text.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(s);
	}

	// Toggles the visibility of the current time on each tick.
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run () {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The blink stops only when the time view is cached, and the view is then left visible.
	 */
	private void stopTimeBlink() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Sets the item at a playlist position as ringtone, notification or alarm sound. It needs
	 * mounted external storage, a valid position and a non-live item, and a ringtone is refused
	 * without telephony.
	 * SetRingtoneService receives the item, the audio folder and the type.
	 */
	private void setAsRingtoneOrSound(final int position, final int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem selectedAudioItem;

			if (playlist != null) {
				selectedAudioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (selectedAudioItem != null) {
					boolean live = selectedAudioItem.source.isLive();
					if (live) {
						Toast.makeText(Audio486954.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					Toast.makeText(Audio486954.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(Audio486954.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			// A ringtone without telephony is refused; notification and alarm sounds still go to
			// the service.
			if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			} else {
				Intent i = new Intent(Audio486954.this, SetRingtoneService.class);
				i.putExtra("com.demoapps.gooddev.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
				i.putExtra("com.demoapps.gooddev.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        i.putExtra("com.demoapps.gooddev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(i);
			}
		} else {
			Toast.makeText(Audio486954.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names the sound type for error toasts; only the three RingtoneManager types are accepted and
	 * any other throws.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: "+ringtoneType);
		}
	}

	/**
	 * For title "T", artist "A", no album and year "Y" the text is "T (A, Y)"; a link item then
	 * gets a space and its uri appended. Without a title the uri alone is used. The result always
	 * passes through listening_to, even when s stays empty.
	 */
	private String describeTrack(AudioItem item) {
		String s = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) details += ", " + album;
						if (hasYear) details += ", " + year;
					} else if (hasAlbum) {
						details += album;
						if (hasYear) details += ", " + year;
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				s = item.isLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					s = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}

	/**
	 * Binds the audio and cache services, registers the four local receivers and refreshes the
	 * controls; onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
    playerType = PodcastPreferences.getPlaybackType(this);
		// The START intent with player type 0 binds the audio service; serviceBindRequested blocks
		// a second bind before the connection arrives.
		if (!serviceBound && !serviceBindRequested) {
			Intent bindIntent = null;
			serviceBindRequested = true;
			bindIntent = new Intent("com.demoapps.gooddev.audio.action.START", null, this, AudioService.class);

			// Add player type.
			bindIntent.putExtra("com.demoapps.gooddev.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheServiceBound takes bindService's return value, so onStop unbinds only a bind that
		// was accepted.
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered on the local broadcast manager only when its
		// field is null, and onStop unregisters it and clears the field.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.demoapps.gooddev.broadcast.STATE_CHANGED");
			filter.addAction("com.demoapps.gooddev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.demoapps.gooddev.broadcast.POSITION_CHANGED");
			filter.addAction("com.demoapps.gooddev.broadcast.TRACK_CHANGED");
			filter.addAction("com.demoapps.gooddev.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.demoapps.gooddev.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.demoapps.gooddev.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.demoapps.gooddev.Audio486954.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.demoapps.gooddev.Audio486954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.demoapps.gooddev.Audio486954.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.demoapps.gooddev.Audio486954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.demoapps.gooddev.Audio486954.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter audioCacheFilter = new IntentFilter("com.example.gooddev.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction(AudioCacheService.BROADCAST_LOADED);
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
		}
		updatePlayerControls();
	}

	/**
	 * Only expandable playlists react: EXPANDED status reruns the expand and SAVED reloads the
	 * file with a one-day age limit; other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			PlaylistStatus status;
			AdHelper.refresh();

			status = Audio486954_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the scroll position on every pause, so refreshPlaylistAdapter can restore it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingConfig = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

  @Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio486954_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// A bind that has not connected yet, or whose service disconnected, is unbound too.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Clearing trackTitleView makes the next updatePlayerControls take the service's
		// now-playing text; the seek bar is looked up again there.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels a running fetch and drops the service reference; the bindings were released in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
  }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Reconciles the rows' cache states when the cache service changes a status or loads its map.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateCacheStates();
		}
	}

	/**
	 * Mirrors the audio service's broadcasts on the controls; the playlist check comes before any
	 * action is read.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();
			// Broadcasts from a service playing another playlist are ignored, so its state never
			// shows here.
			if (!isServiceOnThisPlaylist()) return;
			if ("com.demoapps.gooddev.broadcast.STATE_CHANGED".equals(action)) {
				String stateName;
	      AudioService.State state;
				stateName = intent.getStringExtra("com.demoapps.gooddev.extra.STATE");
				intent.getIntExtra("com.demoapps.gooddev.extra.PLAYER_TYPE", 0);
        // The STATE extra is parsed with valueOf, so it must be an AudioService.State name.
        state = AudioService.State.valueOf(stateName);
	      switch (state) {
		      // Stopped clears progress and time and blanks the title unless it already shows
		      // no_track.
		      case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
	        	break;

		      // Playing does a full control refresh, which also restarts the progress loop.
		      case Playing:
						{
							updatePlayerControls();
							updatePlayPauseButtons(true);
							stopTimeBlink();
						}
	        	break;

		      // Paused starts the time blink.
		      case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
	        	break;

		      // Preparing shows the pause button and the service's now-playing text before
		      // playback starts.
		      case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setTimeCurrent("0:00");
						break;
	      }
				{
					// The rows are redrawn after every state change so their play markers follow.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.demoapps.gooddev.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.demoapps.gooddev.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeCurrent(TimeFormat.format(seekPosition));
				}
				return;
			}

			if ("com.demoapps.gooddev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String str = intent.getStringExtra("com.demoapps.gooddev.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the service is stopped and a real title is
				// shown, new text blanks the title.
				if (str == null || str.length() == 0) {
					str = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						str = "";
					}
				}
				setTrackTitle(str);
				return;
			}

			if ("com.demoapps.gooddev.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			// An error message replaces the title text.
			if ("com.demoapps.gooddev.broadcast.ERROR".equals(action)) {
  			String msg = intent.getStringExtra("com.demoapps.gooddev.extra.ERROR_MESSAGE");
				if (msg != null) setTrackTitle(msg);
				return;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.demoapps.gooddev.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.demoapps.gooddev.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Hands the new playlist to the audio service, carrying over the current track and player
	// state when the service plays a copy of the same source playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) return;
		Playlist audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null) {
	    Playlist.sync();
			// When the service's list differs from the activity's but shares the new list's
			// source, the service's current track is looked up: by its index if that item is still
			// the service's current item, else by item equality, then by uri.
			if (!audioServicePlaylist.isIdenticalTo(playlist)) {
				if (!audioServicePlaylist.isSameSource(newPlaylist)) return;

				// Copy the current track to the new playlist.
				int trackIndex = audioServicePlaylist.getCurrentTrack();
				if (trackIndex == -1 ||
						!AudioItem.areSame(audioServicePlaylist.getItem(trackIndex),
								audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						trackIndex = newPlaylist.indexOf(currentItem);
						if (trackIndex == -1) {
							trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						trackIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(trackIndex)) {
  				newPlaylist.setCurrentTrack(trackIndex);
				}
			}
			// Whenever the service had a playlist, the new list takes over the service's player
			// state.
			newPlaylist.playerState = audioService.getState();
		}
		// Reached when the service had no playlist, or had one that is identical or from the same
		// source.
		audioService.setPlaylist(newPlaylist);
		audioService.skipCount = 0;
	}

	/**
	 * Applies the manager's results: a loaded or expanded list replaces the activity's playlist
	 * and is synced to the service; a missing file triggers an expand; expand errors stop the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean audioServiceIsAtSourcePlaylist;
      String action = intent.getAction();
			Playlist.RepeatMode repeatMode;

			if ("com.demoapps.gooddev.Audio486954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service follows this list is decided before playlist is replaced:
				// the service has no playlist, or one from the old list's source.
				audioServiceIsAtSourcePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameSource(playlist)));
				repeatMode = getRepeatMode();
				
				Playlist.Mode playlistMode = getPlaylistMode();

				Playlist currentPlaylist = Audio486954_PlaylistManager.getCurrentPlaylist();
				// Without a manager playlist a LOADED broadcast changes nothing.
				if (currentPlaylist == null) {
					return;
				}
				playlist = currentPlaylist;
				// Shuffle and repeat modes from the preferences override what the file held.
				playlist.repeatMode = repeatMode;
				playlist.mode = playlistMode;
				syncServicePlaylist(playlist);

				refreshPlaylistAdapter();
				updateShuffleIndicator(getPlaylistMode());
				updateRepeatIndicator(getRepeatMode());
				// Writes the loaded list back through the manager.
				savePlaylistFile();
				if (audioServiceIsAtSourcePlaylist) {
					audioService.setPlaylist(playlist);
					audioService.skipCount = 0;
				}
				updatePlayerControls();

				if (audioService != null && isServiceOnThisPlaylist()) {
					if (audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) blinker.start();
					}
				}
			} else if ("com.demoapps.gooddev.Audio486954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A load that produced no list falls back to expanding from the resources.
				expandPlaylist();
			} else if ("com.demoapps.gooddev.Audio486954.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				audioServiceIsAtSourcePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameSource(playlist)));
				repeatMode = getRepeatMode();
				Playlist.Mode playlistMode = getPlaylistMode();

				Playlist currentPlaylist = Audio486954_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.mode = playlistMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (audioServiceIsAtSourcePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.skipCount = 0;
					}
				}
				// The spinner stops even when no playlist arrived.
				stopRefreshAnimation();
			} else if ("com.demoapps.gooddev.Audio486954.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.demoapps.gooddev.Audio486954.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expand error stops the spinner; load and save errors change nothing
				// here.
				String statusString = intent.getStringExtra("com.demoapps.gooddev.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_LOADING: break;
						case ERROR_SAVING: break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
      }
		}
	}

	/**
	 * False without the cache service or for an empty name; otherwise true when the file at the
	 * service's cache path exists.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Starts a CacheUpdateTask, in place of one still running.
	 */
	private void updateCacheStates() {
		if (cacheUpdateTask != null) cacheUpdateTask.cancel(true);
		cacheUpdateTask = new CacheUpdateTask();
		cacheUpdateTask.activity = this;
		cacheUpdateTask.execute();
	}

	/**
	 * Runs doInBackground on a worker thread, reading the activity's fields and calling cache
	 * service methods from there; only onPostExecute touches views.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio486954 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updatedList = false;

			// Without a playlist or a bound cache service nothing changes and the result is false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean preferExternalCacheFiles = CachePreferences.prefersExternalCacheFiles();
				boolean preferPersistCache = CachePreferences.prefersPersistCache();
				if (activity.audioService != null) {
					boolean audioServiceIsAtSourcePlaylist = activity.playlist.isSameSource(activity.audioService.getPlaylist());
					// AudioItem.empty() takes the current item's place when the service is on
					// another list.
					AudioItem currentItem = audioServiceIsAtSourcePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex) {
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String uriString = audioItem.uri;
							boolean isCurrentTrackInList = audioItem.sameAs(currentItem);
							if (activity.audioCacheService.hasEntry(uriString)) {
								boolean removePersist;
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
								// Persistent entries lose persistence unless external cache files
								// are preferred and the file exists.
								if (cacheItem.persistent) {
									removePersist = !(preferExternalCacheFiles && activity.hasCachedFile(cacheItem.fileName));
									if (removePersist) {
										activity.audioCacheService.setPersistent(uriString, false);
										updatedList = true;
									}
								} else {
									// A downloaded, non-persistent entry becomes persistent when
									// its external file exists and is preferred; otherwise its
									// status resets to NONE.
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										removePersist = !(preferExternalCacheFiles && activity.hasCachedFile(cacheItem.fileName));
										if (!removePersist) {
											activity.audioCacheService.setPersistent(uriString, true);
										} else {
											activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.NONE);
										}
										updatedList = true;
									}
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// With persistent caching preferred, QUEUED entries for
								// downloadable non-live tracks are handed to download again.
								if (preferPersistCache && status == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isDownloadable() &&
											!audioItem.source.isLive()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING) {
									// A PLAYING or STREAMING status on a row that is not the
									// service's current track here becomes STOPPED.
									if (!audioServiceIsAtSourcePlaylist || !isCurrentTrackInList) {
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.STOPPED);
										updatedList = true;
									}
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; a stopped service leaves it
							// unchanged.
							if (audioServiceIsAtSourcePlaylist && isCurrentTrackInList) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.PLAYING);
									}
									updatedList = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.PAUSED);
									updatedList = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the persistence rules run.
					int count = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex) {
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String uriString = audioItem.uri;
							if (activity.audioCacheService.hasEntry(uriString)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
								if (cacheItem.persistent) {
									boolean removePersist = !(preferExternalCacheFiles && activity.hasCachedFile(cacheItem.fileName));
									if (removePersist) {
										activity.audioCacheService.setPersistent(uriString, false);
										updatedList = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean removePersist = !(preferExternalCacheFiles && activity.hasCachedFile(cacheItem.fileName));
										if (!removePersist) {
											activity.audioCacheService.setPersistent(uriString, true);
										} else {
											activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.NONE);
										}
										updatedList = true;
									}
								}
							}
						}
					}
				}
			}
			// True when any entry changed, which onPostExecute uses to decide on a redraw.
			return new Boolean(updatedList);
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object result) {
			boolean updatedList = (Boolean)result;
			// Redraws the rows only when an entry changed, the task is not cancelled and the list
			// exists.
			if (!isCancelled() && updatedList && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

}
