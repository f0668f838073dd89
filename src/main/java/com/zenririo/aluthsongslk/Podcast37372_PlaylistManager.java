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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Each
 * step's status is written to shared preferences so the static helpers can read it from other
 * components, and outcomes go out as broadcasts.
 */
public class Podcast37372_PlaylistManager
extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * the worker thread replaces them.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistCache;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives this service instance. It is replaced only after a successful load or
     * expand, and before the broadcast goes out.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Podcast37372_PlaylistManager() {
        super("Podcast37372_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a running or pending load or expansion is
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistCache != null && (this.playlistCache.isRunning() || this.playlistCache.isPending())) {
            this.playlistCache.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int n, int n2) {
        // onStartCommand runs on the main thread, so CANCEL takes effect while a queued request is
        // still running. The same intent still reaches onHandleIntent, which ignores it.
        if (intent != null && "com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistCache != null) {
                this.playlistCache.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, n, n2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String string = intent.getAction();
            if ("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.action.LOAD".equals(string)) {
                this.setStatus(PlaylistStatus.LOADING);
                String string2 = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms is 24 hours. Zero or a negative value disables the
                // age check.
                long l = intent.getLongExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename ends as ERROR_LOADING without creating a loader.
                if (string2 != null && !"".equals(string2)) {
                    Playlist playlist = this.loadPlaylist(string2, l);
                    // The service flag or either worker may have been cancelled during the load.
                    // Any of them turns the result into CANCELLED_LOADING, even if a playlist was
                    // read.
                    if (!this.cancelled && (this.playlistCache == null || !this.playlistCache.isCancelled()) && (this.playlistBuilder == null || !this.playlistBuilder.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                intent2.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", string2);
                                intent2.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcaster.sendBroadcast(intent2);
                            }
                            return;
                        }
                        Intent intent3 = new Intent();
                        intent3.setAction("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent3.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left, e.g. STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        intent3.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", this.status.name());
                        intent3.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", string2);
                        this.broadcaster.sendBroadcast(intent3);
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(string2, null);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(string2, null);
                return;
            }
            if ("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.action.EXPAND".equals(string)) {
                Playlist playlist;
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist. Without one it ends as
                // ERROR_EXPANDING with neither filename nor id.
                Playlist playlist2 = currentPlaylist;
                if (playlist2 != null) {
                    String string3 = playlist2.id;
                    // Resource ids default to 0. getStringArray throws Resources.NotFoundException
                    // for an id that does not exist, and nothing here catches it.
                    int n3 = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", 0);
                    int n4 = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int n5 = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int n6 = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String string4 = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
                    boolean bl = false;
                    // A missing filename extra gives null, which passes this check. savePlaylist
                    // then reports ERROR_SAVING. An empty filename never saves.
                    if (!"".equals(string4)) {
                        bl = intent.getBooleanExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist2.id);
                        playlist = null;
                        return;
                    } else if (playlist2 != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.playlistBuilder = new Playlist.PlaylistExpander(playlist2.id, playlist2.title);
                            if (this.playlistBuilder != null) {
                                String[] arrstring = resources.getStringArray(n3);
                                String[] arrstring2 = resources.getStringArray(n4);
                                String[] arrstring3 = resources.getStringArray(n5);
                                String[] arrstring4 = resources.getStringArray(n6);
                                this.playlistBuilder.author = playlist2.author;
                                this.playlistBuilder.category = playlist2.category;
                                this.playlistBuilder.imageUrl = playlist2.imageUrl;
                                playlist = this.playlistBuilder.addTracks(arrstring, arrstring2, arrstring3, arrstring4).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Checked after build, so a cancel during addTracks wins over a non-null
                    // result.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, string3);
                        return;
                    }
                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist2);
                        if (playlist != null) {
                            Intent intent4 = new Intent();
                            intent4.setAction("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent4.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcaster.sendBroadcast(intent4);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners get that first
                        // and then SAVED or ERROR.
                        if (bl) {
                            this.savePlaylist(playlist, string4);
                            return;
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, string3);
                        return;
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if ("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.action.SAVE".equals(string)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. A null playlist or filename is reported as
                // ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME"));
                return;
            }
            // Already acted on in onStartCommand, so there is nothing left to do here.
            if ("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.action.CANCEL".equals(string)) {
                return;
            }
        }
    }

    private Playlist loadPlaylist(String string, long l) {
        Playlist playlist;
        Playlist playlist2;
        this.playlistCache = new Playlist.PlaylistLoader();
        if (this.playlistCache != null) {
            try {
                // Taken before the load, so the age is measured from when loading began.
                long l3 = System.currentTimeMillis();
                this.playlistCache.load(this, string);
                if (this.playlistCache.isCancelled()) {
                    playlist2 = null;
                } else if (this.playlistCache.hasFailed()) {
                    playlist2 = null;
                } else {
                    long l5 = this.playlistCache.timestamp;
                    // Example: start 90,000,000, timestamp 1,000 gives an age of 89,999,000. That
                    // exceeds a max age of 86,400,000, so the result is STALE.
                    long l6 = l3 - l5;
                    // A positive max age rejects playlists that are too old or dated in the future
                    if (l > 0 && (l6 < 0 || l6 > l)) {
                        this.setStatus(PlaylistStatus.STALE);
                        playlist2 = null;
                    } else {
                        playlist2 = this.playlistCache.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist2);
                    }
                }
                playlist = playlist2;
            }
            catch (FileNotFoundException fileNotFoundException) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        } else {
            playlist = null;
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String string) {
        if (playlist == null || string == null || "".equals(string)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(string, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the field points later cancellation at this save. onDestroy skips it while
            // the status is SAVING.
            this.playlistCache = new Playlist.PlaylistLoader(playlist);
            if (this.playlistCache == null) {
                return;
            }
            try {
                this.playlistCache.save(this, string);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(string);
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(string, null);
            }
        }
    }

    /**
     * The field and the stored value are updated together. Broadcasts read the field, and other
     * components read the stored value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.putStatus("STATUS", playlistStatus);
    }

    private void putStatus(String string, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(string, playlistStatus.name());
                // commit writes synchronously on the worker thread, so getStatus sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Podcast37372_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Podcast37372_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Podcast37372_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Max age 0 disables the age check, so a load from this intent accepts a playlist of any age.
     */
    static Intent createLoadIntent(Context context, String string) {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.action.LOAD", null, context, Podcast37372_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", string);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String string) {
        Intent intent = new Intent();
        intent.setAction("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", string);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * STATUS is always present. FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String string, String string2) {
        Intent intent = new Intent();
        intent.setAction("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", this.status.name());
        if (string != null) {
            intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", string);
        }
        if (string2 != null) {
            intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", string2);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return "com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.";
    }
}
