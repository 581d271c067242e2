package com.fennelio.musik1;

/**
 * Told when the state of a cache entry changes.
 */
public interface CacheListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
