/*
 * Runs playlist work on a background worker thread, one queued intent at a time: loading a
 * playlist from a file, expanding the current playlist with tracks from string-array resources,
 * and saving a playlist to a file. The resulting playlist is kept in a static field that callers
 * read through getCurrentPlaylist, and each outcome is announced by a local broadcast. Every
 * status change is also written to shared preferences, so the static helpers such as isBusy can
 * report progress from other components. A CANCEL intent is handled in onStartCommand, on the main
 * thread, so it can flag work that is already running on the worker.
 */
package com.zenririo.aluthsongslk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing background playlist operations.
 */
public class Podcast37344_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance and outlives the service while the process lives;
     * load and expand replace it only on success.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy write its cancel state from the main thread
     * while onHandleIntent uses it on the worker; each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status; setStatus keeps the persisted copy in step, but the
     * UNKNOWN start value is not persisted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and read by the LOAD and EXPAND branches; nothing
     * in this class sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Podcast37344_PlaylistManager() {
        super("Podcast37344_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, so only receivers in this process get them; it
        // must exist before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel anything that is happening
        if (status != PlaylistStatus.SAVING) { // if we're saving we'll finish what we started
            if ((playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending())) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked here rather than in onHandleIntent because queued intents run one after another,
        // so a cancel queued behind a long load would only be seen after that load had finished;
        // super is still called, so the intent also reaches the empty CANCEL branch.
        if ((intent != null) &&
                "com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final Intent dataIntent;
            if ("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeInMillis = intent.getLongExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // A cancel can arrive while loadPlaylist is blocked, so any of the three
                    // cancel sources discards a playlist that was already read.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // If we were cancelled during loading, don't return a playlist
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            dataIntent = new Intent();
                            dataIntent.setAction("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            dataIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
                            dataIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(dataIntent);
                        }
                    } else {
                        // The status extra explains the failure: STALE, NOT_FOUND or ERROR_LOADING
                        // from loadPlaylist, or still LOADING when the loader reports failure
                        // without throwing.
                        dataIntent = new Intent();
                        dataIntent.setAction("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        dataIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", status.name());
                        dataIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(dataIntent);
                    }
                } else {
                    // A missing or empty filename ends the load without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Kept so that error broadcasts name the playlist that was being expanded.
                    String oldPlaylistId = playlist.id;
                    // A missing extra leaves the id at 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four resource ids.
                    int filesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so with the flag set savePlaylist rejects
                    // it and broadcasts an ERROR_SAVING error.
                    boolean saveIt = (!"".equals(filename)) && intent.getBooleanExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the current playlist's id and title, copies its
                            // remaining metadata, and build returns a new playlist with the
                            // resource tracks added.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.title = playlist.title;
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.origin = playlist.origin;
                                playlistExpander.ownerClassName = playlist.ownerClassName;
                                playlistExpander.episodeClassName = playlist.episodeClassName;
                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after building because the main thread can call cancel while
                    // addTracks is running.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called before the static playlist is replaced, with the playlist that
                        // was just expanded.
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            dataIntent = new Intent();
                            dataIntent.setAction("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            dataIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(dataIntent);
                        }
                        // Saving comes after the EXPANDED broadcast, so listeners see that
                        // broadcast first and then either SAVED or an error.
                        if (saveIt) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
                // Saves whatever the static playlist holds; if it is null, savePlaylist broadcasts
                // an ERROR_SAVING error.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    // Example: with the one-day default, a timestamp 25 hours old gives age
                    // 90000000 > 86400000, so the status is STALE and null is returned; a
                    // timestamp in the future gives a negative age and is also STALE;
                    // maxAgeInMillis 0 skips the check.
                    if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists; stale or failed loads
                        // return null without notifying it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistStore so onDestroy can see it; the SAVING status set above stops
            // onDestroy from cancelling it.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisted on every change so that readStatus in other components sees it, even after
        // this service has stopped.
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable on the worker thread and
                // ensures the stored status is current before any broadcast that follows.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (Podcast37344_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Both isBusy and isWorking count EXPANDING; isBusy adds LOADING, while isWorking adds SAVING.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = Podcast37344_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.LOADING)||(status == PlaylistStatus.EXPANDING));
    }

    static boolean isWorking(ContextWrapper context) {
        PlaylistStatus status = Podcast37344_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.SAVING)||(status == PlaylistStatus.EXPANDING));
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 makes loads started through this intent skip the staleness check, so an old
        // file still loads.
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.action.LOAD", null, context, Podcast37344_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the in-memory status, so each caller sets the failure status before calling this
     * method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Actions and broadcasts start with this prefix. Extras use
     * "com.zenririo.aluthsongslk.PlaylistManager.extra." instead.
     */
    public static String getActionPrefix() {
        return "com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.";
    }
}
