/*
 * Drives AudioCacheService through the app's start, bind, download, cancel and delete paths, with
 * AppRunner standing in for the phone and a web stub serving the audio. setUp builds a fresh
 * process, registers one LocalBroadcastManager receiver that records every cache and progress
 * broadcast in order, and then binds the way a Podcast screen does. Tests start work through the
 * binder, poll the service's state with AppRunner.waitFor, and then check the recorded broadcasts,
 * the files on disk and the service's foreground state. Two tests call AppRunner.setUp again to
 * start a second process and see what survives it.
 */
package com.zenririo.aluthsongslk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioCacheService as the Podcast screens use it: started with START and bound, then
 * setCurrentFile("audio_cache.dat") and loadAndMerge of the screen's old file, then download,
 * cancel and delete through the binder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String MORNING = stubs.WebStub.start() + "audio/morning.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fills in order of delivery and is only cleared where a test starts a new process, so
     * assertions can see everything since setUp.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheService service;

    @Before
    public void setUp() {
        AppRunner.setUp();
        // The map registry is static: a new test is a new process.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // The receiver is registered before binding, so the broadcasts sent while the service
        // loads its files are recorded too.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast." + action);
        }
        filter.addAction("com.zenririo.aluthsongslk.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers on the main thread, so an intent shows up here only after
        // AppRunner.idle or waitFor has run the main looper.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = bindCacheService();
    }

    /** Podcast onStart: START, bind, then the shared file and the merge of the screen's old file. */
    private AudioCacheService bindCacheService() {
        // The same intent is used for the start and the bind, so AppRunner keeps one service
        // instance: binding creates it and calls onBind at once, while START is posted to the main
        // looper and runs later.
        Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.START", null, app, AudioCacheService.class);
        // A one-slot array lets the anonymous connection hand the instance back to this method.
        final AudioCacheService[] bound = new AudioCacheService[1];
        app.startService(intent);
        app.bindService(intent, new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((ServiceBinder<AudioCacheService>) binder).serviceRef.get();
                // The shared file is set before the merge, so the old per-screen index is merged
                // into "audio_cache.dat".
                bound[0].setCurrentFile("audio_cache.dat");
                bound[0].loadAndMerge("Podcast37337_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        // The connection callback runs only on the main looper, which waitFor drives for at most
        // ten seconds.
        AppRunner.waitFor(() -> bound[0] != null);
        return bound[0];
    }

    /**
     * Matches on the action's suffix, and the key may sit in FROM_URI (a download's URL) or in
     * FILENAME (an index file, as with "SAVED"). A null key accepts any intent with that action.
     */
    private boolean received(String action, String key) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(action) && (key == null
                    || key.equals(intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI"))
                    || key.equals(intent.getStringExtra("com.zenririo.aluthsongslk.extra.FILENAME")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the STATUS extra of each STATUS_CHANGE broadcast, in the order they arrived.
     */
    private List<String> statuses() {
        List<String> out = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                out.add(intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATUS"));
            }
        }
        return out;
    }

    private void download(String url) {
        service.download(url, false);
        // Polls the service's own state rather than waiting for a broadcast, so it returns as soon
        // as the item is marked DOWNLOADED.
        AppRunner.waitFor(() -> service.getStatus(url) == CacheItem.CacheState.DOWNLOADED);
    }

    @Test
    public void downloadReachesDownloadedWithProgressAndFile() throws Exception {
        download(MORNING);

        byte[] expected = Files.readAllBytes(Paths.get("stubs/www/audio/morning.mp3"));
        File file = new File(service.getFilePath(MORNING));
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(MORNING));
        assertTrue(service.getItem(MORNING).pinned);
        assertTrue(statuses().containsAll(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED")));
        // Keeps the last PROGRESS broadcast, which should report the whole file as both the bytes
        // done and the total.
        Intent progress = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("PROGRESS")) {
                progress = intent;
            }
        }
        assertEquals(expected.length, progress.getLongExtra("com.zenririo.aluthsongslk.extra.PROGRESS_BYTES", 0));
        assertEquals(expected.length, progress.getLongExtra("com.zenririo.aluthsongslk.extra.TOTAL_BYTES", 0));
        assertTrue(received("DOWNLOADED", MORNING));
        // The last download done: the notification is gone.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the file is already in the cache, and the notification does not stay up.
        service.download(MORNING, false);
        AppRunner.waitFor(() -> received("ALREADY_IN_CACHE", MORNING));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadIsReportedWithItsMessage() {
        // The stub has no such file, so it answers 404, and the error message is expected to carry
        // that code.
        String missing = stubs.WebStub.start() + "audio/missing.mp3";
        service.download(missing, false);
        AppRunner.waitFor(() -> service.getStatus(missing) == CacheItem.CacheState.ERROR);
        // The state changes before the ERROR broadcast is delivered, so the main looper is run
        // once more.
        AppRunner.idle();

        Intent error = null;
        for (Intent intent : broadcasts) {
            // The ERROR intent names the URL in its FILE extra, which received() does not check,
            // so it is searched for here.
            if (intent.getAction().endsWith("ERROR") && missing.equals(intent.getStringExtra("com.zenririo.aluthsongslk.extra.FILE"))) {
                error = intent;
            }
        }
        assertTrue(error.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE").contains("404"));
        assertFalse(service.isCached(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() {
        // The live stream never ends, so the download runs until it is cancelled.
        String stream = stubs.WebStub.start() + "stream";
        service.download(stream, false);
        AppRunner.waitFor(() -> service.getStatus(stream) == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(stream);
        AppRunner.waitFor(() -> service.getStatus(stream) == CacheItem.CacheState.CANCELLED);

        assertFalse(service.isCached(stream));
        assertFalse(new File(service.getFilePath(stream)).exists());
        // Neither the finished file nor its ".part" download file may be left behind.
        assertFalse(new File(service.getFilePath(stream) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheEntry() {
        download(MORNING);
        File file = new File(service.getFilePath(MORNING));

        assertTrue(service.deleteFile(MORNING));
        AppRunner.waitFor(() -> received("DELETED", MORNING));

        assertFalse(file.exists());
        assertFalse(service.isCached(MORNING));
        // Deleting keeps the map entry, which goes back to READY.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(MORNING));
    }

    @Test
    public void aDownloadStartedBeforeAScreenBindsIsKeptInTheSharedFile() {
        // A new process: a screen not yet bound starts the download with the DOWNLOAD action.
        AppRunner.setUp();
        // The receiver registered in setUp stays registered, so only what it held from the ended
        // process is dropped.
        broadcasts.clear();
        // Delivered by AppRunner through onStartCommand on the main looper, with no connection
        // bound.
        Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", MORNING);
        app.startService(intent);
        AppRunner.waitFor(() -> received("DOWNLOADED", MORNING));

        // Bound, the screen sets the shared file, which is not there yet.
        service = bindCacheService();
        // Any ERROR counts here: it comes from loading a shared index that has not been saved yet.
        AppRunner.waitFor(() -> received("ERROR", null));

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(MORNING));
        // The map stays reachable through the static registry by its file name.
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached(MORNING));
    }

    @Test
    public void theIndexIsSavedAndLoadedBack() {
        download(MORNING);
        String path = service.getFilePath(MORNING);
        // The last download done, the index is saved.
        AppRunner.waitFor(() -> received("SAVED", "audio_cache.dat"));

        // A new process: a new service, no registered map, the same files.
        AppRunner.setUp();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        broadcasts.clear();
        service = bindCacheService();
        // LOADED shows that the new service read the index from disk rather than from the
        // registry, which was cleared.
        AppRunner.waitFor(() -> received("LOADED", "audio_cache.dat"));

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(MORNING));
        assertTrue(service.getItem(MORNING).pinned);
        // The entry keeps its file path across processes, so the same file on disk is used again.
        assertEquals(path, service.getFilePath(MORNING));
        // The old per-screen file was never there, so it is marked and not asked for again.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_Podcast37337_cache.dat", false));
    }
}
