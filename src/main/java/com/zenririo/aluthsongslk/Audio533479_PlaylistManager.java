/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * adding tracks from string-array resources to the shared playlist, and saving it. Results reach
 * the app through local broadcasts and through the static sharedPlaylist, which a successful load
 * or expansion replaces. Every status change is also written to private SharedPreferences, so the
 * static getStatus helpers can read progress from any context. Cancel requests are handled in
 * onStartCommand on the main thread. There they set volatile flags and cancel the current loader
 * or expander, so they take effect without waiting behind the running job.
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

public class Audio533479_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";

    /**
     * Process-wide playlist shared by setPlaylist/getPlaylist and this service; EXPAND reads it as
     * input, SAVE writes it out, and successful LOAD or EXPAND replaces it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * writes it on the worker thread; setStatus mirrors every change into SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader for both loading and saving; savePlaylist replaces it, which is why
     * onDestroy skips cancelling it while the status is SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by ACTION_CANCEL and never cleared, so every later LOAD or EXPAND handled by this
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;


    public Audio533479_PlaylistManager() {
        super("Audio533479_PlaylistManager");
    }

    static void setPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is cancelled by writing the loader's state directly; a loader that is
        // saving is left alone so the file write can complete.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel must be handled here because onHandleIntent processes intents one after
            // another and would only see it after the running job ended; the intent still goes to
            // super and is queued, where onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms is one day; loadPlaylist treats 0 or less as no age
                // limit, which createLoadIntent relies on by passing 0L.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loading returns, so a playlist loaded
                    // during a cancel is discarded and CANCELLED_LOADING is reported instead.
                    if (this.cancelled ||
                        (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())
                       ) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before broadcasting, so a receiver
                            // that calls getPlaylist sees the newly loaded one.
                            sharedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename fails at once without creating a loader.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already stored by a LOAD or by setPlaylist; without
                // one it ends as ERROR_EXPANDING with neither filename nor id.
                Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    final String shared_id = playlist.id;
                    // All four resource ids must be supplied: the default 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist(expanded, null) runs and ends as ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded;
                    if (!this.cancelled && playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // A new expander per request is kept in the field so onStartCommand or
                            // onDestroy can cancel it while addTracks and build run; it copies the
                            // shared playlist's metadata, then adds tracks from the four parallel
                            // arrays.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                final String[] sourceFiles = resources.getStringArray(filesId);
                                final String[] sourceTitles = resources.getStringArray(titlesId);
                                final String[] sourceDescriptions = resources.getStringArray(descriptionsId);
                                final String[] sourceTypes = resources.getStringArray(typesId);
                                this.expander.author = playlist.author;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.category = playlist.category;
                                this.expander.origin = playlist.origin;
                                this.expander.ownerClassName = playlist.ownerClassName;
                                this.expander.episodeClassName = playlist.episodeClassName;
                                expanded = this.expander.addTracks(sourceFiles, sourceTitles, sourceDescriptions, sourceTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        // Cancelled before any work starts: the error is broadcast with the
                        // playlist id and the method returns without touching the expander.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        expanded = null;
                        return;
                    }
                    // A cancel that arrives during addTracks or build overrides a built result, so
                    // the expanded playlist is dropped.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expanded != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            if (expanded != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Storing the expanded playlist here makes a later ACTION_SAVE
                                // write it rather than the unexpanded one.
                                sharedPlaylist = expanded;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }

                            // Saving runs after the EXPANDED broadcast on the same thread, so
                            // receivers get EXPANDED before the SAVED or error broadcast.
                            if (saveAfterExpand) {
                                this.savePlaylist(expanded, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, shared_id);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, shared_id);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever sharedPlaylist holds; a null playlist or a missing filename ends
                // as ERROR_SAVING.
                this.savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and its timestamp is
     * fresh; otherwise it returns null and the status says why. Example: maxAge 86,400,000 and a
     * timestamp 90,000,000 ms before start give age 90,000,000 > maxAge, so STALE; a timestamp
     * after start gives a negative age, also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long start = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long age = start - this.loader.timestamp;
                    boolean ok = true;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                        ok = false;
                    }
                    if (ok) {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Replaces the loader with one wrapping the playlist and saves it. Success sets SAVED and
     * broadcasts the filename. Invalid arguments or an IOException fall through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made after setStatus returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void saveStatus(final String name, final PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.zenririo.aluthsongslk.Audio533479.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever written; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.zenririo.aluthsongslk.Audio533479.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(status);
        }

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading; isBusy below counts SAVING and EXPANDING but not LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so any file that reads without error loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio533479_PlaylistManager.ACTION_LOAD,
            null, context, Audio533479_PlaylistManager.class);
        intent.putExtra(Audio533479_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio533479_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * EXTRA_STATUS lets receivers tell cancellation from failure, since both use ACTION_ERROR; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return "com.zenririo.aluthsongslk.Audio533479.PlaylistManager.";
    }

    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR= getActionPrefix() + "broadcast.ERROR";
}
