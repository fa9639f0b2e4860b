/*
 * Handles each load request on the IntentService worker thread. It builds an empty map at the
 * service's default capacity and fills it from the named app file. Only when that read completes
 * is the map registered with AudioCacheService. Every request then ends with exactly one local
 * broadcast: LOADED, FILE_NOT_FOUND or ERROR. The broadcast repeats FILENAME and the
 * MERGE_AND_DELETE flag (false when the request had none), so the receiver can tell which file the
 * result is for.
 */
package com.JalleNia.ahkamnew;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new AudioCacheMap and registers it with AudioCacheService
 * under that name. MERGE_AND_DELETE is passed back as it came, for the service to act on.
 */
public class AudioCacheLoader extends IntentService
{
    static final String EXTRA_FILENAME = "com.example.ahkamnew.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.example.ahkamnew.extra.MERGE_AND_DELETE";

    static final String BROADCAST_ACTION_PREFIX = "com.example.ahkamnew.AudioCacheLoader.broadcast.";

    static final String BROADCAST_ACTION_LOADED = BROADCAST_ACTION_PREFIX + "LOADED";
    static final String BROADCAST_ACTION_FILE_NOT_FOUND = BROADCAST_ACTION_PREFIX + "FILE_NOT_FOUND";
    static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Set in onCreate, which runs before any intent is handled, so onHandleIntent can always use
     * it.
     */
    private LocalBroadcastManager m_broadcastManager;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override public void onCreate()
    {
        super.onCreate();

        m_broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Starts as ERROR, so an IOException other than a missing file ends in an ERROR broadcast
        // with no extra code.
        String action = BROADCAST_ACTION_ERROR;
        // No delete listener is given, so entries that read drops to stay within capacity are not
        // reported to anyone.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try
        {
            map.read(getFileStreamPath(filename));
            // Reached only when read returned normally, so a map that failed part way is never
            // registered.
            AudioCacheService.registerMap(filename, map);
            action = BROADCAST_ACTION_LOADED;
        }
        catch (FileNotFoundException e)
        {
            // This must stay ahead of the IOException catch, because FileNotFoundException is a
            // subclass of it.
            action = BROADCAST_ACTION_FILE_NOT_FOUND;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        final Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        m_broadcastManager.sendBroadcast(broadcast);
    }
}
