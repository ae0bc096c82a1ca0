package com.mivorio.dev872461.app997192;

/**
 * Whether downloads into the audio cache are allowed, and whether records left QUEUED (by a
 * download that never started) are downloaded again without asking.
 */
public class CacheSettings {
    /**
     * Volatile, so a change made on one thread is seen by readers on other threads.
     */
    static volatile boolean enabled = true;
    static volatile boolean autoDownload = false;

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownload;
    }
}
