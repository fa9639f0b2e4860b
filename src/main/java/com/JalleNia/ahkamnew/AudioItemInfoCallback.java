/*
 * Writes the fetched details for one item into the player's info fields, then refreshes the
 * message and opens the track info dialog.
 */
package com.JalleNia.ahkamnew;

/**
 * Fills the player's track info fields from the fetched TrackInfo, then shows the track info
 * dialog.
 */
final class AudioItemInfoCallback implements InfoCallback
{
    private final Audioplayer_1614085294_7859139809 player;
    private final AudioItem item;

    AudioItemInfoCallback(final Audioplayer_1614085294_7859139809 player, final AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onInfo(final TrackInfo info)
    {
        player.removeDialog(PlayerActivity.DIALOG_PROGRESS);
        player.clearFetchMessage();
        player.infoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year set to empty strings
        // instead of keeping an earlier track's values.
        if(info != null)
        {
            player.infoArtist = info.artist;
            player.infoAlbum = info.album;
            player.infoYear = info.year;
        }
        else
        {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }

        player.infoComment = "";
        player.infoLocation = item.location;
        // Runs only after every info field is set, so the message reflects this item.
        player.updateInfoMessage();
        player.trackInfoShown = true;
        player.removeTrackInfoDialog();
        player.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
    }
}
