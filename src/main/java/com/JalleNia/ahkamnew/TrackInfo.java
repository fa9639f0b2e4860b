/*
 * Reads artist, album, year and genre from a remote audio URL with MediaMetadataRetriever. Missing
 * tags become empty strings and any read failure becomes null. The retriever is released on every
 * path.
 */
package com.JalleNia.ahkamnew;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's tags. A tag the track lacks is an empty string.
 */
final class TrackInfo
{
    final String artist;
    final String album;
    final String year;
    final String genre;

    private TrackInfo(final MediaMetadataRetriever retriever)
    {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key)
    {
        final String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a missing tag, so callers never see null fields.
        return value != null ? value : "";
    }

    /**
     * Reads the tags of the audio at an HTTP URL; blocks, so it runs off the main thread. Returns
     * null when the audio can't be read.
     */
    static TrackInfo read(final String url)
    {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // An empty header map is passed, so no extra request headers are sent.
            retriever.setDataSource(url, new HashMap<String, String>());
            return new TrackInfo(retriever);
        }
        catch(RuntimeException e)
        {
            // setDataSource reports a source it can't open with a RuntimeException, and the caller
            // gets null.
            return null;
        }
        finally
        {
            try
            {
                // Runs after success and failure alike, so the native retriever is always freed.
                retriever.release();
            }
            catch(IOException e)
            {
                // Nothing is left to free.
            }
        }
    }
}
