/*
 * Runs each intent on the IntentService worker thread. It opens the named file from app-private
 * storage, parses it with AudioCacheMap.read at the service's default capacity, hands the map to
 * AudioCacheService, and then broadcasts the outcome locally.
 */
package com.zenririo.aluthsongslk;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files directory, one at a time, and registers the map under the
 * file's name before it reports LOADED. Every result echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String MERGE_AND_DELETE = "com.zenririo.aluthsongslk.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME);
        String result;
        try {
            // FileNotFoundException is a subclass of IOException, so its catch must come first; a
            // parse failure surfaces as an IOException from read and yields ERROR.
            FileInputStream in = openFileInput(filename);
            try {
                AudioCacheMap map = AudioCacheMap.read(in, AudioCacheService.getDefaultCapacity());
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The outcome is the last segment of the action, so a receiver filters for LOADED,
        // FILE_NOT_FOUND or ERROR separately.
        Intent broadcastIntent = new Intent("com.zenririo.aluthsongslk.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.AUDIO_CACHE_FILENAME, filename);
        // The flag is only passed through, defaulting to false; nothing here acts on it.
        broadcastIntent.putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
