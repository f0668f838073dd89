/*
 * Keeps an in-memory map of audio cache items keyed by URL for one named cache file at a time. It
 * persists that map, loads it and fetches items by starting separate loader, saver, downloader and
 * updater services with intents. It listens for their local broadcasts through four inner
 * receivers and announces outcomes as its own AudioCache broadcasts. Shared state holds the pieces
 * together: a static registry of maps by file name, the pending-download set, an active-download
 * counter that holds the foreground notification, and the lastChangeTime and lastSaveTime pair
 * that decides whether a save is due. The savingFilename and loadingFilename guards block a repeat
 * save or load of the same name while one is in flight.
 */
package com.zenririo.aluthsongslk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, through the actions handled in onStartCommand, and as a bound
 * one, through onBind. getProgress and getStatus implement AudioCacheListener.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Each receiver is created and registered in onCreate only when its field is null, and is
     * unregistered and set back to null in onDestroy, so a receiver is never registered twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file the live map belongs to. Empty means no file is chosen yet, and
     * setCurrentFile then merges the live data into the first file it is given instead of saving
     * first.
     */
    private String currentFilename = "";
    /**
     * Name of the save now in flight. startSaver will not start a second save of the same name
     * until a saver broadcast for that name resets this to an empty string.
     */
    private String savingFilename;
    /**
     * Name of the load now in flight, used as a guard in startLoader. Loads started by
     * loadAndMerge do not set it, so merge loads never block ordinary loads.
     */
    private String loadingFilename;
    /**
     * A load to run once the current save ends: the saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and startLoader clears it when it loads that same name.
     */
    private String pendingFilename = "";
    /**
     * isModified compares the two. For example, a change at 5000 ms and a save at 4000 ms means
     * unsaved data. Status changes and merges set lastChangeTime; only a SAVED broadcast sets
     * lastSaveTime.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * Number of downloads holding the foreground notification. It rises in
     * startForegroundNotification, falls on each finished, cancelled or failed download, and is
     * clamped at zero, where the notification is removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates rewrite one notification instead of creating new
     * ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs whose downloads are under way. Created lazily by addPending and set back to null by the
     * receivers when the last entry is removed, so null and empty both mean nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Every broadcast sent or received here goes through LocalBroadcastManager, so it stays inside
     * the app process.
     */
    LocalBroadcastManager broadcastManager;

    //#####################################################################################
    // Service overrides
    //#####################################################################################
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Same value as getDefaultCapacity.
        final int cacheCapacity = 1024;

        // Create a NotificationChannel (Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only on Android 8 and later. The id "audio_cache" must
            // match the channel id passed to the builder in getNotificationBuilder.
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            final String CHANNEL_ID = "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Low importance, hidden on the lock screen, no badge, lights or vibration, so the
            // download notification stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already made a map, so this replaces it only when it is null
        // or the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // Initialize to default
            cacheMap = new AudioCacheMap(cacheCapacity, cacheCallback);
        }
        // Without this listener, status changes would not move lastChangeTime or send
        // STATUS_CHANGE broadcasts.
        cacheMap.listener = cacheStatusListener;

        // Setup download receiver
        if (downloaderReceiver == null) {
            // Covers the five FileDownloader outcomes that FileDownloaderReceiver handles.
            IntentFilter downloaderFilter = new IntentFilter("com.zenririo.aluthsongslk.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.zenririo.aluthsongslk.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.zenririo.aluthsongslk.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.zenririo.aluthsongslk.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.zenririo.aluthsongslk.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Setup save receiver
        if (saverReceiver == null) {
            // Covers the three AudioCacheSaver outcomes that AudioCacheSaverReceiver handles.
            IntentFilter saverFilter = new IntentFilter("com.zenririo.aluthsongslk.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.zenririo.aluthsongslk.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.zenririo.aluthsongslk.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save in flight.
                savingFilename = "";
            }
        }

        // Setup loader receiver
        if (loaderReceiver == null) {
            // Covers the four AudioCacheLoader outcomes that AudioCacheLoaderReceiver handles.
            IntentFilter loaderFilter = new IntentFilter("com.zenririo.aluthsongslk.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.zenririo.aluthsongslk.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.zenririo.aluthsongslk.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.zenririo.aluthsongslk.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starts with no load in flight.
                loadingFilename = "";
            }
        }

        // Setup update receiver
        if (updaterReceiver == null) {
            // Covers the three AudioCacheUpdater outcomes that AudioCacheUpdaterReceiver handles.
            IntentFilter updaterFilter = new IntentFilter("com.zenririo.aluthsongslk.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.zenririo.aluthsongslk.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.zenririo.aluthsongslk.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action picks one of the branches below. The action constants are defined near the
        // end of the class.
        String action = intent.getAction();
        if (action.equals(START_ACTION)) {
            // Starting the service is all this action does
        } else if (action.equals(SAVE_CACHE_ACTION)) {
            // Save cache
            String fileName = intent.getStringExtra(AUDIO_CACHE_FILENAME);
            // A save request without a file name falls back to the current file. If both are
            // empty, startSaver later ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                fileName = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(AUDIO_CACHE_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save runs only while isModified is true. requestSave
            // sends the flag this way.
            if (!onlyIfChanged || isModified()) {
                saveCache(fileName);
            }
        } else if (action.equals(LOAD_CACHE_ACTION)) {
            // Load cache
            String fileName = intent.getStringExtra(AUDIO_CACHE_FILENAME);
            // Same fallback as for saving. startLoader then drops empty names and a name that is
            // already loading.
            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                fileName = currentFilename;
            }
            startLoader(fileName);
        } else if (action.equals(SET_ITEM_ACTION)) {
            // Nothing is done for this action
        } else if (action.equals(DOWNLOAD_ACTION)) {
            // Download a remote resource
            String fromUri = intent.getStringExtra(FromUri);
            // The overwrite, autoplay and pending-intent extras are passed unchanged to
            // startDownload. A missing flag reads as false.
            boolean overwrite = intent.getBooleanExtra(OverwriteFlag, false);
            boolean autoplay = intent.getBooleanExtra(AutoPlayFlag, false);
            PendingIntent autoplay_intent = intent.getParcelableExtra(AutoPlayIntent);
            startDownload(fromUri, overwrite, autoplay, autoplay_intent);
        } else if (action.equals(DELETE_ACTION)) {
            // The FromUri extra is used as the cache key of the item whose file is removed.
            deleteFile(intent.getStringExtra(FromUri));
        }

        // The system does not recreate the service after killing it, so requests that were still
        // queued are not redelivered.
        return START_NOT_STICKY;
    }

    //#####  Service Helpers   ##############################################################

    private void startForegroundNotification(Notification notification) {
        // Every call counts one active download. startDownload takes it back with
        // stopForegroundNotification when it returns without starting one.
        activeDownloads++;
        // The same id is used when progress updates are posted, so they replace this foreground
        // notification in place.
        final int NOTIFICATION_ID = R.id.audio_download_notification;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Releases one count. Once no download is left, it drops the foreground state and removes the
     * notification. The clamp keeps extra releases from driving the counter below zero.
     */
    private void stopForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Saves under currentFilename only when a change is newer than the last save. With no current
     * file, startSaver rejects the empty name and nothing happens.
     */
    private void saveCurrentIfChanged() {
        if (isModified()) {
            String filename = currentFilename;
            System.currentTimeMillis();
            startSaver(filename, cacheMap);
        }
    }

    /**
     * Saves without checking isModified, as the SAVE_CACHE action and saveCurrentMap need.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts a save only for a non-empty name, a non-null map, and a name not already being saved.
     * The map is registered under the same name the intent carries, so getCacheMap(filename)
     * returns it. ContextCompat picks startForegroundService or startService by platform level.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            saverIntent.putExtra(AUDIO_CACHE_FILENAME, filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Starts a plain background load for a name not already loading. The name is recorded before
     * the service starts, so a second request for it is ignored until a loader broadcast clears
     * the guard.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(AUDIO_CACHE_FILENAME, filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    //#####################################################################################
    // File Cache Maps
    //#####################################################################################

    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Maps live in the static cacheMaps registry, which is created on first use and outlives any
     * one service instance. A null map removes the entry, and null or empty names are ignored,
     * because ConcurrentHashMap accepts neither null keys nor null values.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set, so the loader receiver
     * folds it into the current data. Names flagged by markNotFound and the current file itself
     * are skipped. The name must not be null.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            if (!isMarkedNotFound(this, filename)) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(AUDIO_CACHE_FILENAME, filename);
                    intent.putExtra("com.zenririo.aluthsongslk.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Registers the live map under the current name and then saves it. setCurrentFile calls this
     * before switching away, so the old file's data is written while it is still the live map.
     */
    private void saveCurrentMap() {
        registerCacheMap(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    /**
     * Turns each delete result from the map into a DELETED broadcast or an ERROR broadcast with a
     * message. It is declared above cacheMap because field initializers run in textual order, and
     * the cacheMap initializer reads this field.
     */
    private AudioCacheMap.DeleteCallback cacheCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String filePath, boolean result) {
            if (result) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Capacity matches getDefaultCapacity. onCreate keeps this map unless it is null or the EMPTY
     * instance.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(1024, cacheCallback);

    /**
     * With no registered map for the name, this starts a new map, holding the current data only
     * when autoLoad is set, and loads the file in the background. Otherwise it reuses the registered
     * map, reattaches this service's callbacks, and merges in the current data only when autoLoad is
     * set. currentFilename changes in both cases.
     */
    private void switchCurrent(String filename, boolean autoLoad) {
        AudioCacheMap map = getCacheMap(filename);
        // Example: switching to "b" with nothing registered for it creates and registers an empty
        // map, or one merged from the old map when autoLoad is set, and starts loading "b".
        if (map == null) {
            // Create new map, register it and start loader
            AudioCacheMap oldMap = cacheMap;
            // New maps get the default capacity of 1024.
            cacheMap = new AudioCacheMap(getDefaultCapacity(), cacheCallback);
            if (autoLoad && oldMap != null) {
                // Explicitly merge in current data
                cacheMap.mergeFrom(oldMap);
            }
            // The new map gets the status listener here. The delete callback is given through the
            // constructor.
            cacheMap.listener = cacheStatusListener;
            // Registered before the load starts. When LOADED arrives for this name, the loader
            // receiver calls switchCurrent again, which now finds this map and takes the reuse
            // branch.
            AudioCacheService.registerCacheMap(filename, cacheMap);
            // Start loading
            startLoader(filename);
        } else {
            // Apply live objects
            map.deleteCallback = cacheCallback;
            // A registered map can have lost both callbacks, since onDestroy clears them, so they
            // are attached again before the map becomes live.
            map.listener = cacheStatusListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already the live one.
            if (autoLoad && cacheMap != null && map != cacheMap) {
                // Explicitly merge in current data
                map.mergeFrom(cacheMap);
            }
            // The live map is replaced only after merging, so mergeFrom still reads the old live
            // map.
            cacheMap = map;
        }
        // Set only after the map swap, so currentFilename always names the file of the map that
        // was chosen.
        currentFilename = filename;
    }

    /**
     * Three outcomes for a non-empty name. The same name does nothing. From an empty current name,
     * for example "" to "a", the live data merges into a's map. From a named file, for example "a"
     * to "b", a is saved first and b loads without a merge. The name must not be null.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap == null) {
                switchCurrent(filename, false);
            } else {
                if (!filename.equals(currentFilename)) {
                    if (currentFilename == null || currentFilename.length() <= 0) {
                        // Merge current data into the new file's cache
                        switchCurrent(filename, true);
                    } else {
                        // Save the current file before switching
                        saveCurrentMap();
                        switchCurrent(filename, false);
                    }
                }
            }
        }
    }

    /**
     * Capacity used for maps created in switchCurrent, the same 1024 used in onCreate.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * True only when a change is strictly newer than the last successful save. In a fresh instance
     * both are 0, so nothing counts as modified until a change happens.
     */
    private boolean isModified() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The set is created lazily. Adding a URL that is already there does nothing.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False when the set is null or the key is null.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    public final boolean download(final String url, final boolean autoplay) {
        // Sync tasks call this from their background thread, while the pending set, the counter
        // and the notification belong to the main thread, so the request is posted there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread, this returns whether the request was queued on the main looper,
            // not whether the download started.
            return new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    startDownload(url, false, autoplay, null);
                }
            });
        }
        // On the main thread, the result of startDownload is returned directly.
        return startDownload(url, false, autoplay, null);
    }

    /**
     * Built once on the application context for the "audio_cache" channel. setOnlyAlertOnce keeps
     * progress updates from alerting again, and setOngoing stops the user from swiping the
     * notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the item is already pending, already cached with its file on disk, or a
     * download was started. It returns false when the map is null, the URL is empty, or caching is
     * not allowed.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
        // A repeat request for a pending URL returns early, before the counter is touched, so each
        // URL counts as one download.
        if (isPending(url)) {
            return true;
        }

        // Show notification
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The notification and counter update happen before the checks below, and are taken back
        // on every return that starts no download.
        startForegroundNotification(notification);

        // The map null check matters after onDestroy, which sets the map to null.
        if (cacheMap != null && url != null && url.length() > 0) {
            // overwrite only skips this cache check. A cached entry whose file is missing falls
            // through and downloads again.
            if (!overwrite && cacheMap.isCached(url)) {
                String filePath = cacheMap.getFilePath(url);
                File file = new File(filePath);
                // The file exists, so the item is marked READY, ALREADY_IN_CACHE is broadcast and
                // the count taken at the top is released.
                if (file.exists()) {
                    cacheMap.setStatus(url, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(url, filePath);
                    stopForegroundNotification();
                    return true;
                }
            }

            // When CacheSettings.canCache() is false, control drops to the final release and false
            // is returned.
            if (CacheSettings.canCache()) {
                // Marked QUEUED before the service starts, so cancelDownload can already send a
                // cancel for it.
                cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
                // Create folder for file if not exists
                String cacheDir = cacheMap.getDirectory();
                // mkdirs makes any missing parent folders, and its result is not checked.
                File file = new File(cacheDir);
                file.mkdirs();
                // Create temp file path
                String filePath = cacheMap.createTempPath(url);
                // The temporary path is stored on the item, and ToPath is then read back from the
                // map, so the map and the downloader agree on where the file goes.
                cacheMap.setFilePath(url, filePath);

                // Only audio is asked for through the Accept header. text/html responses are
                // listed below as unacceptable.
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(FromUri, url);
                downloadIntent.putExtra(ToPath, cacheMap.getFilePath(url));
                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(AutoPlayFlag, autoplay);
                // This extra uses the literal "extra.AUDIO_CACHE_FILENAME" key, not the
                // AUDIO_CACHE_FILENAME constant. FileDownloaderReceiver reads the same literal to
                // tell whether a result belongs to the current file.
                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUDIO_CACHE_FILENAME", currentFilename);
                // Sends the request time with the download. cancelDownload adds the same TIMESTAMP
                // extra to its cancel intent.
                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplay_intent != null) {
                    downloadIntent.putExtra(AutoPlayIntent, autoplay_intent);
                }
                // The downloader is always sent false here, whatever the overwrite argument was.
                downloadIntent.putExtra(OverwriteFlag, false);

                // Gives the downloader a list of MIME types to refuse, holding only text/html.
                ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.zenririo.aluthsongslk.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

                // Once the service starts, the count taken at the top stays held until a
                // DOWNLOADED, CANCELLED or ERROR broadcast, or an updater result, releases it.
                startService(downloadIntent);
                // Marked pending only after the downloader is started, so a repeat request for
                // this URL from now on returns early at the top.
                addPending(url);
                return true;
            }
        }
        // Releases the count taken at the top, because no download started.
        stopForegroundNotification();
        return false;
    }

    /**
     * Sends a cancel only for items that are QUEUED or DOWNLOADING. Status, the pending set and
     * the counter are updated later, when the CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            // Other states, such as READY or ERROR, send no cancel.
            CacheItem.CacheState status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                // The cancel carries the same key and file-name extras as the download, so the
                // receiver can match the result to this cache.
                Intent cancelIntent = new Intent("com.zenririo.aluthsongslk.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(FromUri, key);
                cancelIntent.putExtra("com.zenririo.aluthsongslk.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.zenririo.aluthsongslk.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true for any cached key while caching is allowed, even when the path is empty or the
     * deletion is still running. The real result arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteFile(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            // With caching turned off, or for an uncached key, nothing is deleted and false is
            // returned.
            if (CacheSettings.canCache() && cacheMap.isCached(key)) {
                String path = cacheMap.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // A file already missing on disk skips the delete task and goes straight to
                    // the unpinned READY state, with no broadcast.
                    if (file.exists()) {
                        // On success the item is unpinned and set to READY before DELETED is
                        // broadcast. On failure the entry is left as it was and only an error
                        // message is sent.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteTaskCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    cacheMap.setPinned(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        // The task gets the path and reports back through the callback above.
                        deleteTask.execute(path);
                    } else {
                        cacheMap.setPinned(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    //#####################################################################################
    // Cache Map Management
    //#####################################################################################
    public final String getCacheDirectory() {
        // The accessors below return defaults while the map is null: empty string, empty item,
        // false, -1 or NONE, and setters do nothing.
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasEntry(String key) {
        return cacheMap != null ? cacheMap.hasEntry(key) : false;
    }

    public final boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    public final void setPinned(String key, boolean val) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, val);
        }
    }

    @Override
    public final int getProgress(String key) {
        // -1 is the progress reported while there is no map.
        return cacheMap != null ? cacheMap.getProgress(key) : -1;
    }

    public final void setProgress(String key, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, percent);
        }
    }

    /**
     * Every status change sets lastChangeTime, so isModified turns true until the next successful
     * save. The change is then sent as a STATUS_CHANGE broadcast and passed on to statusListener.
     */
    private AudioCacheListener.StatusListener cacheStatusListener = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            // Stamped before the broadcast, so a listener that asks for a save right away already
            // sees the change.
            lastChangeTime = System.currentTimeMillis();
            // Broadcast status change
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(STATUS_CHANGE_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, and the key travels in FILE.
            broadcastIntent.putExtra(STATUS, status.name());
            broadcastIntent.putExtra(FILE, key);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Notify Listeners
            if (statusListener != null) {
                // Called only when a status listener has been set.
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public final CacheItem.CacheState getStatus(String key) {
        // NONE is the status reported while there is no map.
        return cacheMap != null? cacheMap.getStatus(key) : CacheItem.CacheState.NONE;
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Progress and status are passed to the map in one call.
     */
    public final void setProgressAndStatus(String key, int percent, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, percent, status);
        }
    }

    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    public final String getFileName(String key) {
        return cacheMap != null ? cacheMap.getFileName(key) : "";
    }

    /**
     * The receivers are unregistered first and their guards reset. Then a save runs if needed
     * while the map is still set, and its result broadcast no longer reaches this instance. Last,
     * the map is detached, because it can stay in the static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must come before the map is set to null, since saving reads the live map.
        saveCurrentIfChanged();
        // The callbacks are cleared so a registered map no longer calls into this instance.
        // switchCurrent and the loader receiver attach them again when the map is reused.
        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    //#####################################################################################
    // AudioCache Broadcast Messages
    //#####################################################################################
    final void broadcastDownloaded(String uri, String filePath){
        // Announces a finished download, with the source URL in FromUri and the local path in
        // ToPath.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FromUri, uri);
        broadcastIntent.putExtra(ToPath, filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Announces that the URL was already cached, with its existing path, so no download was
     * started.
     */
    private void broadcastAlreadyInCache(String uri, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FromUri, uri);
        broadcastIntent.putExtra(ToPath, filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Announces that a cache file was loaded or merged, carrying its name in the
     * AUDIO_CACHE_FILENAME extra.
     */
    final void broadcastLoaded(String filename){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AUDIO_CACHE_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Announces a cancelled load or save, carrying the file name.
     */
    final void broadcastCancelled(String filename){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AUDIO_CACHE_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Announces a finished save. Only the saver receiver sends it, after lastSaveTime has been
     * updated.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenririo.aluthsongslk.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AUDIO_CACHE_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Announces a deleted file for a key. It is sent from the map's delete callback and from
     * deleteFile.
     */
    final void broadcastDeleted(String uri, String filePath){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FromUri, uri);
        broadcastIntent.putExtra(ToPath, filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE and no message. It is used for loader and saver failures
     * and for downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILE, "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error for one key, carrying a readable message in the ERROR_MESSAGE extra.
     */
    final void broadcastErrorMessage(String key, String msg) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE", msg);
        broadcastIntent.putExtra(FILE, key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //#####################################################################################
    // Constants and Actions
    //#####################################################################################

    static final String STATUS_CHANGE_ACTION = "com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Extra keys of STATUS_CHANGE broadcasts: FILE carries the item key and STATUS the state's
     * enum name.
     */
    private static final String FILE = "com.zenririo.aluthsongslk.extra.FILE";
    private static final String STATUS = "com.zenririo.aluthsongslk.extra.STATUS";

    /**
     * Source URL and local path extras, shared by download requests, downloader results and this
     * service's own broadcasts.
     */
    static final String FromUri = "com.zenririo.aluthsongslk.extra.FROM_URI";
    static final String ToPath = "com.zenririo.aluthsongslk.extra.TO_PATH";
    /**
     * Actions accepted by onStartCommand. START only starts the service, and SET_ITEM does
     * nothing.
     */
    public static final String START_ACTION = "com.zenririo.aluthsongslk.AudioCache.action.START";
    public static final String DOWNLOAD_ACTION = "com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD";
    public static final String DELETE_ACTION = "com.zenririo.aluthsongslk.AudioCache.action.DELETE";
    public static final String SET_ITEM_ACTION = "com.zenririo.aluthsongslk.AudioCache.action.SET_ITEM";
    public static final String SAVE_CACHE_ACTION = "com.zenririo.aluthsongslk.AudioCache.action.SAVE_CACHE";
    public static final String LOAD_CACHE_ACTION = "com.zenririo.aluthsongslk.AudioCache.action.LOAD_CACHE";
    /**
     * Holds "extra.FILENAME". It is used for loader and saver intents and for the LOADED,
     * CANCELLED and SAVED broadcasts, and is separate from the "extra.AUDIO_CACHE_FILENAME"
     * literal used with the downloader and updater.
     */
    static final String AUDIO_CACHE_FILENAME = "com.zenririo.aluthsongslk.extra.FILENAME";
    /**
     * Read by the SAVE_CACHE action and set by requestSave.
     */
    static final String AUDIO_CACHE_ONLY_IF_CHANGED = "com.zenririo.aluthsongslk.extra.ONLY_IF_CHANGED";

    /**
     * Read by the DOWNLOAD action and sent to the downloader.
     */
    public static final String OverwriteFlag = "com.zenririo.aluthsongslk.extra.OVERWRITE";

    /**
     * The autoplay flag and pending intent travel with the download, and the intent is sent once
     * the file is ready.
     */
    public static final String AutoPlayFlag = "com.zenririo.aluthsongslk.extra.AUTOPLAY";
    public static final String AutoPlayIntent = "com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT";

    //#####################################################################################
    // FileDownloader Receiver
    //#####################################################################################
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each branch below checks its own action, so one broadcast runs exactly one of them.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Read with the same literal key that startDownload and cancelDownload use.
            String filename = intent.getStringExtra("com.zenririo.aluthsongslk.extra.AUDIO_CACHE_FILENAME");
            // True when the result belongs to the current cache file. Results for other files are
            // still handled when the live map has an entry for the URL.
            boolean isLoaded = (filename != null && filename.equals(currentFilename));
            // Marks the item DOWNLOADING and adds it to pending, which covers downloads that were
            // started somewhere other than startDownload.
            if ("com.zenririo.aluthsongslk.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(FromUri);
                if (fromUri != null && fromUri.length() > 0 && (isLoaded || cacheMap.hasEntry(fromUri))) {
                    String filePath = intent.getStringExtra(ToPath);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, filePath);
                }
            }
            // For a URL the live map knows, this pins the item, marks it DOWNLOADED, sends any
            // autoplay intent and releases the pending entry and count. For a result from another
            // cache file, the path is also handed to the updater service.
            if ("com.zenririo.aluthsongslk.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(FromUri);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isLoaded || cacheMap.hasEntry(fromUri)) {
                        String filePath = intent.getStringExtra(ToPath);
                        // Pinned on arrival. deleteFile unpins it again.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(AutoPlayFlag, false);
                        // A cancelled pending intent is ignored, and the download still counts as
                        // done.
                        if (autoplay) {
                            PendingIntent autoplay_intent = intent.getParcelableExtra(AutoPlayIntent);
                            if (autoplay_intent != null) {
                                try {
                                    autoplay_intent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // Unable to auto-start
                                }
                            }
                        }
                        // Read before the entry is removed below, since isPending turns false
                        // after removal.
                        boolean wasPending = (isLoaded || isPending(fromUri));
                        // An emptied set goes back to null, matching the lazy creation in
                        // addPending.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);
                        // When the last download ends, any unsaved change is saved before the
                        // foreground notification is dropped.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file, so AudioCacheUpdater writes it
                    // there. When the live map also knew the URL, its pending entry is already
                    // gone, so the updater's SAVED result only broadcasts and does not release the
                    // count twice.
                    if (!isLoaded) {
                        // Request update
                        String filePath = intent.getStringExtra(ToPath);
                        // All three values must be non-empty before the updater is started.
                        if (filename != null && !filename.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (filePath != null && !filePath.isEmpty()) {
                                    Intent updaterService = new Intent("com.zenririo.aluthsongslk.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // The downloader's extras, including the autoplay ones,
                                        // are copied first, and the three puts below then override
                                        // file name, key and path.
                                        updaterService.putExtras(intent.getExtras());
                                    }
                                    updaterService.putExtra("com.zenririo.aluthsongslk.extra.AUDIO_CACHE_FILENAME", filename);
                                    updaterService.putExtra("com.zenririo.aluthsongslk.extra.KEY", fromUri);
                                    updaterService.putExtra("com.zenririo.aluthsongslk.extra.PATH", filePath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
                                }
                            }
                        }
                    }
                }
            }
            // The bar uses byte counts cast to int, and the text shows the file name after the
            // last '/' or, failing that, the last '\\'. For example, "/cache/x.tmp" shows "x.tmp",
            // and a path with neither separator is shown whole.
            if ("com.zenririo.aluthsongslk.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(FromUri);
                if (fromUri != null && fromUri.length() > 0 && (isLoaded || cacheMap.hasEntry(fromUri))) {
                    long progressCurrent = intent.getLongExtra("com.zenririo.aluthsongslk.extra.PROGRESS_BYTES", 0l);
                    long progressTotal = intent.getLongExtra("com.zenririo.aluthsongslk.extra.TOTAL_BYTES", 0l);
                    String filePath = intent.getStringExtra(ToPath);
                    String fileName = "";
                    if (filePath != null) {
                        int index = filePath.lastIndexOf('/');
                        if (index < 0) {
                            index = filePath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            fileName = filePath.substring(index + 1);
                        } else {
                            fileName = filePath;
                        }
                    }
                    // Posted under the foreground notification's id, so this updates the download
                    // notification in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)progressTotal, (int)progressCurrent, false)
                            .build();
                    // Update status as a notification
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Marks the item CANCELLED and, if it was counted, releases its pending entry and
            // count.
            if ("com.zenririo.aluthsongslk.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(FromUri);
                if (fromUri != null && fromUri.length() > 0 && (isLoaded || cacheMap.hasEntry(fromUri))) {
                    // The status changes before the release, so the listener stamps lastChangeTime
                    // first and the save at the end includes the CANCELLED state.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // Only downloads of the current file, or ones in the pending set, were
                    // counted, so only those release a count.
                    if (isLoaded || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Marks the item ERROR, passes on the downloader's message or a generic error, and
            // releases the count just as a cancel does.
            if ("com.zenririo.aluthsongslk.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(FromUri);
                if (fromUri != null && fromUri.length() > 0 && (isLoaded || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMsg = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                    // A non-empty message is sent with the item key. Otherwise broadcastError
                    // sends an empty FILE.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE", errorMsg);
                        broadcastIntent.putExtra(FILE, fromUri);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                    // Same release rule as for cancellation.
                    if (isLoaded || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Announces that a download is under way, with its key and target path.
     */
    private void broadcastDownloading(String key, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FromUri, key);
        broadcastIntent.putExtra(ToPath, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //#####################################################################################
    // Cache Loader Receiver
    //#####################################################################################

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loader results split two ways. MERGE_AND_DELETE results come from loadAndMerge. All
            // others are ordinary loads guarded by loadingFilename.
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge path: if the loaded file has a registered map, the live data is merged
                    // into that map, which becomes the live map under the current name. The loaded
                    // file is then deleted, flagged not found and dropped from the registry.
                    if (intent.getBooleanExtra("com.zenririo.aluthsongslk.extra.MERGE_AND_DELETE", false)) {
                        boolean didDelete = false;
                        // A merge result for the current file itself is ignored.
                        if (!filename.equals(currentFilename)) {
                            // The local variable hides the field, so the live map is reached
                            // through AudioCacheService.this.
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.deleteCallback = cacheCallback;
                                    cacheMap.listener = cacheStatusListener;
                                    // Merges only when the loaded map is not already the live map.
                                    if (cacheMap != AudioCacheService.this.cacheMap) {
                                        if (AudioCacheService.this.cacheMap != null) {
                                            cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                        }
                                    }
                                    // The loaded map now holds both data sets and becomes the live
                                    // map.
                                    AudioCacheService.this.cacheMap = cacheMap;
                                    // Registered under the current name, so later saves write the
                                    // merged data to the current file.
                                    registerCacheMap(currentFilename, AudioCacheService.this.cacheMap);
                                }
                                // The merged file is looked up in the app's private files folder
                                // and deleted there. The delete result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteTaskCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    deleteTask.execute(path);
                                }

                                // Mark as not found
                                markNotFound(AudioCacheService.this, filename);
                                // Dropping the registry entry frees the merged-away map's name.
                                if (cacheMaps != null) {
                                    // Delete cache map for this filename
                                    cacheMaps.remove(filename);
                                }
                                // didDelete is set only when the loaded file had a registered map.
                                // Otherwise the result is dropped without a broadcast.
                                didDelete = true;
                            }
                        }
                        // The merge counts as a change, so the next saveCurrentIfChanged writes
                        // the combined data.
                        if (didDelete) {
                            // Broadcast results
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Apply
                        switchCurrent(filename, true);
                        // Clears a queued load for the name that just finished.
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // Broadcast results
                        lastChangeTime = System.currentTimeMillis();
                        // The change stamp comes before the broadcast, so a listener that saves
                        // right away sees unsaved data.
                        broadcastLoaded(filename);
                        // Cleared only after switching, so a second load of this name is not
                        // started while it is still being applied.
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // A load for a file that is no longer current is dropped, but it frees
                        // the loader for the next request of that name.
                        loadingFilename = "";
                    }
                }
            } else if ("com.zenririo.aluthsongslk.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel counts only for the load now in flight. A stale one is ignored.
                String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    // Broadcast results
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.zenririo.aluthsongslk.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge, the missing file is flagged so loadAndMerge does not ask for it
                // again. For an ordinary load in flight, an error is broadcast and the guard is
                // cleared.
                String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME);
                if (intent.getBooleanExtra("com.zenririo.aluthsongslk.extra.MERGE_AND_DELETE", false)) {
                    // Mark as not found
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Broadcast results
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.zenririo.aluthsongslk.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors from merge loads are dropped silently. For an ordinary load, only the one
                // in flight broadcasts an error and clears the guard.
                String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME);
                if (!intent.getBooleanExtra("com.zenririo.aluthsongslk.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Broadcast results
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    //#####################################################################################
    // Cache Saver Receiver
    //#####################################################################################

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each outcome counts only for the save now in flight. All three clear the guard and
            // start any queued load, but only SAVED moves lastSaveTime.
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME);
                // Example: save "a" started at 4000 ms and finishes at 6000 ms. lastSaveTime
                // becomes 6000, so isModified stays false until a status change after 6000.
                if (filename != null && filename.equals(savingFilename)) {
                    // Update last save time
                    lastSaveTime = System.currentTimeMillis();
                    // Broadcast results
                    broadcastSaved(filename);
                    savingFilename = "";
                    // See if we have pending updates
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Cleared afterwards even when startLoader refuses the name because it is
                        // already loading, so a queued load runs at most once.
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.zenririo.aluthsongslk.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // After a cancel, lastSaveTime stays unchanged, so isModified stays true and a
                // later save can run.
                String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Broadcast results
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // See if we have pending updates
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.zenririo.aluthsongslk.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // The same applies on error: lastSaveTime does not move and the data still counts
                // as unsaved.
                String filename = intent.getStringExtra(AudioCacheService.AUDIO_CACHE_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // Broadcast results
                    broadcastError();
                    savingFilename = "";
                    // See if we have pending updates
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    //#####################################################################################
    // Cache Updater Receiver
    //#####################################################################################

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updater results come back for downloads stored in another cache file. SAVED sends
            // any autoplay intent and always broadcasts DOWNLOADED, and it releases the pending
            // entry and count only when the key is still pending.
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.zenririo.aluthsongslk.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.zenririo.aluthsongslk.extra.PATH");

                    // A cancelled pending intent is ignored, as in the downloader receiver.
                    boolean autoplay = intent.getBooleanExtra(AutoPlayFlag, false);
                    if (autoplay) {
                        PendingIntent autoplay_intent = intent.getParcelableExtra(AutoPlayIntent);
                        if (autoplay_intent != null) {
                            try {
                                autoplay_intent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Unable to auto-start
                            }
                        }
                    }

                    // Broadcast results
                    if (isPending(key)) {
                        // Remove from pending downloads
                        if (pendingDownloads != null) {
                            // An emptied set goes back to null, matching the lazy creation in
                            // addPending.
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast before the count drops, so listeners hear of the download
                        // before any final save starts.
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // The key is no longer pending, because the downloader receiver already
                        // released it, so only the broadcast is sent.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.zenririo.aluthsongslk.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update releases the count only for keys still pending, and
                // sends no broadcast.
                String key = intent.getStringExtra("com.zenririo.aluthsongslk.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    // Remove from pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.zenririo.aluthsongslk.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.zenririo.aluthsongslk.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    // Remove from pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * With a live instance at hand, the save check runs directly. Otherwise a SAVE_CACHE intent
     * with ONLY_IF_CHANGED is sent, which saves only if the receiving instance has a change newer
     * than its last save.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveCurrentIfChanged();
        } else {
            // Built on the application context, so the request does not hold on to the caller's
            // context.
            Intent intent = new Intent(AudioCacheService.SAVE_CACHE_ACTION, null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(AUDIO_CACHE_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * Records in private SharedPreferences that a cache file could not be found or was merged
     * away, under the key "notfound_" plus the file name. Nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes to disk in the background and does not report failures.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name or for a name that was never flagged.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Outside listener that cacheStatusListener calls on every status change, when it is set.
     */
    private StatusListener statusListener;
}
