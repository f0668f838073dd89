/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a saved playlist and keeps it only
 * if it is young enough; an expand adds tracks from four string-array resources to the playlist
 * kept in the static current-playlist field; a save writes that playlist to a file. Each step's
 * progress is kept in a volatile field and also written to private SharedPreferences, so the
 * static status helpers can read it without a reference to the service. A cancel intent acts at
 * once on the main thread through onStartCommand, flagging the running loader or expander, which
 * the worker thread checks after it finishes.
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
 * An {@link IntentService} subclass for handling asynchronous playlist load, expand and save
 * requests in a service on a separate handler thread.
 */
public class Audio533800_PlaylistManager extends IntentService {

    // Actions for starting the Intent for this service:
    private static final String ACTION_ROOT = "com.zenririo.aluthsongslk.Audio533800.PlaylistManager";
    /**
     * Every action and broadcast name below starts with this prefix, so a receiver can match any
     * of them with one startsWith test.
     */
    public static String getActionPrefix() { return ACTION_ROOT + "."; }
    private static final String ACTION_LOAD = "com.zenririo.aluthsongslk.Audio533800.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zenririo.aluthsongslk.Audio533800.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zenririo.aluthsongslk.Audio533800.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zenririo.aluthsongslk.Audio533800.PlaylistManager.action.CANCEL";

    // Broadcast actions sent by this service:
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenririo.aluthsongslk.Audio533800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zenririo.aluthsongslk.Audio533800.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zenririo.aluthsongslk.Audio533800.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zenririo.aluthsongslk.Audio533800.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.zenririo.aluthsongslk.Audio533800.PlaylistManager.broadcast.ERROR";

    // Extras for starting the Intent for this service:
    // Extras for ACTION_LOAD:
    private static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
    /**
     * Taken as milliseconds; zero or a negative value accepts a saved playlist of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Extras for ACTION_EXPAND:
    private static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The four resource-id extras name string arrays for files, titles, descriptions and track
     * types, and are read with default 0.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when a file name is also given; the save then runs right after the expanded
     * broadcast.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Extras for broadcasts:
    private static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name so receivers can tell why a load did not yield a playlist or
     * what kind of error occurred.
     */
    private static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";

    private static final String PREFERENCES_NAME = "com.zenririo.aluthsongslk.Audio533800.PlaylistManager";

    // Playlist set by the last successful load or expansion:
    private static Playlist currentPlaylist;

