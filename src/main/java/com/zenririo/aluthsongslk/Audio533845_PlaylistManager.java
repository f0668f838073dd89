/*
 * An IntentService that loads, expands and saves the shared Playlist on its worker thread, one
 * queued intent at a time, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in the volatile field and in SharedPreferences, so the static readStatus
 * helpers can report progress to other components without binding to the service. The current
 * playlist lives in a static field, so it outlives any one service instance; EXPAND and SAVE read
 * it, and a successful LOAD or EXPAND replaces it. CANCEL is caught in onStartCommand on the main
 * thread, so it can flag work that is already running.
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

public class Audio533845_PlaylistManager extends IntentService {

    /**
     * Static so it survives the service being destroyed between intents. It is set only after a
     * successful load or expand, and always before the matching broadcast is sent.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These four fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast method can use
     * it.
     */
    private LocalBroadcastManager broadcaster;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio533845_PlaylistManager.currentPlaylist = currentPlaylist;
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
        // The loader is left alone while SAVING, so a save in progress is not flagged as cancelled
        // when the service stops.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so it can stop work already under way. The CANCEL
        // intent still goes on to super and later reaches onHandleIntent, where it does nothing.
        // cancelled is never cleared, so it applies to every later intent this instance handles.
        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This does the hard work when an Intent is sent to this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // With no max-age extra the limit is one day; createLoadIntent passes 0, which turns
            // the age check in loadPlaylist off.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_AGE_MILLISECS_ONE_DAY);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename,
                            maxAgeInMillis);
                    // Cancellation is checked after the load returns and wins over any result, so
                    // a playlist read just before a cancel is dropped.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so a receiver
                            // that calls getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(loadedPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status sent here comes from loadPlaylist. It is STALE, NOT_FOUND or
                        // ERROR_LOADING, or it is still LOADING when the loader reported failure
                        // without throwing.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a current playlist. Without one, the error broadcast carries
                // neither a filename nor a playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist existingPlaylist = getCurrentPlaylist();
                if (existingPlaylist != null) {
                    final String loadedPlaylistId = existingPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // "".equals(null) is false, so a null filename passes this test; savePlaylist
                    // then rejects it and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (("".equals(filename) == false)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander reuses the existing id and title and copies the
                            // remaining metadata, so the expanded playlist keeps the same
                            // identity. The four resource arrays are passed to addTracks as
                            // parallel arrays.
                            expander = new Playlist.PlaylistExpander(
                                    existingPlaylist.id, existingPlaylist.title);
                            if (expander != null) {
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                expander.description = existingPlaylist.description;
                                expander.origin = existingPlaylist.origin;
                                expander.ownerClassName = existingPlaylist.ownerClassName;
                                expander.episodeClassName = existingPlaylist.episodeClassName;
                                expandedPlaylist = expander.addTracks(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancel from onStartCommand or onDestroy during addTracks or build takes
                    // precedence over any playlist that was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion. Receivers
                        // of the broadcast get the id of the expanded one.
                        AudioService.onPlaylistExpanded(existingPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the current playlist is. A null playlist or a missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Reads a saved Playlist; returns null when it could not be read, was
     * cancelled or is older than maxAgeInMillis.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        // The loader is kept in the field so a cancel can reach it while load() is running.
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (loader != null) {
            try {
                // The time is taken before load() so the loading time does not add to the computed
                // age.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader leaves the status at LOADING and returns null.
                if (loader.isCancelled()) {
                } else if (loader.hasFailed()) {
                } else {
                    // Example: with a one-day limit of 86,400,000 ms and a timestamp two days old,
                    // the age is 172,800,000, which is over the limit, so the result is STALE. A
                    // timestamp in the future gives a negative age and is also STALE. A limit of 0
                    // or less skips the check.
                    final long ageInMillis = currentTime - loader.timestamp;
                    if ((maxAgeInMillis > 0)
                            && ((ageInMillis < 0) || (ageInMillis > maxAgeInMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Saves the Playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Only a successful save returns early. Every other path, including a null playlist, a
        // null or empty filename and an IOException, falls through to ERROR_SAVING.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // SAVING is set again because the EXPAND path calls this directly. While this status
            // holds, onDestroy does not cancel the loader.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Records the status in memory and in SharedPreferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Every status change goes to SharedPreferences at once, which is what lets isExpanding
        // and the related helpers follow progress from other components.
        status = newStatus;
        storeStatus(PREF_STATUS, newStatus);
    }

    /**
     * Save the given status value to SharedPreferences.
     *
     * @param key to use for SharedPreferences
     * @param value to store for the key
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before any broadcast that follows.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns current status of the service.
     *
     * @param context to use for SharedPreferences
     * @return status of the service
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet. A stored value is parsed with
        // valueOf, which throws IllegalArgumentException for a name that is not a PlaylistStatus
        // constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Convenience method to return whether PlaylistManager service is currently
     * expanding a Playlist.
     *
     * @param context to use for SharedPreferences
     * @return true if status is currently EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context)
                == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to return whether PlaylistManager service is currently
     * loading a Playlist or expanding a Playlist.
     *
     * @param context to use for SharedPreferences
     * @return true if status is currently LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status
                == PlaylistStatus.LOADING) || (status
                == PlaylistStatus.EXPANDING));
    }

    /**
     * Convenience method to return whether PlaylistManager service is currently
     * saving a Playlist or expanding a Playlist.
     *
     * @param context to use for SharedPreferences
     * @return true if status is currently SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status
                == PlaylistStatus.SAVING) || (status
                == PlaylistStatus.EXPANDING));
    }

    /**
     * Intent that loads the given file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // A max age of 0 means the file is loaded however old its timestamp is.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio533845_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcast that a Playlist was saved by PlaylistManager.
     *
     * @param filename
     */
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast error from PlaylistManager.
     */
    private void broadcastError(String filename, String playlistId) {
        // EXTRA_STATUS is taken from the current status, so each caller sets the status first. The
        // filename and playlist id are added only when they are non-null.
        final Intent intent = new Intent();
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
     * Actions, broadcasts and the preferences file share the package-style prefix, but the extras
     * use a different prefix. Senders and receivers must use these exact keys.
     */
    private static final String PREFS_PLAYLIST_MANAGER =
            "com.zenririo.aluthsongslk.Audio533845.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_PREFIX =
            "com.zenririo.aluthsongslk.Audio533845.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX =
            "com.zenririo.aluthsongslk.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in int arithmetic before being widened to
     * long.
     */
    private static final long MAX_AGE_MILLISECS_ONE_DAY = 1000 * 60 * 60 * 24;


    /**
     * Prefix of this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio533845_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio533845_PlaylistManager");
    }
}
