/*
 * Loads, expands and saves a playlist on the service's worker thread, reporting each outcome as a
 * local broadcast and recording a status string in shared preferences. A cancel intent is acted on
 * at once in onStartCommand on the main thread. Load, expand and save requests are handled one at
 * a time in onHandleIntent. The static currentPlaylist is the state these requests share: a
 * successful load or expand replaces it, and expand and save read it. An expand therefore needs an
 * earlier load or a call to setCurrentPlaylist. Other components read the saved status through
 * readStatus and the isBusy helpers without binding to the service.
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

public class Podcast37365_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; the
     * same value is mirrored in preferences by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each request replaces loader or expander, and savePlaylist reuses the loader field. They are
     * volatile so a cancel arriving on the main thread reaches whichever job is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast method depends on it being set first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist most recently loaded or expanded by this service.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets other code supply the playlist that the next expand or save request will use.
     */
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Podcast37365_PlaylistManager() {
        super("Podcast37365_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader created by savePlaylist is left alone while status is SAVING, so a save under
        // way when the service is destroyed is not marked cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent is queued, so a cancel can reach a job
        // still running in onHandleIntent. The cancel intent is still passed to super, and when it
        // is later dequeued onHandleIntent ignores it.
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;
                if(loader != null) { loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
                if(expander != null) { expander.cancel(); }
                // Stopping the service also triggers onDestroy, which checks the loader and
                // expander a second time.
                stopSelf();

            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if(intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String file = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra falls back to one day; createLoadIntent passes 0, which turns
                // the age check off in loadPlaylist.
                long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_MAX_AGE);

                if(file == null || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(file, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(file, maxAgeInMilliSecs);

                // Cancellation is checked after the load returns because a cancel can arrive
                // mid-load, and it outranks any playlist that was read.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(file, null);
                }
                else if(playlist == null) {
                    // A null result here carries the status loadPlaylist left behind, such as
                    // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                    // loaded.
                    this.broadcastPlaylistNotLoaded(file, status);
                }
                else
                    this.broadcastPlaylistLoaded(file, playlist);

            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the static field, so this expansion works on one object even if
                // currentPlaylist is replaced meanwhile.
                final Playlist playlist1 = currentPlaylist;
                if(playlist1 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist1.id;
                
                // Each of the four array ids defaults to 0 when the extra is missing, so callers
                // are expected to supply all of them.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion requires the extra to be true and the file not empty; a
                // null file gets through this check, and savePlaylist then reports ERROR_SAVING.
                final boolean save = "".equals(file) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist2 = null;

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist1.id);
                    return;
                }
                else if(playlist1 != null) {
                    final Resources resources = this.getResources();
                    if(resources != null) {

                        expander = new Playlist.PlaylistExpander(playlist1.id, playlist1.title);
                        if(expander != null) {
                            String[] files =  resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] desc = resources.getStringArray(descriptionsResId);
                            String[] type =  resources.getStringArray(typesResId);

                            // The expanded playlist inherits the image, origin and class names of
                            // the playlist being expanded.
                            expander.imageUrl = playlist1.imageUrl;
                            expander.origin = playlist1.origin;
                            expander.ownerClassName = playlist1.ownerClassName;
                            expander.episodeClassName = playlist1.episodeClassName;
                            playlist2 = expander.addTracks(files, titles, desc, type).build();
                        }
                    }
                }

                // A cancel during addTracks or build outranks a built result.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else if (playlist2 != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist before expansion, while the broadcast and
                    // currentPlaylist get the expanded one.
                    AudioService.onPlaylistExpanded(playlist1);
                    this.broadcastPlaylistExpanded(playlist2);
                    // The save runs after the expanded broadcast is sent, so the saved broadcast
                    // follows it.
                    if (save) { savePlaylist(playlist2, file); }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }

            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, file);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail and is fresh enough.
     * For example, with maxage 86,400,000 and a timestamp 25 hours old, age is 90,000,000, which
     * exceeds maxage, so the status becomes STALE and null is returned. A maxage of 0 accepts any
     * age.
     */
    private Playlist loadPlaylist(String file, long maxage) {

        Playlist playlist = null;

        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled.
        loader = new Playlist.PlaylistLoader();

        if(loader != null) {

            try {
                // Taken before loading, so the age is measured from when the request started.
                final long now = System.currentTimeMillis();
                loader.load(this, file);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    final long age = now - loader.timestamp;

                    // A negative age, meaning a timestamp later than now, also counts as stale
                    // when an age limit is set.
                    if(maxage > 0 && (age < 0 || age > maxage))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new loader stored in the field, which onDestroy spares while status
     * is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String file) {

        if(playlist == null || file == null || "".equals(file)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(file, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if(loader == null)
            return;

        try {
            loader.save(this, file);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(file);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(file, null);
        }

    }

    /**
     * Updates the in-memory status and the preference copy, so readStatus in other components sees
     * the change.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void saveStatusPref(final String key, final PlaylistStatus status) {

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously; this blocks only the worker thread, where every
                // setStatus call runs.
                edit.commit();
            }
        }
    }

    /**
     * Reports UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS))
            s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return s;
    }

    static boolean isExpanding(final ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING ? true : false; }
    /**
     * EXPANDING counts as busy loading as well as loading itself.
     */
    static boolean isBusyLoading(final ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING) ? true : false;
    }
    /**
     * EXPANDING also counts as busy saving, since an expand request may end by saving.
     */
    static boolean isBusySaving(final ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING) ? true : false;
    }

    /**
     * Max age 0 makes loadPlaylist accept a stored playlist of any age.
     */
    static Intent createLoadIntent(final Context context, final String file) {
        final Intent intent = new Intent(ACTION_LOAD,
                null, context, Podcast37365_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Broadcasters **/

    private void broadcastSaved(String file) {
        // Only the file name is sent; receivers identify the saved playlist by it.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(String file, Playlist playlist) {
        if(playlist == null)
            return;
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is updated before sending, so receivers calling getCurrentPlaylist get
        // the playlist this broadcast announces.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, file);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist == null)
            return;
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the static field is replaced before the broadcast goes out.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String file, PlaylistStatus status) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is sent so receivers can tell a stale playlist from a missing or
        // unreadable one.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String file, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it stands, which carries the specific error or cancel state
        // set just before this call; file and id are added only when known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(file != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, file);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /* Prefs */
    private static final String PREFS_NAME = "com.zenririo.aluthsongslk.Podcast37365.PlaylistManager";
    /**
     * PREFS_NAME names the preferences file and is also the prefix of every action and broadcast
     * string.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Returns the same value as ACTION_PREFIX, for code outside this class.
     */
    public static String getActionPrefix() { return PREFS_NAME + "."; }
    private static final String ACTION_PREFIX = PREFS_NAME + ".";

    /* Actions */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /* Extras */
    private static final String EXTRA_PREFIX = "com.zenririo.aluthsongslk.PlaylistManager.extra.";
    /**
     * Extras use their own prefix, separate from the one for actions and broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /* Broadcasts */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast actions share the action prefix and are sent only through LocalBroadcastManager,
     * so they stay inside this app.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * 24 * 60 * 60 * 1000 is 86,400,000 milliseconds, one day; the product fits in an int before
     * it is widened to long.
     */
    private static final long LOAD_MAX_AGE = 24 * 60 * 60 * 1000;
}
