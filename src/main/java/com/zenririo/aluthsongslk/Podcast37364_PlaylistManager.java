/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is caught earlier, on the main thread, in onStartCommand(). A loaded or
 * expanded playlist becomes the process-wide currentPlaylist, and each outcome is sent as a local
 * broadcast carrying the file name, the playlist id or the status. Every status change goes
 * through setStatus(), which also writes it to private SharedPreferences so other components can
 * read it through the static getStatus() helpers. An expand needs a current playlist, so a LOAD or
 * setCurrentPlaylist() must come first, and a SAVE writes whatever playlist is current when it
 * runs.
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
 * An {@link IntentService} subclass for managing {@code Playlist}s.
 * <p>
 * Use "action.LOAD" to load a playlist from the specified file.
 * Use "action.EXPAND" to expand the current playlist using the specified source info.
 * Use "action.SAVE" to save the current playlist to the specified file.
 */
public class Podcast37364_PlaylistManager extends IntentService {

    /**
     * These action strings are ACTION_PREFIX + "action.X", e.g.
     * "com.zenririo.aluthsongslk.Podcast37364.PlaylistManager.action.LOAD". Intents built
     * elsewhere must match them exactly or onHandleIntent() ignores them.
     */
    private static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * CANCEL is the only action acted on in onStartCommand(), so it can interrupt work already
     * running on the worker thread.
     */
    private static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Static, so it outlives any one service instance and is shared with every caller of
     * getCurrentPlaylist() in the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Broadcast actions use this prefix, which includes the series segment, while extras use
     * SERIES_EXTRA_PREFIX, which does not; receivers must use these fields rather than rebuilding
     * the strings.
     */
    static String SERIES_ACTION_PREFIX =
            "com.zenririo.aluthsongslk.Podcast37364.";
    static String BROADCAST_PLAYLIST_LOADED = SERIES_ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    static String BROADCAST_PLAYLIST_NOT_LOADED = SERIES_ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static String BROADCAST_PLAYLIST_EXPANDED = SERIES_ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static String BROADCAST_PLAYLIST_SAVED = SERIES_ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    static String BROADCAST_ERROR = SERIES_ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";

    static String SERIES_EXTRA_PREFIX =
            "com.zenririo.aluthsongslk.";
    static String EXTRA_FILENAME = SERIES_EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    static String EXTRA_PLAYLIST_ID = SERIES_EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    static String EXTRA_FILES_RES_ID = SERIES_EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    static String EXTRA_TITLES_RES_ID = SERIES_EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    static String EXTRA_DESCRIPTIONS_RES_ID = SERIES_EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static String EXTRA_TRACK_TYPES_RES_ID = SERIES_EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read by LOAD only; a value of zero or less turns the age check off (see loadPlaylist), and
     * when the extra is absent the limit is 24 hours.
     */
    static String EXTRA_MAX_AGE_MILLISECS = SERIES_EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds a PlaylistStatus name() on NOT_LOADED and ERROR broadcasts, telling receivers why the
     * request did not succeed.
     */
    static String EXTRA_STATUS = SERIES_EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
    static String EXTRA_SAVE_AFTER_EXPANDING = SERIES_EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file whose only key, "STATUS", is written by setStatus().
     */
    private static final String PREFS_NAME = "com.zenririo.aluthsongslk.Podcast37364.PlaylistManager";

    /**
     * Assigned in onCreate(), so it is set before any intent is handled; local broadcasts reach
     * only receivers inside this app's process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * These fields are written on the worker thread and read on the main thread in
     * onStartCommand() and onDestroy(), which is why they are volatile.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and checked by LOAD after loading and by EXPAND before building.
     */
    private volatile boolean cancelled;

