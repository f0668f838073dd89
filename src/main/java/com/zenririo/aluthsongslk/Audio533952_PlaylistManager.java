/*
 * Runs as a background service that loads, expands and saves playlists on request and reports each
 * outcome through local broadcasts. The intent's action picks a branch in onHandleIntent: loading
 * and saving go through a Playlist.PlaylistLoader, and expansion goes through a
 * Playlist.PlaylistExpander fed from four string-array resources. Every status change is kept in a
 * field and also written to private shared preferences, so other components can query it through
 * the static read helpers. The process-wide current playlist is a static field set when a loaded
 * or expanded broadcast is sent; expansion and ACTION_SAVE read it, so it must be set first.
 * Cancel requests are handled in onStartCommand on the main thread, so they can flag work that is
 * already running on the worker thread.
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

import static com.zenririo.aluthsongslk.PlaylistStatus.*;

/**
 * IntentService queues requests and handles them one at a time on a single worker thread, so the
 * onHandleIntent branches never overlap, while onStartCommand and onDestroy run on the main thread
 * alongside them.
 */
public class Audio533952_PlaylistManager extends IntentService {
    /**
     * Every action constant and every broadcast action starts with this prefix; getActionPrefix
     * exposes it.
     */
    private static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Audio533952.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * constants rather than build the strings themselves.
     */
    static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
    /**
     * Name of the private shared preferences file that stores the status under STATUS_KEY.
     */
    private static final String STATUS_FILE_NAME = "com.zenririo.aluthsongslk.Audio533952.PlaylistManager";
    static final String STATUS_KEY = "STATUS";
    // Playlist loader, used to load and save playlist files
    private volatile Playlist.PlaylistLoader mLoader;
    // Playlist expander, used during expansion
    private volatile Playlist.PlaylistExpander mExpander;
    /**
     * Set only by a cancel intent on the main thread, and volatile so the worker thread sees it;
     * LOAD checks it after loading, while EXPAND checks it before building.
     */
    private volatile boolean mCancelled;
    // The currently loaded or expanded playlist
    private static Playlist currentPlaylist;
    // A Broadcast manager used to send status broadcasts
    private LocalBroadcastManager localBroadcastManager;
    // The current status, also persisted to the shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio533952_PlaylistManager() {
		super("Audio533952_PlaylistManager");
	}

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio533952_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a local broadcast manager, used to send status broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so that a write already in progress is not
        // abandoned; otherwise a pending or running loader is cancelled by setting its state, and
        // the expander by cancel().
        if (status != PlaylistStatus.SAVING && mLoader != null &&
                (mLoader.isPending() || mLoader.isRunning())) {
            mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (mExpander != null &&
                (mExpander.isPending()|| mExpander.isRunning())) {
            mExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect at
        // once instead of waiting behind the request that is running; stopSelf() then ends the
        // service, and queued requests that have not started are dropped.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here as well, and it reaches the empty ACTION_CANCEL
        // branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Create the playlist on a background thread
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms (24 hours); createLoadIntent sends 0,
                // which accepts a playlist of any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, and any one of the
                    // three flags turns a finished load into CANCELLED_LOADING.
                    if (!mCancelled &&
                            (mLoader == null || !mLoader.isCancelled()) &&
                            (mExpander == null || !mExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(this, playlist, fileName);
                        } else {
                            // The status sent is whatever loadPlaylist left, for example STALE for
                            // a file older than maxAge, NOT_FOUND, ERROR_LOADING, or still LOADING
                            // if the loader reported failure without throwing.
                            broadcastPlaylistNotLoaded(this, status, fileName);
    		            }
                    } else {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A null or empty file name is reported as a load error without touching the
                    // loader.
                    setStatus(ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;
                    // Each of the four resource ids defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four
                    // extras must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, because only the empty string is
                    // rejected; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
    
                    Playlist newPlaylist = null;
                    // A cancel that arrived before expansion starts ends the request here, without
                    // creating an expander.
                    if (mCancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                mExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (mExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descrs = resources.getStringArray(descrsResId);
                                    String[] types = resources.getStringArray(typesResId);
                                    // The expander is built from only the id and title; these
                                    // fields carry the old playlist's other settings into it.
                                    mExpander.origin = oldPlaylist.origin;
                                    mExpander.ownerClassName = oldPlaylist.ownerClassName;
                                    mExpander.episodeClassName = oldPlaylist.episodeClassName;

                                    // The four arrays are handed over exactly as read, and how
                                    // their entries are paired is left to the expander.
                                    newPlaylist = mExpander.addTracks(files, titles, descrs, types).build();
                                }
                            }
                        }
                    }
        	    
                    // A cancel during building wins even if a playlist was built; that playlist is
                    // discarded and never becomes current.
                    if (mExpander != null && mExpander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        if (newPlaylist != null) {
                            // Playlist expanded successfully! If not cancelled, it's good to go.
                            setStatus(EXPANDED);
                            // AudioService is told about the old playlist before the broadcast
                            // below replaces the current playlist with the new one.
                            AudioService.onPlaylistExpanded(oldPlaylist);
                            if (newPlaylist != null) {
                                broadcastPlaylistExpanded(this, newPlaylist);
                            }
                            if (saveAfterExpanding) {
                                // Saving comes after the broadcast, so the status moves from
                                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(newPlaylist, fileName);
                            }
                        } else {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                } else {
                    // old playlist wasn't loaded or found
                    setStatus(ERROR_EXPANDING);
                    // Neither a file name nor a playlist id is known here, so the error broadcast
                    // carries only the status.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, ACTION_CANCEL is handled in onStartCommand()
            } 
        }
    }

    /**
    * Loads the file that contains the playlist
    */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // A non-null playlist is returned only when the load finished without cancel or failure
        // and the file is young enough; every other outcome returns null and leaves the reason in
        // the status.
        Playlist playlist    = null;

        // Assigned before load() runs, so a cancel from onStartCommand or onDestroy can reach the
        // loader mid-load.
        mLoader = new Playlist.PlaylistLoader();
        if (mLoader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count towards the playlist's age.
                long now = System.currentTimeMillis();
                mLoader.load(this, fileName);
                if (!mLoader.isCancelled() && !mLoader.hasFailed()) {
                    // Check the age of the playlist; a maxAge of zero or less accepts any age
                    long age = now - mLoader.timestamp;
                    // Example: maxAge 86400000 and a timestamp 3600000 ms old gives age 3600000,
                    // which is within the limit, so the playlist is FRESH; a timestamp in the
                    // future gives a negative age and counts as STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = mLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
    	    		}
    	    	} 
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces mLoader with a loader wrapping the playlist; because the status is SAVING,
     * onDestroy leaves this write alone.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            // Playlist loader, used to write the playlist to the file
            setStatus(SAVING);
            mLoader = new Playlist.PlaylistLoader(playlist);
            if (mLoader != null) {
                try {
                    mLoader.save(this, fileName);
                    setStatus(SAVED);
                    broadcastSaved(fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }


    /**
     * The field and the preferences are updated together; commit() writes synchronously, so other
     * components that read the status see the change at once, and this blocks only the worker
     * thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences statuses = getSharedPreferences(STATUS_FILE_NAME, Context.MODE_PRIVATE);
        if (statuses != null) {
            SharedPreferences.Editor editor = statuses.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored name does not match a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences statuses = contextWrapper
                .getSharedPreferences(STATUS_FILE_NAME, Context.MODE_PRIVATE);
        if (statuses != null) {
            if (statuses.contains(STATUS_KEY)) {
                String statusStr = statuses
                        .getString(STATUS_KEY, UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * Checks if the persisted status says that the playlist manager is
     * expanding.
     * 
     * @param contextWrapper
     *            The {@link ContextWrapper} used to read the shared
     *            preferences.
     * @return <code>true</code> if the persisted status is EXPANDING,
     *         <code>false</code> otherwise.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == EXPANDING);
    }

    /**
     * Reads the persisted status, so it reflects the last status written by any instance of the
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == LOADING || status == EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == SAVING || status == EXPANDING);
    }
    /**
     * Creates an intent for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit intent naming this class, so only this service receives the load request.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio533952_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Set the maxAge to zero so it will load a stale playlist
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    
    private void broadcastSaved(String fileName) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(saved);
    }
    
    /**
     * The current status field tells receivers the cause of the error, and the file name and
     * playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            error.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(error);
    }

    /**
     * Static and given the status as an argument, so it can be sent with any Context, not only
     * from this service.
     */
    static void broadcastPlaylistNotLoaded(Context context, PlaylistStatus status, String fileName) {
        Intent notLoaded = new Intent();
        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
    
        notLoaded.putExtra(Audio533952_PlaylistManager.EXTRA_STATUS, status.name());
        notLoaded.putExtra(Audio533952_PlaylistManager.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(notLoaded);
    }
    
    /**
     * The current playlist is set before sending, so receivers that call getCurrentPlaylist see
     * the loaded playlist; the playlist must not be null, because its id is read.
     */
    static void broadcastPlaylistLoaded(Context context, Playlist playlist, String fileName) {
        Intent loaded = new Intent();
        loaded.setAction(Audio533952_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
    
        // Store this as the currently loaded playlist
        Audio533952_PlaylistManager.setCurrentPlaylist(playlist);
        loaded.putExtra(Audio533952_PlaylistManager.EXTRA_FILENAME, fileName);
        loaded.putExtra(Audio533952_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(loaded);
    }
    
    /**
     * As with loading, the expanded playlist becomes current before the broadcast, and it must not
     * be null.
     */
    static void broadcastPlaylistExpanded(Context context, Playlist playlist) {
        Intent expanded = new Intent();
        expanded.setAction(Audio533952_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        expanded.addCategory(Intent.CATEGORY_DEFAULT);
    
        // Store this as the currently loaded playlist
        Audio533952_PlaylistManager.setCurrentPlaylist(playlist);
        expanded.putExtra(Audio533952_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(expanded);
    }


    /**
     * Lets other classes build matching action strings without access to the private constant.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
