/*
 * Declares the download-cache operations, each keyed by a track's uri. Some read an entry's state,
 * file path and completeness; others set progress, state, path or completion. A single
 * CacheListener is told when a state changes.
 */
package com.fennelio.musik1;

/**
 * The operations on the download cache, keyed by the uri of a track.
 */
public interface CacheLoadTask {

    CacheItem getItem(String uri);

    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setFilePath(String uri, String filePath);

    void setComplete(String uri, boolean isComplete);

    boolean contains(String uri);

    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    String createFilePath(String uri);
}
