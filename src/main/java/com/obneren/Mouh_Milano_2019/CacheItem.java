/*
 * Holds the changeable state of one cached track: its cache state, pin flag, file name and resume
 * position. Every field is volatile, so a write made on one thread is seen by reads on another.
 */
package com.obneren.Mouh_Milano_2019;

/**
 * One entry of the offline cache, keyed by the track's source uri.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, READY, CANCELLED, ERROR
    }

    /**
     * empty() returns this one shared instance every time, so it can be told apart by identity.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public volatile CacheState state = CacheState.NONE;
    /**
     * True while the downloaded file is kept in the cache.
     */
    public volatile boolean pinned;
    /**
     * The file's name in the cache directory, or null before a download.
     */
    public volatile String path;
    /**
     * The playback position in milliseconds to resume at.
     */
    public volatile int position;

    /**
     * The item of a key the cache doesn't hold.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
