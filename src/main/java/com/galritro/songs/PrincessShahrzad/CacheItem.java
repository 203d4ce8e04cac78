package com.galritro.songs.PrincessShahrzad;

/**
 * The cache's state for one song URL.
 */
final class CacheItem {

    enum ItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    volatile ItemStatus status = ItemStatus.READY;
    volatile int progress;
    volatile boolean cached;
    /**
     * The file's name inside the cache directory, or "" when none was given yet.
     */
    volatile String download_filename = "";

    static CacheItem createDefault() {
        return new CacheItem();
    }
}
