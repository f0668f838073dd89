/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by each intent's action and reporting the outcome as a local broadcast.
 * Progress is kept as a PlaylistStatus that setStatus writes both to a volatile field and to
 * private SharedPreferences, so other components can poll it through readStatus and its helpers. A
 * loaded or expanded playlist becomes the static current playlist before its broadcast goes out,
 * and expand and save take their input from that shared playlist. Cancel requests are handled on
 * the main thread in onStartCommand, which flags the running loader or expander; onHandleIntent
 * checks those flags after the work returns.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio533186_PlaylistManager extends IntentService {
    /**
     * All actions and broadcasts share this package-based prefix, for example
     * "com.zenririo.aluthsongslk.Audio533186.PlaylistManager.action.LOAD". Extras use the
     * different EXTRA_PREFIX below, so they must not be built from ACTION_BASE.
     */
    private static final String ACTION_BASE = Audio533186_PlaylistManager.class.getPackage().getName() + ".Audio533186.PlaylistManager.";

    // PlaylistManager intent actions.
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    // Broadcast actions this class sends.
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    // Preference key names.
    private static final String STATUS_PREF_KEY = "STATUS";

    // Extra keys to pass input values, or read output values.
    private static final String EXTRA_PREFIX = Audio533186_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";  // Used by ACTION_LOAD, ACTION_SAVE, ACTION_EXPAND and broadcasts.
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";  // Used by ACTION_LOAD.
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";  // Sent with broadcasts.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";  // Used by ACTION_EXPAND.
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";  // Sent with error and not-loaded broadcasts.
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; // Used by ACTION_EXPAND.
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; // Used by ACTION_EXPAND.
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; // Used by ACTION_EXPAND.
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; // Used by ACTION_EXPAND.

    /**
     * Shared by all instances and read by other classes through the static accessors; expand and
     * save take their input from it, and broadcastLoaded and broadcastExpanded replace it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name, so it must be set before they run. It is volatile because onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Keep these member variables so they can be cancelled when requested.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request on the main thread and never cleared in this class, so it stays
     * true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled, and every broadcast helper
     * relies on it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio533186_PlaylistManager() {
        super("Audio533186_PlaylistManager");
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

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the saving loader built by savePlaylist, so it is left alone
        // and an in-progress save is not marked cancelled; a load or expand that is still pending
        // or running is flagged as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader or
        // expander while onHandleIntent is still busy with an earlier request; the cancel intent
        // is still passed on to the queue, where onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86400000 ms is 24 hours; createLoadIntent always sends 0, which
            // accepts any age.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            // A missing or empty name is reported as ERROR_LOADING before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after the load returns, because a cancel from the main thread can arrive at
            // any point during it; a cancelled load is reported as an error with CANCELLED_LOADING
            // rather than as not loaded.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                broadcastLoaded(filename, playlist);
            } else {
                // A null result without cancellation leaves the status from loadPlaylist: STALE,
                // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader failed. That name
                // travels in EXTRA_STATUS.
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(localIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            String playlistId = null;
            // Reads the static field once, so a concurrent replacement cannot change which
            // playlist is expanded partway through.
            Playlist localPl = currentPlaylist;

            if (localPl != null) {
                playlistId = localPl.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // A missing extra leaves 0, which getStringArray rejects with
            // Resources.NotFoundException, so callers must supply all four array IDs.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename yields null, which still counts as a save request here;
            // savePlaylist then rejects it and reports ERROR_SAVING. Only an explicitly empty name
            // skips the save.
            final boolean saveRequested = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A cancel that arrived before the expander exists stops the request here, before
            // anything is built.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, localPl.id);
                playlist = null;
                return;
            } else {
                if (localPl != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(localPl.id, localPl.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Carry the playlist's details over to the expanded playlist.
                            expander.author  = localPl.author;
                            expander.description = localPl.description;
                            expander.imageUrl = localPl.imageUrl;
                            expander.origin = localPl.origin;
                            expander.ownerClassName = localPl.ownerClassName;
                            expander.episodeClassName = localPl.episodeClassName;

                            playlist = expander
                                    .addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }

            // Catches a cancel made by onStartCommand or onDestroy while build was running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(localPl);

                // broadcastExpanded makes the expanded playlist current before sending, and the
                // save comes after the broadcast, so receivers hear of the expansion before the
                // save finishes.
                broadcastExpanded(playlist);

                if (saveRequested) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever playlist is current at this moment; a null one ends in ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // This action is handled in the main thread, not here
        }
    }

    /**
     * Returns the playlist only when it loads and is fresh enough, setting FRESH. Every other path
     * returns null, setting STALE, NOT_FOUND or ERROR_LOADING, or leaving the status unchanged
     * when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) return null;

                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
                // nowMillis, the age exceeds the limit and the result is STALE. A timestamp later
                // than nowMillis gives a negative age, which the age test also rejects.
                long ageMillis = nowMillis - loader.timestamp;
                // A max age of zero or less accepts a playlist of any age.
                if ((maxAgeMillis <= 0) || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    Playlist playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh playlists; broadcastLoaded later makes
                    // the playlist current.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch, since FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Requires a non-null playlist and a non-empty filename. Otherwise, or on IOException, it sets
     * ERROR_SAVING and broadcasts an error carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one that wraps the playlist for writing, which is why
            // onDestroy leaves the loader alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first so that broadcasts sent next read the new value; the value is
        // then persisted.
        this.status = status;
        writeStatus(STATUS_PREF_KEY, status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.zenririo.aluthsongslk.Audio533186.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after it returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever written. The stored name must match a PlaylistStatus
     * constant, because valueOf throws IllegalArgumentException otherwise. The value stays in
     * preferences after the service stops, so it reflects the last write, not whether the service
     * is running.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.zenririo.aluthsongslk.Audio533186.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            final String statusString = prefs.getString(STATUS_PREF_KEY,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio533186_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero accepts any cached playlist, however old.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);

    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so that receivers calling getCurrentPlaylist get the playlist
            // named by EXTRA_PLAYLIST_ID.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Sends the current status name, so callers set the error or cancel status first; the filename
     * and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Intent actions and broadcast actions both begin with this prefix, so receivers can match on
     * it.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }
}
