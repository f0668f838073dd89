/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the current playlist in a static field that other code reads and replaces through the
 * package-level accessors. A load reads a saved file through a PlaylistLoader and keeps it only if
 * it is fresh enough. An expand builds a new playlist from the loaded one plus string-array
 * resources, and may then save it. A save writes the loaded playlist to a file. Each step records
 * a PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * poll it, and each outcome is reported as a local broadcast.
 */
package com.zenririo.aluthsongslk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio533825_PlaylistManager extends IntentService
{

    /**
     * The action prefix also starts the broadcast action names, and getActionPrefix exposes it.
     */
    private static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Audio533825.PlaylistManager.";
    private static final String EXTRA_PREFIX  = "com.zenririo.aluthsongslk.PlaylistManager.extra.";
    private static final String PREFS_NAME    = "com.zenririo.aluthsongslk.Audio533825.PlaylistManager";

    /**
     * SharedPreferences key under which setStatus stores the status name, and which readStatus
     * reads back.
     */
    private static final String STATUS        = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Local broadcasts sent on each outcome; ERROR carries the status name plus a filename or
     * playlist id when known.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Intent extras shared between requests and broadcasts; FILENAME and PLAYLIST_ID are reused in
     * both directions.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME             = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS   = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // Playlist shared with the rest of the app
    private static Playlist loadedPlaylist;
    /**
     * Holds the loader of the latest load or save, because savePlaylist replaces it; volatile so
     * the main-thread cancel and onDestroy see the worker's assignment.
     */
    private volatile Playlist.PlaylistLoader       playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value written by setStatus; broadcasts read it to report the current status
     * name.
     */
    private volatile PlaylistStatus               status  = (PlaylistStatus.UNKNOWN);
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker after loading and before
     * expanding.
     */
    private volatile boolean                      cancelled;
    /**
     * Created in onCreate, which runs before any intent is handled, so every broadcast helper can
     * use it.
     */
    private          LocalBroadcastManager        broadcastManager;

    public Audio533825_PlaylistManager() {super("Audio533825_PlaylistManager");}
    static void setLoadedPlaylist(final Playlist playlist) {loadedPlaylist = playlist;}
    static Playlist getLoadedPlaylist() {return (loadedPlaylist);}

    @Override
    public void onCreate() {super.onCreate(); broadcastManager = LocalBroadcastManager.getInstance(this);}


    @Override
    public void onDestroy() {
        // A save reuses playlistFile, so the loader is not marked cancelled while status is
        // SAVING; this lets a running save finish.
        if (status != (PlaylistStatus.SAVING)) {
            if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
                playlistFile.state = (Playlist.PlaylistLoader.LoadState.CANCELLED);
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Checked here rather than in onHandleIntent because IntentService queues intents, and a
        // CANCEL queued behind a running load would only arrive after that load had finished.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = (true);
            if (playlistFile != null)
                playlistFile.state = (Playlist.PlaylistLoader.LoadState.CANCELLED);
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; its later turn in onHandleIntent does
        // nothing.
        return (super.onStartCommand(intent, flags, startId));
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = (intent.getStringExtra(Audio533825_PlaylistManager.EXTRA_FILENAME));
                // The default of 86,400,000 ms equals 24 hours and applies only when the extra is
                // absent; createLoadIntent always sends 0.
                final long maxAgeMillis = intent.getLongExtra(Audio533825_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && (!("".equals(filename)))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just before a cancel is discarded rather than published.
                    if (cancelled || ((playlistFile != null) && (playlistFile.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, (null));
                    } else
                        if (playlist == null) {
                            final Intent errorIntent = (new Intent());
                            errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_STATUS, status.name());
                            errorIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            if (playlist != null) {
                                final Intent broadcastIntent = (new Intent());
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on a successful,
                                // uncancelled load.
                                Audio533825_PlaylistManager.setLoadedPlaylist(playlist);
                                broadcastIntent.putExtra(Audio533825_PlaylistManager.EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, (playlist.id));
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, (null));
                }
            } else
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Takes a local copy of the static playlist, so a replacement made elsewhere
                    // during the expand does not change what is expanded.
                    final Playlist playlistBeforeExpanding = loadedPlaylist;
                    Playlist playlistAfterExpanding = null;
                    boolean shouldSave = (false);
                    String filename = (null);
                    if (playlistBeforeExpanding != null) {
                        final String playlistId = (playlistBeforeExpanding.id);
                        // Each id defaults to 0 when absent; getStringArray needs a real
                        // string-array resource id.
                        final int filesResId = (intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
                        final int titlesResId = (intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
                        final int descriptionsResId = (intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
                        final int trackTypesResId = (intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
                        filename = (intent.getStringExtra(Audio533825_PlaylistManager.EXTRA_FILENAME));
                        // An empty filename turns saving off whatever the flag says.
                        if (!("".equals(filename)))
                            shouldSave = (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, (false)));
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            sendErrorBroadcast((null), (playlistBeforeExpanding.id));
                            return;
                        } else
                            if (playlistBeforeExpanding != null) {
                                final Resources resources = getResources();
                                if (resources != null) {
                                    // The expander starts from the loaded playlist's id and title,
                                    // copies its metadata, then appends the four resource arrays
                                    // as tracks before building.
                                    playlistExpander = (new Playlist.PlaylistExpander(playlistBeforeExpanding
                                            .id, playlistBeforeExpanding.title));
                                    if (playlistExpander != null) {
                                        final String[] mediaFiles = resources.getStringArray(filesResId);
                                        final String[] mediaTitles = resources.getStringArray(titlesResId);
                                        final String[] mediaDescriptions = resources.getStringArray(descriptionsResId);
                                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                        playlistExpander.author = (playlistBeforeExpanding.author);
                                        playlistExpander.description = (playlistBeforeExpanding.description);
                                        playlistExpander.description = (playlistBeforeExpanding.description );
                                        playlistExpander.imageUrl = (playlistBeforeExpanding.imageUrl);
                                        playlistExpander.origin = (playlistBeforeExpanding.origin);
                                        playlistExpander.ownerClassName = (playlistBeforeExpanding.ownerClassName);
                                        playlistExpander.episodeClassName = (playlistBeforeExpanding.episodeClassName);
                                        playlistAfterExpanding = playlistExpander.addTracks(mediaFiles, mediaTitles, mediaDescriptions,
                                                trackTypes).build();
                                    }
                                }
                            }

                        // The expander may have been cancelled from the main thread while
                        // building; that takes priority over any built result.
                        if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            sendErrorBroadcast((null), playlistId);
                        } else
                            if (playlistAfterExpanding != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService is passed the playlist as it was before expanding;
                                // the expanded one is published just below.
                                AudioService.onPlaylistExpanded(playlistBeforeExpanding);
                                if (playlistAfterExpanding != null) {
                                    final Intent broadcastIntent = (new Intent());
                                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The expanded playlist becomes the shared one before the
                                    // broadcast, so receivers reading getLoadedPlaylist see it.
                                    Audio533825_PlaylistManager.setLoadedPlaylist(playlistAfterExpanding);
                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, (playlistAfterExpanding.id));
                                    broadcastManager.sendBroadcast(broadcastIntent);
                                }
                                // Saving runs on the same worker thread after the EXPANDED
                                // broadcast, so the status moves on to SAVING and then SAVED or
                                // ERROR_SAVING.
                                if (shouldSave)
                                    savePlaylist(playlistAfterExpanding, filename);
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                sendErrorBroadcast((null), playlistId);
                            }
                    } else {
                        // Reached when no playlist has been loaded; the error broadcast then
                        // carries neither a filename nor an id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast((null), (null));
                    }
                } else
                    if (ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        final Playlist playlist = loadedPlaylist;
                        final String filename = (intent.getStringExtra(Audio533825_PlaylistManager.EXTRA_FILENAME));
                        // Saves the shared playlist as it is now; savePlaylist reports an error
                        // when it is null or the filename is missing.
                        savePlaylist(playlist, filename);
                    } else
                        if (ACTION_CANCEL.equals(action))
                            ;

        }
    }


    /**
     * Returns the playlist only when the file loads and is fresh enough; otherwise it returns
     * null. The loader is stored in playlistFile first, so onStartCommand can cancel it mid-load.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = (null);
        playlistFile = (new Playlist.PlaylistLoader());
        if (playlistFile != null)
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted in the playlist's age.
                final long now = System.currentTimeMillis();
                playlistFile.load(Audio533825_PlaylistManager.this, filename);
                // A cancelled or failed load leaves the result null and the status unchanged,
                // normally LOADING.
                if ((playlistFile.isCancelled()) || (playlistFile.hasFailed())) ;
                else {
                    // For example, now = 1,000,000 and timestamp = 900,000 give an age of
                    // 100,000 ms, which is fresh under a 86,400,000 limit. A negative age, meaning
                    // a save time after now, counts as stale.
                    final long lastUpdateMillis = (now - playlistFile.timestamp);
                    // A max age of zero or less accepts a saved playlist of any age
                    if ((maxAgeMillis > 0) && ((lastUpdateMillis < 0) || (lastUpdateMillis > maxAgeMillis)))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        // Only a fresh load notifies AudioService and sets FRESH; a stale file
                        // sets STALE and is dropped.
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                // A missing file is told apart from other I/O errors so receivers of the
                // not-loaded broadcast can see NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }


    /**
     * Rejects a null playlist or a null or empty filename. On success it sends the saved
     * broadcast; every other path ends in ERROR_SAVING and an error broadcast naming the file.
     */
    private void savePlaylist(final Playlist playlistBeforeSaving, final String filename) {
        if ((playlistBeforeSaving != null) && (filename != null) && (!("".equals(filename)))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so a later cancel or onDestroy acts on this save
            // loader rather than an earlier load.
            playlistFile = (new Playlist.PlaylistLoader(playlistBeforeSaving));
            if (playlistFile == null)
                return;
            try {
                playlistFile.save(Audio533825_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                // Returning here keeps a successful save from falling through to the error tail
                // below.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, (null));
    }


    /**
     * Updates the field used by broadcasts and the stored copy read by the static helpers, in that
     * order.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = (status);
        storeStatus(STATUS, status);
    }


    private void storeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = (getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        if (prefs != null) {
            final SharedPreferences.Editor prefEd = (prefs.edit());
            if (prefEd != null) {
                prefEd.putString(key, (status.name()));
                // commit writes synchronously, so once setStatus returns, readStatus from another
                // component already sees the new value.
                prefEd.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when no status has ever been stored. valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = (contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        if ((prefs != null) && (prefs.contains(STATUS)))
            status = PlaylistStatus.valueOf((prefs.getString(STATUS, (PlaylistStatus.UNKNOWN.name()))));
        return status;
    }


    /**
     * Reads only the stored status, so it answers correctly for callers without a reference to the
     * service instance.
     */
    static boolean isExpanding(final android.content.ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == (PlaylistStatus.EXPANDING));
    }


    /**
     * True for LOADING or EXPANDING, the two states set at the start of a load or an expand
     * request.
     */
    static boolean isLoadingOrExpanding(final android.content.ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == (PlaylistStatus.LOADING)) || (status == (PlaylistStatus.EXPANDING)));
    }


    /**
     * True for SAVING or EXPANDING; an expand that saves afterwards moves from EXPANDING to
     * SAVING.
     */
    static boolean isSavingOrExpanding(final android.content.ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == (PlaylistStatus.SAVING)) || (status == (PlaylistStatus.EXPANDING)));
    }


    /**
     * Builds a LOAD request whose max age is 0, which makes loadPlaylist accept a saved playlist
     * of any age instead of the 24-hour default.
     */
    static android.content.Intent createLoadIntent(final android.content.Context packageContext, final String filename) {
        final android.content.Intent intent = new android.content.Intent(ACTION_LOAD, null, packageContext,
                Audio533825_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    private void sendSavedBroadcast(final String filename) {
        final Intent broadcastIntent = (new Intent());
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * The current status name is always attached; the filename and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent errorIntent = (new Intent());
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Exposes the prefix that starts this service's action names and its broadcast actions.
     */
    public static String getActionPrefix() {return (ACTION_PREFIX);}





}
