/*
 * Checks the active network through the system ConnectivityManager, using a static context that
 * must be set before the first call.
 */
package com.JalleNia.ahkamnew;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network, as ConnectivityManager tells it.
 */
public class NetworkUtils {
    /**
     * The application context; set by AudioCacheService.onCreate.
     */
    static Context context;

    public static boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the NetworkInfo is null, which counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