    public Podcast37364_PlaylistManager() {
        super("Podcast37364_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast37364_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any load or expansion that is still running (a save is left to finish).
        if (status != PlaylistStatus.SAVING)
            if (fileLoader != null)
                if (fileLoader.isPending() || fileLoader.isRunning())
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        // An expansion is cancelled whatever the status, unlike the loader above.
        if (playlistBuilder != null)
            if (playlistBuilder.isPending() || playlistBuilder.isRunning())
                playlistBuilder.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only CANCEL action considered here...
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (fileLoader != null)
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (playlistBuilder != null)
                    playlistBuilder.cancel();

                // stopSelf() without a start id asks the service to stop even if intents are still
                // queued; onDestroy() then cancels any load or expansion still in progress.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, still goes to the IntentService queue and so reaches
        // onHandleIntent(), where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method carries out the actions of asked for by each intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 86400000 = 24 * 60 * 60 * 1000
                // A null or empty name ends in ERROR_LOADING; an empty name is still added to the
                // error broadcast, but a null one is left out.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a load cancelled part-way
                    // reports CANCELLED_LOADING even if a playlist came back, and that playlist is
                    // not made current.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported cancelled or
                        // failed without throwing.
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(result);
                    } else if (playlist != null) {
                        final Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is made current before the broadcast goes out, so a
                        // receiver that calls getCurrentPlaylist() sees the new one.
                        Podcast37364_PlaylistManager.currentPlaylist = playlist;
                        result.putExtra(EXTRA_FILENAME, filename);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(result);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a setCurrentPlaylist() call made during expansion does not
                // change which playlist is expanded.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each of the four extras must name a string-array resource; their default of
                    // 0 names none.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving also needs the boolean extra; savePlaylist() still rejects a null
                    // file name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expandedPlaylist;
                    // When a CANCEL came in first, the method returns here without building
                    // anything or reaching the result checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendCancelledExpandingError(playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist == null) {
                        expandedPlaylist = null;
                    } else {
                        final Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // The expander starts from the current playlist's id and title, and
                            // the next lines copy the rest of its metadata, so the built playlist
                            // keeps them.
                            playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistBuilder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = playlistBuilder;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.origin = playlist.origin;
                                expander.ownerClassName = playlist.ownerClassName;
                                expander.episodeClassName = playlist.episodeClassName;
                                // The four arrays go in together; the new tracks come only from
                                // these resources, and build() produces the playlist reported
                                // below.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        }
                    }

                    // Cancellation wins over a built result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING and never replaces currentPlaylist.
                    if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendCancelledExpandingError(playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion, and this
                        // happens before the broadcast.
                        AudioService.onPlaylistExpanded(playlist);

                        // Make the expanded playlist the current one and broadcast the result.
                        final Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        Podcast37364_PlaylistManager.currentPlaylist = expandedPlaylist;
                        result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(result);

                        // The save runs after the EXPANDED broadcast, so receivers see the
                        // expansion first and then a SAVED or ERROR broadcast from savePlaylist().
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries no filename or id,
                    // only the ERROR_EXPANDING status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist or no filename, savePlaylist() sets ERROR_SAVING
                // straight after this.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Contract of savePlaylist() will handle the saving status.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // The loader is kept in the field so onStartCommand() and onDestroy() can mark it
        // cancelled while load() runs.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is read before loading, so the time load() takes does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // When the loader reports cancelled or failed without throwing, nothing is
                // returned and the status stays LOADING.
                if ((!fileLoader.isCancelled()) && (!fileLoader.hasFailed())) {
                    long lastModifiedMillisecs = fileLoader.timestamp;
                    // Example: with the 24-hour default of 86400000 ms, a file last modified 25
                    // hours earlier has an age of 90000000 ms, which is over the limit, so STALE
                    // is set and null is returned.
                    long ageMillisecs = now - lastModifiedMillisecs;
                    // A non-positive maxAgeMillisecs disables the age check.
                    if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about a fresh playlist, before
                        // onHandleIntent() makes it current and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass, and
                // the order keeps NOT_FOUND apart from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && (filename != null && (!"".equals(filename)))) {
            // Set again here because the EXPAND path reaches this method without having set
            // SAVING.
            setStatus(PlaylistStatus.SAVING);

            // Replacing fileLoader with a save loader lets onDestroy() see the SAVING status and
            // leave it running.
            fileLoader = new Playlist.PlaylistLoader(playlist);

            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // One failure path covers a null playlist, a null or empty filename and an IOException,
        // and each sends the same ERROR_SAVING broadcast.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the status extra of broadcasts, and the stored copy is what the static
     * getStatus() helpers read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs;
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before the broadcast
                // that follows it.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf() needs the stored text to be a
     * PlaylistStatus name, which is what setStatus() writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A cancellation is told apart from other expand errors only by the CANCELLED_EXPANDING status
     * in the broadcast.
     */
    private void sendCancelledExpandingError(String playlistId) {
        sendError(null, playlistId);
    }

    private void broadcastSaved(String filename) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(result);
    }

    private void sendError(String filename, String playlistId) {
        broadcastError(filename, playlistId);
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(result);
    }

    /**
     * Explicit intent aimed at this service; a max age of 0 turns the staleness check off, so a
     * file of any age is loaded.
     */
    static Intent createLoadIntent(Context context, String fName) {
        Intent result = new Intent(ACTION_LOAD, null, context, Podcast37364_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * The static ACTION_ fields are built from this, so changing it changes every action string
     * intents must match.
     */
    public static String getActionPrefix() {
        return "com.zenririo.aluthsongslk.Podcast37364.PlaylistManager.";
    }
}
