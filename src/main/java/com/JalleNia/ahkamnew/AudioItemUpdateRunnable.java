package com.JalleNia.ahkamnew;

/**
 * Shows dialog 2 without any fetched TrackInfo. Only the title and location come from the item,
 * and every other info field is blanked.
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
        player.removeDialog(3);
        Audioplayer_1614085294_7859139809.access$4500(player);
        Audioplayer_1614085294_7859139809.access$4700(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoLocation = item.location;
        Audioplayer_1614085294_7859139809.access$4300(player);
        player.trackInfoShown = true;
        player.showDialog(2);
    }
}
