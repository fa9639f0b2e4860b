/*
 * Handles each save request on the worker thread. It looks up the live map that AudioCacheService
 * has registered under the filename and writes it to the app file of the same name, while the
 * map's synchronized methods keep other threads out during the write. A missing map or a failed
 * write gives ERROR; a finished write gives SAVED. Either way the broadcast carries FILENAME.
 * createNotification is also used by AudioCacheUpdater for its own foreground notification.
 */
package com.JalleNia.ahkamnew;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app file of that name.
 * Started as a foreground service, so it enters the foreground in onStartCommand, before the
 * intent is queued.
 */
public class AudioCacheSaver extends IntentService
{
    static final String EXTRA_FILENAME = "com.example.ahkamnew.extra.FILENAME";

    static final String BROADCAST_ACTION_PREFIX = "com.example.ahkamnew.AudioCacheSaver.broadcast.";

    static final String BROADCAST_ACTION_SAVED = BROADCAST_ACTION_PREFIX + "SAVED";
    static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private LocalBroadcastManager m_broadcastManager;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override public void onCreate()
    {
        super.onCreate();

        m_broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread for every start, including one whose intent is null, before the
        // superclass queues the intent for onHandleIntent.
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action = BROADCAST_ACTION_ERROR;
        // If no map is registered under this name, nothing is written and action stays ERROR.
        final AudioCacheMap map = AudioCacheService.findMap(filename);
        if (map != null)
        {
            try
            {
                // getFileStreamPath resolves the name inside the app's private files folder, the
                // same place the loader reads from.
                map.write(getFileStreamPath(filename));
                action = BROADCAST_ACTION_SAVED;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        final Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        m_broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The foreground notification of the saver and the updater, on the channel that
     * AudioCacheService creates.
     */
    static Notification createNotification(Context context)
    {
        // The id "audio_cache" must match the channel AudioCacheService creates.
        // setShowWhen(false) hides the timestamp on this ongoing notice.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setShowWhen(false)
            .build();
    }
}
