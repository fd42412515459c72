/*
 * Keeps a map of cached audio downloads for one open cache file and runs downloads, saves, loads
 * and merges through separate worker services, reporting results as local broadcasts. Requests
 * arrive as start intents in onStartCommand or as calls on the service object that onBind hands
 * out. Results come back as local broadcasts with the workers' action names; four inner receivers
 * update the map and bookkeeping, then rebroadcast under this class's own action names. The open
 * map lives in cacheMap and in the static cacheMaps registry keyed by file name, which file
 * switching, merging and saving all go through. activeDownloads and pendingDownloads keep the
 * service in the foreground while downloads run, and lastChangeTime against lastSaveTime decides
 * whether a save is needed.
 */
package com.IxdaZo.gooddev;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
        extends Service implements CacheStatusReporter {

    /**
     * Name of the cache file whose map is cacheMap; empty until switchFile or a loader result sets
     * it. Downloads are stamped with it, and the downloader receiver compares that stamp with it
     * to decide whether a result belongs to the open file.
     */
    private String currentFile = "";
    /**
     * File name handed to the saver and not yet answered. startSaver refuses the same name again,
     * and only saver broadcasts naming it are acted on. It is reset to "" in onCreate, in
     * onDestroy and after each saver result.
     */
    private String savingFile;
    /**
     * Same role for the loader: startLoader skips a file equal to it, and loader results other
     * than merges only count when they name it.
     */
    private String loadingFile;
    /**
     * File to load once the running save has answered. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR and clears it, and startLoader clears it when it loads that file
     * directly.
     */
    private String queuedFile = "";
    /**
     * Time of the last status change, load or merge; hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied to lastSaveTime only on SAVED. Example: a save starts at
     * 1000 and a status change at 1200 sets lastChangeTime to 1200. SAVED then sets lastSaveTime
     * to 1000, and since 1200 > 1000 the change still counts as unsaved.
     */
    private long saveStartTime;

    /**
     * Registry of maps by cache file name. It is static, so it outlives a single service instance.
     * putCacheMap creates it lazily as a ConcurrentHashMap, and it stays null until the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Given to every map this service adopts. It turns a map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast whose message names the path.
     */
    private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Map for currentFile. Field initializers run in textual order, so deleteListener above is
     * already set here; statusListener is declared further down and is attached in onCreate. The
     * map is replaced on file switches and merges and set to null in onDestroy, which is why the
     * accessors check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built once by buildNotification and reused for the start notification and for every progress
     * update.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs of downloads this instance started and has not yet seen finish. The set is null rather
     * than empty: each removal drops it back to null once the last entry is gone.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of accepted downloadFile calls still open. The foreground notification stays up while
     * it is above zero, and each path that lowers it clamps it at zero.
     */
    private int activeDownloads;

    LocalBroadcastManager localBroadcast;

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this service wrapped in a ServiceBinder, so they call its public
        // methods directly rather than through start intents.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        // AudioCacheMap.init receives the service context before this service uses any map.
        AudioCacheMap.init(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. The id created here must match
        // the channel id used in buildNotification.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "audio_cache";
            android.app.NotificationChannel chan = new android.app.NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // EMPTY is compared by reference, so only that shared instance is replaced here, not a map
        // that merely has no entries.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // statusListener was set by its field initializer before onCreate runs. From here on, each
        // status change marks the map unsaved and is rebroadcast.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters and
        // nulls it, so one instance never registers a receiver twice.
        if (downloaderReceiver == null) {
            IntentFilter downloaderReceiverFilter = new IntentFilter(
                    "com.example.gooddev.FileDownloader.broadcast.DOWNLOADED");
            downloaderReceiverFilter.addAction("com.example.gooddev.FileDownloader.broadcast.DOWNLOADING");
            downloaderReceiverFilter.addAction("com.example.gooddev.FileDownloader.broadcast.PROGRESS");
            downloaderReceiverFilter.addAction("com.example.gooddev.FileDownloader.broadcast.CANCELLED");
            downloaderReceiverFilter.addAction("com.example.gooddev.FileDownloader.broadcast.ERROR");
            // An intent filter with a category still matches broadcasts that carry no category, as
            // well as those sent with CATEGORY_DEFAULT.
            downloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, downloaderReceiverFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverReceiverFilter = new IntentFilter("com.example.gooddev.AudioCacheSaver.broadcast.SAVED");
            saverReceiverFilter.addAction("com.example.gooddev.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverFilter.addAction("com.example.gooddev.AudioCacheSaver.broadcast.ERROR");
            saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, saverReceiverFilter);
                // A receiver that has just been registered has no save in flight, so the guard
                // name starts empty.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderReceiverFilter = new IntentFilter("com.example.gooddev.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverFilter.addAction("com.example.gooddev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderReceiverFilter.addAction("com.example.gooddev.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverFilter.addAction("com.example.gooddev.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, loaderReceiverFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterReceiverFilter = new IntentFilter("com.example.gooddev.AudioCacheUpdater.broadcast.SAVED");
            updaterReceiverFilter.addAction("com.example.gooddev.AudioCacheUpdater.broadcast.CANCELLED");
            updaterReceiverFilter.addAction("com.example.gooddev.AudioCacheUpdater.broadcast.ERROR");
            updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, updaterReceiverFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both the intent and its action must be non-null, because getAction and equals are called
        // on them directly.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE)) {
            // With no file name given, the save falls back to the open file. If there is none
            // either, filename stays null or empty and startSaver ignores it.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null)||(filename.length() == 0)) {
                if ((currentFile != null)&&(currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless hasUnsavedChanges is true;
            // without it, the map is written even when nothing changed.
            boolean check_modified = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!check_modified || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving. startLoader ignores a null or empty name and a file
            // that is already loading.
            if ((filename == null)||(filename.length() == 0)) {
                if ((currentFile != null)&&(currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            // The autoplay flag and PendingIntent pass through downloadFile to the downloader
            // request. The downloader receiver reads them back when the download finishes.
            boolean autoplay = intent.getBooleanExtra("com.demoapps.gooddev.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.demoapps.gooddev.extra.AUTOPLAY_INTENT");
            downloadFile(fromURI, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result is dropped here. When a file is actually removed, the outcome is
            // reported by broadcast from the delete callback.
            deleteCache(fromURI);
        }
        // If the system kills the service, it is not recreated until a new start intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Actions accepted by onStartCommand. START and SET_ITEM only make sure the service is
     * running.
     */
    public static final String ACTION_START =
            "com.example.gooddev.AudioCache.action.START";
    public static final String ACTION_SAVE =
            "com.example.gooddev.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD =
            "com.example.gooddev.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM =
            "com.example.gooddev.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD =
            "com.demoapps.gooddev.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE =
            "com.demoapps.gooddev.AudioCache.action.DELETE";

    /**
     * Extra keys shared with the worker services and with listeners of this service's broadcasts.
     * EXTRA_FILE carries a cache key, an error text or an empty string, depending on the
     * broadcast.
     */
    public static final String EXTRA_FILENAME =
            "com.example.gooddev.extra.FILENAME";
    public static final String EXTRA_FILE =
            "com.example.gooddev.extra.FILE";
    public static final String EXTRA_TIMESTAMP =
            "com.example.gooddev.extra.TIMESTAMP";
    public static final String EXTRA_FROM_URI =
            "com.demoapps.gooddev.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.example.gooddev.extra.TO_PATH";
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.example.gooddev.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.example.gooddev.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE =
            "com.example.gooddev.extra.OVERWRITE";

    /**
     * Actions this service sends through LocalBroadcastManager. Other components listen for these,
     * not for the workers' own action names.
     */
    public static final String BROADCAST_DOWNLOADING =
            "com.example.gooddev.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED =
            "com.example.gooddev.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_SAVED =
            "com.example.gooddev.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED =
            "com.example.gooddev.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED =
            "com.example.gooddev.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED =
            "com.example.gooddev.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.example.gooddev.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ERROR =
            "com.example.gooddev.AudioCache.broadcast.ERROR";

    /**
     * Turns FileDownloader broadcasts into map status changes, notification updates and this
     * service's own broadcasts. A broadcast is handled only when its URI is non-empty and either
     * it was stamped with the open file or the open map already has an entry for that URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache file name that downloadFile stamped on the download. currentFile is the
            // file open now.
            String downloadCacheFile = intent.getStringExtra("com.example.gooddev.extra.AUDIO_CACHE_FILENAME");
            // true when the download was started for the cache file that is currently open
            boolean isCurrentFile = (downloadCacheFile != null) && downloadCacheFile.equals(currentFile);
            if ("com.example.gooddev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    // hasEntry lets through results for URIs that the open map knows, even when
                    // the download was stamped with another file name.
                    if (isCurrentFile || cacheMap.hasEntry(fromURI)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADING);
                        // Adding to a set is idempotent, so a URI already marked by downloadFile
                        // stays a single entry. The count is not touched here.
                        markPending(fromURI);
                        broadcastDownloadingStatusChanged(fromURI, toPath);
                    }
                }
            }
            if ("com.example.gooddev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    if (isCurrentFile || cacheMap.hasEntry(fromURI)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The entry becomes persistent and DOWNLOADED before any autoplay intent
                        // is sent, so the map already shows the file as present when playback is
                        // triggered.
                        cacheMap.setPersistent(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.gooddev.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.gooddev.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as finished.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be read before the URI leaves pendingDownloads below. Read
                        // afterwards, isPending would be false and the count would never come
                        // down.
                        boolean wasPending = isCurrentFile || isPending(fromURI);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, toPath);
                        if (wasPending) {
                            // Example: with two downloads running the count is 2. The first
                            // DOWNLOADED leaves 1 and the notification stays. The second reaches
                            // 0, which saves the map if it changed and removes the foreground
                            // notification.
                            --activeDownloads;
                            if (activeDownloads <= 0)  {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Here the download was stamped with another cache file, such as the one open
                    // when downloadFile ran. The result goes to AudioCacheUpdater with the
                    // original extras plus that file name, key and path, and its answer arrives at
                    // AudioCacheUpdaterReceiver. If the open map also had an entry, the count was
                    // already lowered above, so that answer finds the key no longer pending.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if ((downloadCacheFile != null) && !downloadCacheFile.isEmpty()
                                && (fromURI != null) && !fromURI.isEmpty()
                                && (toPath != null) && !toPath.isEmpty()) {
                            Intent updaterServiceIntent = new Intent(
                                    "com.example.gooddev.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras, autoplay ones included, are copied to
                                // the updater request as they are; the explicit extras below
                                // override same-named keys.
                                updaterServiceIntent.putExtras(intent.getExtras());
                            }
                            updaterServiceIntent.putExtra("com.example.gooddev.extra.AUDIO_CACHE_FILENAME", downloadCacheFile);
                            updaterServiceIntent.putExtra("com.example.gooddev.extra.KEY", fromURI);
                            updaterServiceIntent.putExtra("com.example.gooddev.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService from Android O onward and
                            // startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterServiceIntent);
                        }
                    }
                }
            }

            if ("com.example.gooddev.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    if (isCurrentFile || cacheMap.hasEntry(fromURI)) {
                        long progressBytes = intent.getLongExtra("com.example.gooddev.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.gooddev.extra.TOTAL_BYTES", 0);
                        String file = intent.getStringExtra(EXTRA_TO_PATH);
                        if (file != null) {
                            // Keeps only the last path segment for the notification text, trying
                            // '/' first and then '\\'. Example: "/x/cache/a.mp3" gives "a.mp3". A
                            // name with neither separator is shown whole, and a missing path shows
                            // "".
                            int index = file.lastIndexOf('/');
                            if (index < 0) {
                                index = file.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                file = file.substring(index + 1);
                            }
                        } else {
                            file = "";
                        }
                        // This is posted under the same id as startForeground, so it replaces the
                        // foreground notification's content instead of adding a second one.
                        Notification notification = buildNotification()
                                .setContentText(file)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.example.gooddev.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    if (isCurrentFile || cacheMap.hasEntry(fromURI)) {
                        cacheMap.setStatus(fromURI, CacheItem.CacheStatus.CANCELLED);
                        // Same bookkeeping as for a finished download: the pending entry is
                        // dropped and the count lowered, and the last download out saves and
                        // leaves the foreground. Unlike DOWNLOADED, the entry is not marked
                        // persistent.
                        if (isCurrentFile || isPending(fromURI)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.example.gooddev.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    if (isCurrentFile || cacheMap.hasEntry(fromURI)) {
                        cacheMap.setStatus(fromURI, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A non-empty message from the downloader is passed on in EXTRA_FILE;
                        // otherwise a generic ERROR with an empty EXTRA_FILE is sent. Neither form
                        // carries the URI.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPending(fromURI)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0){
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the open map only when something changed since the last successful save. startSaver
     * still skips it if the same file is already being saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    public static final String SPREF_AUDIO_CACHE_SERVICE = "AudioCacheService";
    /**
     * Preference key prefix: a file name "a" is stored under the key "notfound_a".
     */
    public static final String SPREF_PREFIX_NOTFOUND = "notfound_";

    /**
     * Records a file that a merge found missing or has already merged, so that loadMergeAndDelete
     * skips it afterwards. apply writes to disk asynchronously, but the next getBoolean sees the
     * value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null)&&(filename.length() > 0)) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences(SPREF_AUDIO_CACHE_SERVICE, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean(SPREF_PREFIX_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Merge loads, flagged MERGE_AND_DELETE, fold another file's
     * map into the open one. Plain loads make the loaded map current, but only if its file is
     * still the open one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.gooddev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.gooddev.extra.MERGE_AND_DELETE", false);
                    // Merge path: the map for filename is taken from the registry. If it is
                    // missing, nothing changes and no LOADED is sent.
                    if (mergeAndDelete) {
                        boolean loaded = false;
                        if ((filename != null) && (filename.length() > 0)&&(!filename.equals(currentFile))) {
                            AudioCacheMap otherMap = getCacheMap(filename);
                            if (otherMap != null) {
                                otherMap.deleteListener = AudioCacheService.this.deleteListener;
                                otherMap.statusListener = AudioCacheService.this.statusListener;
                                if ((otherMap != cacheMap)&&(cacheMap != null)) {
                                    // Entries held in memory for the open file are merged into the
                                    // other map. That map then becomes the open map and is
                                    // registered under currentFile, so the merged result is what
                                    // the next save writes.
                                    otherMap.mergeFrom(cacheMap);
                                }
                                cacheMap = otherMap;
                                putCacheMap(currentFile, cacheMap);
                                // The merged file is deleted from app storage asynchronously, with
                                // its result ignored. It is then marked not found and dropped from
                                // the registry, so it cannot be merged twice.
                                File deleteFile = getFileStreamPath(filename);
                                String path = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0)) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // Marks the merged map unsaved so that the next saveIfChanged writes
                            // it under currentFile. Note that LOADED carries the merged file's
                            // name, not currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Plain load: accepted only if the file is still the open one.
                        if (filename.equals(currentFile)) {
                            // With load true, setCurrentFile adopts the registered map and merges
                            // in what was gathered while loading. loadingFile is cleared only
                            // after this call. If no map is registered, setCurrentFile calls
                            // startLoader for the same name, and while loadingFile still names
                            // this file that call does nothing instead of starting a second load.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        } else if (filename.equals(loadingFile)) {
                            // The file can be asked for again.
                            loadingFile = "";
                        }
                    }
                }
            }
            if ("com.example.gooddev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Cancels for other files are ignored. Only the load this instance is waiting on
                // is reported and released.
                if ((filename != null) && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            if ("com.example.gooddev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge target is remembered so it is not requested again. Merge
                // requests report no error.
                if (intent.getBooleanExtra("com.example.gooddev.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            if ("com.example.gooddev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are dropped without a broadcast. The file is not marked
                // not found, so a later loadMergeAndDelete may try it again.
                if (!intent.getBooleanExtra("com.example.gooddev.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file named in savingFile. Each of the three outcomes
     * frees the guard and starts any load queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.gooddev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFile)) {
                    // Only a successful save moves lastSaveTime, to the time the save started, so
                    // changes made meanwhile stay unsaved. After a cancel or an error,
                    // hasUnsavedChanges stays true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    // The queued file is loaded only after the saver has answered, whatever the
                    // outcome.
                    if ((queuedFile != null)&&(queuedFile.length() > 0)) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ("com.example.gooddev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((queuedFile != null)&&(queuedFile.length() > 0)) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ("com.example.gooddev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if ((queuedFile != null)&&(queuedFile.length() > 0)) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished for a file other than the open
     * one. Only SAVED is rebroadcast, as DOWNLOADED; CANCELLED and ERROR only settle the pending
     * set and the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.gooddev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.gooddev.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.example.gooddev.extra.PATH");

                    // Autoplay is honoured here too, for downloads that finished for another cache
                    // file.
                    boolean autoplay = intent.getBooleanExtra("com.example.gooddev.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.gooddev.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The key is still pending only if this instance started the download and the
                    // downloader receiver's open-map branch did not already settle it. Either way,
                    // listeners get DOWNLOADED.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.example.gooddev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.gooddev.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.gooddev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.gooddev.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A null map removes the name, and a null or empty name is ignored. The method is static, so
     * every caller shares the same registry.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null)&&(filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the registry exists, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Makes filename the open file. Without a registered map, a fresh empty map is registered,
     * made current and a load is started for the file. With a registered map, its listeners are
     * pointed at this instance and, when load is true, the in-memory map is merged into it first.
     * currentFile is set last in both cases.
     */
    private void setCurrentFile(String filename, boolean load) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // switchFile passes load as false when leaving an open file, so the old file's entries
            // are not copied into the new file's map. It passes true when no file was open, and
            // the loader receiver passes true after a load, so entries gathered in memory are
            // kept.
            if (load && (cacheMap != null) && (map != cacheMap)) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    /**
     * filename must be non-null, since length() is called on it at once. An empty name, or the
     * name of the open file, does nothing. With no open file, the new file's map absorbs the
     * current entries. Otherwise the old map is registered and saved under its own name first,
     * then the new file becomes current without merging.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(currentFile)) {
                    if ((currentFile != null)&&(currentFile.length() > 0)) {
                        putCacheMap(currentFile, cacheMap);
                        // This only starts the save. The old map stays registered under the old
                        // name while cacheMap moves on to the new file.
                        saveFile(currentFile);
                    } else {
                        setCurrentFile(filename, true);
                        return;
                    }
                } else {
                    return;
                }
            }
            setCurrentFile(filename, false);
        }
    }

    private boolean hasUnsavedChanges() {
        // The comparison is strict. Example: lastChangeTime 1000 and lastSaveTime 1000 gives
        // false, so a change in the same millisecond as the save start counts as saved.
        return (lastChangeTime > lastSaveTime);
    }

    private void markPending(String fromURI) {
        if (pendingDownloads == null) {
            // The set is allocated only when the first URI is marked.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromURI);
    }

    boolean isPending(String fromURI) {
        // Returns false when either the set or the URI is null.
        return ((pendingDownloads != null) && (fromURI != null) && pendingDownloads.contains(fromURI));
    }

    public final boolean download(String fromURI) {
        // Plain request: the cache is used if the file is present, with no autoplay.
        return downloadFile(fromURI, false, false, null);
    }

    private NotificationCompat.Builder buildNotification() {
        // Created on first use and then shared. It builds a low-key ongoing notification that
        // alerts only once and shows no time; its channel id matches the one created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts a download of fromURI for the open map, or reuses a cached copy. Returns true when
     * the URI is already pending, already cached or handed to FileDownloader. Returns false when
     * the map is null, the URI is empty or caching is disabled. The service enters the foreground
     * before these checks, so each path that starts no download lowers the count again.
     */
    public final boolean downloadFile(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A repeated request for a pending URI returns at once without raising the count, so each
        // download is counted only once.
        if (isPending(fromURI)) {
            return true;
        }
        Notification notification = buildNotification()
                .setContentText("")
                .build();
        // Raised once for each accepted call. It comes down in the downloader and updater
        // receivers, or at once for an answer from the cache or a request that starts nothing,
        // and the foreground notification is dropped only when it reaches zero.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);

        if ((cacheMap != null) && (fromURI != null) && fromURI.length() > 0) {
            if (!overwrite && cacheMap.isCached(fromURI)) {
                String path = cacheMap.getPath(fromURI);
                File file = new File(path);
                // A cached entry whose file has been removed falls through and is downloaded
                // again.
                if (file.exists()) {
                    cacheMap.setStatus(fromURI, CacheItem.CacheStatus.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, fromURI);
                    broadcast.putExtra(EXTRA_TO_PATH, path);
                    localBroadcast.sendBroadcast(broadcast);
                    // Example: with nothing else running, the count goes from 0 to 1 on entry and
                    // back to 0 here, so the map is saved if it changed and the notification is
                    // removed at once. With one other download running it goes 1, 2, 1 and the
                    // notification stays.
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            if(CachePreferences.isCacheEnabled()) {
                cacheMap.setStatus(fromURI, CacheItem.CacheStatus.QUEUED);
                // The mkdirs result is not checked; a directory that already exists is fine.
                File dir = new File(cacheMap.getCacheDir());
                dir.mkdirs();
                // The new path is stored in the map first, and the request's TO_PATH is read back
                // from the map, so both always agree.
                String toFilePath = cacheMap.createPath(fromURI);
                cacheMap.setPath(fromURI, toFilePath);
                Intent downloadServiceIntent = new Intent(this, FileDownloader.class);
                downloadServiceIntent.putExtra(EXTRA_FROM_URI, fromURI);
                downloadServiceIntent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromURI));
                downloadServiceIntent.putExtra("com.example.gooddev.extra.ACCEPT_HEADER", "audio/*");
                downloadServiceIntent.putExtra("com.example.gooddev.extra.AUTOPLAY", autoplay);
                // The open file name is stamped on the request. The downloader receiver compares
                // it with currentFile to tell results for the open file from results for a file
                // switched away from.
                downloadServiceIntent.putExtra("com.example.gooddev.extra.AUDIO_CACHE_FILENAME",
                        currentFile);
                downloadServiceIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadServiceIntent.putExtra("com.example.gooddev.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite; the overwrite argument here only
                // decides whether the cache check above is skipped.
                downloadServiceIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadServiceIntent.putStringArrayListExtra(
                        "com.example.gooddev.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadServiceIntent);
                // Marked pending after the service is started; the later DOWNLOADING broadcast
                // adds the URI again without effect.
                markPending(fromURI);
                return true;
            }
        }
        // Nothing was started, so the count comes down at once as for an answer from the cache.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a cancel request. Status and count are not changed
     * here; the downloader receiver changes them when a CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromURI) {
        if ((cacheMap != null) && (fromURI != null) && (fromURI.length() > 0)) {
            CacheItem.CacheStatus status = cacheMap.getStatus(fromURI);
            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.example.gooddev.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, fromURI);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra("com.example.gooddev.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true for a cached entry while caching is enabled, even when its path is empty and
     * nothing is deleted, and false otherwise. A file that exists is deleted asynchronously and
     * the result is reported by broadcast. A file already gone only resets the entry to
     * non-persistent and READY, with no broadcast.
     */
    public final boolean deleteCache(String fromURI) {
        if ((cacheMap != null) && (fromURI != null) && (fromURI.length() > 0)) {
            if (CachePreferences.isCacheEnabled()) {
                if (cacheMap.isCached(fromURI)) {
                    String path = cacheMap.getPath(fromURI);
                    if ((path != null)&&(path.length() > 0)) {
                        File file = new File(path);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    // On success the entry stays in the map, no longer persistent
                                    // and READY again.
                                    if (success) {
                                        cacheMap.setPersistent(fromURI, false);
                                        cacheMap.setStatus(fromURI, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(fromURI, path);
                                    } else {
                                        broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            cacheMap.setPersistent(fromURI, false);
                            cacheMap.setStatus(fromURI, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These accessors act on the open map. After onDestroy clears cacheMap they return an empty
     * item, false or "", or do nothing.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasEntry(String key) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final void setPersistent(String key, boolean persistent) {
        if (cacheMap != null) {
            cacheMap.setPersistent(key, persistent);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }
    
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }
    
    public final String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Asks AudioCacheLoader to load another cache file for merging into the open map, unless that
     * file was marked not found or is the open file. The name must be non-null. The merge itself
     * happens in AudioCacheLoaderReceiver when LOADED arrives with MERGE_AND_DELETE.
     */
    public final void loadMergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences =
                        getSharedPreferences(SPREF_AUDIO_CACHE_SERVICE, Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notfound = sharedPreferences.getBoolean(SPREF_PREFIX_NOTFOUND + filename, false);
                }
            }
            if (!notfound && !filename.equals(currentFile)) {
                Intent mergeAndDeleteCacheIntent = new Intent(this, AudioCacheLoader.class);
                mergeAndDeleteCacheIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                mergeAndDeleteCacheIntent.putExtra("com.example.gooddev.extra.MERGE_AND_DELETE", true);
                startService(mergeAndDeleteCacheIntent);
            }
        }
    }

    /**
     * The guard is set before startService, so a second call for the same file before the loader
     * answers is ignored. A matching queuedFile is cleared because that load is now running.
     */
    void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0)&&(!filename.equals(loadingFile))) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(loadIntent);
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Registers the map under filename and records saveStartTime for the saver receiver before the
     * save starts. A save for a file already being saved is skipped, not queued. A save for a
     * different file replaces savingFile, so results for the earlier file are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename != null)&&(filename.length() > 0) && (map != null) && !filename.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            saveIntent.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * DOWNLOADED, DELETED and DOWNLOADING broadcasts carry the key in EXTRA_FROM_URI and the path
     * in EXTRA_TO_PATH. LOADED, SAVED and CANCELLED carry only EXTRA_FILENAME.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Generic error with an empty EXTRA_FILE, used when neither the failing file nor a message is
     * passed along.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * This form puts the message in EXTRA_FILE. The two-argument form below puts it in
     * EXTRA_ERROR_MESSAGE and the key in EXTRA_FILE, so listeners have to read both extras.
     */
    final void broadcastErrorMessage(String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, errorMessage);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastDownloadingStatusChanged(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        localBroadcast.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcast.putExtra(EXTRA_FILE, key);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Receivers are unregistered first, so the final saveIfChanged below gets no SAVED handling
     * from this instance. That save runs before cacheMap is cleared because it needs the map.
     * Listeners are then detached, since the map may stay in the static registry, and callbacks
     * from it must no longer reach this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Extra callback that statusListener forwards each change to when it is non-null.
     */
    private CacheStatusReporter.StatusCallback listener;

    /**
     * Attached to each map this service adopts. Each status change marks the map unsaved and is
     * rebroadcast as STATUS_CHANGE, with the status name and the key in EXTRA_FILE.
     */
    private CacheStatusReporter.StatusCallback statusListener = new CacheStatusReporter.StatusCallback() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheStatus status) {
            // Updating lastChangeTime is what makes saveIfChanged, run when downloads drain or on
            // destroy, write the map.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.gooddev.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.gooddev.extra.STATUS", status.name());
            intent.putExtra(EXTRA_FILE, file);
            localBroadcast.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(file, status);
            }
        }
    };

}
