/*
 * Runs playlist loading, expansion and saving as queued requests on an IntentService worker
 * thread. It keeps a single static playlist: LOAD and EXPAND replace it, and SAVE writes it out.
 * Each request moves the status through setStatus, which also stores it in private
 * SharedPreferences so the static readStatus helpers can report progress without a service
 * instance. Results go out as local broadcasts: loaded, not-loaded, expanded, saved, or an error
 * carrying the status name. CANCEL is handled in onStartCommand on the main thread, which sets a
 * flag and cancels the current loader or expander so the worker's later checks report a cancelled
 * status.
 */
package com.zenririo.aluthsongslk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.zenririo.aluthsongslk.Playlist.PlaylistExpander;
import com.zenririo.aluthsongslk.Playlist.PlaylistLoader;
import com.zenririo.aluthsongslk.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast37357_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because they are shared between the main thread (onStartCommand,
     * onDestroy) and the worker thread (onHandleIntent); status holds the value last passed to
     * setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for a LOAD, but savePlaylist also reassigns it to a loader that wraps the
     * playlist being saved.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL request; LOAD checks it after loading, and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;

    // The playlist that has been loaded or expanded. Only one
    // can be in memory at any one time.
    private static Playlist sharedPlaylist;

    // Setter/getter for the shared playlist

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * EXPAND and SAVE read this as their input; it is null until something sets it.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    public Podcast37357_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast37357_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed by every broadcast helper; onCreate runs before any intent reaches
        // onHandleIntent, so it is always set in time.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the saver during a save, so it is marked cancelled only when
        // the status is not SAVING.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued, so a CANCEL
     * takes effect while the worker is still busy with an earlier request. super still queues the
     * CANCEL, which reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Cancel loading, if necessary
                if (loader != null) {
                    loader.state = LoadState.CANCELLED;
                }

                // Cancel expanding, if necessary
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then repeats the cancellation for any loader
                // or expander that is still pending or running.
                stopSelf();

            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, one intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within this service. Each branch sets a working status first so readStatus reports
     * progress during the call.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            String filename;
            Playlist playlist;
            long maxAge;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;

            // Load the playlist and post-load it
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86,400,000 ms) when the extra is absent. createLoadIntent
                // sends 0, which loadPlaylist treats as no age limit.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !("".equals(filename))) {

                    // Load the playlist
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist that loaded before
                    // a CANCEL arrived is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before sending, so a receiver that calls getSharedPlaylist on
                            // the broadcast sees the new playlist.
                            setSharedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Post this explicit broadcast
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename ends here without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                boolean saveAfterExpanding;
                // Copied to a local so the input stays fixed even though setSharedPlaylist later
                // replaces the shared field with the expanded result.
                final Playlist unexpandedPlaylist = sharedPlaylist;

                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    final String unexpandedPlaylistId = unexpandedPlaylist.id;

                    // Get the parameters (resource IDs) for the expansion
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag extra is set and the filename is not empty. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    playlist = null;

                    // Checked once before building; a CANCEL that arrives during the build is
                    // caught through expander.isCancelled() below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {

                        final Resources resources = getResources();
                        if (resources != null) {
                            // Perform the expansion
                            expander = new PlaylistExpander(unexpandedPlaylist.id,
                                    unexpandedPlaylist.title);
                            if (expander != null) {
                                // All four resource-ID extras must be supplied: their default of 0
                                // is not a valid resource ID, and getStringArray throws
                                // Resources.NotFoundException for it.
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // Metadata the constructor does not take is copied onto the
                                // expander from the unexpanded playlist before build() is called.
                                expander.link    = unexpandedPlaylist.link;
                                expander.imageUrl = unexpandedPlaylist.imageUrl;
                                expander.origin = unexpandedPlaylist.origin;
                                expander.ownerClassName = unexpandedPlaylist.ownerClassName;
                                expander.episodeClassName = unexpandedPlaylist.episodeClassName;
                                playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);

                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the unexpanded playlist, before the shared
                        // field is replaced and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);

                        // Post a message to the UI that the playlist has been expanded so that
                        // anything interested in this can now proceed
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the loaded playlist in the shared field, again before the
                            // broadcast is sent so receivers see the expanded version.
                            setSharedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            // State = SAVED or ERROR_SAVING.
                            // Reporting of this is done by savePlaylist()
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is in the shared field; if that is null, or the filename is null
                // or empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here - this is dealt with by onStartCommand(). It is here so that
                // the switch/if clause catches it.
            }
        }

    }

    /**
     * Loads a minimal playlist file and then post-loads it
     *
     * @param filename name of the file to load from
     * @return The playlist loaded from file, or null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        long filenameTimestamp;
        long age;

        // Load a minimal playlist
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started, not
                // from the end of a slow read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Could not load return null
                } else {
                    // Check file timestamp to establish age of it
                    filenameTimestamp = loader.timestamp;
                    age = now - filenameTimestamp;
                    // A maxAge of 0 or less accepts any timestamp. With the one-day default, a
                    // file stamped 2 hours ago gives age 7,200,000 ≤ 86,400,000 and is FRESH; one
                    // stamped 30 hours ago is STALE; a timestamp ahead of now gives a negative age
                    // and is also STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // It's fresh enough - post-load it
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only the fresh path returns a playlist; a STALE result returns null, so
                        // the caller sends PLAYLIST_NOT_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // It's too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // The catch order matters: FileNotFoundException is a subclass of IOException, so
                // this clause must come first for a missing file to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it. Success reports SAVED with a
     * saved broadcast; failure reports ERROR_SAVING with an error broadcast. A null playlist or a
     * null or empty filename goes straight to the error path without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field here is why onDestroy checks for SAVING before it marks
            // the loader cancelled.
            loader = new PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            } else {
                return;
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference stay in step;
     * readStatus and the static is* helpers see only the preference copy.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        writePreference(KEY_STATUS, s);
    }

    private void writePreference(String key, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored value is in
                // place before the request's next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string must be an enum constant
     * name, which is what writePreference writes; otherwise valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            String storedItem = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(storedItem);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, so the file is accepted however old its
     * timestamp is. The one-day default applies only to LOAD intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37357_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
    final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, and adds the filename and playlist ID
     * only when they are non-null, so receivers must treat both extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {
    final Intent broadcastIntent = new Intent();

    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Constants

    // Actions supported
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Each action is the shared prefix plus a suffix; for example, ACTION_EXPAND is
     * "com.zenririo.aluthsongslk.Podcast37357.PlaylistManager.action.EXPAND".
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // Extras or members
    public static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Preference keys
    private static final String PREF_FILE_NAME = "com.zenririo.aluthsongslk.Podcast37357.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    // Status extra carried by broadcast intents
    private static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";

    /**
     * Called while the static ACTION_ and BROADCAST_ constants are initialised; because it is a
     * method, it works even for the constants declared above it.
     */
    public static String getActionPrefix() {
        return "com.zenririo.aluthsongslk.Podcast37357" + ".PlaylistManager.";
    }

    /**
     * The broadcast actions share the action prefix and differ from the ACTION_ strings only in
     * their "broadcast." segment.
     */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
}
