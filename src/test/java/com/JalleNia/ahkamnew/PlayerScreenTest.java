/*
 * Runs both player screens against a loopback server. On that server /old redirects to /track.mp3,
 * /track.mp3 and /page answer 200 with audio and HTML content types and no body, and every other
 * path gets a 404. Each test starts a screen, collects the action word of each service it started,
 * and checks its track list. Other tests long-press the first track and check the track info
 * dialog or the toast that replaces it. Static playlists are cleared before each test and every
 * screen is destroyed after it, so no state or receiver carries over.
 */
package com.JalleNia.ahkamnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Indexed in step with the titles and details arrays of the tests below.
     */
    private static final List<Class<? extends PlayerActivity>> SCREENS = Arrays.asList(
            Audioplayer_1614085294_7859139809.class, Audioplayer_1614085008_490f70e1cc.class);
    /** Destroyed after each test, so that no screen of it hears a later test's broadcasts. */
    private final List<ActivityController<? extends PlayerActivity>> screens = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Clearing the static playlists makes each screen start with none and ask for a load.
        Audioplayer_1614085294_7859139809_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1614085008_490f70e1cc_PlaylistManager.setPlaylist(null);
        // Port 0 gives a free loopback port; base carries the bound port and has no trailing
        // slash.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/old")) {
                // The relative Location is resolved against the /old URL, so the redirect lands on
                // /track.mp3 of this server.
                exchange.getResponseHeaders().set("Location", "/track.mp3");
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/track.mp3") || path.equals("/page")) {
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html" : "audio/mpeg");
                // Only the status and content type matter to the tests, so no body is sent.
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        screens.forEach(ActivityController::destroy);
    }

    private PlayerActivity start(Class<? extends PlayerActivity> type, List<String> actions) throws Exception {
        // setup() takes the activity through create, start and resume; the controller is kept so
        // tearDown can destroy it.
        screens.add(Robolectric.buildActivity(type).setup());
        PlayerActivity screen = screens.get(screens.size() - 1).get();
        for (Intent intent : ServiceHost.runStartedServices()) {
            // The greedy pattern removes everything up to the last dot, e.g. "...action.LOAD"
            // becomes "LOAD".
            actions.add(intent.getAction().replaceAll(".*\\.", ""));
        }
        return screen;
    }

    @Test
    public void eachScreenListsItsTracksExpandedAndSavedThenLoaded() throws Exception {
        int[] titles = {R.array.titles_7859139809, R.array.titles_490f70e1cc};
        for (int i = 0; i < SCREENS.size(); i++) {
            // The first start of each screen expects LOAD and EXPAND, the second LOAD alone; the
            // set drops repeats but keeps first-seen order.
            for (String expected : new String[] {"[LOAD, EXPAND]", "[LOAD]"}) {
                List<String> actions = new ArrayList<>();
                PlayerActivity screen = start(SCREENS.get(i), actions);
                // A screen that an earlier test class left alive may ask for EXPAND too.
                assertEquals(expected, new LinkedHashSet<>(actions).toString());
                // The screen is destroyed before the next start; its adapter is still read below.
                screens.remove(0).destroy();
                List<Object> listed = new ArrayList<>();
                for (int t = 0; t < screen.getListAdapter().getCount(); t++) {
                    listed.add(screen.getListAdapter().getItem(t).toString());
                }
                // Each listed item's text must match the screen's titles array in order.
                assertEquals(Arrays.asList(screen.getResources().getStringArray(titles[i])), listed);
            }
        }
    }

    /** Long-presses the first track, moved to location; the progress dialog shows meanwhile. */
    private static AudioItem askInfo(PlayerActivity screen, String location) {
        AudioItem item = screen.getPlaylist().tracks.get(0);
        // Moves the track to the location under test before the long press.
        item.location = location;
        ListView list = screen.getListView();
        // True means the long press was handled.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        assertTrue(shadowOf(screen).getDialogById(PlayerActivity.DIALOG_PROGRESS).isShowing());
        return item;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 25 ms for up to 10 seconds, idling the main looper each time so results
        // posted by background work run.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void trackInfoOfAReachableTrackShowsItsTagsAndOfAPageItsTitleAlone() throws Exception {
        String track = base + "/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lessons");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");
        // Were the page read for tags, this would show.
        ShadowMediaMetadataRetriever.addMetadata(base + "/page", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        // Per screen: the first shows year and location, the second genre and description; the
        // location shown is the one set on the item, /old, not the redirect target.
        String[] details = {"Year: 2019\nComment: \nLocation: " + base + "/old", "Genre: Speech\nComment: \nDescription: "};
        for (int i = 0; i < SCREENS.size(); i++) {
            PlayerActivity screen = start(SCREENS.get(i), new ArrayList<>());
            // Reached through a redirect; the tags are read at the URL finally reached.
            AudioItem item = askInfo(screen, base + "/old");
            await(() -> shadowOf(screen).getDialogById(PlayerActivity.DIALOG_TRACK_INFO) != null);
            Dialog first = shadowOf(screen).getDialogById(PlayerActivity.DIALOG_TRACK_INFO);
            assertTrue(first.isShowing());
            // The progress dialog is removed, not only hidden.
            assertNull(shadowOf(screen).getDialogById(PlayerActivity.DIALOG_PROGRESS));
            assertEquals(item.title, shadowOf((AlertDialog) first).getTitle());
            assertTrue(shadowOf((AlertDialog) first).getMessage().toString()
                    .startsWith("Artist: Reciter\nAlbum: Lessons\n" + details[i]));

            // An answer that is no audio has no tags: the track info dialog is made anew with them blank.
            askInfo(screen, base + "/page");
            // Waits until the dialog id maps to a dialog object other than the first.
            await(() -> shadowOf(screen).getDialogById(PlayerActivity.DIALOG_TRACK_INFO) != first);
            Dialog second = shadowOf(screen).getDialogById(PlayerActivity.DIALOG_TRACK_INFO);
            assertNotSame(first, second);
            // The tags registered for /page are not used, so artist and album are blank.
            assertTrue(shadowOf((AlertDialog) second).getMessage().toString().startsWith("Artist: \nAlbum: \n"));
        }
    }

    @Test
    public void trackInfoOfALocationThatCantBeReachedClosesTheProgressAndToasts() throws Exception {
        int closedPort;
        // The socket only reserves a free port and is closed again, so nothing listens there and
        // connecting is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // One location answers 404, the other cannot be connected to.
        String[] locations = {base + "/missing", "http://127.0.0.1:" + closedPort + "/track.mp3"};
        // Counts toasts across both screens because the shown toast count keeps growing through
        // the test.
        int toasts = 0;
        for (Class<? extends PlayerActivity> type : SCREENS) {
            PlayerActivity screen = start(type, new ArrayList<>());
            for (String location : locations) {
                askInfo(screen, location);
                // Copied to a final local so that the lambda can capture it.
                int expected = ++toasts;
                await(() -> ShadowToast.shownToastCount() == expected);
                assertNull(shadowOf(screen).getDialogById(PlayerActivity.DIALOG_PROGRESS));
                assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
