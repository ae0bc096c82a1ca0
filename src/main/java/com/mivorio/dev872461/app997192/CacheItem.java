package com.mivorio.dev872461.app997192;

/**
 * The cache record of one track, kept under the track's uri in an AudioCacheMap. fileName is the
 * name of the track's file inside the cache directory; it is empty until a download allocates one.
 */
public class CacheItem {

    /**
     * Download states (QUEUED to ERROR) and play states (PLAYING to STOPPED) share one field,
     * because a row shows only one of them.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public Status status = Status.NONE;
    public String fileName = "";
    // The saved play position of the track
    public int progress;

    /**
     * A new record each time, so a caller that changes it can't change what others get.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is copied, so changing the copy leaves this record and the map's entry as they
     * are.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = this.downloaded;
        item.status = this.status;
        item.fileName = this.fileName;
        item.progress = this.progress;
        return item;
    }
}
