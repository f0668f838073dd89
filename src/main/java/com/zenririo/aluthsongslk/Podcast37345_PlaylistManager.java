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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast37345_PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives each service instance and the UI can read it without a
     * service reference. It is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The in-memory status starts as UNKNOWN for each instance. The copy persisted by setStatus
     * keeps the last value written.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Podcast37345_PlaylistManager() {
        super("Podcast37345_PlaylistManager");
    }

    /**
     * Sets the playlist shared between the UI and the service.
     *
     * @param playlist - {@link Playlist}
     */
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
        // While saving, the loader field holds the save loader, so it is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called when a new intent ("action") is given to the service. Only action.CANCEL is handled
     * here; all other actions are handled in onHandleIntent().
     *
     * @param intent - the {@link Intent} containing the action
     * @param flags - passed on to the superclass
     * @param startId - passed on to the superclass
     * @return - constant indicating how the system should handle the service if it is killed (by
     * Android's low-memory handler) after returning from onStartCommand().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, not in onHandleIntent. IntentService runs queued intents one
            // at a time, so a cancel queued there would only run after the current work finished.
            if (ACTION_CANCEL.equals(action)) {
                // If the service is currently running, cancel whatever it is doing.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    // onHandleIntent() checks the expander's cancellation state again after expanding.
                    expander.cancel();
                }
                // Stop the service
                stopSelf();
            }
        }
        // The cancel intent is still queued, but the CANCEL branch of onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that
     * started the service. When this method returns, IntentService stops the service, as appropriate.
     *
     * We don't need to stopSelf() the service after a cancel since stopSelf() is already called
     * in onStartCommand().
     *
     * @param intent - the {@link Intent}
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOAD
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename is not loaded; it ends in ERROR_LOADING and an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMilliSecs);

                    // Any of the three cancel sources discards a loaded result, and
                    // currentPlaylist is left unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist() see the new playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // With no cancellation and no playlist, EXTRA_STATUS carries whatever
                            // loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                            // if the loader cancelled or failed without throwing.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND
                setStatus(PlaylistStatus.EXPANDING);
                // This snapshot keeps a concurrent setCurrentPlaylist() from changing the playlist
                // during expansion.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    final String playlistToExpandId = playlistToExpand.id;
                    String[] filenames = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypeTitles = null;

                    // Callers must supply all four resource ids. getStringArray(0) throws
                    // Resources.NotFoundException.
                    final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Resources res = getResources();
                    Playlist expandedPlaylist = null;

                    // Only a cancel requested before expansion starts is caught here. Later
                    // cancels are caught through the expander below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null){
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                filenames = res.getStringArray(filenamesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypeTitles = res.getStringArray(trackTypesResId);
                                expander.description = playlistToExpand.description;
                                expander.link = playlistToExpand.link;
                                expander.author = playlistToExpand.author;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.origin = playlistToExpand.origin;
                                expander.ownerClassName = playlistToExpand.ownerClassName;
                                expander.episodeClassName = playlistToExpand.episodeClassName;
                                expandedPlaylist = expander
                                        .addTracks(filenames, titles, descriptions, trackTypeTitles)
                                        .build();
                            }
                        }
                    }
                    // Cancellation may have been requested while expanding.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpandId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlistToExpand);
                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers see
                                // the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and ends in SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistToExpandId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // CANCEL
                // Nothing to cancel at this stage, just exit
            }
        }
    }

    /**
     * Attempts to load and return a playlist with the filename <code>filename</code>. The method
     * returns null in the following conditions:
     *
     * - filename does not exist
     * - playlist exists, but it is older than maxAge
     * - playlist cannot be loaded
     *
     * @param filename - the filename to load from
     * @param maxAge - the maximum age in milliseconds; 0 or less accepts any age
     * @return - the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist selectedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the playlist's age.
                final long currentTimeInMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms old, the playlist
                    // is stale. A timestamp in the future gives a negative age and counts as stale
                    // whenever maxAge > 0.
                    final long ageInMilliSecs = currentTimeInMilliSecs - loader.timestamp;
                    // The second condition isn't likely to ever exist, unless there
                    // is a system time inconsistency (including a user changing the device clock)
                    if (maxAge <= 0 || (ageInMilliSecs >= 0 && ageInMilliSecs <= maxAge)) {
                        // Playlist is not stale, so read it
                        selectedPlaylist = loader.getPlaylist(this);
                        // FRESH is set from the age check alone, even if getPlaylist returned
                        // null.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(selectedPlaylist);
                    } else {
                        // Playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException notthere) {
                // FileNotFoundException is an IOException subclass, so it must be caught first;
                // the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return selectedPlaylist;
    }

    /**
     * Saves the playlist to a file.
     * The save fails if the playlist is null, the filename is null or empty, or the file
     * cannot be written.
     *
     * @param playlistToSave - the playlist to be saved
     * @param filename - the filename to use for saving
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // Store the playlist to the file indicated by filename
        if (playlistToSave != null) {
            if ((filename != null && !"".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                // This replaces the loader field, so a later cancel or onDestroy targets the save
                // loader; onDestroy skips it while the status is SAVING.
                loader = new Playlist.PlaylistLoader(playlistToSave);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(filename, null);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the internal and persisted status of the playlist processing.
     *
     * @param updatedStatus - playlist's new processing status
     */
    private void setStatus(PlaylistStatus updatedStatus) {
        // Memory and preferences are updated together. Other components query the status through
        // readStatus without a reference to the service.
        status = updatedStatus;
        persistStatus(PREF_KEY_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        final SharedPreferences pData = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pData != null) {
            final SharedPreferences.Editor pDataEdit = pData.edit();
            if (pDataEdit != null) {
                pDataEdit.putString(key, value.name());
                // commit() writes synchronously, so the status is stored before any following
                // broadcast. setStatus is only reached from the worker thread.
                pDataEdit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pData = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pData != null && pData.contains(PREF_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(pData.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These read the persisted value, which nothing here resets, so it may be the last state
     * written by an earlier process.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * A max age of 0 makes loadPlaylist accept a playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast37345_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Filename and id are added only when non-null; EXTRA_STATUS always carries the reason.
     */
    private void broadcastError(String filename, String playlistId) {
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
     * Receivers must match these exact strings and include CATEGORY_DEFAULT in their filters,
     * because every broadcast adds that category.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Extras use a different prefix from actions. Senders and receivers must use these constants,
     * not copies of the strings.
     */
    private static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Renaming this file orphans the stored status, and readStatus then returns UNKNOWN.
     */
    private static final String PREFS_NAME = "com.zenririo.aluthsongslk.Podcast37345.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    public static String getActionPrefix() {
        return "com.zenririo.aluthsongslk.Podcast37345.PlaylistManager.";
    }

}
