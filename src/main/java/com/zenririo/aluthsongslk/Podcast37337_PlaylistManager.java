/*
 * Runs playlist jobs on the IntentService worker thread: loading a stored playlist, expanding the
 * current one with tracks taken from string-array resources, and saving it to a file. Each job
 * records its progress as a PlaylistStatus, kept both in a field and in private SharedPreferences,
 * so the static helpers can query it from any context. The playlist being worked on lives in a
 * static field shared by all jobs: LOAD and EXPAND replace it on success, while EXPAND and SAVE
 * read it. Results go out as local broadcasts carrying a filename, a playlist id or a status name.
 * A CANCEL intent is acted on when it is delivered, not when it is dequeued, and flags the running
 * loader or expander.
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

public class Podcast37337_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance; it stays null until a successful LOAD,
     * EXPAND or setCurrentPlaylist, and while it is null EXPAND reports ERROR_EXPANDING and SAVE
     * reports ERROR_SAVING.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it to false, so later LOAD and EXPAND jobs in the same instance also see
     * it as set.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy, which run on the
     * main thread, can reach the expander or loader in use and cancel it.
     */
    private volatile PlaylistExpander builder;
    private volatile PlaylistLoader store;
    private LocalBroadcastManager lbm;
    /**
     * In-memory copy of the last status passed to setStatus; it starts as UNKNOWN and its name is
     * sent in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status;

    public Podcast37337_PlaylistManager() {
        super("Podcast37337_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Shared prefix of this class's action and broadcast strings; the extra keys use a shorter
     * prefix without the Podcast37337 segment.
     */
    public static String getActionPrefix() {
        return "com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, and IntentService delivers no intent to
        // onHandleIntent before onCreate has run.
        this.lbm = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On teardown a pending or running loader is marked CANCELLED unless the status is SAVING,
        // so a write in progress is not flagged; a pending or running expander is always
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.store != null
                && (this.store.isPending() || this.store.isRunning())) {
            this.store.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is handled here on the main thread because IntentService runs queued intents one
        // by one, so a queued cancel would only run after the job it is meant to stop; it still
        // reaches super and gets queued, where onHandleIntent matches no branch for it.
        if (intent != null && "com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                // The loader is cancelled by setting its state directly, which its isCancelled
                // check then sees.
                this.store.state = PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
                // Used when the extra is absent; createLoadIntent always sends 0, which turns the
                // age check in loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails before any loader is made; when it is null the
                // error broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Checked after the load returns, so a load that finished just as CANCEL arrived
                // is still discarded and the current playlist is left unchanged.
                if (this.cancelled || (this.store != null && this.store.isCancelled())
                        || (this.builder != null && this.builder.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes current only here; the broadcast carries
                        // just its id, and the object itself is reached through
                        // getCurrentPlaylist.
                        Podcast37337_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.lbm.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                // A null result leaves the status set by loadPlaylist (STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING after a failed load), and its name is sent so
                // receivers can tell these cases apart.
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
                this.lbm.sendBroadcast(notLoadedIntent);
                return;
            } else if ("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot, so the whole expansion works on one object even though the
                // static field is replaced further down.
                final Playlist currentPlaylist = Podcast37337_PlaylistManager.currentPlaylist;
                Playlist expand = null;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // A missing extra gives 0, which names no resource, so each of the four ids
                    // must refer to a string array or getStringArray throws.
                    final int filesResId = intent.getIntExtra(
                            "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent
                            .getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            (this.builder = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title)).description = currentPlaylist.description;
                            this.builder.link = currentPlaylist.link;
                            this.builder.author = currentPlaylist.author;
                            this.builder.imageUrl = currentPlaylist.imageUrl;
                            this.builder.origin = currentPlaylist.origin;
                            this.builder.ownerClassName = currentPlaylist.ownerClassName;
                            this.builder.episodeClassName = currentPlaylist.episodeClassName;
                            expand = this.builder.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                        }
                    }
                    // If CANCEL reached the expander during the build, the job reports
                    // cancellation even when build returned a playlist.
                    if (this.builder != null && this.builder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expand != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the playlist as it stood before expansion, and
                        // this runs before the static field is switched to the expanded copy.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expand != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(
                                    "com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast37337_PlaylistManager.currentPlaylist = expand;
                            expandedIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", expand.id);
                            this.lbm.sendBroadcast(expandedIntent);
                        }
                        // Runs after the expanded broadcast; its own SAVED or ERROR broadcast
                        // follows, and its status replaces EXPANDED.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expand, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                // No current playlist: the error broadcast carries neither a filename nor a
                // playlist id.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            } else if ("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.action.SAVE".equals(action)) {
                // No cancelled check is made for SAVE; the current playlist is written as it is at
                // this moment.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Podcast37337_PlaylistManager.currentPlaylist,
                        intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    private Playlist loadPlaylist(final String storeFilename, final long maxAgeMillis) {
        Playlist loadFromStore = null;
        // A fresh loader per load, so a cancel only ever targets the load now running.
        this.store = new PlaylistLoader();
        final PlaylistLoader store = this.store;
        if (store == null) {
            return loadFromStore;
        }
        try {
            // The time is read before loading, so the time the load takes is not counted in the
            // playlist's age.
            final long now = System.currentTimeMillis();
            store.load(this, storeFilename);
            // A cancelled or failed load returns null without changing the status, which stays
            // LOADING.
            if (this.store.isCancelled() || this.store.hasFailed()) {
                return loadFromStore;
            }
            // A positive max age rejects copies that are too old or dated in the future
            final long age = now - this.store.timestamp;
            // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
            // 90000000, above the limit, so STALE; a timestamp ahead of now makes age negative and
            // also gives STALE; maxAgeMillis 0 skips the test.
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return loadFromStore;
            }
            // The only path that returns a playlist; AudioService is told before onHandleIntent
            // sends the loaded broadcast.
            loadFromStore = this.store.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loadFromStore);
            return loadFromStore;
        } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return loadFromStore;
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return loadFromStore;
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The store field now holds the saving loader, and with status SAVING onDestroy leaves
            // it alone.
            this.store = new PlaylistLoader(playlist);
            if (this.store == null) {
                return;
            }
            try {
                this.store.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on rejected input or when the save threw an IOException.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Every status change is also persisted, so the static queries and this field always agree
     * after the call.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously on the worker thread, so the stored value is on disk
                // before the job goes on; its boolean result is ignored.
                edit.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus
                    .valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // Both LOADING and EXPANDING count as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // SAVING and EXPANDING count as busy; LOADING does not.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(
                "com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.action.LOAD", null, context,
                Podcast37337_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the age check, so any stored copy is accepted regardless of its
        // timestamp.
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
        this.lbm.sendBroadcast(intent);
    }

    /**
     * The status name is always sent; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.lbm.sendBroadcast(intent);
    }
}
