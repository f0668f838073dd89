package com.zenririo.aluthsongslk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is the IntentService responsible for loading, expanding and saving playlists.
 */
public class Podcast37356_PlaylistManager extends IntentService {
    /**
     * Shared prefix for the action and broadcast strings; PREFS_FILE_NAME and getPackagePrefix are
     * also built from it.
     */
    private static final String PLAYLIST_PACKAGE_PREFIX = "com.zenririo.aluthsongslk.Podcast37356.";

    private static final String ACTION_LOAD = "com.zenririo.aluthsongslk.Podcast37356.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zenririo.aluthsongslk.Podcast37356.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zenririo.aluthsongslk.Podcast37356.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zenririo.aluthsongslk.Podcast37356.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.zenririo.aluthsongslk.Podcast37356.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenririo.aluthsongslk.Podcast37356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zenririo.aluthsongslk.Podcast37356.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zenririo.aluthsongslk.Podcast37356.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.zenririo.aluthsongslk.Podcast37356.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This is the only key written to the preferences file, and it holds a PlaylistStatus name.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are written on the main thread in onStartCommand and onDestroy and read on the
     * IntentService worker thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;

    /* The playlist */
    private static Playlist currentPlaylist;

    private static final String PREFS_FILE_NAME = PLAYLIST_PACKAGE_PREFIX + "PlaylistManager";

