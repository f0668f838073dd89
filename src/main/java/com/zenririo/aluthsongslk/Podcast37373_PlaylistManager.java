/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. A load reads a
 * playlist file and checks its age; an expand builds a full playlist from the current skeleton
 * plus four string-array resources; a save writes the current playlist to a file. The static
 * currentPlaylist carries one request's result into the next, so EXPAND and SAVE act on whatever
 * an earlier load, expand or setCurrentPlaylist left there. Status changes are kept both in a
 * field and in shared preferences, where the static helpers read them. CANCEL is handled on the
 * main thread in onStartCommand, flagging the worker's loader and expander so a running request
 * can stop early.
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
 * Manages playlist operations in loading, expanding and saving.
 * Service for background thread use.
 */
public class Podcast37373_PlaylistManager extends IntentService
{
    /**
     * Prefix shared by the action and broadcast names of this service.
     */
    private final static String PLAYLIST_MANAGER_ACTION_PREFIX =
        "com.zenririo.aluthsongslk.Podcast37373.PlaylistManager.";

    /**
     * Only this prefix is public; the full action, broadcast and extra names below stay private to
     * the class.
     */
    public static String getActionPrefix()
    {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /**
     * Action string values for service commands
     */
    private final static String PLAYLIST_MANAGER_LOAD_ACTION =
        PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";

    private final static String PLAYLIST_MANAGER_EXPAND_ACTION =
        PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";

    private final static String PLAYLIST_MANAGER_SAVE_ACTION =
        PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";

    private final static String PLAYLIST_MANAGER_CANCEL_ACTION =
        PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast intent string action values for broadcast
     */
    private final static String PLAYLIST_MANAGER_PLAYLIST_LOADED =
        PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load finishes without a playlist; its STATUS extra tells a stale, missing or
     * unreadable file apart.
     */
    private final static String PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED =
        PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private final static String PLAYLIST_MANAGER_PLAYLIST_EXPANDED =
        PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private final static String PLAYLIST_MANAGER_PLAYLIST_SAVED =
        PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * One action covers every failure and cancellation; receivers read the STATUS extra to learn
     * which operation failed and how.
     */
    private final static String PLAYLIST_MANAGER_ERROR =
        PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Static so it outlives a single service instance; a LOAD or EXPAND writes it on the worker
     * thread and a later EXPAND or SAVE reads it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Parameter names for intent extras
     */
    private final static String PLAYLIST_MANAGER_FILES_RES_ID_PARAM =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";

    private final static String PLAYLIST_MANAGER_TITLES_RES_ID_PARAM =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";

    private final static String PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_PARAM =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private final static String PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_PARAM =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private final static String PLAYLIST_MANAGER_FILENAME_PARAM =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";

    private final static String PLAYLIST_MANAGER_SAVE_AFTER_EXPAND_PARAM =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Age limit in milliseconds; a value of zero or below turns the staleness check off.
     */
    private final static String PLAYLIST_MANAGER_MAX_FILE_AGE_MILLISECS_PARAM =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries PlaylistStatus.name(), so receivers can rebuild the enum with valueOf.
     */
    private final static String PLAYLIST_MANAGER_STATUS_PARAM =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";

    private final static String PLAYLIST_MANAGER_PLAYLIST_ID_PARAM =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file that holds the last status, so components without a reference to the
     * service can still query it.
     */
    private final static String PLAYLIST_MANAGER_DEFAULT_SP_NAME = 
        "com.zenririo.aluthsongslk.Podcast37373.PlaylistManager";

    private final static String PLAYLIST_MANAGER_STATUS_PREF = "STATUS";

    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy on the
     * main thread read it to cancel.
     */
    private volatile Playlist.PlaylistLoader store;

    /**
     * Set only by an EXPAND request; stays null until the first expand runs.
     */
    private volatile Playlist.PlaylistExpander builder;

    /** PlaylistStatus status of current operation */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers can use it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Set by a CANCEL on the main thread and read by the worker between steps; the shown code
     * never sets it back to false.
     */
    private volatile boolean cancelled;

    public Podcast37373_PlaylistManager()
    {
        super("Podcast37373_PlaylistManager");
    }

    /**
     * Lets other code seed the skeleton that a later EXPAND or SAVE works on without running a
     * LOAD first.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left alone so the file write is not abandoned halfway; only a pending
        // or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && store != null
            && (store.isPending() || store.isRunning()))
        {
            store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (builder != null && (builder.isPending() || builder.isRunning()))
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
        // instead of waiting behind the request it is meant to stop.
        if (intent != null)
        {
            String action = intent.getAction();
            if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(action))
            {
                cancelled = true;
                if (store != null)
                {
                    store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null)
                {
                    builder.cancel();
                }
                // Asks the service to stop, which leads to onDestroy repeating the cancel checks
                // on the loader and expander.
                stopSelf();
            }
        }
        // Still passes the intent on, so a CANCEL is also queued and reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on a worker thread to handle this service's client
     * call to startService
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_LOAD_ACTION.equals(action))
            {
                // Recorded first, so isLoadingOrExpanding reports true for the whole load,
                // including the file read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                    PLAYLIST_MANAGER_FILENAME_PARAM);

                // With no extra the limit is 86400000 ms, one day; createLoadIntent always sends
                // 0, which turns the age check off.
                long maxAgeInMillisecs = intent.getLongExtra(
                    PLAYLIST_MANAGER_MAX_FILE_AGE_MILLISECS_PARAM, 86400000L);

                // A missing or empty filename fails at once with ERROR_LOADING and an error
                // broadcast that carries no filename extra.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(
                        filename, maxAgeInMillisecs);

                    // Cancellation is checked after the load returns, because loadPlaylist may
                    // have been cut short and returned null for that reason alone.
                    if (cancelled || (store != null && store.isCancelled()) ||
                        (builder != null && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // A null result here means stale, not found, an I/O error, or a loader
                        // failure that left the status at LOADING; the status extra tells which.
                        if (playlist == null)
                        {
                            Intent completeIntent = new Intent();
                            completeIntent.setAction(
                                PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
                            completeIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);

                            completeIntent.putExtra(
                                PLAYLIST_MANAGER_STATUS_PARAM, status.name());

                            completeIntent.putExtra(
                                PLAYLIST_MANAGER_FILENAME_PARAM, filename);

                            broadcaster.sendBroadcast(completeIntent);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                Intent completeIntent = new Intent();
                                completeIntent.setAction(
                                    PLAYLIST_MANAGER_PLAYLIST_LOADED);

                                completeIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);

                                // The loaded playlist becomes the skeleton for a later EXPAND, and
                                // receivers get its id to look it up.
                                currentPlaylist = playlist;
                                completeIntent.putExtra(
                                    PLAYLIST_MANAGER_FILENAME_PARAM, filename);

                                completeIntent.putExtra(
                                    Podcast37373_PlaylistManager.
                                        PLAYLIST_MANAGER_PLAYLIST_ID_PARAM,
                                    playlist.id);

                                broadcaster.sendBroadcast(completeIntent);
                            }
                        }
                    }
                }
            }
            else if (PLAYLIST_MANAGER_EXPAND_ACTION.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                String errorPlaylistId = null;

                Playlist playlist = null;
                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the
                // skeleton partway through the expand.
                Playlist playlistSkeleton = currentPlaylist;
                if (playlistSkeleton == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    // Kept before any work so every later error broadcast can name the playlist
                    // that failed to expand.
                    errorPlaylistId = playlistSkeleton.id;

                    // Missing resource extras default to 0, and that value goes straight to
                    // getStringArray below.
                    int filesResId = intent.getIntExtra(
                        Podcast37373_PlaylistManager.
                            PLAYLIST_MANAGER_FILES_RES_ID_PARAM, 0);

                    int titlesResId = intent.getIntExtra(
                        Podcast37373_PlaylistManager.
                            PLAYLIST_MANAGER_TITLES_RES_ID_PARAM, 0);

                    int descriptionsResId = intent.getIntExtra(
                        Podcast37373_PlaylistManager.
                            PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID_PARAM, 0);

                    int trackTypesResId = intent.getIntExtra(
                        Podcast37373_PlaylistManager.
                            PLAYLIST_MANAGER_TRACK_TYPES_RES_ID_PARAM, 0);

                    String filename = intent.getStringExtra(
                        Podcast37373_PlaylistManager.
                            PLAYLIST_MANAGER_FILENAME_PARAM);

                    // Saving needs the flag set and a filename that is not empty; a null filename
                    // still passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(filename) &&
                        intent.getBooleanExtra(
                            Podcast37373_PlaylistManager.
                                PLAYLIST_MANAGER_SAVE_AFTER_EXPAND_PARAM,
                                    false);

                    // A CANCEL that arrived before this point ends the request here, before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistSkeleton.id);
                        return;
                    }
                    else
                    {
                        if (playlistSkeleton != null)
                        {
                            Resources r = getResources();
                            if (r != null)
                            {
                                // A new expander is made for each request, replacing the one that
                                // onStartCommand and onDestroy would cancel.
                                builder = new Playlist.PlaylistExpander(
                                    playlistSkeleton.id,
                                    playlistSkeleton.title);

                                if (builder != null)
                                {
                                    String[] files = r.getStringArray(
                                        filesResId);

                                    String[] titles = r.getStringArray(
                                        titlesResId);

                                    String[] descriptions = r.getStringArray(
                                        descriptionsResId);

                                    String[] trackTypes = r.getStringArray(
                                        trackTypesResId);

                                    // Copies the skeleton's metadata so the built playlist keeps
                                    // the same title, author, link and class names as the loaded
                                    // one.
                                    builder.title =
                                        playlistSkeleton.title;

                                    builder.description =
                                        playlistSkeleton.description;

                                    builder.author =
                                        playlistSkeleton.author;

                                    builder.link =
                                        playlistSkeleton.link;

                                    builder.origin =
                                        playlistSkeleton.origin;

                                    builder.ownerClassName =
                                        playlistSkeleton.ownerClassName;

                                    builder.episodeClassName =
                                        playlistSkeleton.episodeClassName;

                                    // The four arrays are matched up track by track inside
                                    // addTracks, so they are expected to list the same tracks in
                                    // the same order.
                                    playlist = builder.addTracks(
                                        files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }

                    // a cancelled request still reaches these checks
                    if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, errorPlaylistId);
                    }
                    else
                    {
                        // A null playlist here means resources were unavailable or the build
                        // produced nothing, and the request fails with ERROR_EXPANDING.
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told before the broadcast and before currentPlaylist
                            // is replaced, and it receives the skeleton rather than the built
                            // playlist.
                            AudioService.onPlaylistExpanded(playlistSkeleton);

                            if (playlist != null)
                            {
                                Intent completeIntent = new Intent();

                                completeIntent.setAction(
                                    PLAYLIST_MANAGER_PLAYLIST_EXPANDED);

                                completeIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);

                                // Replacing the skeleton means a later SAVE without a new load
                                // writes out the expanded playlist.
                                currentPlaylist = playlist;

                                completeIntent.putExtra(
                                    PLAYLIST_MANAGER_PLAYLIST_ID_PARAM,
                                        playlist.id);

                                broadcaster.sendBroadcast(completeIntent);
                            }

                            // The save runs on the same worker thread after the expanded
                            // broadcast, so receivers may see EXPANDED then SAVED or ERROR.
                            if (saveAfterExpand)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, errorPlaylistId);
                        }
                    }
                }
            }
            else if (PLAYLIST_MANAGER_SAVE_ACTION.equals(action))
            {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist ends with
                // ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(
                    Podcast37373_PlaylistManager.
                        PLAYLIST_MANAGER_FILENAME_PARAM);

                savePlaylist(currentPlaylist, filename);
            }
            else if (PLAYLIST_MANAGER_CANCEL_ACTION.equals(action))
            {
                // nop
            }
        }
    }

    /**
     * Loads a playlist from file; a file older than the given
     * age (when that age is positive) is reported as stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
    {
        // Stays null on every path except a fresh, successful load, so callers use null as the
        // sign that nothing usable was read.
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();

        if (store != null)
        {
            try
            {
                // Taken before the read so the time the file read takes does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                store.load(this, filename);

                // A cancelled or failed load leaves the status as it was (LOADING) and returns
                // null.
                if (store.isCancelled() || store.hasFailed())
                {
                    // nothing to do
                }
                else
                {
                    // Example: maxAge 86400000 and a file saved 172800000 ms before now give an
                    // age above the limit, so STALE; a timestamp later than now gives a negative
                    // age, which is also stale.
                    long age = now - store.timestamp;
                    if (maxAgeInMillisecs > 0 &&
                        (age < 0 || age > maxAgeInMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The playlist is only built from the loader once the file has passed the
                        // age check.
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips the write and falls through to the
        // error status at the end.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the playlist to save it, and stays in store so onDestroy can see
            // the status is SAVING and leave it running.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null)
            {
                try
                {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when nothing was written: bad input or an IOException. A successful save
        // returns before this line.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Writes the field and the preference in turn, so the worker and other components see the same
     * value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatusPref(PLAYLIST_MANAGER_STATUS_PREF, status);
    }

    private void putStatusPref(String name, PlaylistStatus status)
    {
        SharedPreferences sp = getSharedPreferences(
            PLAYLIST_MANAGER_DEFAULT_SP_NAME, Context.MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor e = sp.edit();
            if (e != null)
            {
                e.putString(name, status.name());
                // commit writes synchronously, so the new status is on disk before the worker
                // moves to its next step.
                e.commit();
            }
        }
    }

    /**
     * Reads the stored status and returns UNKNOWN when none has been saved yet; a stored name that
     * is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusName = null;

        SharedPreferences sp = cw.getSharedPreferences(
            PLAYLIST_MANAGER_DEFAULT_SP_NAME, Context.MODE_PRIVATE);

        if (sp != null && sp.contains(PLAYLIST_MANAGER_STATUS_PREF))
        {
            statusName = sp.getString(PLAYLIST_MANAGER_STATUS_PREF,
                    PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Reads the stored status, so it works from any component, not just the service.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        boolean result = (getStatus(cw) == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        boolean result = (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = getStatus(cw);
        boolean result = (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING);

        return result;
    }

    /**
     * Builds an explicit LOAD intent with the age limit set to 0, so any file age is accepted.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(
            PLAYLIST_MANAGER_LOAD_ACTION, null,
                ctx, Podcast37373_PlaylistManager.class);

        intent.putExtra(
            Podcast37373_PlaylistManager.
                PLAYLIST_MANAGER_FILENAME_PARAM, filename);

        intent.putExtra(
            Podcast37373_PlaylistManager.
                PLAYLIST_MANAGER_MAX_FILE_AGE_MILLISECS_PARAM, 0L);

        return intent;
    }

    /**
     * Sent only after the write completes; carries just the filename, since the playlist is
     * already in currentPlaylist.
     */
    private void broadcastSaved(String filename)
    {
        Intent completeIntent = new Intent();
        completeIntent.setAction(PLAYLIST_MANAGER_PLAYLIST_SAVED);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);

        completeIntent.putExtra(
            PLAYLIST_MANAGER_FILENAME_PARAM, filename);

        broadcaster.sendBroadcast(completeIntent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent completeIntent = new Intent();
        completeIntent.setAction(PLAYLIST_MANAGER_ERROR);
        completeIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is read from the field at send time, so each caller sets the specific error
        // or cancel status before calling this.
        completeIntent.putExtra(
            PLAYLIST_MANAGER_STATUS_PARAM, status.name());

        if (filename != null)
        {
            completeIntent.putExtra(
                PLAYLIST_MANAGER_FILENAME_PARAM, filename);
        }

        if (playlistId != null)
        {
            completeIntent.putExtra(
                PLAYLIST_MANAGER_PLAYLIST_ID_PARAM, playlistId);
        }

        broadcaster.sendBroadcast(completeIntent);
    }   
}
