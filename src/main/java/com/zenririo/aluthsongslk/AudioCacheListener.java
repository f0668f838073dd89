package com.zenririo.aluthsongslk;

/**
 * What the list adapters read from the cache service for each row.
 */
public interface AudioCacheListener {
    int getProgress(String key);

    CacheItem.CacheState getStatus(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