    public Podcast37356_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast37356_PlaylistManager");
    }

    /**
     * This is static so the playlist outlives a single service instance and other classes can read
     * it while the process lives. Load and expand replace it only on success.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate(); /* Call superclass method. */

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * Called by the system when the service is destroyed. (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; savePlaylist sets SAVING before it replaces
        // playlistStore. Only pending or running loads and expansions are cancelled here.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)
                && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called by the system when a client requests that the service perform an
     * action. (non-Javadoc)
     *
     * @param intent  {@link android.content.Intent} indicating the requested
     *                action.
     * @param flags   additional flags for this action.
     * @param startId unique integer id for this specific request to start.
     * @return int status of this request.
     * @see android.app.Service#onStartCommand(android.content.Intent, int,
     * int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles requests one at a time, so a CANCEL queued behind a long load
        // would arrive too late. It is acted on here, on the main thread, while the current task
        // is still running.
        if ((intent != null)
                && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() without a start id stops the service even if requests are still queued,
            // and onDestroy then cancels any remaining task.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and it reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the specified {@link android.content.Intent} requesting action
     * from this service. (non-Javadoc)
     *
     * @param intent {@link android.content.Intent} containing the requested
     *               action for this service.
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                /* Load the playlist. */
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives one day (86,400,000 ms). createLoadIntent always sends 0,
                // which turns the age check off.
                long maxSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename never reaches the loader; it reports ERROR_LOADING
                // instead.
                if ((filename != null) && (!("".equals(filename)))) {
                    Playlist newPlaylist = loadPlaylist(filename, maxSecs);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (((playlistStore != null) && (playlistStore.isCancelled())))
                            || (((expander != null) && (expander.isCancelled())))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        /* Loaded the playlist. */
                        if (newPlaylist != null) {
                            Intent finishedIntent = new Intent();
                            finishedIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            // Every broadcast carries CATEGORY_DEFAULT, so a receiver's
                            // IntentFilter must list that category too or the intent will not
                            // match.
                            finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(newPlaylist);

                            /*
                             * Put an extra on the intent so the receiving
                             * component knows which playlist was loaded.
                             */
                            finishedIntent.putExtra(
                                    EXTRA_FILENAME, filename);
                            finishedIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(finishedIntent);
                        }
                    } else {
                        /* Failed to load the playlist. */
                        Intent failedIntent = new Intent();
                        // EXTRA_STATUS carries the status loadPlaylist left behind: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without an
                        // exception.
                        failedIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        /*
                         * Put extras on the intent so receiving components know
                         * the status of the load and the name of the playlist
                         * file.
                         */
                        failedIntent.putExtra(EXTRA_STATUS, status.name());
                        failedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(failedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                /* Expand the playlist. */
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;
                String playlistId = null;
                // The playlist is read once into a local so a concurrent setCurrentPlaylist cannot
                // swap it mid-expansion.
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;

                    // All four resource ids must be supplied. The default 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    int filesRes = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test and
                    // then makes savePlaylist report ERROR_SAVING.
                    boolean saveAfterExpanding = (!("".equals(saveFilename)))
                            && (intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before expansion started skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander is kept in a field so onStartCommand and onDestroy can
                            // cancel it while expand() runs.
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id,
                                    playlistToExpand.title);

                            if (expander != null) {
                                String[] fileUrls = resources
                                        .getStringArray(filesRes);
                                String[] titles = resources
                                        .getStringArray(titlesRes);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsRes);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesRes);

                                expander.author = playlistToExpand.author;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.description = playlistToExpand.description;
                                expander.category = playlistToExpand.category;
                                expander.origin = playlistToExpand.origin;
                                expander.ownerClassName = playlistToExpand.ownerClassName;
                                expander.episodeClassName = playlistToExpand.episodeClassName;

                                newPlaylist = expander.addTracks(fileUrls, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        /*
                         * There was no current playlist to expand.
                         */
                        newPlaylist = null;
                    }

                    // Cancellation is checked before the result, so a cancelled expansion never
                    // replaces currentPlaylist or gets saved.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        /* Expanded the playlist. */
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlistToExpand);

                        /* Broadcast the playlist. */
                        if (newPlaylist != null) {
                            Intent finishedIntent = new Intent();
                            finishedIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(newPlaylist);

                            /*
                             * Put an extra on the intent so the receiving
                             * component knows which playlist was expanded.
                             */
                            finishedIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(finishedIntent);
                        }

                        /* Save the playlist. */
                        if (saveAfterExpanding) {
                            // This runs after the EXPANDED broadcast, so receivers hear of the
                            // expansion first. savePlaylist then moves the status to SAVING and on
                            // to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, saveFilename);
                        }
                    } else {
                        /* Failed to expand the playlist. */
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                /* Save the current (expanded) playlist. */
                setStatus(PlaylistStatus.SAVING);

                // This saves whatever currentPlaylist holds at this moment; if there is none,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Cancellation is handled in onStartCommand. */
            }
        }
    }

    /**
     * Convenience method that loads a playlist synchronously. Sets the status
     * and saves it to the preferences.
     *
     * @param filename   filename to load. Cannot be null or an empty string.
     * @param maxAgeSecs maximum age in milliseconds that the playlist file is allowed to be.
     */
    private Playlist loadPlaylist(String filename, long maxAgeSecs) {
        Playlist retval = null;

        // The loader is stored in the field before loading so a cancel can reach it while load
        // runs.
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // The time is taken before load, so the file's age is measured from when loading
                // began.
                long now = System.currentTimeMillis();

                playlistStore.load(this, filename);

                // A cancelled or failed load returns null and leaves the status as LOADING;
                // onHandleIntent decides what to broadcast.
                if ((playlistStore.isCancelled())
                        || (playlistStore.hasFailed())) {
                } else {
                    long fileAgeSecs = now
                            - (playlistStore.timestamp);

                    // For example, with maxAgeSecs 86,400,000 and a file modified 25 hours ago,
                    // fileAgeSecs is 90,000,000, so the result is STALE and null. A modification
                    // time in the future (negative age) also counts as stale. A maxAgeSecs of 0 or
                    // less accepts any age.
                    if (maxAgeSecs > 0 && (fileAgeSecs < 0 || fileAgeSecs > maxAgeSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        retval = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(retval);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to report
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retval;
    }

    /**
     * Convenience method that saves the specified playlist to a file having the
     * specified filename. Broadcasts playlist saved message, if successfully
     * saved. Sets the status and saves it to the preferences.
     *
     * @param playlistToSave playlist to save.
     * @param filename       filename to use to save.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING.
        if ((playlistToSave != null)
                && (filename != null)
                && (!("".equals(filename)))) {
            // SAVING is set before playlistStore is replaced, so onDestroy leaves this store
            // alone.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(
                    playlistToSave);

            if (playlistStore != null) {
                try {
                    playlistStore.save(this,
                            filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here skips the error reporting below; an IOException falls through
                    // to it.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        // The status must be set before broadcastError, which copies it into EXTRA_STATUS.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status and saves it.
     *
     * @param status status to set.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Every change is persisted so getStatus can report it to other components, even after the
        // service is killed.
        saveStatus(PREFS_KEY_STATUS, status);
    }

    /**
     * Saves the specified status to the preferences using the specified key.
     *
     * @param key    key for the status to save.
     * @param status status to save.
     */
    private void saveStatus(String key,
                            PlaylistStatus status) {
        /*
         * We need to save the status, so it can be retrieved later in case
         * the service is killed by the Android OS, and then later restarted
         * when a component broadcasts an intent.
         */
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE_NAME,
                Context.MODE_PRIVATE);

        // Make sure the preferences file exists.
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit() writes synchronously; setStatus is only called from onHandleIntent and
                // its helpers, which run on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Return the saved status from the context's shared preferences.
     *
     * @param ctxt {@link Context} used to retrieve the status. Cannot be null.
     * @return {@link PlaylistStatus} value of the status.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxt) {
        // The result is UNKNOWN when the key has never been written.
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = ctxt.getSharedPreferences(PREFS_FILE_NAME,
                Context.MODE_PRIVATE);

        if ((preferences != null) && (preferences.contains(PREFS_KEY_STATUS))) {
            String name = preferences.getString(PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());

            // The stored string must be a PlaylistStatus name; valueOf throws
            // IllegalArgumentException for anything else.
            retval = PlaylistStatus.valueOf(name);
        }

        return retval;
    }

    /**
     * Return true if the expander task is running, otherwise false.
     *
     * @param ctxt {@link Context} used to retrieve the preference with the
     *             status indicating whether a task is running. Cannot be null.
     * @return boolean true if the task is running, otherwise false.
     */
    static boolean isExpanding(ContextWrapper ctxt) {
        return (getStatus(ctxt) == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true if a load or expand task is running.
     *
     * @param ctxt {@link android.content.Context} used to retrieve the preference
     *             with the status indicating whether a task is running. Cannot be
     *             null.
     * @return boolean true if a load or expander task is running, otherwise
     * false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
        // This reads the persisted status, so a service killed mid-task still reports LOADING or
        // EXPANDING until a new status is written.
        PlaylistStatus status = getStatus(ctxt);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Return true if a save or expand task is running.
     *
     * @param ctxt {@link android.content.Context} used to retrieve the preference
     *             with the status indicating whether a task is running. Cannot be
     *             null.
     * @return boolean true if a save or expander task is running, otherwise
     * false.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = getStatus(ctxt);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Creates and returns an {@link android.content.Intent} for loading a
     * playlist. The intent will contain the specified filename, use the class
     * name as the component, and an action of ACTION_LOAD.
     *
     * @param ctxt     {@link android.content.Context} for the receiver. Cannot be null.
     * @param filename filename to load.
     * @return {@link android.content.Intent} for the load action.
     */
    static Intent createLoadIntent(Context ctxt, String filename) {
        /* Create an intent for the load action. */
        Intent retval = new Intent(ACTION_LOAD, null, ctxt, Podcast37356_PlaylistManager.class);
        retval.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 accepts the saved playlist regardless of its age.
        retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return retval;
    }

    /**
     * Broadcasts that the playlist was saved.
     *
     * @param filename filename that was saved.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error with the current status.
     *
     * @param filename       filename concerned (if any).
     * @param playlistToSave id of the playlist concerned (if any).
     */
    private void broadcastError(String filename,
                                String playlistToSave) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        /*
         * Put the current status on the intent so the receiving component
         * knows what went wrong.
         */
        intent.putExtra(EXTRA_STATUS, status.name());

        // Filename and id are both optional. Load and save errors pass a filename, and expand
        // errors pass an id.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        // Despite its name, playlistToSave carries a playlist id, not a playlist.
        if (playlistToSave != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistToSave);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the prefix shared by this service's actions and broadcasts.
     */
    public static String getPackagePrefix() {
        // This returns "com.zenririo.aluthsongslk.Podcast37356.PlaylistManager.", the start of
        // every ACTION_ and BROADCAST_ string but not of the EXTRA_ keys.
        return PLAYLIST_PACKAGE_PREFIX + "PlaylistManager.";
    }
}
