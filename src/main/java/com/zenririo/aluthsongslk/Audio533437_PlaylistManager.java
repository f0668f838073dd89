/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome to the rest of the app through local broadcasts. A load reads a playlist
 * file through a loader, rejects it when it is too old, and stores the result in the static
 * current playlist. An expand builds a larger playlist from that current one using string-array
 * resources, and may then save it. A save writes the current playlist to a named file. Every step
 * records a status both in a volatile field and in private shared preferences, so static helpers
 * can query progress without a service instance, while cancel requests bypass the queue and set
 * volatile flags that the worker checks after each stage.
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
 * A IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio533437_PlaylistManager extends IntentService {
    /**
     * Read by the worker thread and by the main thread in onDestroy, hence volatile; every change
     * after the initial UNKNOWN goes through setStatus, which also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader last ran: the load path and the save path each replace it, and
     * cancellation marks it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a cancel request and not reset elsewhere in this class, so once true every later
     * load or expand handled by this instance reports cancellation.
     */
    private volatile boolean cancelRequested = false;

    /**
     * Static so the loaded or expanded playlist outlives each service instance; load and expand
     * replace it, while expand and save read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio533437_PlaylistManager() {
        super(Audio533437_PlaylistManager.class.getSimpleName());
    }

    /**
     * Lets other components install the playlist that a later expand or save request will work on.
     */
    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every outcome below is sent through this manager, so it must exist before onHandleIntent
        // runs, which onCreate ensures.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left alone so the file write can finish; otherwise a pending or
        // running load is marked CANCELLED, and the expander is cancelled whenever it is pending
        // or running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request instead of waiting behind it.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelRequested = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests are handled on the worker thread in arrival order; only the action string
        // selects the branch, and an unknown action causes no status change or broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is one day; createLoadIntent passes 0, which
                // disables the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
                if (filename != null && !"".equals(filename))
                {
                    Playlist pl = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, and any cancel flag,
                    // including an expander left cancelled by an earlier expand, turns the result
                    // into CANCELLED_LOADING and an error broadcast with the file name.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (pl != null)
                    {
                        if (pl != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast so receivers
                            // can fetch it with getCurrentPlaylist and match it to the id sent.
                            currentPlaylist = pl;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        // A null playlist that was not cancelled is reported with the last status
                        // set, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
                        // why.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else
                {
                    // A null or empty file name is an error; broadcastError adds the file name
                    // extra only when it is non-null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = currentPlaylist;
                String currentPlaylistId = "";
                Playlist extPlaylist = null;
                if (pl != null)
                {
                    currentPlaylistId = pl.id;
                    // All four array resource ids must be supplied; each defaults to 0, which is
                    // not a valid resource id, so getStringArray would throw for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is off when the file name is the empty string; otherwise the extra
                    // decides, so a null name with the flag set still reaches savePlaylist, which
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (filename != null && "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // An earlier cancel stops the expand before any resources are read.
                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    else if (pl != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The expander takes the source playlist's id, title and metadata
                            // fields, then appends tracks from the four string arrays in file,
                            // title, description, type order before build produces the extended
                            // playlist.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descsResId);
                                String[] types = res.getStringArray(typesResId);
                                expander.description = pl.description;
                                expander.imageUrl   = pl.imageUrl;
                                expander.link      = pl.link;
                                expander.origin = pl.origin;
                                expander.ownerClassName = pl.ownerClassName;
                                expander.episodeClassName = pl.episodeClassName;
                                extPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked after build because a cancel can arrive from the main thread while
                    // tracks are being added; a cancelled expansion is never published or saved.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if (extPlaylist != null)
                    {
                        // AudioService is told about the source playlist pl, then the current
                        // playlist is swapped for the extended one and broadcast by its id.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(pl);
                        if (extPlaylist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = extPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, extPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving happens after the expanded broadcast, so receivers see
                        // PLAYLIST_EXPANDED first and a PLAYLIST_SAVED or error broadcast
                        // afterwards.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(extPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current; savePlaylist sets SAVING again and reports
                // ERROR_SAVING itself when the playlist or name is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            }
            else
            if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeded and, if maxAgeMillis is positive, the
     * file's timestamp is within that age; other outcomes return null, with the status saying why
     * except on cancel or failure, which leave it as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    return null;
                }
                if (maxAgeMillis > 0)
                {
                    long age = now - loader.timestamp;
                    // A negative age means the timestamp lies in the future and is also treated as
                    // stale. Example: with the one-day limit of 86,400,000 ms, a timestamp
                    // 90,000,000 ms before now gives an age above the limit, so STALE is recorded.
                    if (age < 0 || age > maxAgeMillis)
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // AudioService is notified only after FRESH is recorded, with the same playlist
                // that is returned.
                pl = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(pl);
            }
            catch (FileNotFoundException fnfEx)
            {
                // FileNotFoundException extends IOException, so this catch must come first for a
                // missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioEx)
            {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Writes pl through a loader wrapping it and reports the result by broadcast; a null playlist,
     * a null or empty name, or an IOException all end in ERROR_SAVING and an error broadcast
     * carrying the name.
     */
    private void savePlaylist(Playlist pl, String filename)
    {
        boolean success = false;
        if (pl != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here matters for onDestroy, which skips cancelling it while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    success = true;
                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
                if (success)
                {
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // Keeps the field and the stored copy in step; the stored copy is what the static query
        // helpers read.
        status = newStatus;
        putStatusPref(PLAYLIST_PREF_KEY_STATUS, newStatus);
    }

    private void putStatusPref(String name, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String valueStr = value.name();
                editor.putString(name, valueStr);
                // commit returns only after the write is stored, so a getStatus call made after
                // setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status last written by any instance, or UNKNOWN when none was stored; the stored
     * text comes from name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {
        PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PLAYLIST_PREF_KEY_STATUS))
            {
                String statusName = prefs.getString(PLAYLIST_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                foundStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return foundStatus;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        boolean found = (getStatus(cw) == PlaylistStatus.EXPANDING);
        return found;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        // Covers the two states in which the current playlist may be replaced.
        PlaylistStatus currentStatus = getStatus(cw);
        boolean found = (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
        return found;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus currentStatus = getStatus(cw);
        boolean found = (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
        return found;
    }

    /**
     * Builds a load request with a max age of 0, so the loaded file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio533437_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void broadcastSaved(String filename)
    {
        Intent pmBroadcast = new Intent();
        pmBroadcast.setAction(ACTION_PLAYLIST_SAVED);
        pmBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        pmBroadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(pmBroadcast);
    }

    /**
     * The status extra is always the name of the status that each caller sets just before calling;
     * file name and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent pmBroadcast = new Intent();
        pmBroadcast.setAction(ACTION_ERROR);
        pmBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        pmBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            pmBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            pmBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(pmBroadcast);
    }

    /**
     * Shared prefix for the action names; the static fields below call it during class
     * initialisation.
     */
    public static String getActionPrefix() {
        return "com.zenririo.aluthsongslk.Audio533437.PlaylistManager.";
    }
    // Actions
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Extras
    public static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, computed in int arithmetic, which fits before
     * widening to long.
     */
    public static final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Private preferences file whose only key written here is STATUS, shared by every instance and
     * by the static helpers.
     */
    private static final String SHARED_PREF_FILENAME = "com.zenririo.aluthsongslk.Audio533437.PlaylistManager";
    private static final String PLAYLIST_PREF_KEY_STATUS = "STATUS";

}
