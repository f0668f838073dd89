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
 * An Intent Service that loads (and possibly expands) and saves the podcast playlist.
 */
public class Podcast37376_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built on this prefix, and getActionPrefix exposes it, so
     * changing it renames all of them for callers and receivers.
     */
    private static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Podcast37376.PlaylistManager.";

    // Action for this service - load or expand a playlist
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Parameters for load and expand actions
    private static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Parameters for expand action
    private static final String EXTRA_FILES_RES_ID      = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID     = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCS_RES_ID      = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPE_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE              = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Broadcast receiver parameters
    private static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";

    /**
     * The status is stored in shared preferences so the static getStatus helpers can read it
     * without a service instance.
     */
    private static final String SHARED_PREFS_FILENAME = "com.zenririo.aluthsongslk.Podcast37376.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    // The currently loaded playlist
    private static Playlist currentPlaylist;

    // The status of the current playlist - initialized to unknown because we can't tell without checking
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Signal to stop loading or expanding - please!
    private volatile boolean cancelled;

    // The ongoing loader or expander
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while the
     * worker thread is still using them.
     */
    private volatile Playlist.PlaylistExpander expander;

    // For broadcasting intents on success/failure of load, expand and save
    private LocalBroadcastManager broadcaster;

    /**
     * Instantiate the Playlist Manager - must call the constructor of IntentService.
     */
    public Podcast37376_PlaylistManager() {
        super("Podcast37376_PlaylistManager");
    }

    // Setter and Getter for the currentPlaylist

    /**
     * Set the current playlist.
     *
     * @param playlist - The new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Accessor for the current playlist.
     *
     * @return - the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save is never interrupted, but a running or pending expansion is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Don't stop the save operation
        if (status != PlaylistStatus.SAVING) {
            // Signal to the loader to stop - perhaps it didn't know!
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Signal to stop the playlist expansion
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Cancel is handled here on the main thread because onHandleIntent runs intents one at a time,
     * so a queued cancel would only be seen after the current load or expand finished.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Allows you to force this service to terminate, and handle that termination
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing here clears this flag, so every later load or expand in this instance
                // reports itself as cancelled.
                cancelled = true;
                // Signal to the loader to stop - it doesn't know yet!
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // Signal to stop the playlist expansion
                if (expander != null) {
                    expander.cancel();
                }
                // Stop this service
                stopSelf ();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        final String action = intent.getAction();
        // Load action - load (and sometimes discard) the playlist, but do not expand it (yet)
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age is one day
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
            // A missing or empty filename ends the load at once with ERROR_LOADING. A null name is
            // left out of the error broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            // Cancellation wins over the result. A playlist that did load is still reported as an
            // error, even though loadPlaylist may already have set FRESH and notified
            // AudioService.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
            }
            else if (playlist != null)
                sendLoadedBroadcast(playlist, filename);
            else
                sendNotLoadedBroadcast(filename);
        }

        // Expand action - expand the current playlist
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist oldPlaylist = getCurrentPlaylist();
            if (oldPlaylist != null) {
                Playlist playlist = null;
                String currentId = oldPlaylist.id;
                // OK we have resource IDs for a number of string arrays that make up the playlist
                int filesResId      = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId     = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId      = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
                int trackTypeResId  = intent.getIntExtra(EXTRA_TRACK_TYPE_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and broadcasts
                // ERROR_SAVING.
                final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylist.id);
                    return;
                }
                // Get ready to expand - get the resources we need
                else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before build() so a cancel arriving meanwhile can
                        // reach it.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descsResId);
                            String trackTypes[] = resources.getStringArray(trackTypeResId);
                            // Copy the playlist details into the expander
                            expander.title = oldPlaylist.title;
                            expander.description = oldPlaylist.description;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.author = oldPlaylist.author;
                            expander.origin = oldPlaylist.origin;
                            expander.ownerClassName = oldPlaylist.ownerClassName;
                            expander.episodeClassName = oldPlaylist.episodeClassName;
                            // And trigger the expansion....
                            playlist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Has the expander been cancelled or stopped by someone (presumably destroying this service)
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currentId);
                    return;
                }

                // So what's the situation with the playlist; null or not?
                if (playlist != null) {
                    // It isn't so we do the following
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist from before expansion; the expanded one
                    // only becomes current inside sendExpandedBroadcast.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    sendExpandedBroadcast(playlist);

                    // Now we check if it needs to be saved
                    if (save) {
                        // Runs after the expanded broadcast, so status goes EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                // Yes playlist is null; so we couldn't expand for some reason
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, currentId);
                }
            }
            // No current playlist to expand
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
            }
        }

        // Save action - over write the saved playlist file
        else if (ACTION_SAVE.equals(action)) {
            // Set before saving so that onDestroy leaves the loader running.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), filename);
        }

        // Cancel action
        else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here, as the cancel has already been handled in onStartCommand
        }
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or hits an I/O error. A
     * cancelled or failed load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        // Instantiate the playlist loader; load the file; get loaded playlist
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed - no playlist
                }
                else {
                    // Check whether too old
                    long timeSinceLoaded = now - loader.timestamp;
                    // A negative age, with the timestamp in the future, counts as stale. Example:
                    // with max age 86400000 and a file saved 90000000 ms ago, the age is over the
                    // limit, so the status is STALE.
                    if (maxAgeMilliseconds > 0 && (timeSinceLoaded < 0 || timeSinceLoaded > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // We couldn't find the file
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reuses the loader field, so a save can be cancelled like a load. A null playlist or a null
     * or empty filename goes straight to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Create the loader and use it to save the playlist
            loader = (new Playlist.PlaylistLoader(playlist));
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                // Returning here keeps the error path below for rejected input and IOException
                // only.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Memory and preferences are updated together. commit() is synchronous, so other components
     * see the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS_KEY, newStatus);
    }

    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * UNKNOWN if nothing was ever stored. The stored value outlives the service, so it shows the
     * last status set, not whether work is running now.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // Only names written by putStatus are stored, so valueOf gets a valid constant.
            currentStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    /**
     * Is an expand in progress?
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Is a load or expand in progress?
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Create an Intent for the load action.
     *
     * @param currentPlaylistFilename
     */
    static Intent createLoadIntent(Context context, String currentPlaylistFilename) {
        // A max age of 0 disables the staleness check, so any saved file is accepted whatever its
        // age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37376_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, currentPlaylistFilename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    private void sendLoadedBroadcast(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before broadcasting so that receivers calling
            // getCurrentPlaylist get the new one.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }

    private void sendNotLoadedBroadcast(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING or
        // LOADING.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    private void sendExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * The filename and id extras are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(i);
    }


    // ACCESSOR

    /**
     * Used to construct actions that are used in this class.
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
