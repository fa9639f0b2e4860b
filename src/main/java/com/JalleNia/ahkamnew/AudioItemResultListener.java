/*
 * Passes fetch events back to the player: UNREACHABLE and REACHED messages go into fetchMessage,
 * and the result goes on with its item.
 */
package com.JalleNia.ahkamnew;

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
    public final void onStatus(final String message, final int code)
    {
        // Any other code leaves fetchMessage as it was.
        if(code == TrackResultFetcher.UNREACHABLE || code == TrackResultFetcher.REACHED)
        {
            // Keep the message reported with these codes
            player.fetchMessage = message;
        }
    }

    @Override
    public final void onResult(final TrackResult audioResult)
    {
        // The stored item goes along so the player can match the result to the track it was
        // requested for.
        player.onTrackResult(item, audioResult);
    }
}
