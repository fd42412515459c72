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

    /**
     * @see	android.app.IntentService
     */
    public class Audio486954_PlaylistManager extends IntentService
    {
        /**
         * The playlist most recently loaded or expanded by this service.
         */
        private static Playlist currentPlaylist = null;
        /**
         * This is static, so it is shared by every instance of the service and by callers. LOAD
         * and EXPAND replace it, and EXPAND and SAVE read it.
         */
        static void setCurrentPlaylist(final Playlist playlist) { Audio486954_PlaylistManager.currentPlaylist = playlist; }
        static Playlist getCurrentPlaylist() { return Audio486954_PlaylistManager.currentPlaylist; }

        /**
         * These fields are volatile because onStartCommand and onDestroy run on the main thread
         * while onHandleIntent runs on the worker thread.
         */
        private volatile Playlist.PlaylistFileStore loader;
        private volatile Playlist.PlaylistExpander expander;
        /**
         * Once set, this stays true for the life of this instance. LOAD and EXPAND intents handled
         * afterwards by the same instance end as cancelled.
         */
        private volatile boolean cancelled;

        /**
         * setStatus mirrors this to shared preferences, so the static getters can read it without
         * a service instance.
         */
        private volatile PlaylistStatus status;

        private LocalBroadcastManager broadcastManager;

        public Audio486954_PlaylistManager()
        {
            super("Audio486954_PlaylistManager");
            // This starts as UNKNOWN and never becomes null, because the broadcasts call
            // status.name().
            this.status = PlaylistStatus.UNKNOWN;
        }

        @Override
        public void onCreate()
        {
            super.onCreate();

            this.broadcastManager = LocalBroadcastManager.getInstance(this);
        }

        @Override
        public void onDestroy()
        {
            // The loader also does the saving. A save in progress is left to finish, and only a
            // load is marked cancelled.
            if(this.status != PlaylistStatus.SAVING)
            {
                if(this.loader != null)
                {
                    if(this.loader.isPending() || this.loader.isRunning()) {
                        this.loader.stopReason = Playlist.PlaylistFileStore.LoaderStopReason.CANCELLED;
                    }
                }

            }

            if(this.expander != null)
            {
                if(this.expander.isPending() || this.expander.isRunning())
                    this.expander.cancel();
            }

            super.onDestroy();
        }

        /**
         * @see	Service#onStartCommand(Intent, int, int)
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            if(intent != null)
            {
                final String action = intent.getAction();
                // CANCEL is handled here on the main thread. A queued intent would only run after
                // the current onHandleIntent returns, which is too late to stop it. The super call
                // below still queues the intent, and onHandleIntent ignores it.
                if(ACTION_CANCEL.equals(action)){
                    this.cancelled = true;
                    if(loader != null) {
                        loader.stopReason = Playlist.PlaylistFileStore.LoaderStopReason.CANCELLED;
                    }
                    if(expander != null) {
                        expander.cancel();
                    }
                    // stopSelf() without a start id stops the service even with intents queued.
                    // Queued intents that have not started are not handled, and onDestroy cancels
                    // the expander again.
                    stopSelf();
                }
            }

            return super.onStartCommand(intent, flags, startId);
        }

        /**
         * @see	android.app.IntentService#onHandleIntent(Intent)
         */
        @Override
        protected void onHandleIntent(final Intent pIntent)
        {
            if(pIntent != null)
            {
                final String action = pIntent.getAction();
                if(action != null)
                {

                    if (ACTION_LOAD.equals(action))
                    {
                        this.setStatus(PlaylistStatus.LOADING);

                        final String fileName = pIntent.getStringExtra(EXTRA_FILENAME);
                        // The default max age is 86400000 ms, which is 24 h.
                        final long maxAgeMilliSecs = pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                        if(fileName != null && !"".equals(fileName))
                        {
                            final Playlist playlist = this.loadPlaylist(fileName, maxAgeMilliSecs);
                            // Cancellation from any of three sources wins, even when a playlist
                            // came back.
                            boolean error = this.cancelled;
                            error |= this.loader != null && this.loader.isCancelled();
                            error |= this.expander != null && this.expander.isCancelled();

                            if(error)
                            {
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                broadcastError(fileName, null);
                                return;

                            }else if(playlist != null)
                            {
                                if(playlist != null)
                                {
                                    final Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // This assigns the static field, so getCurrentPlaylist and
                                    // later EXPAND or SAVE intents see the loaded playlist.
                                    this.currentPlaylist = playlist;
                                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    this.broadcastManager.sendBroadcast(broadcastIntent);
                                }

                            }else
                            {
                                // With no playlist and no cancellation, the status from
                                // loadPlaylist is sent: STALE, NOT_FOUND or ERROR_LOADING.
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                                return;
                            }

                        }else
                        {
                            // This branch covers a missing or empty file name.
                            this.setStatus(PlaylistStatus.ERROR_LOADING);
                            this.broadcastError(fileName, null);
                        }
                        return;

                    }else if(ACTION_EXPAND.equals(action))
                    {
                        this.setStatus(PlaylistStatus.EXPANDING);

                        final Playlist playlist;
                        Playlist expanded = null;

                        // EXPAND works on the static current playlist, not on a file. Without one,
                        // it fails with neither file name nor id.
                        if((playlist = Audio486954_PlaylistManager.currentPlaylist) != null)
                        {
                            // All four ids must be supplied. 0 is not a valid resource id, and
                            // getStringArray throws Resources.NotFoundException for it.
                            final int filesResId			= pIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                            final int titlesResId			= pIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                            final int descriptionsResId		= pIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                            final int trackTypesResId		= pIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                            final String fileName			= pIntent.getStringExtra(EXTRA_FILENAME);
                            // A null file name passes this check, but savePlaylist then rejects it
                            // with ERROR_SAVING.
                            final boolean save				= !"".equals(fileName) &&
                                    pIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                            if(this.cancelled){
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                                broadcastError(null, playlist.id);
                                return;
                            }
                            else if(playlist != null)
                            {
                                final Resources resources;
                                if((resources = this.getResources()) != null)
                                {

                                    String[] files = null;

                                    String[] titles = null;
                                    String[] descriptions = null;
                                    String[] trackTypes = null;

                                    // The new playlist keeps the id and name. Shuffle, repeat,
                                    // track and position are copied before the tracks are added.
                                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                    if(this.expander != null)
                                    {
                                        files = resources.getStringArray(filesResId);
                                        titles = resources.getStringArray(titlesResId);
                                        descriptions = resources.getStringArray(descriptionsResId);
                                        trackTypes = resources.getStringArray(trackTypesResId);

                                        expander.mode = playlist.mode;
                                        expander.repeatMode = playlist.repeatMode;
                                        expander.currentTrack = playlist.currentTrack;
                                        expander.currentPosition = playlist.currentPosition;

                                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                    }
                                }
                            }

                            // Only the expander's own flag is checked here. A CANCEL that arrives
                            // during addTracks shows up through expander.cancel().
                            final boolean error = this.expander != null && this.expander.isCancelled();
                            if(error)
                            {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                                broadcastError(null, playlist.id);
                                return;

                            }else if(expanded != null)
                            {
                                this.setStatus(PlaylistStatus.EXPANDED);
                                AudioService.onPlaylistExpanded(expanded);
                                if(expanded != null)
                                {
                                    final Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The expanded playlist replaces the static one, so a later
                                    // SAVE writes the expanded version.
                                    this.currentPlaylist = expanded;
                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                    this.broadcastManager.sendBroadcast(broadcastIntent);
                                }

                                // The save runs after the EXPANDED broadcast. The status then
                                // moves on to SAVING and then SAVED or ERROR_SAVING.
                                if(save) {
                                    this.savePlaylist(expanded, fileName);
                                }

                            }else
                            {
                                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                                this.broadcastError(null, playlist.id);
                            }

                            return;

                        }else
                        {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, null);
                            return;
                        }

                    }else if(ACTION_SAVE.equals(action))
                    {
                        // SAVE writes the static current playlist. With no playlist or no file
                        // name, it ends in ERROR_SAVING with an error broadcast.
                        this.setStatus(PlaylistStatus.SAVING);

                        final Playlist playlist;

                        playlist = Audio486954_PlaylistManager.currentPlaylist;
                        final String fileName = pIntent.getStringExtra(EXTRA_FILENAME);
                        this.savePlaylist(playlist, fileName);
                        return;

                    }else if(ACTION_CANCEL.equals(action)){}
                }
            }
        }/* onHandleIntent */

        /**
         * Returns null when the load fails, is cancelled or the file is stale. The outcome is left
         * in the status.
         */
        private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs)
        {
            Playlist playlist = null;

            this.loader = new Playlist.PlaylistFileStore();
            if(this.loader != null)
            {
                try
                {
                    // The time is taken before reading, so a slow read does not add to the file's
                    // age.
                    final long now = System.currentTimeMillis();

                    loader.readFile(this, fileName);
                    final boolean error = loader.isCancelled() || loader.isFailed();
                    if(error) {
                        // A failed read ends in ERROR_LOADING. The caller tells cancellation apart
                        // through the loader's flag.
                        if(loader.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                        return playlist;
                    }

                    final long diffMilliSecs = now - loader.savedTimeMillis;
                    // A max age of 0 or less turns the check off, as newLoadIntent does. A save
                    // time in the future also counts as stale. Example: with max 86400000, a file
                    // saved 90000000 ms ago is stale.
                    final boolean isStale = maxAgeMilliSecs > 0 && (diffMilliSecs < 0 || diffMilliSecs > maxAgeMilliSecs);
                    if(isStale)
                        this.setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }

                }catch(final FileNotFoundException ex)
                {
                    // This catch must stay before the IOException catch, because
                    // FileNotFoundException is a subclass of IOException.
                    this.setStatus(PlaylistStatus.NOT_FOUND);

                }catch(final IOException ex)
                {
                    ex.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }

            }

            return playlist;
        }/* loadPlaylist */

        private void savePlaylist(final Playlist playlist, final String fileName)
        {
            boolean saved = false;

            if(playlist != null && fileName != null && !"".equals(fileName))
            {
                this.setStatus(PlaylistStatus.SAVING);

                // Replacing the loader with a writer matters for onDestroy: with status SAVING, it
                // leaves the write running.
                this.loader = new Playlist.PlaylistFileStore(playlist);
                if(this.loader != null)
                {
                    try
                    {
                        loader.writeFile(this, fileName);
                        saved = true;
                        this.setStatus(PlaylistStatus.SAVED);

                        final Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_SAVED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_FILENAME, fileName);
                        this.broadcastManager.sendBroadcast(intent);

                    }catch(final IOException ex) {
                        ex.printStackTrace();
                    }

                    // saved is only set once writeFile returns. Exceptions other than IOException
                    // propagate without an error broadcast.
                    if(!saved)
                    {
                        this.setStatus(PlaylistStatus.ERROR_SAVING);
                        this.broadcastError(fileName, null);
                    }

                }

            }else {
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(fileName, null);
            }
        }/* savePlaylist */

        /**
         * Sends an error broadcast with the current status and, when given, the file name and playlist id.
         */
        private void broadcastError(final String fileName, final String playlistId)
        {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, this.status.name());
            if(fileName != null) {
                intent.putExtra(EXTRA_FILENAME, fileName);
            }
            if(playlistId != null) {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
            this.broadcastManager.sendBroadcast(intent);
        }/* broadcastError */

        /**
         * Retrieves the most recently set playlist loading status.
         */
        static PlaylistStatus getStatus(final ContextWrapper cw)
        {
            // The status is read from preferences, so it reflects the last setStatus of any
            // instance, even after the service has stopped. valueOf throws for a stored name that
            // no longer exists.
            PlaylistStatus s = PlaylistStatus.UNKNOWN;
            final SharedPreferences prefs =
                    cw.getSharedPreferences("com.example.player.Audio486954.PlaylistManager", Context.MODE_PRIVATE);
            if(prefs != null && prefs.contains("STATUS")){
                s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
            return s;
        }

        private void setStatus(final PlaylistStatus status)
        {
            this.status = status;

            final SharedPreferences prefs =
                    this.getSharedPreferences("com.example.player.Audio486954.PlaylistManager", Context.MODE_PRIVATE);
            if(prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putString("STATUS", status.name());
                    // commit() writes synchronously, so the status is stored before the following
                    // broadcast. The shown callers run on the worker thread, so blocking there
                    // does not stall the UI.
                    editor.commit();
                }
            }
        }

        static boolean isExpanding(final ContextWrapper cw){
            return getStatus(cw) == PlaylistStatus.EXPANDING;
        }

        static boolean isLoading(final ContextWrapper cw)
        {
            final PlaylistStatus status = getStatus(cw);
            // This also counts expanding as loading.
            return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }

        static boolean isSavingOrExpanding(final ContextWrapper cw)
        {
            final PlaylistStatus status = getStatus(cw);
            return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }

        /**
         * Creates an intent that loads the given playlist file regardless of its age.
         */
        static Intent newLoadIntent(final Context context, final String fileName)
        {
            final Intent intent = new Intent(ACTION_LOAD, null, context, Audio486954_PlaylistManager.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            // A max age of 0 turns off the staleness check, so the file loads whatever its age.
            intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
            return intent;
        }

        public static String getActionPrefix() {
            return "com.demoapps.gooddev.Audio486954.PlaylistManager.";
        }

        /**
         * This is set by a method call, so it is not a compile-time constant. It must stay above
         * the constants built from it, or they would be built while it is still null, giving
         * "nullaction.LOAD".
         */
        private static final String ACTION_PREFIX = getActionPrefix();

        /**
         * Loads a playlist in the background from the file named by EXTRA_FILENAME.
         * The optional parameter EXTRA_MAX_AGE_MILLISECS is the maximum age, in
         * milliseconds, that is accepted for the playlist file; an older file is reported
         * as stale. The default is one day.
         */
        static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

        /**
         * Expands the application's current playlist in the background.
         * If EXTRA_SAVE_AFTER_EXPANDING is set, the expanded playlist is saved to the file
         * named by EXTRA_FILENAME.
         */
        static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

        /**
         * Saves the application's current playlist in the background.
         */
        static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

        /**
         * Cancels loading or expanding in progress in the background.
         */
        static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

        /**
         * The name of the playlist file.
         */
        static final String EXTRA_FILENAME = "com.demoapps.gooddev.PlaylistManager.extra.FILENAME";

        /**
         * Constant that indicates the maximum age, in milliseconds, beyond which the playlist
         * file is deemed to be too old for use.
         */
        static final String EXTRA_MAX_AGE_MILLISECS = "com.demoapps.gooddev.PlaylistManager.extra.MAX_AGE_MILLISECS";

        /**
         * Whether the playlist is saved to the file after it has been expanded.
         */
        static final String EXTRA_SAVE_AFTER_EXPANDING = "com.demoapps.gooddev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        /**
         * The id of the array resource with the audio tracks used to build a new playlist.
         */
        static final String EXTRA_FILES_RES_ID = "com.demoapps.gooddev.PlaylistManager.extra.FILES_RES_ID";

        /**
         * The id of the array resource with the audio track titles.
         */
        static final String EXTRA_TITLES_RES_ID = "com.demoapps.gooddev.PlaylistManager.extra.TITLES_RES_ID";

        /**
         * The id of the array resource with the audio track descriptions.
         */
        static final String EXTRA_DESCRIPTIONS_RES_ID = "com.demoapps.gooddev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

        /**
         * The id of the array resource with the audio track types.
         */
        static final String EXTRA_TRACK_TYPES_RES_ID = "com.demoapps.gooddev.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        /**
         * Constant indicating a broadcast intent that this service
         * has finished loading a playlist.
         * The name of the file and the playlist id are included in the extras
         * payload.
         */
        static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

        /**
         * Constant indicating a broadcast intent that this service
         * has not loaded a playlist.
         * The name of the file and the loading status are included in the extras
         * payload.
         */
        static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

        /**
         * Constant indicating a broadcast intent that this service
         * has failed or was cancelled.
         * The current status is included in the extras payload, as well as the file name
         * and playlist id when known.
         */
        static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

        /**
         * The extra holding the playlist id.
         */
        static final String EXTRA_PLAYLIST_ID = "com.demoapps.gooddev.PlaylistManager.extra.PLAYLIST_ID";

        /**
         * Constant indicating a broadcast intent that this service
         * has finished expanding a playlist.
         * The id of the expanded playlist is included in the extras
         * payload.
         */
        static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

        /**
         * Constant indicating a broadcast intent that this service
         * has finished saving a playlist.
         * The name of the file of the saved playlist is included in the extras payload.
         */
        static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

        /**
         * The extra holding the current playlist status in broadcasts of this service.
         */
        static final String EXTRA_STATUS = "com.demoapps.gooddev.PlaylistManager.extra.STATUS";

    }
