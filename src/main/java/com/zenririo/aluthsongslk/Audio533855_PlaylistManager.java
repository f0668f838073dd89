/*
 * Runs playlist load, expand and save requests one at a time on the background worker thread that
 * IntentService provides, and reports each outcome to in-process listeners through
 * LocalBroadcastManager. A load reads a named file with a PlaylistLoader and keeps the result in a
 * static field. An expand builds a new playlist from that retained one plus four string-array
 * resources, and can then save it; a save writes the retained playlist to a file. Each step
 * records its PlaylistStatus in a volatile field and in a private SharedPreferences file, which
 * the static is... helpers read. A cancel intent is intercepted in onStartCommand on the main
 * thread and flags whatever loader or expander the worker holds.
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

public class Audio533855_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names all start with this prefix; writePreference and readStatus drop
     * its trailing dot to name the preferences file.
     */
    private static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Audio533855.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extra keys use a different prefix from ACTION_PREFIX, so senders and receivers must use
     * these constants rather than build names from getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk" +
        ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.zenririo.aluthsongslk" +
        ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk" +
        ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk" +
        ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk" +
        ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
        "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
        "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
        "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
        "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX +
        "broadcast.ERROR";

    private static final String PREFERENCE_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class clears it, so once set, every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Volatile so the main-thread cancel path sees the object the worker is currently using;
     * savePlaylist also stores its saving loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives a service instance, since an IntentService stops itself once
     * its queue is empty; expand and save both start from it.
     */
    private static Playlist currentPlaylist;

    public Audio533855_PlaylistManager() {
        super("Audio533855_PlaylistManager");
    }

    // package-local setter to enable other classes to update static retained playlist
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // package-local getter to enable other classes to access static retained playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this, and the service Context is usable only from
        // onCreate on.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the saver created in savePlaylist, so it is left running;
        // otherwise a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while the worker is busy with an earlier request. The cancel intent is still
        // passed to super and later reaches onHandleIntent, where it does nothing.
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
                // Stopping the service leads to onDestroy, which cancels anything still pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                // A null or empty filename ends with ERROR_LOADING; broadcastError adds the
                // filename extra only when it is not null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load returns, so a cancel that arrives mid-load discards any
                // playlist that was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, or the
                // loader reported failure and left LOADING in place; the status name is sent so
                // listeners can tell these apart.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers can fetch it with
                        // getCurrentPlaylist().
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken as a local snapshot so a concurrent setCurrentPlaylist call cannot change
                // the source partway through expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = sourcePlaylist.id;
                Playlist expandedPlaylist = null;
                // These ids default to 0. Resources.getStringArray throws
                // Resources.NotFoundException for an id it cannot resolve, so senders must supply
                // all four.
                int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag and a non-empty filename. A missing
                // filename (null) still passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                boolean autoSave = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the source id and title and copies the
                        // remaining metadata below; the four arrays are passed to addTracks
                        // exactly as read from resources.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            String[] files_array = resources.getStringArray(filesResId);
                            String[] titles_array = resources.getStringArray(titlesResId);
                            String[] descriptions_array = resources.getStringArray(descriptionsResId);
                            String[] track_types_array = resources.getStringArray(trackTypesResId);
                            expander.description = sourcePlaylist.description;
                            expander.author  = sourcePlaylist.author;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.origin = sourcePlaylist.origin;
                            expander.ownerClassName = sourcePlaylist.ownerClassName;
                            expander.episodeClassName = sourcePlaylist.episodeClassName;
                            expandedPlaylist = expander.addTracks(files_array, titles_array, descriptions_array,
                                track_types_array).build();
                        }
                    }
                }
                // A cancel issued while the expander was building is reported as
                // CANCELLED_EXPANDING, and the built playlist is dropped.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the source playlist; the expanded one becomes
                    // currentPlaylist just below.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast and sends its own SAVED or ERROR
                    // broadcast, moving status through SAVING.
                    if (autoSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null retained playlist, or a null or empty filename, yields ERROR_SAVING.
                savePlaylist(currentPlaylist, filename); // broadcasts result
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing or an
     * IOException occurs; each case except failure or cancellation sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            // reference time for the age check
            final long now = System.currentTimeMillis();
            // Because now is taken before load, the time spent reading the file does not add to
            // the computed age.
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                // Status stays LOADING here, so a failed load reaches the NOT_LOADED broadcast
                // with LOADING unless the cancellation check in onHandleIntent catches it first.
                return null; // cancelled or interrupted
            }
            long lastModified = loader.timestamp;
            long elapsed = now - lastModified;
            // A maxAgeMillis of 0 or less skips the check. With a one-day limit of 86400000 and a
            // file stamped 30 hours earlier, elapsed is 108000000, which is over the limit, so
            // STALE is set and null is returned. A timestamp in the future gives a negative
            // elapsed and is also treated as stale.
            if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException because it is a subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Any path that does not reach saved = true, including a null playlist, a null or empty
     * filename or an IOException, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field, which is why onDestroy skips loader
            // cancellation while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the broadcasts, and the preference lets other components read the status
     * without binding to the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writePreference(PREFERENCE_STATUS, status);
    }

    private void writePreference(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on this worker thread, so the stored value is in
                // place as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf accepts only PlaylistStatus names,
     * and setStatus is the only writer here.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The persisted status outlives the service, so if the process ends mid-expansion, EXPANDING
     * stays recorded until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is loaded
     * regardless of its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio533855_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename); // extra required
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra reads the field at call time, so callers set the status first. The filename
     * and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
