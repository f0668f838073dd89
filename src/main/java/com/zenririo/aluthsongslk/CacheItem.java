package com.zenririo.aluthsongslk;

/**
 * One entry of an AudioCacheMap. The key is the track URL (uri). fileName is the bare name of the
 * downloaded file inside the cache directory, and progress is the saved play position in ms, -1 for
 * none.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public String uri;
    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public String fileName = "";
    public int progress = -1;

    public CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * The shared item returned for a missing key, so callers can read its fields without a null
     * check.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
