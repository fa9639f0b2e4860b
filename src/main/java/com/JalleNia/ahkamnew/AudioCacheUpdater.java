/*
 * Accepts only SET_DOWNLOADED requests and handles them one at a time on the worker thread. It
 * takes the registered map for the cache file, or else builds one from the file on disk, starting
 * empty if the file is missing. It then marks the key as downloaded at the given path and pinned,
 * and writes the map back to the file. One broadcast always follows, carrying KEY; SAVED also
 * carries PATH and the autoplay extras so the receiver can start playback.
 */
package com.JalleNia.ahkamnew;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being current: in the map
 * registered under AUDIO_CACHE_FILENAME, else in the file's own entries, and writes that file.
 * Started as a foreground service, so it enters the foreground in onStartCommand.
 */
public class AudioCacheUpdater extends IntentService
{
    static final String ACTION_SET_DOWNLOADED = "com.example.ahkamnew.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String EXTRA_PREFIX = "com.example.ahkamnew.extra.";

    static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
    static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
    static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";

    static final String BROADCAST_ACTION_PREFIX = "com.example.ahkamnew.AudioCacheUpdater.broadcast.";

    static final String BROADCAST_ACTION_SAVED = BROADCAST_ACTION_PREFIX + "SAVED";
    static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private LocalBroadcastManager m_broadcastManager;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override public void onCreate()
    {
        super.onCreate();

        m_broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent)
    {
        // A request with another action or no intent is dropped with no broadcast.
        if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;

        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        final Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is set before the try so both SAVED and ERROR carry it.
        broadcast.putExtra(EXTRA_KEY, key);
        try
        {
            final File file = getFileStreamPath(filename);
            // The registered map is preferred, so a change made here also shows in the live map
            // and reaches its status callback.
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null)
            {
                // A map built here has no status callback or delete listener, so setState below
                // notifies no one and evictions go unreported.
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try
                {
                    map.read(file);
                }
                catch (FileNotFoundException e)
                {
                    // A cache file not saved yet starts with this one entry.
                }
            }
            // As AudioCacheService records a download of its current file.
            map.setFilePath(key, path);
            // Pinning right after the entry gets its path keeps later puts from evicting the
            // downloaded file.
            map.setPinned(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            // This writes the registered map too, from this thread; the map's synchronized methods
            // keep the write consistent.
            map.write(file);

            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            broadcast.setAction(BROADCAST_ACTION_SAVED);
            broadcast.putExtra(EXTRA_PATH, path);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // An ERROR broadcast carries only KEY, with no path or autoplay extras.
            broadcast.setAction(BROADCAST_ACTION_ERROR);
        }
        m_broadcastManager.sendBroadcast(broadcast);
    }
}
