/*
 * Holds a playlist and two helpers that fill it. PlaylistStore reads the playlist from, or writes
 * it to, a private app file, and PlaylistExpander builds it from parallel arrays. Both keep a
 * volatile state that another thread can set to stop them between two tracks, and both leave that
 * state for the calling manager to check afterwards. A saved file holds the serialized playlist, a
 * track count and the tracks, and load reads them back in that order.
 */
package com.JalleNia.ahkamnew;

import android.content.Context;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and the details that the playlist managers carry over when they expand
 * it.
 */
class Playlist implements Serializable
{
    String id;
    String title;
    String description;
    String album;
    String artist;
    String artwork;
    String author;
    String link;
    String imageUrl;
    int currentTrack;
    boolean repeat;
    boolean shuffle;
    int position;
    /**
     * Transient, because PlaylistStore writes and reads the tracks one at a time, so that a cancel
     * can stop it between two of them.
     */
    transient List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * Other fields keep their defaults: null strings, zero numbers, false flags and an empty track
     * list.
     */
    Playlist(final String id, final String title)
    {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from a file of the app's own files, or saves one to it. The file holds the
     * serialized playlist followed by the number of tracks and each track; the time it was saved
     * is the file's last-modified time. A manager sets state to CANCELLED from another thread to
     * stop a load or save that runs.
     */
    static class PlaylistStore
    {
        enum StoreState
        {
            LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile, so that a CANCELLED set on another thread is seen by the loop in load or save.
         */
        volatile StoreState state;
        /**
         * Zero when the file doesn't exist, as File.lastModified gives.
         */
        long lastModifiedMillis;
        private Playlist playlist;

        /**
         * A store made without a playlist is for load; one made with a playlist is for save. The
         * starting state records which.
         */
        PlaylistStore()
        {
            state = StoreState.LOADING;
        }

        PlaylistStore(final Playlist playlist)
        {
            this.playlist = playlist;
            state = StoreState.SAVING;
        }

        boolean isLoading()
        {
            return state == StoreState.LOADING;
        }

        boolean isSaving()
        {
            return state == StoreState.SAVING;
        }

        boolean isCancelled()
        {
            return state == StoreState.CANCELLED;
        }

        boolean hasFailed()
        {
            return state == StoreState.FAILED;
        }

        /**
         * Throws FileNotFoundException for a missing file and another IOException for one that
         * holds no playlist. A cancelled load returns with isCancelled() true.
         */
        void load(final Context context, final String filename) throws IOException
        {
            // Read before opening, so a missing file leaves zero here before openFileInput throws
            // FileNotFoundException.
            lastModifiedMillis = context.getFileStreamPath(filename).lastModified();
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename)))
            {
                final Playlist pl = (Playlist) in.readObject();
                // Deserialization doesn't run Playlist's field initializers, and the transient
                // tracks field comes back null, so a fresh list is needed before adding.
                pl.tracks = new ArrayList<AudioItem>();
                // Reads the count that save wrote, then that many tracks. For example, a count of
                // 3 with a cancel after the first leaves one track read.
                for (int count = in.readInt(); (count > 0) && !isCancelled(); count--)
                    pl.tracks.add((AudioItem) in.readObject());
                playlist = pl;
            }
            catch (IOException e)
            {
                // The state is set to FAILED before rethrowing, so hasFailed tells the manager why
                // the call threw.
                state = StoreState.FAILED;
                throw e;
            }
            catch (ClassNotFoundException e)
            {
                state = StoreState.FAILED;
                // A class missing from the stream surfaces as an IOException, so callers handle
                // one exception type.
                throw new IOException(filename + " holds no playlist", e);
            }
            // Reached only after the stream has closed without error.
            finish();
        }

        /**
         * A cancelled save throws, so the manager does not report the cut-short file as saved.
         */
        void save(final Context context, final String filename) throws IOException
        {
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))
            {
                out.writeObject(playlist);
                // The count goes right after the playlist, where load reads it before the tracks.
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks)
                {
                    // The cancel is checked before each track, so up to one more track may be
                    // written after the request.
                    if (isCancelled())
                        throw new InterruptedIOException("Saving " + filename + " was cancelled");
                    out.writeObject(item);
                }
            }
            // Skipped when the cancel throws, so the state stays CANCELLED.
            finish();
        }

        Playlist createPlaylist(final Context context)
        {
            return playlist;
        }

        private void finish()
        {
            // A cancel that arrived while the work ran is kept, so the caller still sees it
            // afterwards.
            if (state != StoreState.CANCELLED)
                state = StoreState.DONE;
        }
    }

    /**
     * Makes a playlist with one track for each entry of the files array. A manager sets the fields
     * to carry over, calls expand, then build; cancel, from another thread, stops an expand that
     * runs.
     */
    static class PlaylistExpander extends Playlist
    {
        private enum Phase
        {
            STARTED, EXPANDING, EXPANDED
        }

        private volatile Phase phase = Phase.STARTED;
        private volatile boolean cancelled;

        PlaylistExpander(final String id, final String title)
        {
            super(id, title);
        }

        void cancel()
        {
            cancelled = true;
        }

        boolean isCancelled()
        {
            return cancelled;
        }

        /**
         * Made, but not expanding yet.
         */
        boolean isStarted()
        {
            return phase == Phase.STARTED;
        }

        boolean isExpanding()
        {
            return phase == Phase.EXPANDING;
        }

        /**
         * The four arrays are read in parallel by index, so titles, descriptions and trackTypes
         * must each be at least as long as files. For example, three files give three tracks, the
         * second made from entry 1 of each array.
         */
        PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes)
        {
            phase = Phase.EXPANDING;
            for (int i = 0; (i < files.length) && !cancelled; i++)
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            // Set to EXPANDED even after a cancel, so callers check isCancelled to tell a
            // cut-short list.
            phase = Phase.EXPANDED;
            return this;
        }

        Playlist build()
        {
            // Copies into a plain Playlist, so that what is saved and later cast back on load has
            // class Playlist, not the expander with its phase and flag.
            final Playlist pl = new Playlist(id, title);
            pl.description = description;
            pl.album = album;
            pl.artist = artist;
            pl.artwork = artwork;
            pl.author = author;
            pl.link = link;
            pl.imageUrl = imageUrl;
            pl.currentTrack = currentTrack;
            pl.repeat = repeat;
            pl.shuffle = shuffle;
            pl.position = position;
            // The track list is the same object, not a copy.
            pl.tracks = tracks;
            return pl;
        }
    }
}
