/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * step both as a status stored in shared preferences and as a local broadcast. The static
 * currentPlaylist is the playlist that EXPAND and SAVE work on. A successful load or expand
 * replaces it inside the broadcast helpers. ACTION_CANCEL is handled in onStartCommand on the main
 * thread, so it can flag the loader and expander while onHandleIntent is still busy with an
 * earlier intent. Other components read progress through getStatus and the is* helpers, which need
 * only a context.
 */
package com.IxdaZo.gooddev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio487594_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names begin with this prefix, but the EXTRA_ keys use a different one.
     */
    public static final String ACTION_PREFIX = "com.example.gooddev.Audio487594.PlaylistManager.";
    public static final String ACTION_LOAD = "com.example.gooddev.Audio487594.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.example.gooddev.Audio487594.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.example.gooddev.Audio487594.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.example.gooddev.Audio487594.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.gooddev.Audio487594.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.gooddev.Audio487594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.example.gooddev.Audio487594.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.gooddev.Audio487594.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.example.gooddev.Audio487594.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.example.gooddev.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.example.gooddev.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.example.gooddev.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.example.gooddev.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.example.gooddev.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.gooddev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.gooddev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.gooddev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.gooddev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Key for the status name in the preferences file that both setStatus and getStatus open.
     */
    private static final String STATUS_KEY = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance. It is written by setCurrentPlaylist and by the
     * loaded and expanded broadcast helpers, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read by onDestroy and the broadcast helpers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the store used for reading in loadPlaylist and, after savePlaylist replaces it, for
     * writing.
     */
    private volatile Playlist.PlaylistFileStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true. Once set, every later LOAD or EXPAND handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio487594_PlaylistManager() {
        super("Audio487594_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is stopped by marking its stop reason as cancelled. This is
        // skipped while status is SAVING, because the loader then holds the store being written.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.stopReason = Playlist.PlaylistFileStore.LoaderStopReason.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so the flags take effect during the current
        // onHandleIntent call. The cancel intent is still queued by super, but onHandleIntent has
        // no branch for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.stopReason = Playlist.PlaylistFileStore.LoaderStopReason.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            Playlist playlist;
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day (86400000 ms) when the extra is absent. createLoadIntent passes
            // 0, which turns off the age check in loadPlaylist.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty filename fails before any loader is created.
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            playlist = this.loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked after loading returns, so a load that finished after a
            // cancel is still reported as CANCELLED_LOADING rather than delivered.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                this.broadcastPlaylistLoaded(playlist, filename);
                return;
            }
            // Reached with the status loadPlaylist already set, such as STALE, NOT_FOUND or
            // ERROR_LOADING, and the broadcast carries it in EXTRA_STATUS.
            this.broadcastPlaylistNotLoaded(filename);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist already in currentPlaylist, from a LOAD or
            // setCurrentPlaylist.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Each ID should name a string array resource. 0 is only the default used when an
            // extra is missing.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving happens only when the flag is set and the filename is not empty. A null
            // filename still passes here, but savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded;
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.id);
                return;
            } else if (playlist == null) {
                expanded = null;
            } else {
                Resources resources = this.getResources();
                if (resources == null) {
                    expanded = null;
                } else {
                    // The expander starts from the playlist's id, name and its current track
                    // arrays. The four resource arrays are then passed to addTracks, and build
                    // produces the expanded playlist.
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.fileNames = playlist.fileNames;
                        this.expander.titles = playlist.titles;
                        this.expander.descriptions = playlist.descriptions;
                        this.expander.trackTypes = playlist.trackTypes;
                        expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        expanded = null;
                    }
                }
            }
            // Catches a cancel that arrived from onStartCommand while the tracks were being built.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist. The broadcast carries it too and makes it
                // currentPlaylist.
                AudioService.onPlaylistExpanded(expanded);
                this.broadcastPlaylistExpanded(expanded);
                // The save runs after the expanded broadcast, so listeners hear EXPANDED first and
                // then SAVED or ERROR, while status moves EXPANDED, SAVING, SAVED.
                if (saveAfterExpanding) {
                    this.savePlaylist(expanded, filename);
                }
                return;
            }
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds. A null playlist or filename ends in
            // ERROR_SAVING inside savePlaylist.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(playlist, filename);
            return;
        }
    }

    /**
     * Returns a playlist only when the read succeeds and the file is fresh enough. Status is set
     * on every other path except a cancel. For example, with maxAgeMillisecs 86400000 and a file
     * saved 90000000 ms before now, age exceeds the limit and the result is STALE with null. A
     * saved time later than now gives a negative age, which is also STALE. Only a fresh playlist
     * is passed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistFileStore();
        if (this.loader != null) {
            try {
                // The time is taken before the read, so the read's own duration does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                this.loader.readFile(this, filename);
                // A cancel leaves the status to the caller, and a failed read ends in ERROR_LOADING.
                if (this.loader.isCancelled()) return null;
                if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long age = now - this.loader.savedTimeMillis;
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.loader.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a new store from the playlist into loader, which makes onDestroy leave it alone while
     * status is SAVING. Every path other than a successful write falls through to ERROR_SAVING and
     * an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistFileStore(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.writeFile(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The volatile field serves this instance. The preference serves other components, and commit
     * writes synchronously, so getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.example.gooddev.Audio487594.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values come from setStatus as
     * enum names, which valueOf maps back. A name not in the enum would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.gooddev.Audio487594.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio487594_PlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio487594_PlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio487594_PlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes the load accept the file however old its saved time is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio487594_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * currentPlaylist is set before sending, so receivers get only the ID but can fetch the
     * playlist through getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * EXTRA_STATUS tells receivers which of the non-loaded outcomes occurred.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like the loaded broadcast, this makes the expanded playlist current before receivers are
     * told its ID.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status name is always included. Filename and playlist ID are added only when non-null,
     * so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
