package com.fennelio.musik1;

/**
 * One entry of the download cache: the state of a uri and of its local copy.
 */
public class CacheItem {

    /**
     * The states of a cache entry. QUEUED is wanted but not started, READY is idle.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;

    /** True when the file at filePath is complete. */
    public boolean downloaded;

    /** The saved play position in milliseconds. */
    public int progress;

    public String filePath = "";

    /**
     * The shared entry of an absent uri; never change it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
