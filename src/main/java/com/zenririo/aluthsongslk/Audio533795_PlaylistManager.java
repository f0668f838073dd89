/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Cancel requests are intercepted in onStartCommand
 * on the main thread, where they set volatile flags that the worker checks between steps. The
 * playlist being worked on is kept in a static field shared with callers. A successful load or
 * expand replaces it, and expand and save both read it, so a load or setCurrentPlaylist call must
 * come first. Every status change is also written to SharedPreferences so other components can
 * query progress through the static helpers.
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
 ******************************************************************************
 * <p><b>PlaylistManager</b><br/>
 * Service running on a background thread which manages the loading,
 * expansion and saving of a Playlist</p>
 ******************************************************************************
 */

public class Audio533795_PlaylistManager extends IntentService {

    // ###########################################################################
    // Class variables
    // ###########################################################################

    // Actions
    private static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Audio533795.PlaylistManager.action";
    /**
     * Each action is the prefix plus a suffix; onHandleIntent and onStartCommand compare incoming
     * actions against these exact strings.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

    // Extras
    private static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
    /**
     * Extra keys are used both on incoming request intents and on outgoing broadcasts;
     * EXTRA_STATUS appears only on broadcasts and carries a PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource-id extras name string-array resources read during expansion; a missing
     * extra is read as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after expansion happens only when this is true and the filename is non-empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";

    // Extra values
    private static final long MAX_AGE_DEFAULT = 24 * 60 * 60 * 1000;

    // Broadcasts
    private static final String BROADCAST_PREFIX = "com.zenririo.aluthsongslk.Audio533795.PlaylistManager.broadcast";
    /**
     * These broadcasts are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in the same process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    // SharedPreferences file name and keys
    private static final String PREFS_NAME = "com.zenririo.aluthsongslk.Audio533795.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name of the latest status.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance and is what getCurrentPlaylist returns to
     * other classes between requests.
     */
    private static Playlist currentPlaylist;

    // ###########################################################################
    // Instance variables
    // ###########################################################################

    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Replaced with a new expander on each ACTION_EXPAND; kept in a field so onStartCommand and
     * onDestroy can cancel it from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written by the worker thread through setStatus; onDestroy reads it to decide whether a save
     * in progress may finish.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by an ACTION_CANCEL intent and never reset here, so every later request handled by
     * this instance sees it as cancelled.
     */
    private volatile boolean cancelled;

    // broadcaster
    private LocalBroadcastManager broadcaster;

    // ###########################################################################
    // Constructor and SDK method overrides
    // ###########################################################################

