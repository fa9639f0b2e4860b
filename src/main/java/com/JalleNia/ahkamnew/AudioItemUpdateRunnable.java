package com.JalleNia.ahkamnew;

/**
 * Shows the track info dialog without any fetched TrackInfo. Only the title and location come
 * from the item, and every other info field is blanked.
 */
final class AudioItemUpdateRunnable implements Runnable
{
    private final Audioplayer_1614085294_7859139809 player;
    private final AudioItem item;

    AudioItemUpdateRunnable(final Audioplayer_1614085294_7859139809 player, final AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        player.removeDialog(PlayerActivity.DIALOG_PROGRESS);
        player.clearFetchMessage();
        player.removeTrackInfoDialog();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoLocation = item.location;
        player.updateInfoMessage();
        player.trackInfoShown = true;
        player.showDialog(PlayerActivity.DIALOG_TRACK_INFO);
    }
}
