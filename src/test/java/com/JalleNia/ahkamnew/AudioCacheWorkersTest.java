/*
 * Tests the audio cache service against a loopback HTTP server that serves a 20000-byte body, or a
 * 404 for missing.mp3. Every response with a body waits on the release latch before sending the
 * rest of its bytes, so a test that wants downloads to finish at once counts the latch down first.
 * For held.mp3 the server sends the first 100 bytes before it waits. A local receiver records the
 * last word of each cache broadcast in events. Each test drives the service with intents and runs
 * the worker services it starts, then checks item states, cache and ".tmp" files, and broadcasts.
 */
package com.JalleNia.ahkamnew;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest {
    /**
     * Prefix for every extra key; the extra name is appended to it, as in E + "FROM_URI".
     */
    private static final String E = "com.example.ahkamnew.extra.";
    /**
     * Filled in the static block with (byte) i, so the bytes cycle 0 to 255 and wrap at i = 256; a
     * truncated or shifted copy fails assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[20000];

    static {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
    }

    /**
     * Holds only the final action word, e.g. "DOWNLOADED" for "...broadcast.DOWNLOADED", in the
     * order the broadcasts were received.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Starts at one; each response body blocks on it until a countDown or a 10 second timeout.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Receivers of earlier tests' services would still hear this test's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static instance makes the getInstance call below create a fresh manager for
        // this test.
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.example.ahkamnew.AudioCache.broadcast." + name);
        }
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so broadcasts sent with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);

        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With a thread pool, one response held on the latch does not stop the server from
        // answering other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // page.mp3 gets a 200 with the full body but an HTML content type, so a refusal of
                // it can only come from the type.
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The length is announced up front, so the client expects all 20000 bytes even
                // while the server is held.
                exchange.sendResponseHeaders(200, AUDIO.length);
                OutputStream body = exchange.getResponseBody();
                // The first 100 bytes of held.mp3 are flushed before the wait, so the partial file
                // grows while the rest is held; other paths send nothing until release.
                int first = path.equals("/held.mp3") ? 100 : 0;
                body.write(AUDIO, 0, first);
                body.flush();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                body.write(AUDIO, first, AUDIO.length - first);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Released before stopping, so no handler stays blocked for its full 10 seconds.
        release.countDown();
        server.stop(0);
    }

    private Intent action(String name) {
        return new Intent("com.example.ahkamnew.AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    private Intent download(String url) {
        return action("DOWNLOAD").putExtra(E + "FROM_URI", url);
    }

    private AudioCacheService run(Intent intent) throws Exception {
        // Runs the services the intent started, so a requested download has finished by the time
        // the service is returned.
        AudioCacheService service = (AudioCacheService) ServiceHost.run(intent);
        ServiceHost.runStartedServices();
        return service;
    }

    private void assertNoFile(AudioCacheService service, String url) {
        assertFalse(new File(service.getFilePath(url)).exists());
        // Neither the finished file nor its partial ".tmp" file may remain.
        assertFalse(new File(service.getFilePath(url) + ".tmp").exists());
    }

    @Test
    public void downloadIsCachedAndSavedEntriesComeBackInANewService() throws Exception {
        release.countDown();
        String url = base + "track.mp3";
        // Must be broadcast exactly once when the download finishes, as checked below.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = run(download(url).putExtra(E + "AUTOPLAY", true).putExtra(E + "AUTOPLAY_INTENT", autoplay));
        File file = new File(service.getFilePath(url));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(url).state);
        assertTrue(events.contains("DOWNLOADED"));
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.AUTOPLAY".equals(i.getAction())).count());

        run(action("SAVE_CACHE").putExtra(E + "FILENAME", "saved.cache"));
        assertTrue(events.contains("SAVED"));
        // With null registered under saved.cache, the entries checked below are what the new
        // service got through selectFile and its LOADED result.
        AudioCacheService.registerMap("saved.cache", null);
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.selectFile("saved.cache");
        ServiceHost.runStartedServices();
        assertTrue(events.contains("LOADED"));
        assertEquals(CacheItem.State.DOWNLOADED, other.getCacheItem(url).state);
        // The restored entry points at the same file that the first service downloaded.
        assertEquals(file.getPath(), other.getFilePath(url));
    }

    @Test
    public void refusedDownloadAndMissingCacheFileEndInError() throws Exception {
        release.countDown();
        // One refusal by status (404) and one by content type (HTML).
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            events.clear();
            AudioCacheService service = run(download(base + name));
            assertEquals(CacheItem.State.ERROR, service.getCacheItem(base + name).state);
            assertEquals(List.of("ERROR"), events);
            assertNoFile(service, base + name);
        }
        events.clear();
        run(action("LOAD_CACHE").putExtra(E + "FILENAME", "missing.cache"));
        assertEquals(List.of("ERROR"), events);
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        String url = base + "held.mp3";
        // The download is not run through the helper; its intent is taken and handled on a
        // separate thread so the test can cancel it midway.
        AudioCacheService service = (AudioCacheService) ServiceHost.run(download(url));
        Intent intent = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        // The server holds the response after its first 100 bytes.
        File temp = new File(service.getFilePath(url) + ".tmp");
        // Polls every 10 ms for up to 10 seconds until the first 100 held bytes have reached the
        // partial file.
        for (int i = 0; i < 1000 && temp.length() < 100; i++) Thread.sleep(10);
        service.cancelDownload(url);
        // The cancel intent reaches the same downloader with start id 2 while onHandleIntent is
        // still blocked on the held response.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Released only after the cancel, so the rest of the body arrives but the download must
        // still end CANCELLED.
        release.countDown();
        worker.join(10000);
        // Runs the results the worker posted to the main thread before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.State.CANCELLED, service.getCacheItem(url).state);
        assertNoFile(service, url);
    }

    @Test
    public void cacheFilesKeepTheirEntriesAcrossSelectFileAndMerge() throws Exception {
        release.countDown();
        String track = base + "late.mp3";
        AudioCacheService service = run(action("START"));
        service.selectFile("a.cache");
        ServiceHost.runStartedServices();
        // Gives a.cache an entry of its own to tell it apart from b.cache.
        service.setState(base + "a", CacheItem.State.READY);
        // The download is started but not run yet.
        ServiceHost.run(download(track));
        // The download finishes once b.cache is current.
        service.selectFile("b.cache");
        ServiceHost.runStartedServices();
        assertTrue(events.contains("DOWNLOADED"));
        service.setState(base + "b", CacheItem.State.READY);
        // a.cache is read back from its file.
        AudioCacheService.registerMap("a.cache", null);
        service.selectFile("a.cache");
        ServiceHost.runStartedServices();
        // Each cache file keeps only its own entries; b's entry stays out of a.cache.
        assertTrue(service.hasEntry(base + "a"));
        assertFalse(service.hasEntry(base + "b"));
        // The download asked for under a.cache stays there even though it finished while b.cache
        // was current.
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(track).state);
        assertTrue(new File(service.getFilePath(track)).exists());

        // Merges b.cache into the current entries, after which b's file is deleted.
        service.loadIfNotFound("b.cache");
        ServiceHost.runStartedServices();
        File bFile = app.getFileStreamPath("b.cache");
        // FileDeleteTask deletes on a background thread.
        for (int i = 0; i < 500 && bFile.exists(); i++) Thread.sleep(10);
        assertFalse(bFile.exists());
        assertTrue(service.hasEntry(base + "a") && service.hasEntry(base + "b"));
        assertEquals(CacheItem.State.DOWNLOADED, service.getCacheItem(track).state);
    }

    @Test
    public void failedAndCancelledDownloadsOfAnEarlierCacheFileEndAndCanBeAskedForAgain() throws Exception {
        release.countDown();
        String missing = base + "missing.mp3";
        String track = base + "track.mp3";
        AudioCacheService service = run(action("START"));
        service.selectFile("e.cache");
        ServiceHost.runStartedServices();
        // Both downloads are only started, not run, so that their results can arrive later.
        ServiceHost.run(download(missing));
        ServiceHost.run(download(track));
        Intent missingDownload = shadowOf(app).getNextStartedService();
        // The started intents come back in the order they were started.
        Intent trackDownload = shadowOf(app).getNextStartedService();
        service.cancelDownload(track);
        // The cancel intent is started third, after the two downloads.
        Intent cancel = shadowOf(app).getNextStartedService();
        // Both results arrive once f.cache is current.
        service.selectFile("f.cache");
        ServiceHost.runStartedServices();
        ServiceHost.run(missingDownload);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, trackDownload).create().get();
        // Delivered before onHandleIntent, so the track download is already cancelled when it
        // begins.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(trackDownload);
        shadowOf(Looper.getMainLooper()).idle();
        // With no download left, the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Failed and cancelled entries of e.cache are dropped rather than kept in f.cache.
        assertFalse(service.hasEntry(missing) || service.hasEntry(track));

        ServiceHost.run(download(missing));
        ServiceHost.run(download(track));
        // Each new request starts a FileDownloader, so the ended entries do not block a fresh
        // download.
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void changeMadeWhileTheCacheIsSavedIsSavedNextTime() throws Exception {
        // The latch is never released here; this test makes no download.
        AudioCacheService service = run(action("START"));
        service.selectFile("g.cache");
        ServiceHost.runStartedServices();
        service.setState(base + "a", CacheItem.State.READY);
        // Only the intent to the saver is started here; the save is then run by hand.
        ServiceHost.run(action("SAVE_CACHE").putExtra(E + "ONLY_IF_CHANGED", true));
        Intent save = shadowOf(app).getNextStartedService();
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, save).create().get();
        // Writes the file now; its SAVED result waits on the main looper.
        saver.onHandleIntent(save);
        // The file is written; its SAVED result has not reached the service yet.
        Thread.sleep(5);
        // This change comes after the file was written but before the service saw SAVED, so the
        // first save does not include it.
        service.setState(base + "b", CacheItem.State.READY);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("SAVED"));

        // Because of the change above, this second save must write again even with ONLY_IF_CHANGED
        // set.
        run(action("SAVE_CACHE").putExtra(E + "ONLY_IF_CHANGED", true));
        AudioCacheMap saved = new AudioCacheMap(8, null);
        // Reads the file with a separate map, independent of the service's own entries.
        saved.read(app.getFileStreamPath("g.cache"));
        assertTrue(saved.hasEntry(base + "b"));
    }
}
