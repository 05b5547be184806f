package com.alvario.rame;

import java.io.Serializable;

/** What the download cache knows of one track; AudioCacheMap keys it by the track's URI. */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean pinned;        // its file is downloaded and kept
    public String fileName = "";  // its file's name in the cache directory ("" = none yet)
    public int size;

    /** A fresh item of an untracked track. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem c = new CacheItem();
        c.status = status;
        c.pinned = pinned;
        c.fileName = fileName;
        c.size = size;
        return c;
    }
}
