/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome as a local broadcast and as a status persisted in shared preferences. A
 * load reads a saved file through a Playlist.PlaylistLoader, rejects it if it is older than the
 * allowed age, and keeps the result in the static loadedPlaylist. An expand builds a new playlist
 * from that loaded one plus four string-array resources, and can save it straight away. A save
 * writes loadedPlaylist back to a file. Cancel intents are handled at once on the main thread by
 * setting volatile flags that the worker checks. Static helpers read the persisted status so other
 * components can query progress without binding.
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
 * This service manages the playlist in the background.
 */
public class Podcast37358_PlaylistManager extends IntentService {
/**
 * Action names share the prefix from getActionPrefix, so a receiver can match them exactly; the
 * extra keys below use their own fixed prefix.
 */
static final String ACTION_LOAD = String.format(getActionPrefix() + "action.LOAD");
static final String ACTION_EXPAND = String.format(getActionPrefix() + "action.EXPAND");
static final String ACTION_SAVE = String.format(getActionPrefix() + "action.SAVE");
static final String ACTION_CANCEL = String.format(getActionPrefix() + "action.CANCEL");

static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

/**
 * 24 hours (24 × 60 × 60 × 1000 ms), the age limit for a load intent that carries no
 * EXTRA_MAX_AGE_MILLISECS.
 */
static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

/**
 * Receivers of PLAYLIST_NOT_LOADED and ERROR read EXTRA_STATUS to learn why, for example STALE,
 * NOT_FOUND or CANCELLED_LOADING.
 */
static final String BROADCAST_PLAYLIST_LOADED = String.format(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
static final String BROADCAST_PLAYLIST_NOT_LOADED = String.format(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
static final String BROADCAST_PLAYLIST_SAVED = String.format(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
static final String BROADCAST_PLAYLIST_EXPANDED = String.format(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
static final String BROADCAST_ERROR = String.format(getActionPrefix() + "broadcast.ERROR");

public static String getActionPrefix() {
    return "com.zenririo.aluthsongslk.Podcast37358.PlaylistManager.";
}
/**
 * Preferences file that setStatus writes and readStatus reads; PREF_STATUS holds a PlaylistStatus
 * constant name.
 */
static final String PLAYLIST_MANAGER_PREFS = "com.zenririo.aluthsongslk.Podcast37358.PlaylistManager";
static final String PREF_STATUS = "STATUS";

private LocalBroadcastManager broadcastManager;
/**
 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
 * onHandleIntent runs on the worker thread.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
private volatile boolean cancelled;
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistExpander expander;

/**
 * Static, so the last loaded or expanded playlist outlives this service instance while the process
 * lives, and ACTION_EXPAND and ACTION_SAVE read whatever an earlier ACTION_LOAD or expand stored.
 */
private static Playlist loadedPlaylist;
static void setLoadedPlaylist(Playlist p) {
    loadedPlaylist = p;
}
static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
}


public Podcast37358_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Podcast37358_PlaylistManager");
}

/*
 * Lifecycle methods
 */

@Override
public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
    // savePlaylist reuses the loader field, so while SAVING the loader is left alone and the write
    // can finish; an expander is cancelled in every state.
    if (status != PlaylistStatus.SAVING) { // don't want to cancel the save.
        if (loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
        expander.cancel();
    }

    super.onDestroy();
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
        String action = intent.getAction();

        // A cancel is acted on here, before super queues the intent, because onHandleIntent only
        // runs after any job already in progress; the queued cancel intent later matches no branch
        // there and does nothing.
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();

        }
    }

    // Every intent, including a cancel, is still passed on so IntentService queues it for
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
}

/*
 * Methods to handle commands for this service.
 */

@Override
protected void onHandleIntent(Intent intent) {
    if (intent != null) {
        final String action = intent.getAction();

        /*
         * Load or Refresh the playlist from a local file.
         *
         * If the saved playlist is older than EXTRA_MAX_AGE_MILLISECS, then this
         * function returns without loading the playlist, and sets the playlist
         * manager's status to be PlaylistStatus.STALE.
         */
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            // A missing or empty filename ends the load at once with ERROR_LOADING; no loader is
            // created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist p = loadPlaylist(filename, maxAgeMillis);

            // A load counts only if no cancel arrived by any route: the service flag, the loader's
            // own state, or a running expander.
            if (!cancelled &&
                    (loader == null || !loader.isCancelled()) &&
                    (expander == null || !expander.isCancelled())) {

                // A null playlist here means loadPlaylist set a reason in status (STALE, NOT_FOUND
                // or ERROR_LOADING, or still LOADING if the loader failed), which goes out with
                // the broadcast.
                if (p == null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    // Broadcast the message
                    broadcastManager.sendBroadcast(i);
                    return;
                }

                if (p != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before broadcasting so a receiver that calls
                    // getLoadedPlaylist sees it.
                    setLoadedPlaylist(p);
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    // Broadcast the message
                    broadcastManager.sendBroadcast(i);
                }
            } else {
                // Playlist loading or expanding has been cancelled.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }

            return;
        }

        /*
         * Expand in-memory representation of the playlist by creating entry for each
         * track.
         */
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist p = getLoadedPlaylist();
            Playlist pExpanded = null;

            if (p != null) {
                // All four resource ids must be supplied; with the default 0, getStringArray finds
                // no resource and throws Resources.NotFoundException.
                int filesResId =
                        intent.getIntExtra(
                                EXTRA_FILES_RES_ID,
                                0);

                int titlesResId =
                        intent.getIntExtra(
                                EXTRA_TITLES_RES_ID,
                                0);

                int descriptionsResId =
                        intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID,
                                0);

                int trackTypesResId =
                        intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID,
                                0);

                String filename =
                        intent.getStringExtra(
                                EXTRA_FILENAME);

                // Saving needs both the flag and a filename other than empty; a null filename
                // still passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean shouldSaveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander =
                                new Playlist.PlaylistExpander(p.id, p.title);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // A local copy is used because a cancel on the main thread can act on
                            // the expander field while tracks are added.
                            Playlist.PlaylistExpander currentExpander = expander;

                            currentExpander.origin = p.origin;
                            currentExpander.ownerClassName = p.ownerClassName;
                            currentExpander.episodeClassName = p.episodeClassName;


                            pExpanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked after building, since a cancel during addTracks may
                // still let build return a playlist; that result is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                } else if (pExpanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(p);

                    if (pExpanded != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before the broadcast and
                        // before any save, so a later ACTION_SAVE writes the expanded version.
                        setLoadedPlaylist(pExpanded);
                        i.putExtra(EXTRA_PLAYLIST_ID, pExpanded.id);
                        // Broadcast the message
                        broadcastManager.sendBroadcast(i);
                    }

                    if (shouldSaveAfterExpanding) {
                        savePlaylist(pExpanded, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, p.id);
                }
            } else {
                // Reached when nothing was loaded yet, so there is neither a filename nor a
                // playlist id to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

            return;
        }

