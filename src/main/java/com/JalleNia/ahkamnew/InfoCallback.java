/*
 * Hands a track's tags, or null, back to the player screen.
 */
package com.JalleNia.ahkamnew;

/**
 * Receives a track's tags on the main thread; null when they could not be read.
 */
interface InfoCallback
{
    void onInfo(TrackInfo info);
}
