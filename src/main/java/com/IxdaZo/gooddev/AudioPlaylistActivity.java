/*
 * Runs a playlist screen whose list is owned by a playlist manager service and shared through the
 * subclass's static slot. onStart registers for the manager's broadcasts, binds AudioService and
 * asks for a LOAD; PLAYLIST_NOT_LOADED triggers an expansion from the resource arrays, and LOADED
 * or EXPANDED make the receiver adopt the manager's playlist. onStop hands the playlist back and
 * asks for a SAVE. Track info takes a fixed order: the context menu sets pendingTrack and shows
 * progress dialog 3, its preparation starts a fetch, and the fetch's callback removes dialog 3,
 * fills the trackInfo fields and shows dialog 2.
 */
package com.IxdaZo.gooddev;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The screen of Audio487594 and Audio500873: its track list, loaded, expanded and saved through
 * the screen's playlist manager, played through AudioService, with the track info dialogs of its
 * context menu. Each screen names its resources and manager and creates its own track info
 * callbacks.
 */
abstract class AudioPlaylistActivity extends AndromoActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * The trackInfo fields are the text of dialog 2; the callbacks set them before showDialog(2),
	 * and they are saved so a recreated screen can show the dialog again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info dialog 3 is fetching; it is cleared when a result arrives or the fetch
	 * is cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * The running fetch, kept so cancelling dialog 3 or destroying the screen can stop it.
	 */
	BackgroundTask backgroundTask;
	/**
	 * A stream URI the listeners recorded after a failed status fetch; fetchTrackInfo shows such a
	 * stream's title alone instead of fetching again.
	 */
	volatile String lastBadHtml;
	/**
	 * True from showDialog(2) until its OK button or a cancel; onPrepareDialog fills the dialog
	 * only while it is set.
	 */
	boolean showingTrackInfo;

	private final int titleResId;
	private final int[] trackArrays;
	private final int rowLayoutResId;
	private final String path;
	private final String fileName;
	private final Class<?> managerClass;
	private final String actionPrefix;
	private final String extraPrefix;

	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private RecyclerView recyclerView;
	private View trackInfoView;
	private Playlist playlist;
	private AudioService audioService;
	private boolean serviceBound;

	/**
	 * trackArrays holds the files, titles, descriptions and track types arrays. The manager's
	 * actions start with its action prefix and its extras with the prefix of its file name extra.
	 */
	AudioPlaylistActivity(int titleResId, int[] trackArrays, int rowLayoutResId, String path, String fileName,
			Class<?> managerClass, String actionPrefix, String fileNameExtra) {
		this.titleResId = titleResId;
		this.trackArrays = trackArrays;
		this.rowLayoutResId = rowLayoutResId;
		this.path = path;
		this.fileName = fileName;
		this.managerClass = managerClass;
		this.actionPrefix = actionPrefix;
		// Keeps everything up to and including the last dot, so "a.b.extra.FILENAME" gives
		// "a.b.extra."; a name without a dot gives "".
		this.extraPrefix = fileNameExtra.substring(0, fileNameExtra.lastIndexOf('.') + 1);
	}

	abstract Playlist getManagerPlaylist();

	abstract void setManagerPlaylist(Playlist playlist);

	abstract MetadataFetchTask.StreamInfoListener newStreamInfoListener(AudioItem item);

	abstract TrackInfoListener newFileInfoListener(AudioItem item);

	abstract Runnable newTitleOnlyRunnable(AudioItem item);

	abstract Runnable newUnableToGetTrackInfoRunnable();

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
	@Override
	protected boolean isParentReachable() { return false; }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(titleResId); }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate sets the content view, so the recycler can be found after it.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(titleResId);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The adapter starts without a playlist and shows no rows until the manager's broadcast
		// supplies one.
		recyclerView.setAdapter(new AudioListAdapter(this, this, this, null, rowLayoutResId));
		// A restored pendingTrack makes the fetch start again when dialog 3 is prepared again.
		if (savedInstanceState != null) {
			// The same keys as Audio486954: a fetch in flight restarts, a shown dialog keeps its text.
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered here and unregistered in onStop, so broadcasts only reach a started screen.
		broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		Intent bindIntent = new Intent("com.demoapps.gooddev.audio.action.START", null, this, AudioService.class);
		bindIntent.putExtra("com.demoapps.gooddev.extra.PLAYER_TYPE", 0);
		// serviceBound becomes true only once onServiceConnected runs; until then taps are ignored
		// because audioService is null.
		bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		// The playlist field outlives stop and start, so a LOAD is only requested while the screen
		// has none.
		if (playlist == null) {
			Intent intent = managerIntent("action.LOAD");
			// 86400000 ms is 24 hours, the age limit passed to the manager with the LOAD request.
			intent.putExtra(extraPrefix + "MAX_AGE_MILLISECS", 86400000L);
			startService(intent);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlist != null) {
			// The save intent carries only the file name, so the playlist is placed in the
			// manager's slot first.
			setManagerPlaylist(playlist);
			startService(managerIntent("action.SAVE"));
		}
		broadcastManager.unregisterReceiver(playlistManagerReceiver);
		// Unbinding without a bind would throw, hence the flag.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
		}
	}

	@Override
	protected void onDestroy() {
		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			// Clearing the field keeps a cancelled task from being cancelled a second time through
			// dialog 3.
			backgroundTask = null;
		}
		super.onDestroy();
	}

	private Intent managerIntent(String action) {
		Intent intent = new Intent(actionPrefix + action, null, this, managerClass);
		// Every manager request names the screen's playlist file under the manager's extra prefix.
		intent.putExtra(extraPrefix + "FILENAME", fileName);
		return intent;
	}

	/**
	 * Hands the manager an empty playlist with this screen's path and has it add the tracks of the
	 * arrays, expanding the feeds, and save the result.
	 */
	private void expandPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = path;
		expander.ownerClassName = getClass().getName();
		// The empty playlist is placed in the slot before the EXPAND intent goes out, since the
		// intent carries only resource ids.
		setManagerPlaylist(expander.build());
		Intent intent = managerIntent("action.EXPAND");
		intent.putExtra(extraPrefix + "FILES_RES_ID", trackArrays[0]);
		intent.putExtra(extraPrefix + "TITLES_RES_ID", trackArrays[1]);
		intent.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", trackArrays[2]);
		intent.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", trackArrays[3]);
		intent.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// NOT_LOADED starts an expansion; the EXPANDED broadcast that follows is handled by
			// the else branch like LOADED.
			if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			} else if (getManagerPlaylist() != null) {
				// The screen and the manager then share one Playlist object; a null slot leaves
				// the screen unchanged.
				playlist = getManagerPlaylist();
				((AudioListAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
			}
		}
	};

	private final ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service by a reference that is read once here.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) { serviceBound = false; }
	};

	@Override
	public void onPlaylistItemClick(int index) {
		// Taps before the playlist is loaded or the service is connected, or at a position the
		// playlist rejects, are dropped.
		if (playlist == null || audioService == null || !playlist.isValidIndex(index)) return;
		playlist.setCurrentTrack(index);
		// The service plays the same Playlist object the screen shows, and the skip count and lock
		// are reset for it.
		audioService.setPlaylist(playlist);
		audioService.skipCount = 0;
		audioService.setPlaylistLocked(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		intent.putExtra("com.demoapps.gooddev.extra.TRACK_INDEX", index);
		intent.putExtra("com.demoapps.gooddev.extra.PLAYER_TYPE", 0);
		startService(intent);
		// Redraws the rows so the bold title moves to the track just chosen.
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Group 6 is track info, as on Audio486954; the item id is the track position.
	 */
	@Override
	public void onPlaylistContextMenu(ContextMenu menu, int position) {
		AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The item id carries the position so onContextItemSelected can look up the track
			// again.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position is checked again, as the playlist can change while the menu is open.
		if (item.getGroupId() == 6 && playlist != null && playlist.getItem(item.getItemId()) != null) {
			pendingTrack = playlist.getItem(item.getItemId());
			// Showing dialog 3 runs onPrepareDialog, which starts the fetch for pendingTrack.
			showDialog(3);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The stream status reached the screen: dialog 2 shows the title with the song and the
	 * stream's status, or the title alone without a status.
	 */
	void onMetadataLoaded(final AudioItem item, final ShoutcastInfo info) {
		// Cleared at once so a cancel of dialog 3 before the posted work runs finds no task to
		// stop.
		backgroundTask = null;
		pendingTrack = null;
		// Posted to the handler, created with the screen, so the dialogs are changed from that
		// handler's thread whichever thread delivered the result.
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				String lineSeparator = System.getProperty("line.separator");
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// The empty status instance is compared by identity and gives a title-only dialog.
				if (info != null && info != ShoutcastInfo.empty()) {
					if (info.getSongTitle().length() > 0) {
						// For item "Radio" and song "Song A" the title becomes "Radio", a blank
						// line, then "Song A".
						trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
					}
					// A nonzero status reads as online; the listener, peak, maximum and bitrate
					// lines follow, one per line.
					trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, info.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// The view is kept in a field because onPrepareDialog fills it each time the dialog is
			// shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener closed = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK and cancel both clear the flag, so a recreated screen does not reopen a
					// closed dialog.
					showingTrackInfo = false;
				}
			};
			return new android.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, closed)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		}
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling with no fetch running leaves the state untouched.
					if (backgroundTask != null) {
						backgroundTask.cancel(true);
						backgroundTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs on every showDialog, so dialog 2 always shows the latest fields.
		if (id == 2 && showingTrackInfo && trackInfoView != null) {
			String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
			((TextView)trackInfoView.findViewById(R.id.title_text)).setText(title);
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
		} else if (id == 3) {
			// Each showing of dialog 3, including one restored after recreation, starts a fetch.
			fetchTrackInfo();
		}
	}

	/**
	 * A section's heading, divider and text show only when its text is not empty.
	 */
	private void showSection(int headingId, int lineId, int textId, String text) {
		// A null or empty text hides the whole section, heading and divider included.
		int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView)trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * Starts the fetch of the pending track as Audio486954 does: a stream's status page unless it
	 * was bad before, an asset's or a remote file's tags.
	 */
	private void fetchTrackInfo() {
		final AudioItem item = pendingTrack;
		if (item == null) {
			// With nothing pending, such as after a restore without a fetch, the screen only
			// closes dialog 3 with a message.
			handler.post(newUnableToGetTrackInfoRunnable());
		} else if (item.source.isLive()) {
			if (item.uri != null && !item.uri.equals(lastBadHtml)) {
				MetadataFetchTask task = new MetadataFetchTask(newStreamInfoListener(item));
				backgroundTask = task;
				task.execute(item.uri);
			} else {
				// A stream recorded in lastBadHtml, or one with no URI, gets the title-only dialog
				// without a fetch.
				onMetadataLoaded(item, ShoutcastInfo.empty());
			}
		} else if (item.isAsset()) {
			// A dialog restored before the playlist is loaded again reads the uri as is.
			String audioFolder = (playlist != null) ? playlist.audioFolder : null;
			// For folder "music" and URI "a.mp3" the asset path is "music/a.mp3".
			String assetPath = (audioFolder == null || audioFolder.isEmpty()) ? item.uri : audioFolder + "/" + item.uri;
			AssetMetadataTask task = new AssetMetadataTask(newFileInfoListener(item));
			backgroundTask = task;
			try {
				task.execute(getAssets().openFd(assetPath));
			} catch (IOException e) {
				backgroundTask = null;
				pendingTrack = null;
				// An asset that cannot be opened still shows its title and description.
				handler.post(newTitleOnlyRunnable(item));
			}
		} else {
			// Any other source is a remote file whose tags are read from its URI.
			RemoteMetadataTask task = new RemoteMetadataTask(newFileInfoListener(item));
			backgroundTask = task;
			task.execute(item.uri);
		}
	}
}