        /*
         * Save the expanded playlist to the local phone.
         */
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever getLoadedPlaylist holds; if nothing was loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(getLoadedPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
    }
}

/*
 * Helper methods to create and execute broadcasts
 */

private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
    Playlist p = null;

    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
        try {
            // The clock is read before the file is loaded, so load time does not count toward the
            // playlist's age.
            final long nowMillis = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
                p = null;
            } else {
                // Worked case: with the default limit of 86,400,000 ms and a file stamped 25 hours
                // ago, the age is 90,000,000 ms, which is over the limit, so the status becomes
                // STALE and null is returned. A negative age, meaning a timestamp in the future,
                // is also STALE; a limit of 0 or less turns the check off.
                long ageInMillis = nowMillis - loader.timestamp;
                if (maxAgeMillis > 0
                        && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    p = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist only when a fresh one is returned,
                    // not when it is stale or fails.
                    AudioService.onPlaylistLoaded(p);
                }
            }
        } catch (FileNotFoundException exception) {
            // FileNotFoundException is caught before IOException because it is a subclass; this
            // gives a missing file its own NOT_FOUND status instead of ERROR_LOADING.
            p = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException exception) {
            p = null;
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
    }

    return p;
}

private void savePlaylist(final Playlist p,
                          final String filename) {
    if (p == null || filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    setStatus(PlaylistStatus.SAVING);
    // The loader is rebuilt around the playlist to write it, and it replaces the loader field that
    // onDestroy checks.
    loader = new Playlist.PlaylistLoader(p);

    if (loader == null) {
        return;
    }
    try {
        loader.save(this, filename);

        // SAVED is set before the broadcast so receivers that call readStatus see the final state.
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
    } catch (IOException exception) {
        exception.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}

/*
 * Helper methods to obtain Playlist Manager status
 */

private void setStatus(PlaylistStatus status) {
    // Keeps the in-memory copy for broadcastError and writes the same value to preferences for
    // readStatus in other components.
    this.status = status;
    persistStatus(PREF_STATUS, status);
}

private void persistStatus(String key,
                           PlaylistStatus status) {
    SharedPreferences p =
            getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
    if (p != null) {

        SharedPreferences.Editor e = p.edit();
        if (e != null) {
            e.putString(key, status.name());
            // commit writes synchronously, so a readStatus right after setStatus returns sees the
            // new value.
            e.commit();
        }
    }
}

static PlaylistStatus readStatus(ContextWrapper context) {
    // Set the default status to UNKNOWN instead of null.
    PlaylistStatus s = PlaylistStatus.UNKNOWN;

    SharedPreferences p =
            context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
    if (p != null && p.contains(PREF_STATUS)) {
        String state_name =
                p.getString(
                        PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name());

        // valueOf needs a stored name that matches a PlaylistStatus constant; setStatus only ever
        // writes status.name().
        s = PlaylistStatus.valueOf(state_name);
    }

    return s;
}

/**
 * These checks read the persisted status, so they can be called from any component with a
 * ContextWrapper while this service runs elsewhere.
 */
static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
}

static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
}

@SuppressWarnings("unused")
static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
}

static Intent createLoadIntent(Context context, String filename) {
    // Intent to start the PlaylistManager service.
    Intent i = new Intent(ACTION_LOAD, null, context,
            Podcast37358_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    // Set the maximum age to be 0.
    // So the playlist will never be treated as STALE.
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return i;
}

private void broadcastSaved(String filename) {
    // Initialize the intent that will be broadcast.
    Intent i = new Intent();
    i.setAction(BROADCAST_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, filename);
    // Broadcast the message
    broadcastManager.sendBroadcast(i);
}

private void broadcastError(String filename,
                            String playlistId) {
    // Initialize the intent that will be broadcast.
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is read when the broadcast is built, so callers must call setStatus before
    // broadcastError for the reported reason to be right.
    i.putExtra(EXTRA_STATUS, status.name());
    // Filename and playlist id are added only when known, so receivers must allow either extra to
    // be absent.
    if (filename != null) {
        i.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
        i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    // Broadcast the message
    broadcastManager.sendBroadcast(i);
}
}
