/*
 * A background service that loads playlist files, saves the current playlist to a file, and
 * expands the current playlist with tracks read from resource string arrays, handling one request
 * intent at a time on a worker thread. Each request updates a status that is kept in a volatile
 * field and written to shared preferences, so other components can poll it through the static
 * getters. Outcomes are reported as local broadcasts whose actions share the action prefix. A
 * static current-playlist reference is read by the expand and save requests and replaced after a
 * successful load or expansion. A cancel intent is handled on arrival in onStartCommand, outside
 * the request queue, by flagging the running loader or expander.
 */
package com.zenririo.aluthsongslk;

import static com.zenririo.aluthsongslk.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zenririo.aluthsongslk.Playlist.PlaylistExpander;
import com.zenririo.aluthsongslk.Playlist.PlaylistLoader;
import com.zenririo.aluthsongslk.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides service for loading and saving playlists, and for expanding the current playlist
 * with tracks taken from resource arrays.
 * 
 * <p>Results are reported through local broadcasts. The last status is also stored in the
 * shared preferences and can be polled with {@link #getStatus(ContextWrapper)}.</p>
 * 
 * @see PlaylistStatus 
 * @see PlaylistLoader
 * @see PlaylistExpander
 */
public class Podcast37378_PlaylistManager extends IntentService {
    /**
     * Action strings and the preference file name derive from this prefix; request extras use a
     * separate prefix without the podcast segment.
     */
    private static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Podcast37378.PlaylistManager.";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX +
        "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
        "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX +
        "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * The preferences file is named after the action prefix without its trailing dot.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0,
        ACTION_PREFIX.length() - 1);
    private static final String EXTRA_PREFIX = "com.zenririo.aluthsongslk.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
        "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
        "SAVE_AFTER_EXPANDING";
    /**
     * The single preferences key that holds the last status name.
     */
    private static final String STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because it is written on the worker thread and read in onDestroy and the broadcast
     * helpers.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Loader and expander are replaced per request and are touched from the main thread by cancel
     * and onDestroy, hence volatile.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander builder;
    /**
     * Set by a cancel intent on the main thread and checked by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the reference outlives service instances; it is replaced only by the loaded and
     * expanded broadcast helpers or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Podcast37378_PlaylistManager() {
        super("Podcast37378_PlaylistManager");
    }

    
    /**
     * Sets the reference to the current {@link Playlist} instance that is <em>managed</em> by this
     * service.
     * 
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Gets the reference to the current {@link Playlist} instance that is <em>managed</em> by this
     * service.
     * 
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, the loader is left to finish; otherwise a pending or running load is marked
     * cancelled and a running expansion is cancelled before the worker stops.
     */
    @Override
    public void onDestroy() {
        //Cancel any running tasks
        if (this.status != SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = LoadState.CANCELLED;
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so cancellation reaches a request that
     * the worker is still processing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time; each branch sets an in-progress status
     * first and ends with a status and, except for some load and save results, a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(LOADING);
            final String filename = intent.getStringExtra(
                Podcast37378_PlaylistManager.EXTRA_FILENAME);
            // The age of the file in milliseconds (if it is a file) determines its freshness; default is one day.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                86400000L);
            // A null or empty filename fails at once with ERROR_LOADING, before any loader is
            // created.
            if ((filename == null) || "".equals(filename)) {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked after the load returns, so a cancelled load reports
            // CANCELLED_LOADING even if a playlist was produced.
            if (cancelled || ((loader != null) && loader.isCancelled())
                || ((builder != null) && builder.isCancelled())) {
                setStatus(CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result covers stale, not-found, failed and error outcomes; the not-loaded
            // broadcast carries the status that loadPlaylist set, so receivers can tell them
            // apart.
            if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(EXPANDING);
            // Expansion works on the static current playlist, so a load or setCurrentPlaylist must
            // come before any expand request.
            playlist = currentPlaylist;
            if(playlist == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final Playlist sourcePlaylist = playlist;
            final String currentPlaylistId = playlist.id;
            // Missing resource id extras read as 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still yields true here when the save flag is set; savePlaylist then
            // reports ERROR_SAVING.
            final boolean saveToFile = !("".equals(saveToFilename)) &&
                                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                playlist = null;
                return;
            } else {
                Resources resources;
                // The expander starts from the source playlist's id and title and copies its
                // author, description, image, origin and class names before the resource tracks
                // are added.
                if ((playlist != null)
                        && ((resources = getResources()) != null)
                        && (((builder = new PlaylistExpander(playlist.id, playlist.title)) != null))) {
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] types = resources.getStringArray(trackTypesResId);
                    builder.author  = playlist.author;
                    builder.description = playlist.description;
                    builder.imageUrl = playlist.imageUrl;
                    builder.origin = playlist.origin;
                    builder.ownerClassName = playlist.ownerClassName;
                    builder.episodeClassName = playlist.episodeClassName;
                    // The four arrays are passed in parallel, files, titles, descriptions and
                    // types, so entries at the same index describe one track.
                    playlist = builder.addTracks(files, titles, descriptions, types).build();
                } else {
                    playlist = null;
                }
            }
            // A cancel that arrives during addTracks or build wins over a built playlist, and the
            // error broadcast carries the source playlist id.
            if ((builder != null) && builder.isCancelled()) {
                playlist = null;
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
            } else			
                if (playlist != null) {
                    setStatus(EXPANDED);
                    // The audio service is told with the playlist as it was before expansion,
                    // while the broadcast helper makes the expanded one current.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    broadcastPlaylistExpanded(playlist);
                    if (saveToFile) {
                        // Saving happens after the expanded broadcast, so receivers see EXPANDED
                        // before the save statuses replace it.
                        savePlaylist(playlist, saveToFilename);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(SAVING);
            final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current; a null playlist or filename ends in
            // ERROR_SAVING.
            playlist = currentPlaylist;
            savePlaylist(playlist, saveToFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Returns the loaded playlist only when it is fresh; every other outcome returns null and is
     * told apart by the status it sets: STALE, NOT_FOUND, ERROR_LOADING, or the unchanged LOADING
     * after a cancelled or failed load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        final long loadingStartTimestamp;
        final long loadingDurationMilliSecs;
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader == null) { 
            return playlist;
        }
        try {
            loadingStartTimestamp = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            // Age is the request start time minus the loader's timestamp; for example, a start of
            // 1,000,000 and a timestamp of 900,000 give 100,000 ms.
            loadingDurationMilliSecs = loadingStartTimestamp - loader.timestamp;
            // A max age of 0 or less means the playlist never becomes stale
            if (maxAgeMillis > 0l) {
                // With the one-day default, 100,000 ms is fresh, while a max age of 50,000 marks
                // it STALE; a timestamp later than the start gives a negative age and is also
                // STALE.
                if (loadingDurationMilliSecs < 0l || loadingDurationMilliSecs > maxAgeMillis) {
                    setStatus(STALE); // Not broadcasting a STALE status
                    return playlist;
                }
            }
            // The playlist is built only after the freshness check passes, and the audio service
            // is notified before the caller broadcasts.
            playlist = loader.getPlaylist(this);
            setStatus(FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
            return playlist;
        }
    }

    /**
     * Sets SAVED and broadcasts on success; an empty input or IOException sets ERROR_SAVING and
     * broadcasts an error carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String saveToFilename) {
        if (playlist == null || saveToFilename == null || "".equals(saveToFilename)) {
            setStatus(ERROR_SAVING);
            broadcastError(saveToFilename, null);
            return;
        }
        setStatus(SAVING);
        // The save uses a new loader wrapping the playlist, replacing any loader left from an
        // earlier load.
        loader = new PlaylistLoader(playlist);
        if (loader == null) { 
            return;
        }
        try {
            loader.save(this, saveToFilename);
            setStatus(SAVED);
            broadcastSaved(saveToFilename);
        } catch (IOException x) {
            x.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(saveToFilename, null);
            return;
        }
    }

    /**
     * Updates the in-memory status used by the broadcasts and persists it for getStatus, in that
     * order.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a poll made after a
                // broadcast sees the status that preceded it.
                editPrefs.commit();
            }
        } 
    }

    /**
     * Reads the last persisted status, which may come from an earlier service instance; UNKNOWN is
     * returned when none has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        final PlaylistStatus default_status = UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            final String statusKey = prefs.getString(STATUS, default_status.name());                    	
            // valueOf throws IllegalArgumentException if the stored string is not a constant name.
            return PlaylistStatus.valueOf(statusKey);
        } else {
            return default_status;
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving below.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == LOADING || currentStatus == EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == SAVING || currentStatus == EXPANDING);
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Podcast37378_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the freshness check in loadPlaylist, so intents from this
        // factory accept any file age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String identifier) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the shared current playlist before receivers are notified, so they can read it
        // through getCurrentPlaylist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, identifier);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String identifier) {
        Intent intent = new Intent();
        intent.setAction(Podcast37378_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and other failures apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, identifier);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(Podcast37378_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist becomes current, so a later expand starts from it.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String identifier) {
        Intent intent = new Intent();
        // Written as a literal, this equals the action prefix plus broadcast.PLAYLIST_SAVED.
        intent.setAction("com.zenririo.aluthsongslk.Podcast37378.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, identifier);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String identifier, String description) {
        Intent intent = new Intent();
        intent.setAction(Podcast37378_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (identifier != null) {
            intent.putExtra(EXTRA_FILENAME, identifier);
        }
        if (description != null) {
            // Callers pass a playlist id as the description, so it is sent under the playlist id
            // extra.
            intent.putExtra(EXTRA_PLAYLIST_ID, description);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the action prefix string, for use in implementing {@link BroadcastReceiver}s.
     *
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
