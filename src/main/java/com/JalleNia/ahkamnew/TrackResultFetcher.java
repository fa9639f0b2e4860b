/*
 * Resolves a track location to its final HTTP URL and content type on a dedicated thread. run
 * calls fetch, which opens one connection per hop with automatic redirects off and reports each
 * response code through onStatus. fetch follows 3xx answers that carry a Location header and stops
 * at the first 2xx answer or any other answer. Every path ends with one onResult call, which gets
 * null unless a 2xx answer was reached.
 */
package com.JalleNia.ahkamnew;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reaches a track's location over HTTP on its own thread, following redirects, and hands the
 * listener a TrackResult, or null when the location can't be reached. Both listener calls come on
 * this thread.
 */
final class TrackResultFetcher extends Thread
{
    interface ResultListener
    {
        /**
         * Each answer's HTTP response code with the URL asked, then REACHED with the URL finally
         * reached, or UNREACHABLE with the reason.
         */
        void onStatus(String message, int code);

        void onResult(TrackResult result);
    }

    /**
     * Passed as onStatus's code in place of a response code, to mark how a fetch ended.
     */
    static final int REACHED = -1;
    static final int UNREACHABLE = -3;

    /**
     * Because the loop starts at zero, this allows six requests: the first one and five redirects.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Applies to connecting and to reading alike. Running out raises an IOException, which ends
     * the fetch as unreachable.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final String location;
    private final ResultListener listener;

    TrackResultFetcher(final String location, final ResultListener listener)
    {
        this.location = location;
        this.listener = listener;
    }

    @Override
    public void run()
    {
        // The result is delivered on this thread, never the main one.
        listener.onResult(fetch());
    }

    private TrackResult fetch()
    {
        try
        {
            URL url = new URL(location);
            for(int redirects = 0; redirects <= MAX_REDIRECTS; redirects++)
            {
                // Redirects are followed here, as HttpURLConnection does not follow one from HTTP
                // to HTTPS.
                final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Redirects are handled by the loop, so every hop's code reaches onStatus.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                try
                {
                    final int code = connection.getResponseCode();
                    listener.onStatus(url.toString(), code);
                    final String redirect = connection.getHeaderField("Location");
                    // A 3xx without a Location header falls through to the last branch and is
                    // reported as unreachable, for example "HTTP 304 from" the URL.
                    if(code / 100 == 3 && redirect != null)
                    {
                        // Resolves the Location value against the current URL, so a path-only
                        // value keeps the current scheme and host.
                        url = new URL(url, redirect);
                    }
                    else if(code / 100 == 2)
                    {
                        listener.onStatus(url.toString(), REACHED);
                        // The content type is read before the finally block disconnects.
                        return new TrackResult(url.toString(), connection.getContentType());
                    }
                    else
                    {
                        listener.onStatus("HTTP " + code + " from " + url, UNREACHABLE);
                        return null;
                    }
                }
                finally
                {
                    // Each hop's connection is closed before the next one opens, or before
                    // returning.
                    connection.disconnect();
                }
            }
            // Reached only when six answers were all redirects.
            listener.onStatus("Too many redirects from " + location, UNREACHABLE);
        }
        catch(IOException e)
        {
            // Covers a malformed location, a failed connection and timeouts, with the exception
            // text as the message.
            listener.onStatus(e.toString(), UNREACHABLE);
        }
        return null;
    }
}
