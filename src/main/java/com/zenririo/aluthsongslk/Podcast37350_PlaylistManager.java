/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread. Each request is an intent whose action and extras pick the work. Results pass to the
 * rest of the app in three ways: the static current playlist, local broadcasts, and a status value
 * kept both in a volatile field and in private shared preferences. That stored status lets other
 * components ask, through readStatus and the is-helpers, whether work is under way. A cancel
 * intent is caught in onStartCommand on the main thread, so it can stop a request that is still
 * running.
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
 * An {@link IntentService} subclass for loading, expanding, and saving playlists.
 */
public class Podcast37350_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Podcast37350.PlaylistManager.";
    private static final String STATUS_KEY = "STATUS";

    /**
     * The prefix comes from a compile-time constant string, so it is already set when these static
     * fields are built.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";

    public static final String STATUS_EXTRA = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID_EXTRA = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
    public static final String FILENAME_EXTRA = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
    public static final String FILES_RES_ID_EXTRA = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Shared across all service instances and callers; load and expand replace it just before
     * their success broadcast. The static setter can also set it, and SAVE and EXPAND work on
     * whatever it holds when the intent is handled.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand sets this on the main thread while onHandleIntent reads it
     * on the worker thread. Nothing resets it, so it stays set for the life of this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the newest load or save, so cancel and onDestroy can reach the task that
     * is running.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    private LocalBroadcastManager broadcastManager;

    public Podcast37350_PlaylistManager() {
        super("Podcast37350_PlaylistManager");
    }


    /**
     * Remembers the new value for the current playlist in a static variable.
     *
     * @param newPlaylist
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        Podcast37350_PlaylistManager.currentPlaylist = newPlaylist;
    }

    /**
     * Gets the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Podcast37350_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so a save in progress is not marked cancelled
        // when the service is torn down.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((this.playlistBuilder != null) && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, before the intent is queued, because IntentService runs queued intents one
        // after another: a CANCEL sent through the queue would only arrive after the work it
        // should stop. The intent is still passed to super below, and onHandleIntent then ignores
        // it.
        if ((intent != null) && Podcast37350_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }

            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Podcast37350_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Podcast37350_PlaylistManager.FILENAME_EXTRA);
                // The default maximum age is one day, 86,400,000 ms. createLoadIntent always
                // passes 0, which skips the age check in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra(Podcast37350_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 1000L * 60L * 60L * 24L);
                if ((filename == null) || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendErrorBroadcast(filename, null);
                } else {
                    final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMilliSecs);
                    // A result is broadcast only if nothing cancelled this request: not the
                    // service flag, not the loader, and not the expander kept from an earlier
                    // EXPAND. Otherwise the request is reported as a cancelled load.
                    if (!this.cancelled && ((this.playlistStore == null) || !this.playlistStore.isCancelled()) && ((this.playlistBuilder == null) || !this.playlistBuilder.isCancelled())) {
                        if (loadedPlaylist != null) {
                            this.sendLoadedBroadcast(loadedPlaylist, filename);
                        } else {
                            // Reached when loadPlaylist returned null, for example when the file
                            // was stale or missing. The status set there goes out in STATUS_EXTRA.
                            this.sendNotLoadedBroadcast(filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendErrorBroadcast(filename, null);
                    }
                }
            } else if (Podcast37350_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion always works on the static current playlist, not on anything named in
                // the intent. With no current playlist the request fails at the final else branch.
                final Playlist playlistToExpand = Podcast37350_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;

                    // The four extras must name string-array resources. Their default of 0 is not
                    // a resource id.
                    final int filesResId = intent.getIntExtra(Podcast37350_PlaylistManager.FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(Podcast37350_PlaylistManager.TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(Podcast37350_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(Podcast37350_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(Podcast37350_PlaylistManager.FILENAME_EXTRA);
                    // Saving needs the SAVE_AFTER_EXPANDING extra and a non-empty filename. A null
                    // filename passes this test, but savePlaylist then rejects it.
                    final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(Podcast37350_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, false);

                    // Build the playlist
                    Playlist expandedPlaylist = null;
                    if ((this.cancelled) || (playlistToExpand == null)) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, playlistToExpand.id);
                        return;
                    } else {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            String filesArray[];
                            String titlesArray[];
                            String descriptionsArray[];
                            String trackTypesArray[];

                            // The expander copies the id and title here, and the descriptive
                            // fields just below, so the expanded playlist keeps the original's
                            // metadata. Only the track list comes from the resource arrays.
                            this.playlistBuilder = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (this.playlistBuilder != null) {

                                filesArray = resources.getStringArray(filesResId);
                                titlesArray = resources.getStringArray(titlesResId);
                                descriptionsArray = resources.getStringArray(descriptionsResId);
                                trackTypesArray = resources.getStringArray(trackTypesResId);

                                this.playlistBuilder.description = playlistToExpand.description;
                                this.playlistBuilder.author = playlistToExpand.author;
                                this.playlistBuilder.imageUrl = playlistToExpand.imageUrl;
                                this.playlistBuilder.origin = playlistToExpand.origin;
                                this.playlistBuilder.ownerClassName = playlistToExpand.ownerClassName;
                                this.playlistBuilder.episodeClassName = playlistToExpand.episodeClassName;

                                // build() may return null, which leads to the ERROR_EXPANDING
                                // branch. If cancel() was called on the expander meanwhile, the
                                // cancelled branch below is taken first.
                                expandedPlaylist = this.playlistBuilder.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    if ((this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // The original, unexpanded playlist goes to AudioService, while the
                        // expanded one becomes current through sendExpandedBroadcast.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (expandedPlaylist != null) {
                            this.sendExpandedBroadcast(expandedPlaylist);
                        }

                        if (save) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendErrorBroadcast(null, playlistId);
                }
            } else if (Podcast37350_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever is current when the intent runs. If nothing is current,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlistToSave = Podcast37350_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(Podcast37350_PlaylistManager.FILENAME_EXTRA);
                this.savePlaylist(playlistToSave, filename);
            } else if (Podcast37350_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }


    private Playlist loadPlaylist(String filename, final long maxAgeMilliSecs) {
        Playlist loadedPlaylist = null;

        // A fresh loader for each request replaces any earlier one, so a later cancel reaches only
        // this load.
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                // The time is taken before the file is read, so the read time does not make the
                // playlist look older.
                final long now = System.currentTimeMillis();

                this.playlistStore.load(this, filename);

                // Skip when loading was cancelled
                if (this.playlistStore.isCancelled()) {
                    // don't do anything...
                } else {
                    final long timeStamp = this.playlistStore.timestamp;
                    final long timeSince = now - timeStamp;

                    if (maxAgeMilliSecs > 0) {
                        // A timestamp in the future gives a negative age and is also treated as
                        // stale. Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms
                        // old, the age exceeds the limit, so the status is STALE, null is returned
                        // and a NOT_LOADED broadcast follows.
                        if ((timeSince < 0) || (timeSince > maxAgeMilliSecs)) {
                            this.setStatus(PlaylistStatus.STALE);
                        } else {
                            loadedPlaylist = this.playlistStore.getPlaylist(this);
                            this.setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                        }
                    } else {
                        loadedPlaylist = this.playlistStore.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (final FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     *
     * @param playlistToSave
     * @param filename
     */
    private void savePlaylist(final Playlist playlistToSave, String filename) {
        if ((playlistToSave != null) && (filename != null) && (!"".equals(filename))) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saving also replaces playlistStore. That is why onDestroy checks for the SAVING
            // status before it marks the loader cancelled.
            this.playlistStore = new Playlist.PlaylistLoader(playlistToSave);
            if (this.playlistStore != null) {
                try {
                    this.playlistStore.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.sendSavedBroadcast(filename);
                    // Returns early on success. Any rejected argument or I/O failure falls through
                    // to the error broadcast.
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendErrorBroadcast(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        // Each change is written to preferences right away, so the is-helpers, which take only a
        // context, see the newest stage.
        this.persistStatus(Podcast37350_PlaylistManager.STATUS_KEY, newStatus);
    }

    /**
     * Persists the status in the preferences.
     *
     * @param propertyName
     * @param status
     */
    private void persistStatus(final String propertyName, final PlaylistStatus status) {
        // The preference file name is the action prefix without its trailing dot. readStatus
        // builds the same name, so the two must stay in step.
        final SharedPreferences settings = this.getSharedPreferences(Podcast37350_PlaylistManager.ACTION_PREFIX.substring(0, Podcast37350_PlaylistManager.ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(propertyName, status.name());
                // commit() writes at once, on the worker thread here. That makes the new status
                // readable before the matching broadcast is sent.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final String propertyName = Podcast37350_PlaylistManager.STATUS_KEY;

        final SharedPreferences settings = context.getSharedPreferences(Podcast37350_PlaylistManager.ACTION_PREFIX.substring(0, Podcast37350_PlaylistManager.ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        // If no status was ever stored, the result is UNKNOWN.
        if ((settings != null) && (settings.contains(propertyName))) {
            status = PlaylistStatus.valueOf(settings.getString(propertyName, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = Podcast37350_PlaylistManager.readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusyLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Podcast37350_PlaylistManager.readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Shows whether the stored status is saving or expanding. It reads only the stored value, so
     * after a crash mid-task it can go on reporting a stage that is no longer under way.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Podcast37350_PlaylistManager.readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    /**
     * Gets the string that is common to all PlaylistManager actions.
     */
    public static String getActionPrefix() {
        return Podcast37350_PlaylistManager.ACTION_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent result = new Intent(Podcast37350_PlaylistManager.ACTION_LOAD, null, context, Podcast37350_PlaylistManager.class);
        result.putExtra(Podcast37350_PlaylistManager.FILENAME_EXTRA, filename);
        // A maximum age of 0 means loads started through this helper accept a playlist file of any
        // age.
        result.putExtra(Podcast37350_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);

        return result;
    }

    private void sendLoadedBroadcast(Playlist loadedPlaylist, String filename) {
        if (loadedPlaylist != null) {
            final Intent message = new Intent();
            message.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
            message.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before the broadcast goes out, so receivers that call
            // getCurrentPlaylist see the new one.
            Podcast37350_PlaylistManager.currentPlaylist = loadedPlaylist;


            message.putExtra(FILENAME_EXTRA, filename);
            message.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
            this.broadcastManager.sendBroadcast(message);
        }
    }

    private void sendNotLoadedBroadcast(String filename) {
        final Intent message = new Intent();
        message.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing loaded, for example STALE or NOT_FOUND.
        message.putExtra(STATUS_EXTRA, this.status.name());
        message.putExtra(FILENAME_EXTRA, filename);
        this.broadcastManager.sendBroadcast(message);
    }

    private void sendSavedBroadcast(String filename) {
        final Intent message = new Intent();
        message.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(FILENAME_EXTRA, filename);
        this.broadcastManager.sendBroadcast(message);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent message = new Intent();
        message.setAction(ACTION_PLAYLIST_ERROR_BROADCAST);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the status name. The filename and playlist id are added
        // only when known: load and save errors pass a filename, and expand errors pass an id.
        message.putExtra(STATUS_EXTRA, this.status.name());

        if (filename != null) {
            message.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            message.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        this.broadcastManager.sendBroadcast(message);
    }

    /**
     * Broadcasts that the playlist was expanded and makes it the current playlist.
     */
    private void sendExpandedBroadcast(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent message = new Intent();
            message.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
            message.addCategory(Intent.CATEGORY_DEFAULT);

            // As with loading, the static field is updated before the broadcast so receivers can
            // read the expanded playlist at once.
            Podcast37350_PlaylistManager.currentPlaylist = expandedPlaylist;

            message.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(message);
        }
    }
}
