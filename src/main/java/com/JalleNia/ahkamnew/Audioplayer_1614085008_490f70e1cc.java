/*
 * Player screen for a single playlist. The PlayerActivity base (not shown here) is given this
 * manager's three broadcast actions and calls back into expand, createLoadIntent, getPlaylist and
 * createResultListener. Each track fetch reports through a TrackResultListener, which may keep a
 * status message in fetchMessage. Its result goes to onTrackResult, which passes showTrackInfo one
 * of three handlers: with info, without info, or on error. The first two fill the info fields,
 * rebuild infoMessage through updateInfoMessage and show the track info dialog.
 */
package com.JalleNia.ahkamnew;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen whose playlist Audioplayer_1614085008_490f70e1cc_PlaylistManager keeps. Its track
 * info shows the genre and the description.
 */
public class Audioplayer_1614085008_490f70e1cc extends PlayerActivity
{
    /**
     * The id goes into the Playlist built in expand; the filename names both the file that loading
     * reads and the file the manager saves to after expanding.
     */
    private static final String PLAYLIST_ID = "Audioplayer_1614085008_490f70e1cc";
    private static final String PLAYLIST_FILENAME = "Audioplayer_1614085008_490f70e1cc.playlist";

    String infoGenre;
    String infoDescription;
    /**
     * Set by both info handlers just before the dialog is shown; nothing in this class clears it.
     */
    boolean trackInfoShown;
    /**
     * The URL that a fetch finally reached, or why it failed, until its info is shown.
     */
    String fetchMessage;

    /**
     * The three actions are the manager's loaded, not-loaded and expanded broadcasts, in that
     * order.
     */
    public Audioplayer_1614085008_490f70e1cc()
    {
        super(Audioplayer_1614085008_490f70e1cc_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1614085008_490f70e1cc_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_1614085008_490f70e1cc_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
    }

    @Override
    void expand()
    {
        // The empty playlist is installed before the request starts, so getPlaylist has something
        // to return while the manager fills it. The request names the four parallel resource
        // arrays of files, titles, descriptions and track types, and asks for the result to be
        // saved under PLAYLIST_FILENAME.
        Audioplayer_1614085008_490f70e1cc_PlaylistManager.setPlaylist(new Playlist(PLAYLIST_ID,
                getString(R.string.playlist_title_490f70e1cc)));
        startService(new Intent(Audioplayer_1614085008_490f70e1cc_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1614085008_490f70e1cc_PlaylistManager.class)
                .putExtra(Audioplayer_1614085008_490f70e1cc_PlaylistManager.EXTRA_FILES_RES_ID, R.array.files_490f70e1cc)
                .putExtra(Audioplayer_1614085008_490f70e1cc_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.titles_490f70e1cc)
                .putExtra(Audioplayer_1614085008_490f70e1cc_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.descriptions_490f70e1cc)
                .putExtra(Audioplayer_1614085008_490f70e1cc_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        R.array.track_types_490f70e1cc)
                .putExtra(Audioplayer_1614085008_490f70e1cc_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                .putExtra(Audioplayer_1614085008_490f70e1cc_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    @Override
    Intent createLoadIntent()
    {
        return Audioplayer_1614085008_490f70e1cc_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    Playlist getPlaylist()
    {
        return Audioplayer_1614085008_490f70e1cc_PlaylistManager.getPlaylist();
    }

    @Override
    TrackResultFetcher.ResultListener createResultListener(final AudioItem item)
    {
        return new TrackResultListener(this, item);
    }

    /**
     * The three handlers all keep a reference to this activity and, except for the error handler,
     * to the item, so each dialog shows the track it was fetched for.
     */
    void onTrackResult(final AudioItem item, final TrackResult result)
    {
        showTrackInfo(result, new TrackInfoCallback(this, item), new NoTrackInfoRunnable(this, item),
                new TrackInfoErrorRunnable(this));
    }

    /**
     * Makes the track info dialog's text from the info fields.
     */
    void updateInfoMessage()
    {
        // The resource takes five arguments in this order: artist, album, genre, comment,
        // description.
        infoMessage = getString(R.string.track_info_genre_description, infoArtist, infoAlbum, infoGenre, infoComment,
                infoDescription);
    }

    /**
     * The fetch is over once its info is shown.
     */
    void clearFetchMessage()
    {
        fetchMessage = null;
    }

    /**
     * A static nested class with explicit fields instead of an inner class, so it holds only this
     * player and the item it was created for.
     */
    static final class TrackResultListener implements TrackResultFetcher.ResultListener
    {
        private final Audioplayer_1614085008_490f70e1cc player;
        private final AudioItem item;

        TrackResultListener(final Audioplayer_1614085008_490f70e1cc player, final AudioItem item)
        {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onResult(TrackResult result)
        {
            // Passes the result on to the outer activity together with the item captured at creation.
            player.onTrackResult(item, result);
        }

        @Override
        public final void onStatus(String message, int code)
        {
            // Only the codes UNREACHABLE and REACHED keep the message; all other codes are ignored.
            if(code == TrackResultFetcher.UNREACHABLE || code == TrackResultFetcher.REACHED)
                player.fetchMessage = message;
        }
    }

    /**
     * Handler for a result with track info. A null info is also handled here, and gives the same
     * fields as NoTrackInfoRunnable.
     */
    static final class TrackInfoCallback implements InfoCallback
    {
        private final Audioplayer_1614085008_490f70e1cc player;
        private final AudioItem item;

        TrackInfoCallback(final Audioplayer_1614085008_490f70e1cc player, final AudioItem item)
        {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onInfo(TrackInfo info)
        {
            // The progress dialog is closed before the track info dialog is shown.
            player.removeDialog(DIALOG_PROGRESS);
            player.clearFetchMessage();
            player.infoTitle = item.title;
            // With null track info, artist, album and genre become empty strings instead of null.
            if(info != null)
            {
                player.infoArtist = info.artist;
                player.infoAlbum = info.album;
                player.infoGenre = info.genre;
            } else
            {
                player.infoArtist = "";
                player.infoAlbum = "";
                player.infoGenre = "";
            }
            // The comment is always cleared, and title and description always come from the item, not the
            // track info.
            player.infoComment = "";
            player.infoDescription = item.description;
            player.updateInfoMessage();
            player.trackInfoShown = true;
            player.removeTrackInfoDialog();
            player.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Handler for a result without track info, passed to showTrackInfo as a Runnable.
     */
    static final class NoTrackInfoRunnable implements Runnable
    {
        private final Audioplayer_1614085008_490f70e1cc player;
        private final AudioItem item;

        NoTrackInfoRunnable(final Audioplayer_1614085008_490f70e1cc player, final AudioItem item)
        {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Same as the track-info callback but with no track info, so all fields except title and
            // description are emptied. Here removeTrackInfoDialog runs before the fields are set.
            player.removeDialog(DIALOG_PROGRESS);
            player.clearFetchMessage();
            player.removeTrackInfoDialog();
            player.infoTitle = item.title;
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
            player.infoComment = "";
            player.infoDescription = item.description;
            player.updateInfoMessage();
            player.trackInfoShown = true;
            player.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Handler for a failed fetch. It leaves fetchMessage, trackInfoShown and the info fields as
     * they were, so the next dialog shown still has the previous text.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        private final Audioplayer_1614085008_490f70e1cc player;

        TrackInfoErrorRunnable(final Audioplayer_1614085008_490f70e1cc player)
        {
            this.player = player;
        }

        @Override
        public final void run()
        {
            player.removeDialog(DIALOG_PROGRESS);
            // The progress dialog is closed first so the message is not shown behind it.
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
