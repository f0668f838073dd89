/*
 * Runs playlist work on an IntentService worker thread: it loads a saved playlist, expands the
 * current one with tracks from string-array resources, and saves it, reporting each outcome as a
 * local broadcast. onHandleIntent dispatches LOAD, EXPAND and SAVE intents to loadPlaylist, the
 * expand branch and savePlaylist. The static currentPlaylist links those steps: LOAD and EXPAND
 * replace it on success, while EXPAND and SAVE read it, so they need an earlier load or
 * setCurrentPlaylist. Each status change goes through setStatus, which keeps it in a field and
 * also writes it to private shared preferences, so the static helpers can query it without the
 * service. CANCEL is handled in onStartCommand on the main thread, which sets a flag and cancels
 * the running loader or expander while the worker is still busy.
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

public class Podcast37372_PlaylistManager
extends IntentService {
    /**
     * Expander for the current EXPAND request; volatile because onStartCommand and onDestroy
     * cancel it from the main thread while the worker is building.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Loader shared by load and save; each loadPlaylist or savePlaylist call replaces it with a
     * new instance, so cancellation only reaches the latest one.
     */
    private volatile Playlist.PlaylistLoader playlistCache;
    /**
     * In-memory copy of the last status; the error and not-loaded broadcasts send its name as the
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared in this class, so every later request on this
     * service instance sees it as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance and is shared with other classes through
     * the two accessors below.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Podcast37372_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Podcast37372_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here because every broadcast sent by this service goes through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so a write in progress is not marked
        // cancelled; otherwise a pending or running load is flagged cancelled through its state
        // field.
        if (this.status != PlaylistStatus.SAVING && this.playlistCache != null && (this.playlistCache.isRunning() || this.playlistCache.isPending())) {
            this.playlistCache.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind queued work; the intent is still passed to
        // super and later reaches onHandleIntent, which ignores it.
        if (intent != null && "com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistCache != null) {
                this.playlistCache.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
                // With no extra the maximum age defaults to one day (86,400,000 ms);
                // createLoadIntent sends 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // The result is dropped if a cancel arrived by any route: the service flag,
                    // the loader, or an expander left from an earlier EXPAND.
                    if (!this.cancelled && (this.playlistCache == null || !this.playlistCache.isCancelled()) && (this.playlistBuilder == null || !this.playlistBuilder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcaster.sendBroadcast(loadedIntent);
                            }
                            return;
                        }
                        // Reached when loadPlaylist returned null without a cancel; the STATUS
                        // extra then carries the status it left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
                        this.broadcaster.sendBroadcast(notLoadedIntent);
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if ("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist;
                this.setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works from one source playlist.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // A missing extra leaves 0 here, and 0 names no resource, so callers supply
                    // all four string-array ids, which go to addTracks together.
                    int filesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Saving is considered only for a non-empty filename; a null filename passes
                    // this test and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel that arrived before expansion ends the request here, before
                    // anything is built.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the source id and title, and the metadata copied
                            // below, so the expanded playlist keeps the source's identity.
                            this.playlistBuilder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistBuilder.author = sourcePlaylist.author;
                                this.playlistBuilder.category = sourcePlaylist.category;
                                this.playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
                                this.playlistBuilder.origin = sourcePlaylist.origin;
                                this.playlistBuilder.ownerClassName = sourcePlaylist.ownerClassName;
                                this.playlistBuilder.episodeClassName = sourcePlaylist.episodeClassName;
                                playlist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Cancellation during the build is checked before the result is used, so a
                    // cancelled expansion never replaces currentPlaylist.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist, and this happens before
                        // currentPlaylist is replaced with the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast, so listeners get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    return;
                }
                // No current playlist to expand, so the error carries neither filename nor
                // playlist id.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if ("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME"));
                return;
            }
            // Already handled in onStartCommand, so nothing is left to do on the worker.
            if ("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            }
        }
    }

    /**
     * Returns the loaded playlist or null and sets status for each outcome: STALE for a playlist
     * outside the age limit, NOT_FOUND for a missing file, ERROR_LOADING for other I/O errors,
     * FRESH on success; a cancelled or failed load leaves status at LOADING.
     * AudioService.onPlaylistLoaded is called only on success.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist;
        Playlist result;
        this.playlistCache = new Playlist.PlaylistLoader();
        if (this.playlistCache != null) {
            try {
                // Taken before load, so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                this.playlistCache.load(this, filename);
                if (this.playlistCache.isCancelled()) {
                    result = null;
                } else if (this.playlistCache.hasFailed()) {
                    result = null;
                } else {
                    long timestamp = this.playlistCache.timestamp;
                    // Example: with maxAgeMillis 86,400,000, a playlist stamped 90,000,000 ms ago
                    // gives age 90,000,000 and is STALE; one stamped 5 ms ahead gives age -5 and
                    // is STALE too.
                    long age = now - timestamp;
                    // A positive max age rejects playlists that are too old or dated in the future
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        // The playlist is built from the loader before FRESH is set and before
                        // AudioService hears of it.
                        result = this.playlistCache.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                playlist = result;
            }
            catch (FileNotFoundException fileNotFoundException) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        } else {
            playlist = null;
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename, otherwise wraps the playlist in a new
     * loader and writes it; success sets SAVED and broadcasts, an IOException sets ERROR_SAVING
     * and sends the error. Status stays SAVING during the write, so onDestroy leaves this loader's
     * state alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistCache = new Playlist.PlaylistLoader(playlist);
            if (this.playlistCache == null) {
                return;
            }
            try {
                this.playlistCache.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated first, then the same value is persisted under the STATUS key for the
     * static readers.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.putStatus("STATUS", playlistStatus);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the stored status is current before the next
                // step; this runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored string matches no PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Reads the persisted status, so it answers for whatever request last called setStatus, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Podcast37372_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Only LOADING and EXPANDING count; any finished, error or cancelled status returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Podcast37372_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Pairs SAVING with EXPANDING, the two states in which currentPlaylist is being used or
     * replaced by this service.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Podcast37372_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Sets the maximum age to 0, so a playlist loaded through this intent is accepted however old
     * its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.action.LOAD", null, context, Podcast37372_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * STATUS is always included and gives the reason; filename and playlist id are added only when
     * non-null, so receivers must check for their presence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Shared prefix of the action and broadcast names used above; the extra keys use a different
     * prefix without the Podcast37372 part.
     */
    public static String getActionPrefix() {
        return "com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.";
    }
}
