/*
 * Tracks cached audio files for one selected cache file at a time and drives downloads, loads and
 * saves through separate services, reacting to their local broadcasts. Requests arrive through
 * onStartCommand actions or bound calls such as enqueueDownload, which starts FileDownloader; its
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts come back to
 * FileDownloaderReceiver, which updates item state in cacheMap. Every state change passes through
 * mapStatusListener, which stamps lastChangeTime and rebroadcasts it, so hasChanges can decide
 * whether a save is needed. activeDownloads counts foreground downloads: enqueueing increments it
 * and calls startForeground, and each finished, cancelled or failed pending download decrements
 * it; at zero the service saves if changed and leaves the foreground. Maps are shared with
 * AudioCacheSaver and AudioCacheLoader by filename through the static cacheMaps registry, while
 * loadingFilename and savingFilename suppress duplicate requests.
 */
package com.JalleNia.ahkamnew;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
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

/**
 * Implements CacheStatusNotifier so a bound client can register one status callback through
 * setStatusCallback; it receives every state change of the current map after the local broadcast
 * is sent.
 */
public class AudioCacheService extends Service implements CacheStatusNotifier {
    /**
     * Assigned in onCreate; every event this service sends or receives goes through this
     * in-process broadcaster, so receivers only see broadcasts from the same app process.
     */
    LocalBroadcastManager localBroadcastManager;

    private static final int DEFAULT_CAPACITY = 1024;

    /**
     * Static so the map for a filename outlives this instance; startSave registers the map under
     * its filename before starting the saver, whose intent carries only the filename. Created
     * lazily by registerMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file that cacheMap belongs to; empty until switchCache sets it. Downloads
     * are tagged with it, and FileDownloaderReceiver compares incoming tags against it to tell
     * current-file events from others.
     */
    private String currentFilename = "";
    /**
     * Only ever cleared in this class; a non-empty value is loaded by startLoad once the pending
     * save finishes, whatever its outcome.
     */
    private String queuedFilename = "";
    /**
     * Filename of the load in progress, or empty; startLoad ignores a second request for the same
     * name, and loader results for any other name are dropped.
     */
    private String loadingFilename;
    /**
     * Filename of the save in progress, or empty; startSave ignores a repeat request for it, and
     * saver results for other names are ignored.
     */
    private String savingFilename;

    private CacheStatusNotifier.CacheStatusCallback statusCallback;

    /**
     * Number of downloads holding the service in the foreground; clamped back to zero whenever a
     * decrement would take it below one.
     */
    private int activeDownloads;
    /**
     * Keys of downloads this service is tracking; kept null rather than empty, so every removal
     * site sets it to null once the set empties.
     */
    private Set<String> pendingUrls;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * hasChanges compares these two: a status change after the start of the last completed save
     * means there is unsaved state.
     */
    private long lastChangeTime;
    /**
     * Holds saveStartTime of the last successful save rather than its finish time, so changes made
     * while the save ran still count as unsaved.
     */
    private long lastSaveTime;
    /**
     * Stamped by startSave just before the saver service is started.
     */
    private long saveStartTime;

