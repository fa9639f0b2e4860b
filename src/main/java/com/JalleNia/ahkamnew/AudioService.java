/*
 * Holds the current playlist in a static field that the playlist managers replace through two
 * static hooks. The service body does nothing else.
 */
package com.JalleNia.ahkamnew;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. The playlist managers hand it each playlist they load and each
 * playlist they expand; it keeps the last one it was given.
 */
public class AudioService extends Service
{
    /**
     * volatile, so a playlist set on a manager's worker thread is seen by other threads.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist pl)
    {
        playlist = pl;
    }

    static void onPlaylistExpanded(final Playlist pl)
    {
        playlist = pl;
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        // Returns null, so binding to this service gives no interface.
        return null;
    }
}