    /**
     * Static, so the playlist outlives each service instance; the loaded and expanded broadcasts
     * set it, and expand and save read it.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Set on the main thread by a cancel intent and read on the worker thread, hence volatile; it
     * is not cleared again for the life of this instance.
     */
    private volatile boolean cancelled; // (false)
    /**
     * Serves both loads and saves, since savePlaylist also stores its PlaylistLoader here.
     */
    private volatile Playlist.PlaylistLoader loader; // (null)
    private volatile Playlist.PlaylistExpander expander; // (null)
    /**
     * Mirrors the value persisted by setStatus; broadcastError and broadcastPlaylistNotLoaded read
     * it to fill the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio533800_PlaylistManager() {
        super("Audio533800_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field is skipped while saving, so destroying the service does not flag a save
        // as cancelled the way it flags a pending or running load.
        if ( status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ( expander != null && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs intents in order, so a cancel queued behind a long load would arrive
        // too late; it is handled here on the main thread instead, while the worker checks the
        // flags after its step ends.
        if ( intent!=null && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;
            if ( loader != null ) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if ( expander != null ) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // One day is 86,400,000 ms, the age limit used when the caller sets none.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // DEFAULT is ONE DAY, 0 is always
                if ( fileName == null || ("").equals(fileName) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist loaded = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation wins over any result: even a playlist that loaded in full is
                    // dropped and reported as CANCELLED_LOADING.
                    if ( this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if ( loaded != null ) {
                        broadcastPlaylistLoaded(loaded, fileName);
                    } else {
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure.
                        broadcastPlaylistNotLoaded(status, fileName);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist basePlaylist;
                if ( (basePlaylist = getCurrentPlaylist()) != null ) {
                    final String playlistID = basePlaylist.id;
                    // A missing id stays 0, which is never a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException; callers must pass all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expanded = null;

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if ( basePlaylist != null ) {
                        final Resources resources = getResources();
                        if ( resources != null ) {
                            // The expander takes id and title here and the base playlist's link,
                            // origin and screen classes below; only the four arrays come from
                            // resources.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if ( expander != null ) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.link = basePlaylist.link;
                                playlistExpander.origin = basePlaylist.origin;
                                playlistExpander.ownerClassName = basePlaylist.ownerClassName;
                                playlistExpander.episodeClassName = basePlaylist.episodeClassName;
                                // The new playlist keeps the base id, so receivers of the expanded
                                // broadcast see the same PLAYLIST_ID as for the load.
                                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if ( expanded != null ) {
                        // Status is set before broadcasting so a receiver that calls getStatus
                        // already sees EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(basePlaylist);
                        broadcastPlaylistExpanded(expanded);
                        if (saveAfterExpanding) {
                            // Uses the expanded playlist, which broadcastPlaylistExpanded has just
                            // made current.
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current, which is null if nothing has been loaded or
                // expanded, giving ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                return; // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the saved copy is fresh enough; in all other cases it returns
     * null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMillisecs) {
        Playlist loaded = null;
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                // The time is taken before loading, so the age does not grow by the time the read
                // takes.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // Cancelled or failed loads return null without changing status, so the caller
                // sees LOADING unless it detects the cancel.
                if ( loader.isCancelled() || loader.hasFailed() ) return loaded;
                long age = now - loader.timestamp;
                // With a one-day limit, a file saved 90,000,000 ms ago gives age 90,000,000 >
                // 86,400,000 and is STALE; a timestamp in the future gives a negative age and is
                // also STALE unless the limit is zero or below.
                if ( maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs) ) {
                    loaded = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh playlists; a stale one is never handed
                    // out.
                    AudioService.onPlaylistLoaded(loaded);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch ( FileNotFoundException e ) {
                // Playlist file does not exist.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch ( IOException e ) {
                // Some other error occurred.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Every failure path, including a null playlist, an empty name or an IOException from the
     * write, falls through to the ERROR_SAVING report at the end.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if ( playlist != null && fileName != null && !"".equals(fileName) ) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel arriving now flags this save's loader rather
            // than any earlier load.
            if ((loader = new Playlist.PlaylistLoader(playlist))!=null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    // Returning here skips the error report that follows.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Each status change goes to disk as well as to the field, so other components see it
        // through the static getStatus helpers.
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ( prefs == null ) {
            return;
        }

        SharedPreferences.Editor edit = prefs.edit();
        if ( edit == null ) {
            return;
        }

        edit.putString(key, value.name());
        // commit writes synchronously, so the stored status is updated before the broadcast that
        // follows it.
        edit.commit();
    }

    /**
     * Returns UNKNOWN until the service has stored a status; the stored text is always an enum
     * name written by persistStatus, so valueOf can map it back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ( prefs != null && prefs.contains("STATUS") ) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) { return getStatus(contextWrapper) == PlaylistStatus.EXPANDING; }
    /**
     * These helpers read only the last stored status, so a status left by a service that stopped
     * mid-step still counts.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper); return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent playlistManagerService = new Intent(Audio533800_PlaylistManager.ACTION_LOAD, null, context, Audio533800_PlaylistManager.class);
        playlistManagerService.putExtra(Audio533800_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        // A zero age limit makes this load accept a saved playlist of any age.
        playlistManagerService.putExtra(Audio533800_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistManagerService;
    }

    // BROADCAST METHODS

    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        if ( playlist != null ) {
            Intent broadcasted = new Intent();
            broadcasted.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current only when a loaded broadcast is actually sent; a null
            // playlist changes nothing.
            setCurrentPlaylist(playlist);
            broadcasted.putExtra(EXTRA_FILENAME, fileName);
            broadcasted.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // LocalBroadcastManager delivers only to receivers registered in this app's process.
            broadcastManager.sendBroadcast(broadcasted);
        }
    }

    private void broadcastPlaylistNotLoaded(PlaylistStatus status, String fileName) {
        Intent broadcasted = new Intent();
        broadcasted.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasted.putExtra(EXTRA_STATUS, status.name());
        broadcasted.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcasted);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if ( playlist != null ) {
            Intent broadcasted = new Intent();
            broadcasted.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
            // Replacing the current playlist here means later saves and expansions use the
            // expanded one.
            setCurrentPlaylist(playlist);
            broadcasted.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcasted);
        }
    }

    private void broadcastSaved(String fileName) {
        Intent broadcasted = new Intent();
        broadcasted.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasted.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcasted);
    }

    /**
     * Either identifier may be null and is then left out, so receivers must check for the extras;
     * the status extra is always present.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent broadcasted = new Intent();
        broadcasted.setAction(BROADCAST_ERROR);
        broadcasted.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasted.putExtra(EXTRA_STATUS, status.name());
        if ( fileName != null ) {
            broadcasted.putExtra(EXTRA_FILENAME, fileName);
        }
        if ( playlistID != null ) {
            broadcasted.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcasted);
    }
}
