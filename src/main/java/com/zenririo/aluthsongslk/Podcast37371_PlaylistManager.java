/*
 * An IntentService that loads a saved playlist from a named file, expands the current playlist
 * with tracks read from string-array resources, and saves it back. Each outcome is reported
 * through local broadcasts. onHandleIntent handles work intents one at a time on the worker
 * thread. onStartCommand sees a cancel intent at once on the main thread and flags the active
 * loader or expander, so cancellation is checked after each long step. The playlist passes between
 * requests through the static lastPlaylist field, and every status change is written to private
 * shared preferences so other components can poll it through readStatus and the is* helpers.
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

public class Podcast37371_PlaylistManager extends IntentService {
    // The last loaded or expanded playlist is kept in this static field; the broadcasts
    // only carry its playlist ID, not the playlist itself.
    private static Playlist lastPlaylist;
    /**
     * Assigned in onCreate; every broadcast path goes through it, so no request can be handled
     * before onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread; setStatus keeps it equal to the value
     * persisted in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each loadPlaylist and savePlaylist call, so a cancel reaches only the most
     * recently created loader.
     */
    private volatile Playlist.PlaylistLoader playlistCache;
    /**
     * Created fresh by each expand request and read from the main thread by onStartCommand and
     * onDestroy to cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only the cancel intent sets this and nothing here clears it, so load and expand requests
     * handled later by this instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist is shared by every instance of the service and by any caller in the
     * package.
     */
    static void setLastPlaylist(Playlist plist) {
        lastPlaylist = plist;
    }
    static Playlist getLastPlaylist() { return lastPlaylist; }

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Podcast37371_PlaylistManager() {
        super("Podcast37371_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still pending or running is marked cancelled, but not while status is SAVING,
        // because a save also uses playlistCache and is left to finish; the expander is cancelled
        // with no such exception.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistCache != null)) {
            if (this.playlistCache.isPending() || this.playlistCache.isRunning()) {
                this.playlistCache.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // onHandleIntent is busy with an earlier request; the cancel intent is still handed to
        // super and later reaches the empty branch in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.playlistCache != null) {
                    this.playlistCache.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // stopSelf with no start ID asks the service to stop even if other requests are
                // still queued, and onDestroy then cancels the loader and expander again.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist plist = null;
        boolean save_flag = false;
        String file_name = null;
        String action = (intent != null ? intent.getAction() : null);

        if (intent != null) {
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                file_name = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than one day is rejected; createLoadIntent
                // passes 0, which turns the age check off in loadPlaylist.
                long max_age_millisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, AUDIOPODCAST_PLAYLIST_MAXAGE_MILLISECS
                );

                // A null or empty file name skips loading entirely and is reported as
                // ERROR_LOADING.
                if ((file_name != null) && !"".equals(file_name)) {
                    plist = this.loadPlaylist(file_name, max_age_millisecs);

                    // Let's check to see if the user has asked us to cancel.
                    if (this.cancelled ||
                        (this.playlistCache != null && this.playlistCache.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                        // A cancel from any of the three sources wins even if a playlist was
                        // loaded, so it is not published; a fresh playlist has already been handed
                        // to AudioService inside loadPlaylist by this point.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(file_name, null);
                    }
                    else {
                        if (plist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent, so receivers that call
                            // getLastPlaylist on receipt see the new playlist, not only its ID.
                            Podcast37371_PlaylistManager.setLastPlaylist(plist);
                            broadcast.putExtra(
                                EXTRA_FILENAME, file_name
                            );
                            broadcast.putExtra(
                                EXTRA_PLAYLIST_ID, plist.id
                            );
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing was loaded.
                            broadcast.putExtra(
                                EXTRA_STATUS, this.status.name()
                            );
                            broadcast.putExtra(
                                EXTRA_FILENAME, file_name
                            );
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(file_name, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever lastPlaylist holds, normally set by an earlier load;
                // without one the error broadcast carries neither a file name nor an ID.
                plist = Podcast37371_PlaylistManager.getLastPlaylist();
                String orig_playlist_id = "";

                if (plist != null) {
                    orig_playlist_id = plist.id;

                    // Each of the four resource IDs falls back to 0 when absent, so the caller
                    // must supply all four array IDs for getStringArray to find them.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    file_name = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    save_flag = ("".equals(file_name) == false
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before any resources are read; lastPlaylist is left as it was.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, plist.id);
                        plist = null;
                        return;
                    }
                    else if (plist != null) {
                        Resources r = this.getResources();
                        Playlist expanded = null;
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(
                                plist.id, plist.title
                            );

                            if (expander != null) {
                                String [] files = r.getStringArray(files_res_id);
                                String [] titles = r.getStringArray(titles_res_id);
                                String [] descriptions = r.getStringArray(descriptions_res_id);
                                String [] track_types = r.getStringArray(track_types_res_id);

                                // Only the ID and title go through the constructor, so the
                                // remaining metadata is copied over so that the built playlist
                                // keeps it.
                                expander.description = plist.description;
                                expander.link = plist.link;
                                expander.author = plist.author;
                                expander.imageUrl = plist.imageUrl;
                                expander.origin = plist.origin;
                                expander.ownerClassName = plist.ownerClassName;
                                expander.episodeClassName = plist.episodeClassName;
                                expanded = expander.addTracks(files, titles, descriptions, track_types).build();
                            }
                        }
                        // If getResources returned null, expanded is still null here, and that
                        // leads to ERROR_EXPANDING below.
                        plist = expanded;
                    }

                    // Let's check to see if the user has asked us to cancel.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // Only the expander's own flag is checked here, so a cancel that arrives
                        // after the earlier check counts only if it reached the expander through
                        // onStartCommand.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, orig_playlist_id);
                    }
                    else {
                        if (plist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion,
                            // because setLastPlaylist replaces it only a few lines later; swapping
                            // these steps would pass the expanded one instead.
                            AudioService.onPlaylistExpanded(
                                Podcast37371_PlaylistManager.getLastPlaylist()
                            );
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast37371_PlaylistManager.setLastPlaylist(plist);
                            broadcast.putExtra(
                                EXTRA_PLAYLIST_ID, plist.id
                            );
                            this.broadcastManager.sendBroadcast(broadcast);

                            // Saving starts after the EXPANDED broadcast, so listeners hear of the
                            // expansion first; savePlaylist then moves the status through SAVING
                            // to SAVED or ERROR_SAVING.
                            if (save_flag) {
                                this.savePlaylist(plist, file_name);
                            }
                        }
                        else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, orig_playlist_id);
                        }
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
           }
            else if (ACTION_SAVE.equals(action)) {
                // Saves lastPlaylist as it stands; a null playlist or a missing name ends in
                // ERROR_SAVING inside savePlaylist.
                file_name = intent.getStringExtra(EXTRA_FILENAME);
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Podcast37371_PlaylistManager.getLastPlaylist(), file_name);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeded and passed the age check, otherwise null.
     * Status is left as LOADING when the loader was cancelled or failed, and otherwise set to
     * STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String file_name, long max_age_millisecs) {
        Playlist plist = null;

        // Stored in the field before load starts, so a cancel arriving on the main thread can set
        // its state mid-load.
        playlistCache = new Playlist.PlaylistLoader();

        if (playlistCache != null) {
            try {
                // Taken before loading, so time spent in load does not count toward the playlist's
                // age.
                long start_time_millisecs = System.currentTimeMillis();
                playlistCache.load(this, file_name);

                if (this.playlistCache.isCancelled() || this.playlistCache.hasFailed()) {
                    plist = null;
                }
                else {
                    // Compute the age of the playlist, in milliseconds: how old is it?
                    long plist_age_millisecs = start_time_millisecs - playlistCache.timestamp;

                    // With the one-day default of 86400000 ms, a playlist stamped 90000000 ms
                    // before the start is STALE. A timestamp later than the start gives a negative
                    // age and is rejected too, while a max age of 0 or less accepts any age.
                    if ((max_age_millisecs > 0) &&
                        ((plist_age_millisecs < 0) || (plist_age_millisecs > max_age_millisecs))) {
                        // The playlist is too old: reject it.
                        plist = null;

                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Build the Playlist from the loaded data.
                        plist = playlistCache.getPlaylist(this);

                        this.setStatus(PlaylistStatus.FRESH);

                        // AudioService is told of every fresh playlist here, before onHandleIntent
                        // checks for cancellation.
                        AudioService.onPlaylistLoaded(plist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                plist = null;

                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                plist = null;
                ex.printStackTrace();

                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return plist;
    }

    /**
     * Wraps the playlist in a new loader that replaces playlistCache. Every failure path (null
     * playlist, empty or null name, IOException) ends in one ERROR_SAVING broadcast with the file
     * name.
     */
    private void savePlaylist(Playlist plist, String file_name) {
        boolean saved_ok = false;

        if (plist != null) {
            if (file_name != null && !"".equals(file_name)) {
                // Setting SAVING before the loader is created means onDestroy leaves this loader
                // to finish.
                this.setStatus(PlaylistStatus.SAVING);

                this.playlistCache = new Playlist.PlaylistLoader(plist);
                if (this.playlistCache != null) {
                    try {
                        playlistCache.save(this, file_name);
                        // Set only once save has returned without throwing.
                        saved_ok = true;
                        this.setStatus(PlaylistStatus.SAVED);
                        this.broadcastSaved(file_name);
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        if (saved_ok == false) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(file_name, null);
        }
    }

    /**
     * The field and the stored preference are updated together on every change, so pollers and
     * this instance agree.
     */
    private void setStatus(PlaylistStatus new_status) {
        this.status = new_status;
        this.putStatus(KEY_STATUS, new_status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
            this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefs_editor = prefs.edit();
            if (prefs_editor != null) {
                prefs_editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status once setStatus returns.
                prefs_editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status was ever stored; otherwise it relies on the stored string being
     * a PlaylistStatus name, which is what putStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        ;

        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(
                    prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())
                );
            }
        }

        return status;
    }

    /**
     * Reads the persisted status, not the instance field, so it works from components that hold no
     * reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (Podcast37371_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True during either long-running phase, LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Podcast37371_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * True while a save or an expansion is under way.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Podcast37371_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Passes max age 0, so the load accepts a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            Podcast37371_PlaylistManager.ACTION_LOAD, null, context, Podcast37371_PlaylistManager.class
        );
        intent.putExtra(Podcast37371_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(
            Podcast37371_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
            0L
        );
        return intent;
    }

    private void broadcastSaved(String file_name) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, file_name);

        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Status is always included, while the file name and playlist ID are added only when non-null,
     * so receivers must handle either being absent.
     */
    private void broadcastError(String file_name, String orig_playlist_id) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (file_name != null) {
            broadcast.putExtra(EXTRA_FILENAME, file_name);
        }
        if (orig_playlist_id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, orig_playlist_id);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    // One day.
    private static final long AUDIOPODCAST_PLAYLIST_MAXAGE_MILLISECS = 86400000L;

    /**
     * The same preferences file is read by readStatus and written by putStatus.
     */
    private static final String PREFS_NAME =
        "com.zenririo.aluthsongslk.Podcast37371.PlaylistManager";

    /**
     * These action strings are built in static initializers from getActionPrefix.
     */
    private static final String ACTION_LOAD =
        Podcast37371_PlaylistManager.getActionPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND =
        Podcast37371_PlaylistManager.getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE =
        Podcast37371_PlaylistManager.getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL =
        Podcast37371_PlaylistManager.getActionPrefix() + "action.CANCEL";

    /**
     * Package-visible so receivers can register for these broadcasts.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
        Podcast37371_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            Podcast37371_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED =
        Podcast37371_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_SAVED =
        Podcast37371_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ERROR =
        Podcast37371_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    /**
     * Extras use a different prefix from the actions, so senders and receivers must use these
     * constants rather than build the names.
     */
    private static final String EXTRA_FILENAME =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Package-visible so receivers can read the playlist ID out of LOADED, EXPANDED and error
     * broadcasts.
     */
    static final String EXTRA_PLAYLIST_ID =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
        "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";

    /**
     * The single preferences key under which the current status is stored.
     */
    private static final String
        KEY_STATUS = "STATUS";

    /**
     * The static initializers above call this; it works during class initialization because it
     * returns a literal rather than reading a field declared later.
     */
    public static String getActionPrefix() {
        return "com.zenririo.aluthsongslk.Podcast37371.PlaylistManager.";
    }
}
