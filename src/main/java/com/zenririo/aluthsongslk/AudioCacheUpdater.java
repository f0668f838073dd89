/*
 * Takes the map AudioCacheService already holds for the file, or else reads it from disk, or else
 * starts an empty one, then applies the download to it and saves it through
 * AudioCacheSaver.writeFile. Each handled intent ends in one local broadcast, SAVED or ERROR,
 * carrying the key, the path and the auto-play extras of the request.
 */
package com.zenririo.aluthsongslk;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the entry KEY gets the
 * file PATH, the DOWNLOADED state and the pin, and the file is written back. Like the saver it is
 * started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Differs from the saver's 2, so both services can keep their own notification at once.
     */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is dropped without a broadcast.
        if (intent == null || !"com.zenririo.aluthsongslk.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.zenririo.aluthsongslk.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zenririo.aluthsongslk.extra.KEY");
        String path = intent.getStringExtra("com.zenririo.aluthsongslk.extra.PATH");
        String result = "ERROR";
        try {
            // The file is read only when AudioCacheService holds no map for this name.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    FileInputStream in = openFileInput(filename);
                    try {
                        map = AudioCacheMap.read(in, AudioCacheService.getDefaultCapacity());
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map of the default capacity, so the first
                    // download creates the file; other read errors fall to the outer catch.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            map.setFilePath(key, path);
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Writes a .tmp file and renames it over the old one; a failed rename throws
            // IOException.
            AudioCacheSaver.writeFile(this, filename, map);
            result = "SAVED";
        } catch (IOException e) {
            // The map may already hold the new entry even though saving failed.
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.zenririo.aluthsongslk.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zenririo.aluthsongslk.extra.KEY", key);
        broadcastIntent.putExtra("com.zenririo.aluthsongslk.extra.PATH", path);
        // The auto-play flag, false when absent, and the auto-play intent, only when present, are
        // passed through unchanged to the receiver.
        broadcastIntent.putExtra(AudioCacheService.AutoPlayFlag, intent.getBooleanExtra(AudioCacheService.AutoPlayFlag, false));
        if (intent.hasExtra(AudioCacheService.AutoPlayIntent)) {
            broadcastIntent.putExtra(AudioCacheService.AutoPlayIntent, (Parcelable) intent.getParcelableExtra(AudioCacheService.AutoPlayIntent));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
