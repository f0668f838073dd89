/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests are handled at once on the main thread in onStartCommand. A loaded or
 * expanded playlist is kept in a static field so later requests and other components can reach it.
 * Each outcome goes out as a local broadcast. Every status change is stored both in a volatile
 * field and in private SharedPreferences, so other components can read it through the static is...
 * helpers. Expand and save work on whatever the shared field holds, so a load or setSharedPlaylist
 * must come first.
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
 * Handles all access to playlists - each playlist is loaded on a background thread,
 * then stored in a shared location so any future actions on that playlist can be
 * initiated by this class, such as expanding the playlist files into an
 * actual playlist, or saving the playlist out to a file.
 */
public class Audio533453_PlaylistManager extends IntentService {
	
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
     * once set, load and expand requests in this instance are reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last status given to setStatus; error and not-loaded broadcasts send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save; a main-thread cancel and onDestroy mark it CANCELLED
     * while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander of the current expand request, kept in a field so a cancel can stop it while it
     * runs.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Created in onCreate, before any intent reaches onHandleIntent; its broadcasts stay inside
     * this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The shared playlist read from a playlist file. This is put in a static shared
     * location here so that the expander, save and other components can access it.
     * If another playlist is subsequently loaded then this playlist will be replaced.
     */
    private static Playlist sharedPlaylist;

    /**
     * Package-private so other classes can install or read the playlist; the worker thread
     * replaces it after each successful load and expand.
     */
    static void setSharedPlaylist(Playlist playlist) {
    	Audio533453_PlaylistManager.sharedPlaylist = playlist;
    }
    
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
    
    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio533453_PlaylistManager() {
        super("Audio533453_PlaylistManager");
    }
    
