package com.JalleNia.ahkamnew;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a long toast saying track info could not be fetched.
 * The player serves as the toast's Context.
 */
final class UnableToGetTrackInfoRunnable implements Runnable
{
    private final Audioplayer_1614085294_7859139809 player;

    UnableToGetTrackInfoRunnable(final Audioplayer_1614085294_7859139809 player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        player.removeDialog(PlayerActivity.DIALOG_PROGRESS);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
