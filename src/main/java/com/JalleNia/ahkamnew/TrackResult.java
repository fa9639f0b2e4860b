/*
 * Holds a fetched track's final URL and content type, and decides from the type whether tags can
 * be read.
 */
package com.JalleNia.ahkamnew;

/**
 * What TrackResultFetcher found at a track's location: the URL finally reached and the content
 * type it answered with.
 */
final class TrackResult
{
    final String url;
    final String contentType;

    TrackResult(final String url, final String contentType)
    {
        this.url = url;
        this.contentType = contentType;
    }

    /**
     * Only an audio answer has tags to read.
     */
    boolean hasTags()
    {
        // A null type, or a type such as text/html from a page, has no tags; audio/mpeg has.
        return contentType != null && contentType.startsWith("audio/");
    }
}
