/*
 * Tests three playlist manager services: saving and loading a playlist file, expanding a playlist
 * from four string arrays, reporting load status, and cancelling a running load. setUp clears each
 * manager's static playlist and registers one receiver per manager. Each receiver records
 * broadcasts as "NAME" or "NAME STATUS". run delivers one intent, idles the main looper so the
 * broadcasts arrive, and returns a copy of what was recorded. Expanding reads framework arrays as
 * the files, titles, descriptions and track types.
 */
package com.JalleNia.ahkamnew;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.JalleNia.ahkamnew.Audioplayer_1614085294_7859139809_PlaylistManager.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<Audioplayer_1614084581_905faf3e95_PlaylistManager> A = Audioplayer_1614084581_905faf3e95_PlaylistManager.class;
    private static final Class<Audioplayer_1614085008_490f70e1cc_PlaylistManager> B = Audioplayer_1614085008_490f70e1cc_PlaylistManager.class;
    private static final Class<Audioplayer_1614085294_7859139809_PlaylistManager> C = Audioplayer_1614085294_7859139809_PlaylistManager.class;
    // Framework arrays stand in for a screen's: the files array is the shortest, as the expander needs.
    private static final int[] ARRAYS = {android.R.array.organizationTypes, android.R.array.emailAddressTypes,
            android.R.array.imProtocols, android.R.array.phoneTypes};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> sent = new ArrayList<>();

    /** Records each broadcast of the three managers as "NAME" or "NAME STATUS". */
    @Before
    public void setUp() {
        Audioplayer_1614084581_905faf3e95_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1614085008_490f70e1cc_PlaylistManager.setPlaylist(null);
        setLoadedPlaylist(null);
        // Each row holds a manager's broadcast action prefix and the key of its status extra.
        String[][] managers = {
                {Audioplayer_1614084581_905faf3e95_PlaylistManager.getActionPrefix() + "broadcast.", Audioplayer_1614084581_905faf3e95_PlaylistManager.EXTRA_STATUS},
                {Audioplayer_1614085008_490f70e1cc_PlaylistManager.getActionPrefix() + "broadcast.", Audioplayer_1614085008_490f70e1cc_PlaylistManager.EXTRA_STATUS},
                {getActionPrefix() + "broadcast.", EXTRA_STATUS}};
        for (String[] manager : managers) {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(manager[0] + name);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    String status = broadcast.getStringExtra(manager[1]);
                    // Cuts the manager's prefix off the action, e.g. "PLAYLIST_NOT_LOADED", then
                    // appends the status when one is set, e.g. "PLAYLIST_NOT_LOADED STALE".
                    String name = broadcast.getAction().substring(manager[0].length());
                    sent.add(status == null ? name : name + " " + status);
                }
            }, filter);
        }
    }

    /** Hands the intent to its manager and returns the broadcasts it sent. */
    private List<String> run(Intent intent) throws Exception {
        sent.clear();
        ServiceHost.run(intent);
        // Delivers the broadcasts queued on the main looper before the list is copied.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, so the next run's clear does not empty a list already returned.
        return new ArrayList<>(sent);
    }

    private Intent expand(Class<?> manager, String action, String... extras) {
        Intent intent = new Intent(action, null, app, manager);
        for (int i = 0; i < ARRAYS.length; i++)
            intent.putExtra(extras[i], ARRAYS[i]);
        return intent;
    }

    /** One track for each file, each field from its own array. */
    private void assertExpanded(Playlist pl) {
        Resources res = app.getResources();
        String[] files = res.getStringArray(ARRAYS[0]);
        // One track per file entry; the other arrays are read at the same index, which is why the
        // files array must be the shortest.
        assertEquals(files.length, pl.tracks.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = pl.tracks.get(i);
            assertEquals(asList(files[i], res.getStringArray(ARRAYS[1])[i], res.getStringArray(ARRAYS[2])[i], res.getStringArray(ARRAYS[3])[i]),
                    asList(item.location, item.title, item.description, item.trackType));
        }
    }

    @Test
    public void savesAndLoadsTheCurrentPlaylist() throws Exception {
        Playlist pl = new Playlist("p1", "First");
        pl.artist = "Artist";
        pl.tracks.add(new AudioItem("http://127.0.0.1/a.mp3", "A", "About A", "audio"));
        Audioplayer_1614084581_905faf3e95_PlaylistManager.setCurrentPlaylist(pl);
        // Saving with a filename succeeds; the next save has no filename and fails with
        // ERROR_SAVING.
        assertEquals(asList("PLAYLIST_SAVED"), run(new Intent(Audioplayer_1614084581_905faf3e95_PlaylistManager.ACTION_SAVE, null, app, A)
                .putExtra(Audioplayer_1614084581_905faf3e95_PlaylistManager.EXTRA_FILENAME, "a.pl")));
        assertEquals(asList("ERROR ERROR_SAVING"), run(new Intent(Audioplayer_1614084581_905faf3e95_PlaylistManager.ACTION_SAVE, null, app, A)));

        Audioplayer_1614084581_905faf3e95_PlaylistManager.setCurrentPlaylist(null);
        // Expanding with no current playlist fails with ERROR_EXPANDING.
        assertEquals(asList("ERROR ERROR_EXPANDING"), run(new Intent(Audioplayer_1614084581_905faf3e95_PlaylistManager.ACTION_EXPAND, null, app, A)));
        assertEquals(asList("PLAYLIST_LOADED"), run(Audioplayer_1614084581_905faf3e95_PlaylistManager.createLoadIntent(app, "a.pl")));
        Playlist loaded = Audioplayer_1614084581_905faf3e95_PlaylistManager.getCurrentPlaylist();
        assertEquals(asList("p1", "First", "Artist", 1), asList(loaded.id, loaded.title, loaded.artist, loaded.tracks.size()));
        AudioItem item = loaded.tracks.get(0);
        assertEquals(asList("http://127.0.0.1/a.mp3", "A", "About A", "audio"), asList(item.location, item.title, item.description, item.trackType));
        // A playlist just loaded from its file reports FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1614084581_905faf3e95_PlaylistManager.getStatus(app));

        assertEquals(asList("PLAYLIST_EXPANDED"), run(expand(A, Audioplayer_1614084581_905faf3e95_PlaylistManager.ACTION_EXPAND,
                Audioplayer_1614084581_905faf3e95_PlaylistManager.EXTRA_FILES_RES_ID, Audioplayer_1614084581_905faf3e95_PlaylistManager.EXTRA_TITLES_RES_ID,
                Audioplayer_1614084581_905faf3e95_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, Audioplayer_1614084581_905faf3e95_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID)));
        // The expanded playlist is checked through AudioService.playlist.
        assertExpanded(AudioService.playlist);
    }

    @Test
    public void expandsSavesAndLoadsBack() throws Exception {
        Playlist src = new Playlist("p2", "Second");
        src.author = "Author";
        Audioplayer_1614085008_490f70e1cc_PlaylistManager.setPlaylist(src);
        Intent intent = expand(B, Audioplayer_1614085008_490f70e1cc_PlaylistManager.ACTION_EXPAND,
                Audioplayer_1614085008_490f70e1cc_PlaylistManager.EXTRA_FILES_RES_ID, Audioplayer_1614085008_490f70e1cc_PlaylistManager.EXTRA_TITLES_RES_ID,
                Audioplayer_1614085008_490f70e1cc_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, Audioplayer_1614085008_490f70e1cc_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID)
                .putExtra(Audioplayer_1614085008_490f70e1cc_PlaylistManager.EXTRA_FILENAME, "b.pl")
                .putExtra(Audioplayer_1614085008_490f70e1cc_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        // Expanding with a save afterwards sends two broadcasts in this order and leaves the
        // status SAVED.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(intent));
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1614085008_490f70e1cc_PlaylistManager.getStatus(app));
        assertExpanded(AudioService.playlist);

        // Cleared so that the playlist checked next can only come from b.pl.
        Audioplayer_1614085008_490f70e1cc_PlaylistManager.setPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"), run(Audioplayer_1614085008_490f70e1cc_PlaylistManager.createLoadIntent(app, "b.pl")));
        Playlist loaded = Audioplayer_1614085008_490f70e1cc_PlaylistManager.getPlaylist();
        assertEquals(asList("p2", "Second", "Author"), asList(loaded.id, loaded.title, loaded.author));
        assertExpanded(loaded);
    }

    @Test
    public void expandsAsTheScreenAsksAndReportsWhyALoadFailed() throws Exception {
        Playlist src = new Playlist("p3", "Third");
        // Set so the test can check that expanding keeps it.
        src.repeat = true;
        setLoadedPlaylist(src);
        // An empty filename turns off the save after expanding.
        Intent intent = expand(C, ACTION_EXPAND,
                EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
                EXTRA_DESCRIPTIONS_RES_ID, EXTRA_TRACK_TYPES_RES_ID)
                .putExtra(EXTRA_FILENAME, "")
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        assertEquals(asList("PLAYLIST_EXPANDED"), run(intent));
        assertTrue(getLoadedPlaylist().repeat);
        assertExpanded(AudioService.playlist);
        // With the save after expanding turned off, the file is written by a separate save.
        assertEquals(asList("PLAYLIST_SAVED"), run(new Intent(ACTION_SAVE, null, app, C)
                .putExtra(EXTRA_FILENAME, "c.pl")));

        setLoadedPlaylist(null);
        Intent load = createLoadIntent(app, "c.pl");
        assertEquals(asList("PLAYLIST_LOADED"), run(load));
        assertExpanded(getLoadedPlaylist());

        File file = app.getFileStreamPath("c.pl");
        // The file is set an hour old; with a maximum age of 60000 ms (one minute), the load
        // reports STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 3600000));
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 60000L);
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(load));
        // Content that is not a playlist makes the load fail with ERROR_LOADING.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("no playlist".getBytes("UTF-8"));
        }
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load));
        // A file that does not exist is reported as NOT_FOUND.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(createLoadIntent(app, "none.pl")));
        // An empty filename gives an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        assertEquals(asList("ERROR ERROR_LOADING"), run(createLoadIntent(app, "")));
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        Playlist pl = new Playlist("p4", "Fourth");
        pl.tracks.add(new AudioItem("http://127.0.0.1/d.mp3", "D", "About D", "audio"));
        // A real playlist file whose bytes are later written into the FIFO.
        new Playlist.PlaylistStore(pl).save(app, "saved.pl");
        // Reading a FIFO blocks until the test writes to it, which holds the load while it runs.
        File fifo = app.getFileStreamPath("c.pl");
        // mkfifo must exit 0, so the test depends on that command being present.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        ServiceController<Audioplayer_1614085294_7859139809_PlaylistManager> manager = Robolectric.buildService(C).create();
        sent.clear();
        // The load runs on its own thread because it blocks on the FIFO.
        Thread worker = new Thread(() -> manager.get().onHandleIntent(createLoadIntent(app, "c.pl")));
        worker.start();
        // Polls every 10 ms for up to 5 seconds until the manager reports a load running.
        for (int i = 0; (i < 500) && !isLoadingOrExpanding(app); i++)
            Thread.sleep(10);
        assertEquals(PlaylistStatus.LOADING, readStatus(app));

        // The cancel arrives through startCommand while the load is still blocked.
        manager.withIntent(new Intent(ACTION_CANCEL, null, app, C)).startCommand(0, 1);
        // Opened for reading and writing, so that neither end waits for the other to open.
        try (RandomAccessFile out = new RandomAccessFile(fifo, "rw")) {
            // Writes a valid playlist, so the read can finish, yet the load must still report the
            // cancel.
            out.write(Files.readAllBytes(app.getFileStreamPath("saved.pl").toPath()));
            worker.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Only the cancel is reported; no PLAYLIST_LOADED is sent.
        assertEquals(asList("ERROR CANCELLED_LOADING"), sent);
        // The cancelled load leaves no playlist loaded.
        assertNull(getLoadedPlaylist());
    }
}
