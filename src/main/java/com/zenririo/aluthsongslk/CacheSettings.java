package com.zenririo.aluthsongslk;

import android.os.Environment;

/**
 * The cache settings have no preference of their own: caching follows the external storage.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * Downloads and deletes need the external storage, where the cache directory lives.
     */
    public static boolean canCache() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether downloaded files can be trusted. When it is false every sync pass clears the cache
     * flags, so it follows canCache().
     */
    public static boolean isCacheEnabled() {
        return canCache();
    }

    /**
     * Queued downloads are restarted by the sync tasks.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