    @Override
	public void onCreate() {
    	super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a running or pending load is marked cancelled
        // here.
        if (status != PlaylistStatus.SAVING &&
            playlistFile != null &&
           (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null &&
           (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here on the main thread because onHandleIntent takes one intent at
            // a time and would only see it after the current job ends.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                this.stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on so IntentService queues it; the queued
        // cancel is then ignored in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms) when the extra is absent; createLoadIntent
                // sends 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist loaded = null;
                // An empty or missing name fails before any loader is created; when it was null
                // the error broadcast carries no filename.
                if (filename == null ||
                    "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                loaded = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loading because a cancel can arrive on the main thread while the
                // load runs, in which case even a playlist that loaded fine is dropped.
                if (cancelled ||
                     (this.playlistFile != null &&
                      this.playlistFile.isCancelled()) ||
                     (this.expander != null &&
                      this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                if(loaded != null) {
                	if(loaded != null) {
	                	Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The shared playlist is set before the broadcast so receivers that call
	            		// getSharedPlaylist see the new one.
	            		setSharedPlaylist(loaded);
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
	                    broadcastManager.sendBroadcast(broadcastIntent);
                	}
                }
                else {
                	Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
                    // still LOADING when the loader reported failure without throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a later setSharedPlaylist call cannot swap the
                // playlist partway through this expansion.
                final Playlist shared = sharedPlaylist;
                if (shared == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                final String id = shared.id;
                Playlist expanded = null;
                // Each resource id defaults to 0 when its extra is absent, and getStringArray
                // throws Resources.NotFoundException for an id it cannot resolve, so callers must
                // send all four.
                int fnArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String expandedFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename gives null, which passes the empty-string test and is
                // rejected later by savePlaylist; for example, SAVE_AFTER_EXPANDING true with no
                // EXTRA_FILENAME ends in ERROR_SAVING after a successful expand.
                boolean saveExpanded =
                    !"".equals(expandedFileName) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that came in before this request started stops it before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, shared.id);
                    return;
                }
                else if (shared != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // Built from the shared playlist's id and title, then given the rest of
                        // the shared playlist's metadata before the tracks are added.
                        this.expander = new Playlist.PlaylistExpander(
                            shared.id,
                            shared.title);
                        if (this.expander != null) {
                            String[] resFileList = res.getStringArray(fnArrayResId);
                            String[] titleList = res.getStringArray(titleArrayResId);
                            String[] descList = res.getStringArray(descArrayResId);
                            String[] typeList = res.getStringArray(typesArrayResId);
                            this.expander.title = shared.title;
                            this.expander.category = shared.category;
                            this.expander.description = shared.description;
                            this.expander.imageUrl = shared.imageUrl;
                            this.expander.origin = shared.origin;
                            this.expander.ownerClassName = shared.ownerClassName;
                            this.expander.episodeClassName = shared.episodeClassName;
                            expanded = this.expander.addTracks(
                                resFileList,
                                titleList,
                                descList,
                                typeList).build();
                        }
                    }
                }
                // Checked again after the build, since a main-thread cancel may reach the expander
                // during addTracks.
                if (this.expander != null &&
                    this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, id);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the loaded playlist before sharedPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(shared);
                	if(expanded != null) {
	                	Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		setSharedPlaylist(expanded);
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	                    broadcastManager.sendBroadcast(broadcastIntent);
                	}
	                // The save runs after the expanded broadcast, so the status moves from
	                // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
	                if (saveExpanded) {
	                    savePlaylist(expanded, expandedFileName);
	                }
                }
                else {
                    // Reached when resources were null or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String expandedFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the shared field holds at this moment; a null playlist ends in
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist, expandedFileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // ignore as already processed in onStartCommand()
            }
        }
    }

    /**
     * Uses the Playlist.Loader class to open and parse the playlist file, returning the
     * Playlist, or null if it is stale, cancelled or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        // Stored in the field rather than a local so a main-thread cancel or onDestroy can mark
        // this loader cancelled.
        this.playlistFile =  new Playlist.PlaylistLoader();

        if (this.playlistFile != null) {
            try {
                // Taken before the load, so time spent loading does not count toward the file's
                // age.
                long nowMillisecs = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                // A cancelled or failed load returns null without a status change; the cancelled
                // case is then caught by the caller's cancel check.
                if (this.playlistFile.isCancelled() ||
                	this.playlistFile.hasFailed()) {
                    return null;
                }
                // Example: with maxAge 86400000 and a file stamped 90000000 ms before now, the age
                // exceeds the limit and the status becomes STALE; a timestamp in the future gives
                // a negative age, which is also STALE.
                long ageMillisecs = nowMillisecs - this.playlistFile.timestamp;

                // A maxAge of 0 or below skips this check, so any timestamp is accepted.
                if (maxAgeMillisecs > 0 && (
                    ageMillisecs < 0 ||
                    ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // Only a fresh file is turned into a Playlist; a stale one leaves the result
                    // null.
                    playlist = this.playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Uses the Playlist.Loader class to save the playlist out to the given file.
     */
    private void savePlaylist(Playlist playlist, String expandedFileName) {
        // A null playlist and a null or empty filename each fail before any file is touched.
        if (playlist == null ||
            expandedFileName == null ||
            "".equals(expandedFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(expandedFileName, null);
            return;
        }
        // SAVING is set again here because the expand path calls this method directly.
        setStatus(PlaylistStatus.SAVING);
        // Replaces playlistFile; onDestroy skips cancelling while the status is SAVING, so a
        // service shutdown leaves this save alone.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, expandedFileName);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(expandedFileName);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(expandedFileName, null);
            }
        }
    }
    
    /**
     * The field feeds this instance's broadcasts, and the preference lets other components read
     * the status through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference(PREF_KEY_STATUS, status);
    }

    /**
     *  These Preference methods can be used to store the current State of this
     *  service and retrieve it in other components.
     */
    private void saveStatusPreference(String key, PlaylistStatus state) {
        final SharedPreferences pref = getSharedPreferences(
            PREF_NAME_PLAYLIST_MGR,
            Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, state.name());
                // commit writes synchronously, so the status is stored before the worker moves on.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string must be a PlaylistStatus
     * name, as setStatus writes it, or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = 
            ctx.getSharedPreferences(
                PREF_NAME_PLAYLIST_MGR,
                Context.MODE_PRIVATE);
        if (pref != null &&
            pref.contains(PREF_KEY_STATUS)) {
            value = PlaylistStatus.valueOf(pref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    /**
     * Methods for determining current state of this service that
     * can be called from other components.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        final PlaylistStatus value = getStatus(ctx);
        return (value == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus value = getStatus(ctx);
        return (value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus value = getStatus(ctx);
        return (value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Builds a load request with max age 0, so the file is used however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio533453_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must handle either being
     * absent.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Prefix for the action and broadcast names used in this class. */
    private static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Audio533453.PlaylistManager.";

    /**
     * Actions accepted by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Local broadcasts sent back with each outcome; BROADCAST_ERROR and
     * BROADCAST_PLAYLIST_NOT_LOADED carry EXTRA_STATUS naming the status at that moment.
     */
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_FILENAME is used in both
     * directions.
     */
    static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preference file and key written by setStatus and read by getStatus.
     */
    private static final String PREF_NAME_PLAYLIST_MGR = "com.zenririo.aluthsongslk.Audio533453.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    
    /**
     * Public so code outside the package can build the same action and broadcast names.
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
}
