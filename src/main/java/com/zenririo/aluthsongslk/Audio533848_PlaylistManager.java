/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time,
 * picking the job from the intent action. Results go out as local broadcasts carrying the file
 * name, the playlist id or a status name. The latest playlist sits in a static field: the loaded
 * and expanded broadcasts update it, and expand and save read it. Every step's status is kept in a
 * field and also written to shared preferences, where the static helpers read it. Cancel intents
 * are handled in onStartCommand on the main thread, so they reach work that is already running
 * instead of waiting behind it in the queue.
 */
package com.zenririo.aluthsongslk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zenririo.aluthsongslk.Playlist.PlaylistExpander;
import com.zenririo.aluthsongslk.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves playlist, and expands it if need be, in background.
 * Intent action determines whether playlist gets loaded, expanded, or saved.
 */
public class Audio533848_PlaylistManager extends IntentService {
    /**
     * Used by the action and broadcast names below; the extra keys and PREFS_NAME spell out their
     * own prefixes instead.
     */
    private static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Audio533848.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * PLAYLIST_LOADED carries the file name and playlist id, PLAYLIST_EXPANDED the id,
     * PLAYLIST_SAVED the file name, and ERROR and PLAYLIST_NOT_LOADED the status name plus
     * whatever file name or id is known.
     */
    public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
    /**
     * A value of zero or below turns off the staleness check in loadPlaylist; if the extra is
     * absent, one day is used.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PREFS_NAME = "com.zenririo.aluthsongslk.Audio533848.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistLoader fileStore;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus call, and its name is what the ERROR and NOT_LOADED broadcasts
     * report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance; expand and save work on whatever was last
     * stored here by setPlaylist, a load or an expand.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    public Audio533848_PlaylistManager() {super("Audio533848_PlaylistManager");}
    static void setPlaylist(Playlist playlist) {currentPlaylist = playlist;}
    static Playlist getPlaylist() {return currentPlaylist;}
    public static String getActionPrefix() {return ACTION_PREFIX;}
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this, so it must be set before onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // While saving, the loader is left alone so the save can finish writing; an expander is
        // cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
                fileStore.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    public int onStartCommand (Intent intent, int flags, int startId) {
        int result;
        if (intent != null) {
            final String action = intent.getAction();
            // onHandleIntent runs jobs one after another, so a cancel handled there would arrive
            // only after the job it is meant to stop had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null)
                    fileStore.state = PlaylistLoader.LoadState.CANCELLED; // loading, if any, stops
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The intent is still queued, cancel included, and onHandleIntent then ignores a cancel.
        result = super.onStartCommand(intent, flags, startId);
        return result;
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic before being
                // widened to long.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                // Any of three sources counts as cancelled, including an expander left over from
                // an earlier expand in this instance.
                if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }

                // A null result means loadPlaylist has already set the status to STALE, NOT_FOUND
                // or ERROR_LOADING, or left it at LOADING, and that status travels in the
                // broadcast.
                if (playlist != null)
                    sendLoadedBroadcast(playlist, fileName);
                else
                    sendNotLoadedBroadcast(fileName);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already stored by a load or by setPlaylist; with
                // none, only an error is sent.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                String expandedPlaylistId = playlistToExpand.id;
                // All four array ids must be supplied; a missing extra gives 0, which names no
                // resource.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Needs the flag and a name other than "". A null name passes this test, so with
                // the flag set savePlaylist runs, rejects the name and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistToExpand.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander gets the source playlist's id, title and metadata, so the
                        // built playlist keeps them while tracks come from the four parallel
                        // arrays.
                        expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = playlistToExpand.author;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expander.category = playlistToExpand.category;
                            expander.origin = playlistToExpand.origin;
                            expander.ownerClassName = playlistToExpand.ownerClassName;
                            expander.episodeClassName = playlistToExpand.episodeClassName;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during the build is reported with the original playlist
                // id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, expandedPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the playlist from before expansion; the broadcast
                    // below carries the expanded one and makes it current.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    if (expandedPlaylist != null)
                        sendExpandedBroadcast(expandedPlaylist);

                    // The save runs after the broadcast, so the status goes EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, fileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, expandedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING before any checks keeps onDestroy from cancelling the loader used
                // for the write.
                setStatus(PlaylistStatus.SAVING);
                String fileName = null;
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or in error. Status
     * records which, except that cancelled or hasFailed leave it at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        // Returns null when the file is stale, missing, unreadable, cancelled or in error. The
        // status records which, except that a cancelled or failed load leaves it at LOADING.
        Playlist playlist = null;
        // Stored in the field so that onDestroy and a cancel intent reach this loader.
        fileStore = new PlaylistLoader();
        if (fileStore != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                fileStore.load(this, fileName);
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    final long ageMillisecs = now - fileStore.timestamp;
                    // A timestamp in the future gives a negative age and also counts as stale.
                    // Example: with the one-day default and a file saved 90,000,000 ms ago, the
                    // age is over 86,400,000, so the status is STALE and the method returns null.
                    if (maxAgeMilliSecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMilliSecs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before the loaded broadcast is
                        // sent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ge) {
                ge.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Any failure (null playlist, null or empty name, or an IOException) ends in ERROR_SAVING and
     * an error broadcast naming the file.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean result = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist does the writing; because the status is SAVING,
            // onDestroy leaves it to finish.
            fileStore = new PlaylistLoader(playlist);
            if (fileStore != null)
                try {
                    fileStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(fileName);
                    result = true;
                } catch (IOException ge) {
                    ge.printStackTrace();
                }
        }

        if (!result) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
        }
    }

    // keeps the status in memory and persists it so that other components can read it
    private void setStatus(PlaylistStatus status) {
            this.status = status;
            persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(String category, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(category, status.name());
                // commit writes at once on the worker thread, so the stored status is current as
                // soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values always come from
     * status.name(), so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            storedStatus = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return storedStatus;
    }

    /**
     * These helpers read the stored status, not a field, so they work without a running instance;
     * a status left at LOADING by a cancelled or failed load still reads as loading.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio533848_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio533848_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio533848_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context androidContext, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, androidContext,  Audio533848_PlaylistManager.class);
        intent.putExtra(Audio533848_PlaylistManager.EXTRA_FILENAME, fileName);
        // A maximum age of 0 turns off the staleness check, so any readable file loads however old
        // it is.
        intent.putExtra(Audio533848_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // broadcasts

    private void sendLoadedBroadcast(Playlist playlist, String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Making the playlist current before sending lets receivers call getPlaylist and get it,
        // since local broadcasts are delivered later on the main thread.
        currentPlaylist = playlist;
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(localIntent);
    }

    private void sendNotLoadedBroadcast(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(localIntent);
    }

    private void sendExpandedBroadcast(Playlist playlist) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_EXPANDED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // From here on, later expand and save intents work on the expanded playlist.
        currentPlaylist = playlist;
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(localIntent);
    }

    private void sendSavedBroadcast(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(localIntent);
    }

    private void sendErrorBroadcast(String fileName, String expandedPlaylistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so callers must set it first, as each
        // error path above does.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        if (expandedPlaylistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
        broadcaster.sendBroadcast(localIntent);
    }
}
