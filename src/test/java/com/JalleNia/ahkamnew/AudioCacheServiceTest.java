/*
 * Tests AudioCacheService and AudioCacheMap under Robolectric. The service tests drive it with
 * action intents and record each local broadcast it sends as a short string. setUp creates the
 * service and registers one receiver for four broadcast actions. start delivers a command and
 * idles the main looper, and cache plants a downloaded entry with an empty file. The map tests
 * check eviction, persistence and merge directly, without the service.
 */
package com.JalleNia.ahkamnew;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URL = "http://127.0.0.1/a.mp3";
    /**
     * The prefix of the service's action and broadcast names; "action." or "broadcast." follows
     * it.
     */
    private static final String PREFIX = "com.example.ahkamnew.AudioCache.";

    /**
     * Recorded broadcasts, such as "STATUS_CHANGE READY " followed by the URL.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String name : asList("STATUS_CHANGE", "ALREADY_IN_CACHE", "DELETED", "ERROR")) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.example.ahkamnew.extra.STATUS");
                String file = intent.getStringExtra("com.example.ahkamnew.extra.FILE");
                // PREFIX.length() + 10 skips the prefix and the ten characters of "broadcast.",
                // leaving a name such as STATUS_CHANGE. The status is appended when present, and
                // the file extra is preferred over the URL extra.
                events.add(intent.getAction().substring(PREFIX.length() + 10) + " " + (status != null ? status + " " : "")
                        + (file != null ? file : intent.getStringExtra("com.example.ahkamnew.extra.FROM_URI")));
            }
        }, filter);
    }

    private void start(String action, String url) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, AudioCacheService.class);
        // Flags 0 and start id 1, with the URL in the FROM_URI extra.
        controller.withIntent(intent.putExtra("com.example.ahkamnew.extra.FROM_URI", url)).startCommand(0, 1);
        // Local broadcasts are posted to the main looper, so idling it delivers them before the
        // test checks events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An entry whose file is in the cache directory, as a finished download leaves it. */
    private File cache(String url) throws Exception {
        service.setState(url, CacheItem.State.DOWNLOADED);
        File file = new File(service.getFilePath(url));
        // The parent directories are created first, so the empty file can be made even if the
        // cache directory doesn't exist yet.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the broadcasts caused by planting the entry, so that only the tested action's
        // broadcasts count.
        events.clear();
        return file;
    }

    @Test
    public void downloadOfCachedUrlGivesReadyAndAlreadyInCache() throws Exception {
        cache(URL);
        start("DOWNLOAD", URL);
        // A cached URL is expected to report READY and then ALREADY_IN_CACHE.
        assertEquals(asList("STATUS_CHANGE READY " + URL, "ALREADY_IN_CACHE " + URL), events);
        // Also no service is started for a download, and no foreground notification is posted.
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteOfCachedFileGivesDeleted() throws Exception {
        File file = cache(URL);
        start("DELETE", URL);
        // FileDeleteTask runs on a real background thread and reports through the main looper.
        for (int i = 0; i < 500 && !events.contains("DELETED " + URL); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(asList("STATUS_CHANGE READY " + URL, "DELETED " + URL), events);
        assertFalse(file.exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientAndBroadcastFollowStateChange() {
        List<String> heard = new ArrayList<>();
        ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService()
                .setStatusCallback((key, state) -> heard.add(state + " " + key));
        start("DOWNLOAD", URL);
        // The bound callback and the broadcast must both report the same QUEUED change.
        assertEquals(asList("QUEUED " + URL), heard);
        assertEquals(asList("STATUS_CHANGE QUEUED " + URL), events);
    }

    @Test
    public void entryPastCapacityIsEvictedWithItsFile() throws Exception {
        File file = cache(URL);
        // The cached entry is the oldest one. Adding capacity-many more entries leaves one more
        // than capacity, so the cached entry must go, file and all.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            service.setState(URL + i, CacheItem.State.QUEUED);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("DELETED " + URL));
        assertFalse(file.exists());
        assertFalse(service.hasEntry(URL));
    }

    @Test
    public void emptyUrlIsRefused() {
        start("DOWNLOAD", "");
        // An empty URL gives no broadcast, starts nothing and posts no notification.
        assertEquals(asList(), events);
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void evictionSkipsPinnedAndRecentlyUsedEntries() {
        List<String> deleted = new ArrayList<>();
        // Capacity is 3, and the listener records each evicted URL with the result it is given.
        AudioCacheMap map = new AudioCacheMap(3, (url, path, result) -> deleted.add(url + " " + result));
        map.setPinned("a", true);
        map.setState("b", CacheItem.State.READY);
        map.setState("c", CacheItem.State.READY);
        // Reading b makes it recently used, which leaves c as the oldest unpinned entry.
        map.getState("b");
        // d is the fourth entry, one over capacity, so c is evicted while pinned a is skipped.
        map.setState("d", CacheItem.State.QUEUED);
        assertEquals(asList("c true"), deleted);
        assertTrue(map.hasEntry("a") && map.hasEntry("b") && map.hasEntry("d"));
    }

    @Test
    public void writtenMapReadsBackAndMergeKeepsOwnEntries() throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        // Sets progress 40 and a temporary path on a, and a final path and pin on b, so the round
        // trip covers each kind of field.
        map.setProgressState("a", 40, CacheItem.State.DOWNLOADING);
        map.setDownloadPath("a", "/x/a.tmp");
        map.setFilePath("b", "/x/b.mp3");
        map.setPinned("b", true);
        File file = new File(app.getFilesDir(), "map");
        map.write(file);
        AudioCacheMap read = new AudioCacheMap(8, null);
        read.read(file);
        assertEquals(CacheItem.State.DOWNLOADING, read.getState("a"));
        assertEquals(40, read.getItem("a").progress);
        assertEquals("/x/a.tmp", read.getTempPath("a"));
        // contains looks up the final file path, not the URL.
        assertTrue(read.getItem("b").pinned && read.contains("/x/b.mp3"));

        AudioCacheMap own = new AudioCacheMap(8, null);
        own.setState("a", CacheItem.State.ERROR);
        // merge must keep own's a in ERROR rather than the DOWNLOADING that was read, and must add
        // b, which own lacks.
        own.merge(read);
        assertEquals(CacheItem.State.ERROR, own.getState("a"));
        assertEquals("/x/b.mp3", own.getFilePath("b"));
        // Reading a file that doesn't exist throws FileNotFoundException rather than leaving the
        // map empty.
        assertThrows(FileNotFoundException.class, () -> own.read(new File(app.getFilesDir(), "none")));
    }
}
