/*
 * A mutable record that AudioCacheMap creates, changes through its setters and writes field by
 * field. Its defaults give a ready, unpinned entry with no progress.
 */
package com.JalleNia.ahkamnew;

/**
 * One URL's entry in an AudioCacheMap: its state, download progress, whether it is pinned against
 * eviction, the path of its finished file and the path of its download.
 */
public class CacheItem {
    public enum State {
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR
    }

    public State state = State.READY;
    public int progress;
    public boolean pinned;
    /**
     * The empty-string defaults mean a new item has non-null paths when the map writes it.
     */
    public String filePath = "";
    public String downloadPath = "";

    /**
     * Stands for "no such entry"; it belongs to no map.
     */
    public static CacheItem empty() {
        // A new instance on every call, so two results are never the same object and changes to
        // one are lost.
        return new CacheItem();
    }
}
