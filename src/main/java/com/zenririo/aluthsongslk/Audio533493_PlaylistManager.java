/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through local broadcasts. Cancel requests are handled in
 * onStartCommand on the main thread as soon as they arrive: it raises a flag and cancels the
 * active loader or expander, and the worker checks for this after each long step. A static current
 * playlist is shared by all instances and callers; load and expand replace it, while expand and
 * save read it. Every status change goes to a volatile field and to shared preferences, so other
 * components can query progress through the static helpers without binding to the service.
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
 * An {@link android.app.IntentService} subclass for handling loading, expanding, and saving of
 * {@link com.zenririo.aluthsongslk.Playlist}s in a background thread.
 * This service does not perform playback-related tasks.
 * <p>
 * <p>Clients should NOT instantiate and use this class directly. Instead,
 * use intents with the following actions to communicate:</p>
 * <ul>
 *     <li>{@link #ACTION_LOAD}</li>
 *     <li>{@link #ACTION_SAVE}</li>
 *     <li>{@link #ACTION_EXPAND}</li>
 *     <li>{@link #ACTION_CANCEL}</li>
 * </ul>
 *
 * <p>With the exception of {@link #ACTION_CANCEL}, {@link #ACTION_LOAD}, {@link #ACTION_SAVE},
 * and {@link #ACTION_EXPAND} will result in the PlaylistManager using
 * {@link android.support.v4.content.LocalBroadcastManager} to broadcast any of the following:</p>
 * <ul>
 *     <li>"com.zenririo.aluthsongslk.Audio533493.PlaylistManager.broadcast.PLAYLIST_LOADED"</li>
 *     <li>"com.zenririo.aluthsongslk.Audio533493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" (when a playlist could not be loaded)</li>
 *     <li>"com.zenririo.aluthsongslk.Audio533493.PlaylistManager.broadcast.PLAYLIST_EXPANDED"</li>
 *     <li>"com.zenririo.aluthsongslk.Audio533493.PlaylistManager.broadcast.PLAYLIST_SAVED"</li>
 *     <li>"com.zenririo.aluthsongslk.Audio533493.PlaylistManager.broadcast.ERROR" (when an error occurs loading, saving, or expanding)</li>
 * </ul>
 */
public class Audio533493_PlaylistManager extends IntentService {
    // Action string prefix
    private static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Audio533493.PlaylistManager.";
    // For persisting playlist status
    private static final String SHARED_PREFS_FILE_NAME = "com.zenririo.aluthsongslk.Audio533493.PlaylistManager";
    /**
     * Preference key holding the name of the latest PlaylistStatus; setStatus writes it and
     * readStatus reads it back.
     */
    private static final String SETTINGS_KEY_STATUS = "STATUS";
    // Action string for loading a playlist
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // Action string for saving a playlist
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    // Action string for expanding a playlist
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // Action string for cancelling a long running operation
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Extras
    public static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum playlist age in milliseconds for a load; when absent, onHandleIntent uses one day,
     * and zero or a negative value turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of string arrays used by an expand request; an absent extra reads as 0, which
     * is not a valid resource id, so callers must supply all four.
     */
    public static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the expand request's file name is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the status name in error and not-loaded broadcasts, so receivers can tell NOT_FOUND,
     * STALE, cancellation and other failures apart.
     */
    public static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
    // Broadcast message for when a playlist is loaded.
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    // Broadcast message for when there was an error loading a playlist.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast message for when a playlist is expanded.
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    // Broadcast message for when a playlist is saved.
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    // Broadcast message for when an error saving, loading, or expanding occurs
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Static, so it outlives any one service instance; it is written on the worker thread by load
     * and expand and by setCurrentPlaylist, with no synchronization.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the object for whichever load or save ran last; the main thread reaches it here to
     * cancel a load that is in progress.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request; the load branch checks it after loading, and the expand branch
     * checks it before building.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The name passed to the superclass names the worker thread.
     */
    public Audio533493_PlaylistManager() {
        super("Audio533493_PlaylistManager");
    }

    /**
     * Sets the current playlist. Should be used by clients of PlaylistManager to ensure
     * the action intents correctly operate on the current playlist.
     *
     * @param playlist The new "current playlist"
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Whatever is set here is what later expand and save requests operate on.
        Audio533493_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Current playlist used by PlaylistManager for actions (expand, save, load).
     *
     * @return The current playlist for the application; null if one hasn't been loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        // broadcastManager must be ready before any intent is handled, because every result path
        // of onHandleIntent ends in a broadcast.
        super.onCreate();
        // Get the instance of LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while status is SAVING, because fileLoader then holds the saver
     * created in savePlaylist rather than a loader.
     */
    @Override
    public void onDestroy() {
        // Attempt to gracefully stop any long-running operations
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
                // Sets the state field directly; loadPlaylist sees it through isCancelled once
                // load returns and then gives up with null.
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
        // onStartCommand runs on the main thread for every startService call, so a cancel takes
        // effect even while the worker is busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Attempt to gracefully stop any long-running operations
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id asks the service to stop even if other intents are
                // still queued.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, cancel included; onHandleIntent has
        // no branch for a cancel, so it does nothing more there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each branch sets its in-progress status first, so readStatus reports the running operation
     * to other components.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String file_name = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; createLoadIntent sends 0, which
                // skips the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                // A null or empty file name skips loading and reports ERROR_LOADING with no file
                // name extra.
                if (file_name != null && !("".equals(file_name))) {
                    playlist = loadPlaylist(file_name, maxAge);

                    // Capture a cancel request made while the file was being loaded.
                    if (cancelled
                            || (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Covers a cancel that arrived during loading through either the flag or
                        // the loader itself; the result is dropped, and currentPlaylist is not
                        // replaced.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file_name, null);
                        return;
                    }

                    // A null result means STALE, NOT_FOUND or ERROR_LOADING, or a loader failure
                    // that left status at LOADING; that status is what goes out as EXTRA_STATUS.
                    if (playlist != null) {
                        // Playlist loaded successfully; broadcast to listeners
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on a successful load, and
                            // before the broadcast, so receivers calling getCurrentPlaylist see
                            // the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, file_name);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        // Playlist could not be loaded; broadcast to listeners
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, file_name);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file_name, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, so a later change to the static field does not affect this
                // expansion.
                Playlist unexpandedPl = currentPlaylist;
                String parentId;
                if (unexpandedPl != null) {
                    parentId = unexpandedPl.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int track_typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final String expandedPlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name forces no save; a null name does not, and savePlaylist then
                // rejects it with an ERROR_SAVING broadcast after the expanded one.
                final boolean saveExpandedPlaylist = ("".equals(expandedPlaylistFile))
                        ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel seen here stops the request before any resources are read or an
                // expander is made.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPl.id);
                    return;
                } else {
                    String files [], titles[], descriptions[], trackTypes[];
                    Resources res;
                    if (unexpandedPl != null && ((res = getResources()) != null)) {
                        // Stored in the field, not a local, so onStartCommand and onDestroy can
                        // cancel it from the main thread while addTracks and build run.
                        expander = new Playlist.PlaylistExpander(unexpandedPl.id, unexpandedPl.title);
                        if (expander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(track_typesResId);
                            // The parent's metadata is copied onto the expander before building,
                            // while the track data comes from the resource arrays.
                            expander.description = unexpandedPl.description;
                            expander.author = unexpandedPl.author;
                            expander.imageUrl = unexpandedPl.imageUrl;
                            expander.origin = unexpandedPl.origin;
                            expander.ownerClassName = unexpandedPl.ownerClassName;
                            expander.episodeClassName = unexpandedPl.episodeClassName;

                            playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Catches a cancel that landed while tracks were being added or the playlist
                // built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the unexpanded parent, before currentPlaylist is
                    // replaced with the expanded result.
                    AudioService.onPlaylistExpanded(unexpandedPl);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The optional save runs after the expanded broadcast and sends its own SAVED
                    // or ERROR broadcast.
                    if (saveExpandedPlaylist) {
                        savePlaylist(playlist, expandedPlaylistFile);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, parentId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String file_name = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the current playlist is at this moment; a null playlist or a
                // missing name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, file_name);
            }
        }
    }

    /**
     * Returns a playlist only when it loaded and is fresh; every other outcome returns null, with
     * the reason left in status.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {

        Playlist returnPlaylist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before load, so the time spent reading the file does not count
                // toward the age.
                long currentTime = System.currentTimeMillis();
                fileLoader.load(this, playlistFile);
                long playlistAge;

                // Returns without changing status, so a failed or cancelled load leaves status at
                // LOADING for the caller's checks.
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    return null;
                }

                // Example: now 90,000,000 and timestamp 1,000 give an age of 89,999,000, which is
                // over the default 86,400,000, so the result is STALE and null; a timestamp after
                // now gives a negative age, which is stale too.
                playlistAge = currentTime - fileLoader.timestamp;
                if (maxAgeMillisecs > 0
                        && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {

                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is only built from the loader once the data is known to be
                    // fresh.
                    returnPlaylist = fileLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(returnPlaylist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return returnPlaylist;
    }

    /**
     * Every path ends in exactly one broadcast: SAVED after a successful write, ERROR otherwise.
     */
    private void savePlaylist(Playlist playlist, String file_name) {
        if (playlist != null && file_name != null && !("".equals(file_name))) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces fileLoader, so an earlier loader can no longer be reached by cancel or
            // onDestroy.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, file_name);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(file_name);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for a null playlist, a null or empty name, or an IOException during the write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file_name, null);
    }

    /**
     * The field is updated before the value is persisted, so a broadcastError that follows reports
     * the new status.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        persistStatus(SETTINGS_KEY_STATUS, playlistStatus);
    }

    private void persistStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, playlistStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next broadcast goes out.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; otherwise it returns the last value
     * setStatus wrote, even from an earlier run of the service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SETTINGS_KEY_STATUS)) {
                ret = PlaylistStatus.valueOf(
                        prefs.getString(SETTINGS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean ret = false;
        if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean ret = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    /**
     * Like the two helpers above, it reflects only the persisted status, not whether the service
     * is running now.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean ret = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    /**
     * Max age 0 turns off the staleness check, so a playlist read from this file is returned
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audio533493_PlaylistManager.ACTION_LOAD, null,
                context, Audio533493_PlaylistManager.class);
        intent.putExtra(Audio533493_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audio533493_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name is always included; the file name and playlist id are added only when
     * non-null, so receivers must handle either extra being absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
