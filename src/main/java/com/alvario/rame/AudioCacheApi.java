package com.alvario.rame;

/** What a client of the download cache is told. */
public interface AudioCacheApi {
    /** Told when the cache status of a track (keyed by its URI) changes. */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }
}