    public Audio533795_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audio533795_PlaylistManager");
    }

    /**
     * Callers may set the playlist before sending ACTION_EXPAND or ACTION_SAVE, since both act on
     * this value.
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
        // get a LocalBroadcastManager for sending broadcasts
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels background work when the service goes away, except that a loader used for saving is
     * left alone.
     */
    @Override
    public void onDestroy() {
        // stop the file loader unless it is saving
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is running or pending is marked cancelled, by writing its state
            // directly.
            if (fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // cancel playlist expansion
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued; a cancel handled
     * in onHandleIntent would only run after the current request had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel fileLoader threads and expander loader threads
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stop the service
                stopSelf();
            }
        }
        // The intent, a cancel one included, is still passed on and queued; onHandleIntent does
        // nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day);
                // createLoadIntent instead sends 0, which turns off the staleness check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // The load counts as finished only if neither the service flag nor the loader
                    // or expander reports cancellation.
                    if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            // send broadcast to indicate playlist has been loaded
                            if (loadedPlaylist != null) {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast, so a
                                // receiver calling getCurrentPlaylist sees the new one.
                                Audio533795_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                                result.putExtra(EXTRA_FILENAME, filename);
                                result.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(result);
                            }
                        } else {
                            // playlist not loaded
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status comes from loadPlaylist, for example STALE or NOT_FOUND;
                            // if the loader reported failure without throwing, it is still
                            // LOADING.
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(result);
                        }
                    } else { // playlist loading was cancelled
                        // Cancellation is reported on the error broadcast, with CANCELLED_LOADING
                        // as its status.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // send broadcast to indicate playlist loading was cancelled
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // send broadcast to indicate playlist loading failed
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from the current one plus tracks listed in
                // string-array resources.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String id = playlist.id;
                    // expand the playlist using the string array resources given in the intent
                    int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAsFileAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An empty filename turns saving off here; a null filename leaves the flag
                    // set, and savePlaylist then reports ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAsFileAfterExpanding = false;
                    }
                    Playlist expandedPlaylist;
                    // If a cancel arrived before expansion started, the request reports
                    // CANCELLED_EXPANDING and returns at once.
                    if (!cancelled) {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(
                                        playlist.id,
                                        playlist.title);
                                if (expander != null) {
                                    // do all the expander method calls after checking for null
                                    String[] urls = resources.getStringArray(filesResourceID);
                                    String[] titles = resources.getStringArray(titlesResourceID);
                                    String[] descriptions = resources.getStringArray(
                                            descriptionsResourceID);
                                    String[] types = resources.getStringArray(trackTypesResourceID);
                                    // The expander is built from only the id and title; these
                                    // fields carry the seed's other settings into it.
                                    expander.origin = playlist.origin;
                                    expander.ownerClassName = playlist.ownerClassName;
                                    expander.episodeClassName = playlist.episodeClassName;
                                    expandedPlaylist = expander.addTracks(urls, titles, descriptions, types)
                                            .build();
                                } else {
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    // Cancellation is checked again after build, because cancel() may have been
                    // called from onStartCommand or onDestroy while tracks were being added.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        // The audio service is given the original playlist, while the static
                        // current playlist is replaced by the expanded one.
                        setStatus(PlaylistStatus.EXPANDED);
                        // pass the original playlist to the audio service
                        AudioService.onPlaylistExpanded(playlist);
                        // broadcast the availability of the playlist
                        if (expandedPlaylist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio533795_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            result.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(result);
                        }
                        // intent extra can be false (the default) to prevent saving
                        if (saveAsFileAfterExpanding) {
                            // The expanded playlist is saved under the same filename extra, and
                            // that produces its own saved or error broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when resources were unavailable or the build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // send broadcast to indicate playlist expanding produced no playlist
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // send broadcast to indicate there was no playlist to expand
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current at this moment; with no current playlist or no
                // filename, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }


    // ###########################################################################
    // Instance methods
    // ###########################################################################

    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns the playlist only when the load succeeded, was not cancelled and is not stale.
        // Otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING, or
        // left unchanged.
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the file's age.
                long now = System.currentTimeMillis();
                // attempt to load playlist
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled()) {
                    if (!fileLoader.hasFailed()) {
                        // With maxAge 86,400,000 and a timestamp 25 hours old, fileAge is
                        // 90,000,000, so the playlist is STALE. A timestamp in the future gives a
                        // negative age and is also stale, and a maxAge of 0 or less accepts any
                        // age.
                        long fileAge = now - fileLoader.timestamp;
                        // check if the playlist is stale
                        if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                            // playlist is stale
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            // The playlist is built only after the freshness check passes, and the
                            // audio service is notified before the caller broadcasts.
                            playlist = fileLoader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // pass the loaded playlist to the audio service
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (FileNotFoundException fnfx) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; a missing file gives NOT_FOUND rather than a general load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces fileLoader with one wrapping the playlist. Because the status is SAVING during the
     * write, onDestroy does not cancel this loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    // SAVED is set and broadcast only after save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException iox) {
                    iox.printStackTrace();
                    // send broadcast to indicate playlist saving failed
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // send broadcast to indicate playlist saving failed
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status and the persisted copy in step. Every status transition in this
     * class goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        // set the status in sharedPrefs so other things can detect if loading is happening or not
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a status read by another component just
                // afterwards sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Stored values come only from putStatus as
     * enum names, so valueOf can parse them.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * All three checks read the persisted status, so they work from any Context without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for ACTION_LOAD aimed at this service; the caller still has to
     * start the service with it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // create the intent
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio533795_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 means the playlist file never becomes stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(result);
    }

    /**
     * The status carried by the broadcast is whatever was last set, so receivers can tell
     * cancellation, missing input and I/O failures apart. Filename and id are added only when
     * known.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(result);
    }

    /**
     * Returns a fixed literal ending in a dot. ACTION_PREFIX and BROADCAST_PREFIX are this text
     * followed by "action" and "broadcast".
     */
    public static String getActionPrefix() {
        return "com.zenririo.aluthsongslk.Audio533795.PlaylistManager.";
    }
}
