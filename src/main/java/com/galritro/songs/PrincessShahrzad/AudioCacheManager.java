/*
 * A nested listener that reports status changes of cache items by key.
 */
package com.galritro.songs.PrincessShahrzad;

interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }
}
