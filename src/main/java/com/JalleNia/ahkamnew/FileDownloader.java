/*
 * Takes two kinds of request. A cancel is recorded in m_cancelTimes on the main thread as soon as
 * it arrives. A download is handled later on the worker thread: it broadcasts DOWNLOADING, copies
 * the response into TO_PATH plus ".tmp", then sends exactly one of CANCELLED, ERROR or DOWNLOADED,
 * in that order of precedence. Only a DOWNLOADED result renames the temporary file to TO_PATH.
 * Every broadcast repeats FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME so receivers can match it to
 * its request.
 */
package com.JalleNia.ahkamnew;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per intent on the IntentService worker. Cancel is handled in onStartCommand on
 * the main thread, so it reaches a download that is queued or already running; a running download
 * checks for it after each read.
 */
public class FileDownloader extends IntentService
{
    static private final String ACTION_PREFIX = "com.example.ahkamnew.FileDownloader.";

    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_PREFIX = "com.example.ahkamnew.extra.";

    static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    /**
     * The time a request was made. It is compared with the cancel times so that a cancel affects
     * only downloads requested at or before it.
     */
    static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    static final String BROADCAST_ACTION_DOWNLOADING = BROADCAST_ACTION_PREFIX + "DOWNLOADING";
    static final String BROADCAST_ACTION_PROGRESS = BROADCAST_ACTION_PREFIX + "PROGRESS";
    static final String BROADCAST_ACTION_DOWNLOADED = BROADCAST_ACTION_PREFIX + "DOWNLOADED";
    static final String BROADCAST_ACTION_CANCELLED = BROADCAST_ACTION_PREFIX + "CANCELLED";
    static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private LocalBroadcastManager m_broadcastManager;

    /**
     * Time of the last cancel of each URL: a download of that URL queued at or before it is
     * cancelled.
     */
    private final Map<String, Long> m_cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override public void onCreate()
    {
        super.onCreate();

        m_broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent is still queued and later reaches onHandleIntent, where it does nothing.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            final String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null)
                m_cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent)
    {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
            return;

        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A missing timestamp reads as 0, so any recorded cancel of the URL stops this download.
        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // The download goes to a file beside TO_PATH, which takes its name only once it is complete.
        final File tempFile = new File(toPath + ".tmp");

        m_broadcastManager.sendBroadcast(createBroadcast(BROADCAST_ACTION_DOWNLOADING, intent));
        String error;
        try
        {
            error = download(intent, tempFile, timestamp);
        }
        catch (IOException e)
        {
            error = e.toString();
        }

        // Checked first, so a cancel that lands during or after the copy wins over an error, and
        // the temporary file is never renamed.
        if (isCancelled(fromUri, timestamp))
        {
            m_broadcastManager.sendBroadcast(createBroadcast(BROADCAST_ACTION_CANCELLED, intent));
        }
        else if (error != null)
        {
            // The error text is either download's refusal reason or the IOException's toString,
            // which includes the exception class name.
            broadcastError(intent, error);
        }
        else if (tempFile.renameTo(new File(toPath)))
        {
            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            final Intent broadcast = createBroadcast(BROADCAST_ACTION_DOWNLOADED, intent);
            broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            m_broadcastManager.sendBroadcast(broadcast);
        }
        else
        {
            broadcastError(intent, "Unable to move download to " + toPath);
        }
        // Left only by a failed or cancelled download.
        tempFile.delete();
    }

    /**
     * Copies the response into tempFile, sending PROGRESS on the way; returns why the response
     * was refused, or null. Stops early when the download is cancelled.
     */
    private String download(Intent intent, File tempFile, long timestamp) throws IOException
    {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Returning null here sends control to the cancel branch in onHandleIntent, because the
        // same check is repeated there.
        if (isCancelled(fromUri, timestamp))
            return null;
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try
        {
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            final int code = connection.getResponseCode();
            // Any 2xx code passes. For example, a 304 produces a message such as "HTTP 304 Not
            // Modified" and no file is written.
            if (code / 100 != 2)
                return "HTTP " + code + " " + connection.getResponseMessage();

            // "text/html; charset=utf-8" counts as text/html.
            final String contentType = connection.getContentType();
            final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((contentType != null) && (unacceptable != null)
                    && unacceptable.contains(contentType.split(";")[0].trim()))
                return "Unacceptable content type " + contentType;

            // Returns -1 when the server gives no length, and that -1 is sent as TOTAL_BYTES.
            final long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starts at 0, so the first chunk read always sends a PROGRESS broadcast.
            long lastProgressMillis = 0;
            final byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile))
            {
                int count;
                // Cancellation is checked before each read, so a cancel stops the copy within one
                // buffer of 8192 bytes. The stream is left part-written and is removed after the
                // result is sent.
                while (!isCancelled(fromUri, timestamp) && ((count = in.read(buffer)) >= 0))
                {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // At most two PROGRESS broadcasts a second, each of which updates the notification.
                    if (System.currentTimeMillis() - lastProgressMillis >= 500)
                    {
                        lastProgressMillis = System.currentTimeMillis();
                        final Intent broadcast = createBroadcast(BROADCAST_ACTION_PROGRESS, intent);
                        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                        m_broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            return null;
        }
        finally
        {
            // Runs on every exit, including the early returns for a bad status or an unacceptable
            // type.
            connection.disconnect();
        }
    }

    private boolean isCancelled(String uri, long timestamp)
    {
        final Long cancelTime = m_cancelTimes.get(uri);
        // Reports false when the URL has never been cancelled.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    private void broadcastError(Intent intent, String message)
    {
        final Intent broadcast = createBroadcast(BROADCAST_ACTION_ERROR, intent);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        m_broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Only these three extras are copied. Autoplay extras are added by the caller and only to
     * DOWNLOADED.
     */
    private Intent createBroadcast(String action, Intent intent)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, intent.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, intent.getStringExtra(EXTRA_TO_PATH));
        broadcast.putExtra(EXTRA_AUDIO_CACHE_FILENAME, intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return broadcast;
    }
}
