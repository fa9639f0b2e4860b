package com.JalleNia.ahkamnew;

import android.content.Intent;

/**
 * Player screen whose playlist Audioplayer_1614085008_490f70e1cc_PlaylistManager keeps. Its track
 * info shows the genre and the description.
 */
public class Audioplayer_1614085008_490f70e1cc extends PlayerActivity
{
    private static final String PLAYLIST_ID = "Audioplayer_1614085008_490f70e1cc";
    private static final String PLAYLIST_FILENAME = "Audioplayer_1614085008_490f70e1cc.playlist";

    String infoGenre;
    String infoDescription;
    boolean showTrackInfo;
    /**
     * The URL that a fetch finally reached, or why it failed, until its info is shown.
     */
    String errorMessage;

    public Audioplayer_1614085008_490f70e1cc()
    {
        super(Audioplayer_1614085008_490f70e1cc_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1614085008_490f70e1cc_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_1614085008_490f70e1cc_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
    }

    @Override
    void expand()
    {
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
        return new Audioplayer_1614085008_490f70e1cc$16(this, item);
    }

    static void access$2900(final Audioplayer_1614085008_490f70e1cc player, final AudioItem item, final TrackResult result)
    {
        player.showTrackInfo(result, new Audioplayer_1614085008_490f70e1cc$17(player, item),
                new Audioplayer_1614085008_490f70e1cc$18(player, item), new Audioplayer_1614085008_490f70e1cc$19(player));
    }

    /**
     * Makes dialog 2's text from the info fields.
     */
    static void access$4300(final Audioplayer_1614085008_490f70e1cc player)
    {
        player.infoMessage = player.getString(R.string.track_info_genre_description, player.infoArtist, player.infoAlbum,
                player.infoGenre, player.infoComment, player.infoDescription);
    }

    /**
     * The fetch is over once its info is shown.
     */
    static void access$4500(final Audioplayer_1614085008_490f70e1cc player)
    {
        player.errorMessage = null;
    }
}
