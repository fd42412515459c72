/*
 * Runs playlist work on the IntentService worker thread, one request at a time, and reports each
 * outcome through local broadcasts plus a status persisted in shared preferences. A load reads a
 * file store, rejects it as stale when it is older than the requested maximum age, and makes the
 * result the static current playlist. An expand takes that current playlist as a template and
 * builds a new playlist from four string-array resources, then can save it. A save writes the
 * current playlist to a file. A cancel request arrives through onStartCommand on the main thread
 * and sets volatile flags that the worker checks between steps.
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

public class Audio500873_PlaylistManager extends IntentService {

    /**
     * PREFIX is a static final String set from a literal, so its value is inlined as a constant;
     * the static fields below that call this method therefore get the full prefix, even though
     * PREFIX is declared after them.
     */
    public static String getActionPrefix() {
        return PREFIX + ".";
    }

    /**
     * Acted on in onStartCommand as soon as it is received. It is still queued by the superclass,
     * but no branch in onHandleIntent matches it.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX = "com.appmaker.gooddev.PlaylistManager.extra.";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * Used as the maximum age by createLoadIntent. A value of zero skips the age check in
     * loadPlaylist, so such loads are never reported as STALE.
     */
    private static final long EXTRA_DEFAULT_LONG = 0L;

    /**
     * 60 × 60 × 24 × 1000 = 86,400,000 ms, one day; used when a load intent carries no maximum
     * age.
     */
    static final long EXTRA_DEFAULT_MAX_AGE_MILLISECS = 60L * 60L * 24L * 1000L;

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String PREFIX = "com.appmaker.gooddev.Audio500873.PlaylistManager";

    /**
     * Key under which setStatus stores the status name, inside the preferences file named PREFIX.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Holds the last loaded or expanded playlist. Expand uses it as its template, and save writes
     * it. It is static, so it is shared by every instance of the service and by the static
     * accessors.
     */
    static private Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class resets it to false.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistFileStore fileStore;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio500873_PlaylistManager() {
        super("Audio500873_PlaylistManager");
    }

    /**
     * Sends whatever status is current, so callers set the failure status before calling this.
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
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts a maximum age of zero, so a load started this way accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio500873_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_DEFAULT_LONG);
        return intent;
    }

    /**
     * Reads the status persisted by setStatus, falling back to UNKNOWN when nothing is stored. The
     * stored string comes from name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFIX,
                Context.MODE_PRIVATE
        );
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String name = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only when the read succeeds and the file is fresh; in every other case it
     * returns null and leaves the reason in status. The time is taken before the read, so the time
     * spent reading does not count toward the age. Example: with a maximum age of 86,400,000 and a
     * file saved 90,000,000 ms earlier, timeSinceUpdate is greater than the maximum, so the status
     * becomes STALE. A negative difference, meaning a save time in the future, is also treated as
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistFileStore();
        if (fileStore != null) {
            try {
                long now = System.currentTimeMillis();
                fileStore.readFile(this, filename);
                // When the read is cancelled or fails, no playlist is returned. The caller reports
                // a cancel as CANCELLED_LOADING, and a failure as NOT_LOADED with ERROR_LOADING.
                if (fileStore.isCancelled()) {
                } else if (fileStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long timeSinceUpdate = now - fileStore.savedTimeMillis;
                    if ((maxAgeMillisecs > 0L) &&
                        ((timeSinceUpdate < 0L) ||
                         (timeSinceUpdate > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is under way is left to finish. A load that is pending or running is only
        // marked with the CANCELLED stop reason.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null) {
                if (fileStore.isPending() || fileStore.isRunning()) {
                    fileStore.stopReason = Playlist.PlaylistFileStore.LoaderStopReason.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work starts, so isLoadingOrExpanding already sees LOADING
                // while the read runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent. A negative value also disables
                // the age check, because only a value above zero enables it.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result. A cancelled load therefore
                    // reports CANCELLED_LOADING even if a playlist was read, and an expander left
                    // cancelled by an earlier request on this instance also counts.
                    if (cancelled ||
                        (fileStore != null && fileStore.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast goes out, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            setCurrentPlaylist(playlist);
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // Reached with status STALE, NOT_FOUND or ERROR_LOADING, and the broadcast
                        // carries that status so receivers can tell these cases apart.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist template = getCurrentPlaylist();
                if (template != null) {
                    String playlistId = template.id;
                    // A missing extra yields resource id 0, which getStringArray cannot resolve;
                    // it throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off here, because "".equals(null) is
                    // false. A null filename with the flag set still reaches savePlaylist, which
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename);
                    saveAfterExpanding = saveAfterExpanding &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel that arrived before the build started ends the request early with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else if (template != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(template.id,
                                                                     template.name);
                            if (expander != null) {
                                String[] files =
                                        resources.getStringArray(filesResId);
                                String[] titles =
                                        resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = resources.getStringArray(
                                        trackTypesResId);
                                // The expander takes the template's id, name, description,
                                // category, artwork and metadata. The tracks come only from the
                                // resource arrays, not from the template.
                                expander.description = template.description;
                                expander.category = template.category;
                                expander.artwork = template.artwork;
                                expander.metadata = template.metadata;
                                playlist = expander.addTracks(files,
                                                                    titles,
                                                                    descriptions,
                                                                    trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked again after the build, in case a cancel arrived while tracks were
                    // being added.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order of steps: status EXPANDED, notify AudioService, replace the
                        // current playlist, broadcast, then optionally save. Saving moves the
                        // status on to SAVING, then to SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever the current playlist is. If no load or expand has set one,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.stopReason = Playlist.PlaylistFileStore.LoaderStopReason.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Requires a non-null playlist and a non-empty filename. A rejected argument or an IOException
     * falls through to the ERROR_SAVING broadcast, while success returns early before that point.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) &&
            (filename != null) &&
            !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistFileStore(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first for this instance. commit() then writes the preferences file
     * synchronously, so the static status checks read the new value once this method returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                PREFIX,
                Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
}
