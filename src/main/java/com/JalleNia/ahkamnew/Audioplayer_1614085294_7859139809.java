/*
 * Player screen for a second playlist. It has the same shape as the other player activity but uses
 * its own manager's method names. Its track info dialog uses year and location where the other
 * uses genre and description. The three handlers passed to showTrackInfo are nested types that are
 * not shown here, so only their wiring is visible.
 */
package com.JalleNia.ahkamnew;

import android.content.Intent;

/**
 * Player screen whose playlist Audioplayer_1614085294_7859139809_PlaylistManager keeps. Its track
 * info shows the year and the location.
 */
public class Audioplayer_1614085294_7859139809 extends PlayerActivity
{
    private static final String PLAYLIST_ID = "Audioplayer_1614085294_7859139809";
    private static final String PLAYLIST_FILENAME = "Audioplayer_1614085294_7859139809.playlist";

    String infoYear;
    String infoLocation;
    /**
     * Set by the info handlers once the dialog has been prepared.
     */
    boolean trackInfoShown;
    /**
     * The URL that a fetch finally reached, or why it failed, until its info is shown.
     */
    String fetchMessage;

    public Audioplayer_1614085294_7859139809()
    {
        super(Audioplayer_1614085294_7859139809_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1614085294_7859139809_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_1614085294_7859139809_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    }

    @Override
    void expand()
    {
        // The empty playlist is installed before the expand request, so getPlaylist returns it
        // while the manager fills it from the four parallel arrays. The result is saved under
        // PLAYLIST_FILENAME.
        Audioplayer_1614085294_7859139809_PlaylistManager.setLoadedPlaylist(new Playlist(PLAYLIST_ID,
                getString(R.string.playlist_title_7859139809)));
        startService(new Intent(Audioplayer_1614085294_7859139809_PlaylistManager.ACTION_EXPAND, null, this,
                Audioplayer_1614085294_7859139809_PlaylistManager.class)
                .putExtra(Audioplayer_1614085294_7859139809_PlaylistManager.EXTRA_FILES_RES_ID, R.array.files_7859139809)
                .putExtra(Audioplayer_1614085294_7859139809_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.titles_7859139809)
                .putExtra(Audioplayer_1614085294_7859139809_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.descriptions_7859139809)
                .putExtra(Audioplayer_1614085294_7859139809_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        R.array.track_types_7859139809)
                .putExtra(Audioplayer_1614085294_7859139809_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                .putExtra(Audioplayer_1614085294_7859139809_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    @Override
    Intent createLoadIntent()
    {
        return Audioplayer_1614085294_7859139809_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
    }

    @Override
    Playlist getPlaylist()
    {
        return Audioplayer_1614085294_7859139809_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    TrackResultFetcher.ResultListener createResultListener(final AudioItem item)
    {
        return new AudioItemResultListener(this, item);
    }

    void onTrackResult(final AudioItem item, final TrackResult result)
    {
        // Each handler gets this activity, and the first two also get the item, so the dialog can
        // show the fetched track.
        showTrackInfo(result, new AudioItemInfoCallback(this, item), new AudioItemUpdateRunnable(this, item),
                new UnableToGetTrackInfoRunnable(this));
    }

    /**
     * Makes the track info dialog's text from the info fields.
     */
    void updateInfoMessage()
    {
        // The resource takes five arguments in this order: artist, album, year, comment, location.
        infoMessage = getString(R.string.track_info_year_location, infoArtist, infoAlbum, infoYear, infoComment,
                infoLocation);
    }

    /**
     * The fetch is over once its info is shown.
     */
    void clearFetchMessage()
    {
        fetchMessage = null;
    }
}