    /**
     * Attached to every map this service creates or adopts; turns a map's delete result into a
     * DELETED broadcast, or an ERROR broadcast carrying a formatted message with the file path.
     */
    private AudioCacheMap.MapDeleteListener deleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onDelete(String url, String filePath, boolean result) {
            if (result) {
                broadcastDeleted(url, filePath);
            } else {
                broadcastFileError(url, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Created at construction so a map exists before onCreate; onCreate replaces it only when it
     * is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);

    /**
     * Fires for each state change of the map it is attached to: updates lastChangeTime first so
     * hasChanges turns true, broadcasts STATUS_CHANGE with the state's enum name and the key, then
     * forwards to the bound client's callback if one is set.
     */
    private CacheStatusNotifier.CacheStatusCallback mapStatusListener = new CacheStatusNotifier.CacheStatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.ahkamnew.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.ahkamnew.extra.STATUS", state.name());
            intent.putExtra("com.example.ahkamnew.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Receives results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished under a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.ahkamnew.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String partialPath = intent.getStringExtra("com.example.ahkamnew.extra.KEY");
                // Results without a key cannot be matched to any download and are ignored.
                if (partialPath == null || partialPath.length() == 0) return;
                String fullPath = intent.getStringExtra("com.example.ahkamnew.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.example.ahkamnew.extra.AUTOPLAY", false);
                // The autoplay PendingIntent is sent before any bookkeeping; a cancelled
                // PendingIntent is swallowed so the rest of the handling still runs.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.ahkamnew.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) { }
                    }
                }
                // Only keys this service counted as pending release a foreground slot; other keys
                // just get the DOWNLOADED broadcast.
                if (isPending(partialPath)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(partialPath);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(partialPath, fullPath);
                    // Example: with one active download, the decrement gives 0, so the cache is
                    // saved if it changed and stopForeground(true) also removes the download
                    // notification.
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(partialPath, fullPath);
                }
            } else if ("com.example.ahkamnew.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String partialPath = intent.getStringExtra("com.example.ahkamnew.extra.KEY");
                if (partialPath == null || partialPath.length() == 0) return;
                // Cancellation and error from the updater only clean up pending bookkeeping; no
                // state is set and nothing is broadcast.
                if (isPending(partialPath)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(partialPath);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.ahkamnew.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String partialPath = intent.getStringExtra("com.example.ahkamnew.extra.KEY");
                if (partialPath == null || partialPath.length() == 0) return;
                if (isPending(partialPath)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(partialPath);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader broadcasts. Each handler first requires a non-empty FROM_URI key and
     * that the event either carries the current cache filename or concerns a key present in the
     * current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.example.ahkamnew.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "a" was current, after which selectFile("b") ran;
            // its events still carry "a", so currentItem is false and only keys found in the new
            // current map are acted on.
            boolean currentItem = cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("com.example.ahkamnew.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String partialPath = intent.getStringExtra("com.example.ahkamnew.extra.FROM_URI");
                if (partialPath == null || partialPath.length() == 0 || !(currentItem || cacheMap.contains(partialPath))) return;
                String fullPath = intent.getStringExtra("com.example.ahkamnew.extra.TO_PATH");
                cacheMap.setState(partialPath, CacheItem.State.DOWNLOADING);
                // Adding to the set is idempotent, so a key already added by enqueueDownload stays
                // listed once; activeDownloads is not changed here.
                addPending(partialPath);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.example.ahkamnew.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.example.ahkamnew.extra.FROM_URI", partialPath);
                downloadingIntent.putExtra("com.example.ahkamnew.extra.TO_PATH", fullPath);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }

            if ("com.example.ahkamnew.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String partialPath = intent.getStringExtra("com.example.ahkamnew.extra.FROM_URI");
                if (partialPath == null || partialPath.length() == 0) return;
                if (currentItem || cacheMap.contains(partialPath)) {
                    String fullPath = intent.getStringExtra("com.example.ahkamnew.extra.TO_PATH");
                    // Pinning comes before the state change so that listeners notified through
                    // mapStatusListener already see the item pinned.
                    cacheMap.setPinned(partialPath, true);
                    cacheMap.setState(partialPath, CacheItem.State.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.example.ahkamnew.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.ahkamnew.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Read before the removal below, which would otherwise make isPending false
                    // and skip the foreground-slot release.
                    boolean contains = isPending(partialPath);

                    if (pendingUrls != null) {
                        pendingUrls.remove(partialPath);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(partialPath, fullPath);
                    // The slot is released only when this service counted the download, either
                    // because it was started for the current file or because it is listed as
                    // pending.
                    if (currentItem || contains) {
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // The download belongs to another cache file: record it there
                if (!currentItem) {
                    String fullPath = intent.getStringExtra("com.example.ahkamnew.extra.TO_PATH");
                    if (cacheFilename == null || cacheFilename.isEmpty()) return;
                    if (partialPath == null || partialPath.isEmpty()) return;
                    if (fullPath == null || fullPath.isEmpty()) return;
                    // Starts AudioCacheUpdater as a foreground service carrying all of the
                    // downloader's extras plus the cache filename, KEY and PATH; its outcome comes
                    // back to AudioCacheUpdaterReceiver.
                    Intent updaterIntent = new Intent(
                            "com.example.ahkamnew.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null,
                            getApplicationContext(),
                            AudioCacheUpdater.class
                    );
                    if (intent != null) {
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.example.ahkamnew.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                    updaterIntent.putExtra("com.example.ahkamnew.extra.KEY", partialPath);
                    updaterIntent.putExtra("com.example.ahkamnew.extra.PATH", fullPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }

            if ("com.example.ahkamnew.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String partialPath = intent.getStringExtra("com.example.ahkamnew.extra.FROM_URI");
                if (partialPath == null || partialPath.length() == 0 || !(currentItem || cacheMap.contains(partialPath))) return;
                long curBytes = intent.getLongExtra("com.example.ahkamnew.extra.PROGRESS_BYTES", 0);
                long maxBytes = intent.getLongExtra("com.example.ahkamnew.extra.TOTAL_BYTES", 0);
                String fullPath = intent.getStringExtra("com.example.ahkamnew.extra.TO_PATH");

                String fileName;
                if (fullPath != null) {
                    // Keeps only the last path segment for display; for example
                    // "/files/audio_cache/a.mp3" becomes "a.mp3", and a path with neither
                    // separator is shown whole.
                    int index = fullPath.lastIndexOf('/');
                    if (index < 0) index = fullPath.lastIndexOf('\\');
                    if (index >= 0) fileName = fullPath.substring(index + 1);
                    else fileName = fullPath;
                } else {
                    fileName = "";
                }

                // Reuses the shared builder, so the title and flags set in getNotificationBuilder
                // carry over; byte counts are cast to int for setProgress.
                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) maxBytes, (int) curBytes, false)
                        .build();
                // Same id as startForeground uses, so this updates the foreground notification in
                // place instead of posting a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.example.ahkamnew.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String partialPath = intent.getStringExtra("com.example.ahkamnew.extra.FROM_URI");
                // Also accepted when the key is only pending, since after a file switch a tracked
                // download may no longer be in the current map.
                if (partialPath == null || partialPath.length() == 0 || !(currentItem || isPending(partialPath) || cacheMap.contains(partialPath))) return;
                // State is set only where the item can exist in the current map; the pending
                // cleanup below is handled separately.
                if (currentItem || cacheMap.contains(partialPath)) cacheMap.setState(partialPath, CacheItem.State.CANCELLED);
                if (currentItem || isPending(partialPath)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(partialPath);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.example.ahkamnew.FileDownloader.broadcast.ERROR".equals(action)) {
                String partialPath = intent.getStringExtra("com.example.ahkamnew.extra.FROM_URI");
                if (partialPath == null || partialPath.length() == 0 || !(currentItem || isPending(partialPath) || cacheMap.contains(partialPath))) return;
                if (currentItem || cacheMap.contains(partialPath)) cacheMap.setState(partialPath, CacheItem.State.ERROR);
                String message = intent.getStringExtra("com.example.ahkamnew.extra.ERROR_MESSAGE");
                // A downloader message goes out in the FILE extra of an ERROR broadcast; without
                // one, broadcastError sends an ERROR with an empty FILE.
                if (message != null && message.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.example.ahkamnew.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.example.ahkamnew.extra.FILE", message);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                if (currentItem || isPending(partialPath)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(partialPath);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. MERGE_AND_DELETE marks loads started by loadIfNotFound,
     * which fold another cache file into the current one; other loads are the one tracked by
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.ahkamnew.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.ahkamnew.extra.FILENAME");
                if (filename == null || filename.length() == 0) return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.ahkamnew.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    if (filename == null || filename.length() == 0 || filename.equals(currentFilename)) return;
                    // The loaded map is looked up in the static registry by filename; without an
                    // entry the merge is abandoned.
                    AudioCacheMap fileMap = findMap(filename);
                    if (fileMap == null) {
                        return;
                    }
                    fileMap.deleteListener = deleteListener;
                    fileMap.statusCallback = mapStatusListener;
                    // Entries of the current map are merged into the loaded one, and the loaded
                    // map then becomes current under currentFilename, not under the name it was
                    // loaded from.
                    if (fileMap != cacheMap && cacheMap != null) {
                        fileMap.merge(cacheMap);
                    }
                    cacheMap = fileMap;
                    registerMap(currentFilename, cacheMap);
                    // The merged cache file is removed from private storage in the background; the
                    // delete result is ignored.
                    File mapFile = AudioCacheService.this.getFileStreamPath(filename);
                    if (mapFile.exists()) {
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean result) {
                            }
                        });
                        fileDeleteTask.execute(mapFile.getAbsolutePath());
                    }
                    // Recording the name as not found stops loadIfNotFound from requesting this
                    // file again.
                    markNotFound(AudioCacheService.this, filename);
                    if (filename != null && filename.length() > 0) {
                        if (cacheMaps != null) {
                            cacheMaps.remove(filename);
                        }
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    return;
                }
                // A plain load counts only if its file is still current; switchCache with
                // mergeCurrent folds the interim map, which collected changes while the load ran,
                // into the registered map when the two differ.
                if (filename.equals(currentFilename)) {
                    switchCache(filename, true);
                    if (filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    // Cleared so that a later startLoad for the same name is no longer treated as
                    // a duplicate.
                    loadingFilename = "";
                }
            } else if ("com.example.ahkamnew.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.ahkamnew.extra.FILENAME");
                // Cancellation is reported only for the load this service is tracking.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.ahkamnew.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.ahkamnew.extra.FILENAME");
                // For merge loads a missing file is recorded silently; for the tracked load it
                // becomes a generic ERROR broadcast.
                if (intent.getBooleanExtra("com.example.ahkamnew.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.ahkamnew.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.ahkamnew.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.ahkamnew.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver results for the save recorded in savingFilename; every outcome
     * clears it and then starts a queued load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.ahkamnew.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.ahkamnew.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Example: a save starts at t=100 and a change lands at t=150; when SAVED
                    // arrives lastSaveTime becomes 100, so hasChanges (150 > 100) still reports
                    // unsaved state.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.ahkamnew.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.ahkamnew.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // startLoad already clears queuedFilename when the names match; the next
                        // line clears it in every case.
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.ahkamnew.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.ahkamnew.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.example.ahkamnew.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.ahkamnew.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Static, so the directory applies to every AudioCacheMap in the process, including maps
        // created later by other services.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        // NetworkUtils.isConnected, used by enqueueDownload and deleteCachedFile, relies on this
        // context.
        NetworkUtils.context = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O on, a notification channel must exist before notifications are posted to
        // it; its id "audio_cache" matches the one used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map may already exist from the field initializer; the status listener is attached in
        // both cases so changes reach broadcasts and hasChanges.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
        }
        cacheMap.statusCallback = mapStatusListener;

        // Each receiver is registered only while its field is null, and onDestroy nulls the fields
        // after unregistering, so no receiver is registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.ahkamnew.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.ahkamnew.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.ahkamnew.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.ahkamnew.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.ahkamnew.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.ahkamnew.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.ahkamnew.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.ahkamnew.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Save and load trackers are reset together with their receiver registration, so no
            // stale name blocks the first request.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.ahkamnew.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.ahkamnew.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.ahkamnew.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.ahkamnew.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.ahkamnew.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.ahkamnew.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.ahkamnew.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is used without a null check; START_NOT_STICKY below means the system does
        // not restart a killed service with a null intent.
        final String action = intent.getAction();
        // START and SET_ITEM do nothing beyond making sure the service is created and running.
        if (action.equals("com.example.ahkamnew.AudioCache.action.START")) {
        } else if (action.equals("com.example.ahkamnew.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.ahkamnew.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache file; if that is empty
            // too, startSave returns without doing anything.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.ahkamnew.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when a status change happened after the
            // start of the last successful save.
            if (!onlyIfChanged || hasChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.example.ahkamnew.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.ahkamnew.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoad(filename);
        } else if (action.equals("com.example.ahkamnew.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.ahkamnew.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.example.ahkamnew.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.ahkamnew.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.ahkamnew.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.ahkamnew.extra.AUTOPLAY_INTENT");
            enqueueDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.ahkamnew.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.example.ahkamnew.extra.FROM_URI");
            deleteCachedFile(url);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call must be matched by one decrement in a receiver; calling startForeground again with
     * the same id replaces the shown notification.
     */
    private void showDownloadNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveIfChanged() {
        // Always targets the current file and map; nothing happens when the current filename is
        // empty, since startSave returns early.
        if (!hasChanges()) return;
        startSave(currentFilename, cacheMap);
    }

    private void saveFile(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Registers the map under the filename first so the saver service can find it by name, then
     * records savingFilename and saveStartTime before starting the saver; a repeat request for the
     * file already being saved is ignored.
     */
    private void startSave(String filename, AudioCacheMap fileMap) {
        if (filename == null || filename.length() == 0) return;
        if (fileMap == null) return;
        if (filename.equals(savingFilename)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(filename, fileMap);
        intent.putExtra("com.example.ahkamnew.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Records the name as loading before starting AudioCacheLoader, whose results are matched
     * against loadingFilename in AudioCacheLoaderReceiver.
     */
    final void startLoad(String filename) {
        if (filename == null || filename.length() == 0) return;
        if (filename.equals(loadingFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.ahkamnew.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * A null map removes the filename's entry; a ConcurrentHashMap is used because the registry is
     * static and shared with other components.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name or before anything has been registered.
     */
    public static AudioCacheMap findMap(String filename) {
        if (filename != null && filename.length() > 0) {
            return cacheMaps != null ? cacheMaps.get(filename) : null;
        }
        else {
            return null;
        }
    }

    /**
     * Stores the flag "notfound_" plus the filename in the "AudioCacheService" preferences; apply
     * writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE
            );
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Loads the given cache file to merge it into the current one, unless it was marked as not found
    public final void loadIfNotFound(String filename) {
        // The filename must be non-null; an empty name returns at once.
        if (filename.length() == 0) return;
        boolean previouslyNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPref = getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE
            );
            if (sharedPref != null) {
                previouslyNotFound = sharedPref.getBoolean("notfound_" + filename, false);
            }
        }
        if (previouslyNotFound) return;
        if (filename.equals(currentFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.ahkamnew.extra.FILENAME", filename);
        // The MERGE_AND_DELETE flag routes the loader's LOADED result into the merge-and-delete
        // branch of AudioCacheLoaderReceiver.
        intent.putExtra("com.example.ahkamnew.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    // Makes the map registered for filename current, or starts loading it into a new map;
    // with mergeCurrent the previous current map is merged into it
    private void switchCache(String filename, boolean mergeCurrent) {
        // When no map is registered, a fresh empty map is registered under the name before the
        // load starts, so changes made during the load land in it and are merged in later;
        // currentFilename is set on both paths.
        AudioCacheMap fileMap = findMap(filename);
        if (fileMap == null) {
            cacheMap = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
            cacheMap.statusCallback = mapStatusListener;
            registerMap(filename, cacheMap);
            startLoad(filename);
        } else {
            fileMap.deleteListener = deleteListener;
            fileMap.statusCallback = mapStatusListener;
            if (mergeCurrent && cacheMap != null && fileMap != cacheMap) {
                fileMap.merge(cacheMap);
            }
            cacheMap = fileMap;
        }
        currentFilename = filename;
    }

    // Saves the current map asynchronously and switches to the map of the given file
    public final void selectFile(String filename) {
        // The filename must be non-null. The old map is registered and saved before switchCache
        // replaces cacheMap, because saveFile always saves whatever cacheMap is at that moment.
        if (filename.length() == 0) return;
        if (cacheMap == null) { // No current map?
            switchCache(filename, false);
            return;
        }
        if (filename.equals(currentFilename)) return;
        // With no current name there is nothing to save, so the unnamed map's entries are merged
        // into the selected file's map instead.
        if (currentFilename == null || currentFilename.length() <= 0) {
            switchCache(filename, true);
            return;
        }
        registerMap(currentFilename, cacheMap);
        saveFile(currentFilename);
        switchCache(filename, false);
    }

    private boolean hasChanges() {
        // Both times start at 0, so a fresh service reports no changes until its first status
        // change.
        return lastChangeTime > lastSaveTime;
    }

    private void addPending(String partialPath) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(partialPath);
    }

    /**
     * Null-safe for both the set and the key, so receivers can call it before any download was
     * tracked.
     */
    final boolean isPending(String partialPath) {
        return pendingUrls != null
                && partialPath != null
                && pendingUrls.contains(partialPath);
    }

    public final boolean download(String partialPath) {
        // Plain download without overwrite or autoplay; the result has the same meaning as for
        // enqueueDownload.
        return enqueueDownload(partialPath, false, false, null);
    }

    /**
     * Built once and then reused; setContentText and setProgress calls change this shared builder,
     * so values set for one notification remain for the next build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            )
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, already cached on disk, or a download was
     * started; false when there is no map, the key is empty, or the device is offline.
     */
    public final boolean enqueueDownload(String partialPath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(partialPath)) return true;

        if (cacheMap == null || partialPath == null || partialPath.length() <= 0) return false;
        // Unless overwriting, an entry whose file still exists is marked READY and reported with
        // ALREADY_IN_CACHE, and no download is started.
        if (!overwrite && cacheMap.hasEntry(partialPath)) {
            String realPath = cacheMap.getFilePath(partialPath);
            File storedFile = new File(realPath);
            if (storedFile.exists()) {
                cacheMap.setState(partialPath, CacheItem.State.READY);
                broadcastAlreadyCached(partialPath, realPath);
                return true;
            }
        }
        if (!NetworkUtils.isConnected()) return false;
        // QUEUED is set before any download intent exists, so the status broadcast reaches
        // listeners ahead of the download events.
        cacheMap.setState(partialPath, CacheItem.State.QUEUED);
        File cacheDir = new File(cacheMap.getDirectory());
        cacheDir.mkdirs(); // Just in case the directory doesn't exist
        // The temp path is stored on the entry before TO_PATH is read, so the downloader receives
        // the path the map reports after setDownloadPath.
        String tempPath = cacheMap.createTempPath(partialPath);
        cacheMap.setDownloadPath(partialPath, tempPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.example.ahkamnew.extra.FROM_URI", partialPath);
        intent.putExtra("com.example.ahkamnew.extra.TO_PATH", cacheMap.getFilePath(partialPath));
        intent.putExtra("com.example.ahkamnew.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.ahkamnew.extra.AUTOPLAY", autoplay);
        // Tags the download with the current cache file so FileDownloaderReceiver can tell its
        // events apart after a file switch.
        intent.putExtra("com.example.ahkamnew.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.example.ahkamnew.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.example.ahkamnew.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.example.ahkamnew.extra.OVERWRITE", false);
        ArrayList<String> rejectHeaders = new ArrayList<>();
        rejectHeaders.add("text/html");
        intent.putStringArrayListExtra("com.example.ahkamnew.extra.UNACCEPTABLE_MIME_TYPES", rejectHeaders);
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        // The service enters the foreground and increments activeDownloads before the downloader
        // starts, so a fast result cannot decrement an uncounted download.
        showDownloadNotification(notification);
        startService(intent);

        // Marked pending only once the download is started; the isPending check at the top then
        // short-circuits repeat requests for the same key.
        addPending(partialPath);
        return true;
    }

    /**
     * Sends a CANCEL request only for items in QUEUED or DOWNLOADING state; the state and counters
     * are not changed here but in FileDownloaderReceiver when CANCELLED arrives.
     */
    public final void cancelDownload(String partialPath) {
        if (cacheMap == null) return;
        if (partialPath == null || partialPath.length() == 0) return;
        CacheItem.State state = cacheMap.getState(partialPath);
        if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
            Intent intent = new Intent(
                    "com.example.ahkamnew.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class
            );
            intent.putExtra("com.example.ahkamnew.extra.FROM_URI", partialPath);
            intent.putExtra("com.example.ahkamnew.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.example.ahkamnew.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns true whenever the entry exists, including when it has no stored path; the return
     * value does not report whether the file was actually deleted.
     */
    public final boolean deleteCachedFile(String uri) {
        if (cacheMap == null) return false;
        if (uri == null || uri.length() <= 0) return false;
        // Deletion returns false while the device is offline, as NetworkUtils.isConnected reports
        // it.
        if (!NetworkUtils.isConnected()) return false;
        if (!cacheMap.hasEntry(uri)) return false;
        final String path = cacheMap.getFilePath(uri);
        if (path == null || path.length() <= 0) return true;
        File file = new File(path);
        // An existing file is deleted in the background, and the entry is unpinned and set READY
        // only on success; a missing file resets the entry at once without a DELETED broadcast.
        if (file.exists()) {
            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteFinished(boolean result) {
                    if (result) {
                        cacheMap.setPinned(uri, false);
                        cacheMap.setState(uri, CacheItem.State.READY);
                        broadcastDeleted(uri, path);
                    } else {
                        broadcastFileError(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            fileDeleteTask.execute(path);
        } else {
            cacheMap.setPinned(uri, false);
            cacheMap.setState(uri, CacheItem.State.READY);
        }
        return true;
    }

    /**
     * Each accessor from here to getTempPath delegates to the current map and returns "", false,
     * CacheItem.empty() or does nothing when there is none, which is the case after onDestroy.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String partialPath) {
        return cacheMap != null ? cacheMap.getItem(partialPath) : CacheItem.empty();
    }

    public final boolean containsFile(String filePath) {
        return cacheMap != null ? cacheMap.contains(filePath) : false;
    }

    public final boolean hasEntry(String partialPath) {
        return cacheMap != null ? cacheMap.hasEntry(partialPath) : false;
    }

    public final void setPinned(String partialPath, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(partialPath, pinned);
        }
    }

    public final void setProgress(String partialPath, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(partialPath, progress);
        }
    }

    public final void setState(String partialPath, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(partialPath, state);
        }
    }

    public final void setProgressState(String partialPath, int progress, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setProgressState(partialPath, progress, state);
        }
    }

    public final String getFilePath(String partialPath) {
        return cacheMap != null ? cacheMap.getFilePath(partialPath) : "";
    }

    public final String getTempPath(String partialPath) {
        return cacheMap != null ? cacheMap.getTempPath(partialPath) : "";
    }

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so the saver's result for that save is
        // not handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSave registers the map in the static registry, which keeps it reachable after this
        // service is destroyed.
        saveIfChanged();
        // The callbacks are detached so the map, still reachable through the registry, no longer
        // calls back into this service.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void setStatusCallback(CacheStatusNotifier.CacheStatusCallback callback) {
        statusCallback = callback;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    /**
     * All broadcasts carry CATEGORY_DEFAULT, matching the filters this class registers; DOWNLOADED
     * reports the key in FROM_URI and the file path in TO_PATH.
     */
    final void broadcastDownloaded(String partialPath, String fullPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.ahkamnew.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ahkamnew.extra.FROM_URI", partialPath);
        intent.putExtra("com.example.ahkamnew.extra.TO_PATH", fullPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String partialPath, String fullPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.ahkamnew.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ahkamnew.extra.FROM_URI", partialPath);
        intent.putExtra("com.example.ahkamnew.extra.TO_PATH", fullPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for plain loads and for merged files; FILENAME is the name that was loaded.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.ahkamnew.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ahkamnew.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.ahkamnew.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ahkamnew.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.ahkamnew.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ahkamnew.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.ahkamnew.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic ERROR with an empty FILE and no ERROR_MESSAGE, used when no detail is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.ahkamnew.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ahkamnew.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the downloader error broadcast, which puts the message into FILE, this one sends the
     * key in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastFileError(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.example.ahkamnew.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.ahkamnew.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.ahkamnew.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
