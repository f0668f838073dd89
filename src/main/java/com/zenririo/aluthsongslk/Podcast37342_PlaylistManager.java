/*
 * Loads, expands and saves a playlist in the background and reports each outcome as a local
 * broadcast. LOAD, EXPAND and SAVE intents run one at a time on the service's worker thread.
 * CANCEL is caught earlier in onStartCommand on the main thread, which flags the running loader or
 * expander so the worker can stop and report. The static currentPlaylist links the steps: a
 * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it. Every status change is also
 * written to private preferences, so other components can poll progress through readStatus and its
 * helpers.
 */
package com.zenririo.aluthsongslk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zenririo.aluthsongslk.Playlist.PlaylistExpander;
import com.zenririo.aluthsongslk.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast37342_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance. It is replaced before the matching success
     * broadcast goes out, so receivers that call getCurrentPlaylist see the new playlist.
     */
    private static Playlist                   currentPlaylist;
    /**
     * Volatile because the main thread (onStartCommand, onDestroy) marks these as cancelled while
     * the worker thread is using them.
     */
    private volatile PlaylistLoader           loader;
    private volatile PlaylistExpander         expander;
    private          LocalBroadcastManager    broadcastManager;
    /**
     * Mirrors the last setStatus call; error and not-loaded broadcasts send its name as the STATUS
     * extra.
     */
    private volatile PlaylistStatus           status    = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared here, so it holds for the rest of this
     * instance's life.
     */
    private volatile boolean                  cancelled;

    public Podcast37342_PlaylistManager() {
        super("Podcast37342_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, so destroying the service does not stop a write
        // already in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) loader.state = PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onHandleIntent runs intents in order and would only see
        // it after the current job ended. The intent is still passed to super and queued, but
        // onHandleIntent does nothing with it.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = PlaylistLoader.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist       = null;
                String   filename       = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the maximum age defaults to 24 hours. createLoadIntent
                // passes 0, which turns the age check in loadPlaylist off.
                long     maxLoadMillis  = intent.getLongExtra   ("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // With no filename, it reports ERROR_LOADING. A null filename also leaves the
                // FILENAME extra out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxLoadMillis);
                // Checked after loading because a cancel can arrive while load runs. An expander
                // left over from an earlier EXPAND that was cancelled also counts as cancelled
                // here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME",    filename);
                        broadcast.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Covers STALE, NOT_FOUND and ERROR_LOADING. If the loader reports failure
                    // without throwing, status is still LOADING when it is broadcast.
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS",   status.name());
                    broadcast.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND always works on the shared playlist, never on one passed in the intent.
                Playlist playlist    = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String   playlistId  = playlist.id;
                // All four ids default to 0, which is not a valid resource id, so callers must
                // supply each array for getStringArray below to succeed.
                int      filesResId  = intent.getIntExtra   ("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID",        0);
                int      titlesResId = intent.getIntExtra   ("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID",       0);
                int      descrResId  = intent.getIntExtra   ("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                int      typesResId  = intent.getIntExtra   ("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                String   filename    = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
                // An empty filename disables saving. A missing one does not, but savePlaylist then
                // rejects null and reports ERROR_SAVING.
                boolean  doSave      = !"".equals(filename) && intent.getBooleanExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so CANCEL and onDestroy can reach it. The metadata
                        // copied below carries the original playlist's details into the built one.
                        expander = new PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] fileNames  = res.getStringArray(filesResId);
                            String[] fileTitles = res.getStringArray(titlesResId);
                            String[] descrs     = res.getStringArray(descrResId);
                            String[] trackTypes  = res.getStringArray(typesResId);
                            expander.description = playlist.description;
                            expander.author      = playlist.author;
                            expander.imageUrl    = playlist.imageUrl;
                            expander.link        = playlist.link;
                            expander.origin      = playlist.origin;
                            expander.ownerClassName = playlist.ownerClassName;
                            expander.episodeClassName = playlist.episodeClassName;
                            newPlaylist = expander.addTracks(fileNames, fileTitles, descrs, trackTypes).build();
                        }
                    }
                }
                // Catches a cancel that arrived during addTracks or build. In that case
                // newPlaylist is discarded and currentPlaylist is left unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (newPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs on this same worker thread after the expanded broadcast, so
                    // status moves on to SAVING and then SAVED or ERROR_SAVING.
                    if (doSave) savePlaylist(newPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment. A null playlist or a
                // missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }


    /**
     * Returns the playlist only when it loads, is not cancelled or failed, and is fresh enough;
     * every other path returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxLoadMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so the time spent loading does not count toward
                // the age. Example: max 86400000 ms and a timestamp 90000000 ms before now gives
                // STALE and null; a max of 0 always accepts.
                long now          = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastLoadMillis = now - loader.timestamp;
                    // A negative age means timestamp is in the future, and it is also treated
                    // as stale.
                    if (maxLoadMillis > 0 && (lastLoadMillis < 0 || lastLoadMillis > maxLoadMillis)) setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field with one wrapping the playlist. Setting SAVING first is what makes
     * onDestroy skip cancelling it. Bad arguments and IOException both fall through to the error
     * report at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences("com.zenririo.aluthsongslk.Podcast37342.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored text is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.zenririo.aluthsongslk.Podcast37342.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read preferences, not the service, so they report the last status written even
     * when no intent is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Prefix for action and broadcast names only. Extra keys use the separate PlaylistManager
     * prefix written out at each call.
     */
    public static String  getActionPrefix() { return  "com.zenririo.aluthsongslk.Podcast37342.PlaylistManager."; }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast37342_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME",           filename);
        // A maximum age of 0 means loads started from this intent are never rejected as STALE.
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS",  0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends status as it is when called. FILENAME and PLAYLIST_ID are added only when not null, so
     * receivers must allow for either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS",     status.name());
        if (filename   != null) broadcast.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME",    filename);
        if (playlistId != null) broadcast.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
}
