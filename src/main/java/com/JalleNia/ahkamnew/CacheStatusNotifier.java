/*
 * A bound client registers one callback, which is told each time an entry's state changes.
 */
package com.JalleNia.ahkamnew;

/**
 * Implemented by AudioCacheService: a bound client sets the callback that hears each state change.
 */
public interface CacheStatusNotifier {
    interface CacheStatusCallback {
        void onStatusChanged(String key, CacheItem.State state);
    }

    void setStatusCallback(CacheStatusCallback callback);
}
