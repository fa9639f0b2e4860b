/*
 * Runs a player screen's playlist flow and its track info lookup. onCreate registers for the three
 * playlist broadcasts and then starts the load service. A not-loaded answer makes the subclass
 * expand its arrays, and a loaded or expanded answer lists the current playlist's titles. A long
 * press shows a progress dialog and starts a TrackResultFetcher for the pressed track.
 * showTrackInfo, given the fetch result on the fetch thread, reads tags there and passes them back
 * on the main thread.
 */
package com.JalleNia.ahkamnew;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * What the two player screens share: lists the tracks of the screen's playlist, which its own
 * playlist manager loads from a file, or expands from the screen's arrays and saves when there is
 * none; a long press on a track fetches its info and shows it in the track info dialog.
 */
abstract class PlayerActivity extends ListActivity implements AdapterView.OnItemLongClickListener
{
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    /**
     * The track info dialog's text, made from the info fields once they are set.
     */
    String infoMessage;

    /**
     * Action names of the load service's broadcasts, supplied by the subclass. A not-loaded answer
     * leads to expand; the other two lead to showing the tracks.
     */
    private final String loadedAction;
    private final String notLoadedAction;
    private final String expandedAction;
    private List<AudioItem> tracks;

    /**
     * Runs on the main thread for each matching local broadcast. The usual order is a load, then
     * either a loaded answer, or a not-loaded one followed by an expanded one.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            if(notLoadedAction.equals(intent.getAction()))
            {
                expand();
            }
            else
            {
                showTracks(getPlaylist());
            }
        }
    };

    PlayerActivity(final String loadedAction, final String notLoadedAction, final String expandedAction)
    {
        this.loadedAction = loadedAction;
        this.notLoadedAction = notLoadedAction;
        this.expandedAction = expandedAction;
    }

    /**
     * Makes the screen's playlist current and asks its manager to expand it from the screen's
     * arrays and save it.
     */
    abstract void expand();

    /**
     * The intent that onCreate starts as a service to load this screen's playlist.
     */
    abstract Intent createLoadIntent();

    /**
     * The playlist listed when a loaded or expanded broadcast arrives.
     */
    abstract Playlist getPlaylist();

    /**
     * Gets the pressed track, so that the listener can report the fetch result for that track.
     */
    abstract TrackResultFetcher.ResultListener createResultListener(AudioItem item);

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(loadedAction);
        filter.addAction(notLoadedAction);
        filter.addAction(expandedAction);
        // The filter names the default category, so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load service starts, so that its answer can't arrive before anyone
        // listens.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        getListView().setOnItemLongClickListener(this);
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showTracks(final Playlist playlist)
    {
        // Kept so that a long-press position maps to the same AudioItem whose title is shown at
        // that row.
        tracks = playlist.tracks;
        final List<String> titles = new ArrayList<String>();
        for(final AudioItem track : tracks)
        {
            titles.add(track.title);
        }
        // One text row per title, in the playlist's track order.
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // The list position indexes the tracks kept by showTracks, because both lists share one
        // order.
        final AudioItem item = tracks.get(position);
        // Shown before the fetch starts, so the user sees that something runs while the network is
        // reached.
        showDialog(DIALOG_PROGRESS);
        // The fetch runs on its own thread, and the listener hears from it there, not on the main
        // thread.
        new TrackResultFetcher(item.location, createResultListener(item)).start();
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    /**
     * Runs on the fetch's thread with its result: reads the track's tags there and hands them to
     * the callback on the main thread, or runs noTags or unreachable there instead.
     */
    final void showTrackInfo(final TrackResult result, final InfoCallback callback, final Runnable noTags,
            final Runnable unreachable)
    {
        if(result == null)
        {
            // A null result means the location couldn't be reached, so no tags are read.
            runOnUiThread(unreachable);
        }
        else if(!result.hasTags())
        {
            // A reachable but non-audio answer, such as a page, gets the noTags path.
            runOnUiThread(noTags);
        }
        else
        {
            // read blocks on the network, which is why this runs on the fetch thread. It may
            // return null, and the callback then gets null.
            final TrackInfo info = TrackInfo.read(result.url);
            runOnUiThread(() -> callback.onInfo(info));
        }
    }

    /**
     * Drops the track info dialog of an earlier track, so that it is made anew from the fields.
     */
    final void removeTrackInfoDialog()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        if(id == DIALOG_PROGRESS)
        {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        if(id == DIALOG_TRACK_INFO)
        {
            // showDialog makes this once and then reuses it, so infoTitle and infoMessage must be
            // set before its first use.
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoMessage).create();
        }
        // Any other id is left to the base class.
        return super.onCreateDialog(id);
    }
}
