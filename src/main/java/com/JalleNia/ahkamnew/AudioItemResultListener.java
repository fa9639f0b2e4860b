package com.JalleNia.ahkamnew;

/**
 * Hands the track lookup results for one AudioItem back to the player.
 */
final class AudioItemResultListener implements TrackResultFetcher.ResultListener
{
    private final Audioplayer_1614085294_7859139809 player;
    private final AudioItem item;

    AudioItemResultListener(final Audioplayer_1614085294_7859139809 player, final AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onStatus(final String url, final int responseCode)
    {
        // Any other response code leaves resolvedUrl as it was.
        if(responseCode == -3 || responseCode == -1)
        {
            // Keep the URL reported with these codes
            player.resolvedUrl = url;
        }
    }

    @Override
    public final void onResult(final TrackResult audioResult)
    {
        // The item goes along with the result so the player knows which track it belongs to.
        Audioplayer_1614085294_7859139809.access$2900(player, item, audioResult);
    }
}
