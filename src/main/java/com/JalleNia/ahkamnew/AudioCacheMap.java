/*
 * Every setter reaches its entry through item(), which creates a missing entry with a default path
 * under directory and admits it through put. So any setter call for a new URL can evict another
 * entry. getItem and getFilePath never add an entry, and getItem returns a detached blank item for
 * an unknown URL. write and read use one field order and follow the map's access order, so saving
 * and reloading keeps recency. State changes through setState and setProgressState go to
 * statusCallback, and evictions go to deleteListener.
 */
package com.JalleNia.ahkamnew;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cached audio URLs and their items, least recently used first. Past its capacity the least
 * recently used entry that is not pinned is dropped and its file deleted. Methods are synchronized
 * because the saver writes a map from its own thread.
 */
public class AudioCacheMap {
    public interface MapDeleteListener {
        void onDelete(String url, String filePath, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Folder of the cached files, shared by all maps; set by AudioCacheService.onCreate.
     */
    static String directory;

    public CacheStatusNotifier.CacheStatusCallback statusCallback;
    public MapDeleteListener deleteListener;

    private final int capacity;
    /**
     * The third argument true puts the map in access order. get moves an entry to the end, so
     * getItem, getState, getTempPath and getFilePath count as uses. containsKey and iteration do
     * not, so hasEntry and contains leave the order alone.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, MapDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * For a URL in both maps, this map's entry wins. Added entries are the same CacheItem objects
     * as in other, so later changes through either map show in both, and each add can evict here.
     */
    public synchronized void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * True for a URL with an entry or for the path of an entry's file.
     */
    public synchronized boolean contains(String urlOrPath) {
        if (items.containsKey(urlOrPath)) return true;
        for (CacheItem item : items.values()) {
            if (item.filePath.equals(urlOrPath)) return true;
        }
        return false;
    }

    public synchronized boolean hasEntry(String url) {
        return items.containsKey(url);
    }

    /**
     * The blank item is new on every call, so setting fields on it changes nothing in the map.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String url) {
        return getItem(url).state;
    }

    public synchronized void setState(String url, CacheItem.State state) {
        item(url).state = state;
        notifyStatus(url, state);
    }

    public synchronized void setPinned(String url, boolean pinned) {
        item(url).pinned = pinned;
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public synchronized void setProgressState(String url, int progress, CacheItem.State state) {
        CacheItem item = item(url);
        item.progress = progress;
        item.state = state;
        notifyStatus(url, state);
    }

    public String getDirectory() {
        return directory;
    }

    public String createTempPath(String url) {
        return new File(directory, fileName(url) + ".tmp").getPath();
    }

    public synchronized void setDownloadPath(String url, String path) {
        item(url).downloadPath = path;
    }

    public synchronized String getTempPath(String url) {
        return getItem(url).downloadPath;
    }

    public synchronized void setFilePath(String url, String path) {
        item(url).filePath = path;
    }

    /**
     * The recorded path of the URL's finished file, or where it would be placed.
     */
    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        // Same default path that item() would assign, worked out without adding an entry.
        return item != null ? item.filePath : new File(directory, fileName(url)).getPath();
    }

    public synchronized void write(File file) throws IOException {
        // Record layout: an int count, then for each entry the URL, the state name, an int
        // progress, a boolean pinned, the file path and the download path. read must keep this
        // exact order.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.pinned);
                out.writeUTF(item.filePath);
                out.writeUTF(item.downloadPath);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Adds to any entries already present. Because records come least recently used first and each
     * put appends, the reloaded order matches the saved one.
     */
    public synchronized void read(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // A count of zero or less reads no records. valueOf only accepts a current State
            // constant name.
            for (int count = in.readInt(); count > 0; count--) {
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.pinned = in.readBoolean();
                item.filePath = in.readUTF();
                item.downloadPath = in.readUTF();
                put(url, item);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Creates the entry on first use, so the setters never act on a detached item the way
     * getItem's blank does.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.filePath = new File(directory, fileName(url)).getPath();
            put(url, item);
        }
        return item;
    }

    /**
     * Makes room by dropping the least recently used entry that is not pinned, then adds the item.
     */
    private void put(String url, CacheItem item) {
        // Replacing an existing URL never evicts. Example with capacity 2 holding A (pinned) then
        // B: putting C skips A, removes B, deletes B's file, then adds C. If every entry is
        // pinned, nothing is dropped and the map grows past capacity.
        if (items.size() >= capacity && !items.containsKey(url)) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, CacheItem> eldest = iterator.next();
                if (!eldest.getValue().pinned) {
                    iterator.remove();
                    File file = new File(eldest.getValue().filePath);
                    // A file that is already gone counts as a successful delete.
                    boolean result = !file.exists() || file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDelete(eldest.getKey(), file.getPath(), result);
                    }
                    break;
                }
            }
        }
        items.put(url, item);
    }

    private void notifyStatus(String url, CacheItem.State state) {
        if (statusCallback != null) {
            statusCallback.onStatusChanged(url, state);
        }
    }

    /**
     * The file name of a URL: the hash of the whole URL, which keeps names apart, and its last
     * segment, e.g. "http://host/a/b.mp3" gives "882ff1e1_b.mp3".
     */
    private static String fileName(String url) {
        // A URL with no slash gives lastIndexOf -1, so the whole URL is used. Characters other
        // than letters, digits, dot, underscore and hyphen become underscores; for example a last
        // segment "my song.mp3" becomes "my_song.mp3".
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(url.hashCode()) + "_" + name;
    }
}
