/*
 * An IntentService that loads a playlist file, expands the current playlist with tracks taken from
 * string-array resources, and saves it, reporting each outcome through in-process local
 * broadcasts. LOAD, EXPAND and SAVE intents are handled one at a time on the worker thread. A
 * CANCEL intent is acted on earlier, in onStartCommand on the main thread, by marking the active
 * loader or expander cancelled. The latest loaded or expanded playlist lives in a static field
 * that EXPAND and SAVE read, so a load or setPlaylist must come first. Each status change is also
 * written to private SharedPreferences, which the static query methods read.
 */
package com.zenririo.aluthsongslk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles the LOAD, EXPAND and SAVE actions in the provided background thread with the provided parameters.
 * @see android.app.IntentService
 */
public class Podcast37361_PlaylistManager extends IntentService {
    /**
     * Holds the last value passed to setStatus. onDestroy reads it to avoid cancelling the loader
     * during a save, and broadcastError copies it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread. The same field holds the loader for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL in onStartCommand. Nothing shown clears it, so it stays set for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * This is updated on successful load or expansion.
     */
    @Nullable
    private static Playlist currentPlaylist;

    public Podcast37361_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Podcast37361_PlaylistManager");
    }

    /**
     * Lets other components seed the playlist that EXPAND and SAVE work on. The field is static
     * and unsynchronized.
     */
    static void setPlaylist(@Nullable Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Nullable
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result and error broadcast goes through this manager, so only receivers in the
        // same process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is left running. The
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // The loader is cancelled by writing its state field directly, while the
                    // expander has a cancel() method.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // Cancel
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel(); // Cancel
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so the cancel
            // reaches a loader or expander the worker thread is still running. The CANCEL intent
            // is still passed to super and later reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // Cancel
                }
                if (expander != null) {
                    expander.cancel(); // Cancel
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for
                // anything still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @return The prefix of all {@link Intent} actions attributed to this class.
     */
    public static String
    getActionPrefix() {
        // Action and broadcast names are built from this prefix, but the extra keys below use a
        // separate literal prefix.
        return "com.zenririo.aluthsongslk.Podcast37361.PlaylistManager.";
    }

    /**
     * Action to load the playlist file in the background.
     */
    public static final String
    ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Extra value: maximum age in milliseconds the playlist file can be since last updated.
     */
    public static final String
    EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Broadcast that the playlist was successfully loaded.
     */
    public static final String
    PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast that the playlist was not loaded.
     */
    public static final String
    PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action to expand the playlist in the background.
     */
    public static final String
    ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Broadcast that the playlist was expanded successfully.
     */
    public static final String
    PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Action to save the current playlist in the background.
     */
    public static final String
    ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Broadcast that the playlist was saved successfully.
     */
    public static final String
    PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast that an error occurred.
     */
    public static final String
    BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Action to cancel any operation in the background.
     */
    public static final String
    ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extra value: file name of the playlist file.
     */
    public static final String
    EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";

    /**
     * Extra String attribute: current {@link Playlist}'s id.
     */
    public static final String
    EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra value: id of file array resource
     */
    public static final String
    EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra value: id of titles array resource
     */
    public static final String
    EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra value: id of descriptions array resource
     */
    public static final String
    EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra value: id of track type array resource
     */
    public static final String
    EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * True to save the playlist after expanding it. Make sure to set EXTRA_FILENAME.
     */
    public static final String
    EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra value: {@link PlaylistStatus} enum name.
     */
    public static final String
    EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";

    /**
     * Handles the LOAD, EXPAND and SAVE actions in the provided background thread with the provided parameters.
     * @param intent Android {@link Intent}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the max age defaults to 86400000 ms (24 hours).
                // createLoadIntent passes 0 instead, which turns off the age check in
                // loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation from any of three sources wins over the result. A cancelled
                    // load sends BROADCAST_ERROR with CANCELLED_LOADING, even if a playlist came
                    // back.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(PLAYLIST_LOADED);
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a successful load. The
                                // broadcast carries just the filename and id, and receivers fetch
                                // the object through getPlaylist.
                                currentPlaylist = playlist;
                                intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                                intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentBroadcast);
                            }
                        } else {
                            // Record the current status and broadcast it
                            Intent intentBroadcast = new Intent();
                            // Reaching here without cancellation means loadPlaylist left its
                            // reason in status: STALE, NOT_FOUND or ERROR_LOADING. If the loader
                            // reported failure without throwing, status is still LOADING, and that
                            // is what EXTRA_STATUS carries.
                            intentBroadcast.setAction(PLAYLIST_NOT_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field so one consistent playlist is expanded even
                // if setPlaylist runs meanwhile.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                Playlist result = null;
                final int filesResId      = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId     = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrsResId     = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename is filtered here. With a null filename and the flag true,
                // saveAfterExpanding is true, and savePlaylist then rejects the null and
                // broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // A cancel that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before the slow work, so
                            // onStartCommand or onDestroy can cancel it during addTracks and
                            // build.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                // Get resource arrays in the background thread
                                final String files[]          = res.getStringArray(filesResId);
                                final String titles[]         = res.getStringArray(titlesResId);
                                final String descriptions[]   = res.getStringArray(descrsResId);
                                final String trackTypes[]     = res.getStringArray(trackTypesResId);
                                // Copies the source playlist's metadata so the expanded result
                                // keeps the same description, author, link, image and class names.
                                expander.description = playlist.description;
                                expander.author      = playlist.author;
                                expander.link        = playlist.link;
                                expander.imageUrl    = playlist.imageUrl;
                                expander.origin      = playlist.origin;
                                expander.ownerClassName = playlist.ownerClassName;
                                expander.episodeClassName = playlist.episodeClassName;
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancellation during build takes precedence over any result it produced.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the pre-expansion snapshot, while currentPlaylist is
                    // replaced by result just below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (result != null) {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(PLAYLIST_EXPANDED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                    if (saveAfterExpanding) {
                        // The save runs after PLAYLIST_EXPANDED is sent, so receivers see the
                        // expansion before PLAYLIST_SAVED or the save error.
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the shared field holds. A null playlist or a null or empty
                // filename makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // onStartCommand() handles this action
            }
        }
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail and passed the age
     * check. Otherwise it returns null and leaves the reason in status (or leaves LOADING when the
     * loader merely failed).
     */
    private Playlist loadPlaylist(@NonNull String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // The time is captured before loading, so the age is measured from when the
                // request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // How old is the file?
                        long ageMillisecs = now - loader.timestamp;
                        // Example: with maxAge 86400000 and a file written 30 hours ago, the age
                        // is 108000000, which is greater than maxAge, so the status becomes STALE
                        // and null is returned. A negative age, from a timestamp in the future,
                        // also counts as stale. A maxAge of 0 or less accepts any age.
                        if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs))) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            result = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);

                            AudioService.onPlaylistLoaded(result);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Wraps the playlist in a loader and writes it to the file. Success broadcasts PLAYLIST_SAVED
     * and returns early. Null arguments, an empty filename or an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, which is why onDestroy checks for SAVING before
            // cancelling the loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(@NonNull PlaylistStatus newStatus) {
        status = newStatus;
        // Every change is also persisted so other components can read it through getStatus without
        // binding to the service.
        putStatus("STATUS", newStatus);
    }

    private void putStatus(@Nullable String key, @NonNull PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences("com.zenririo.aluthsongslk.Podcast37361.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so the new value is stored
                // before setStatus returns.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(@NonNull ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences name and the "STATUS" key must match those used in putStatus and
        // setStatus, or UNKNOWN is returned.
        SharedPreferences settings = wrapper.getSharedPreferences("com.zenririo.aluthsongslk.Podcast37361.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // Stored values come from PlaylistStatus.name(), so valueOf maps them back to the
                // enum constant.
                result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(@NonNull ContextWrapper wrapper) {
        // Reads the persisted status rather than an instance field, so any component with a
        // Context can call it.
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(@NonNull ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(@NonNull ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Podcast37361_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 turns off the staleness check, so the file is accepted whatever its age.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it is when the broadcast goes out, so callers set the status
        // first. This lets receivers tell a cancellation from a load, expand or save error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
