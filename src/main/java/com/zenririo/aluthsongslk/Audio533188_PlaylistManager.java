/*
 * An Android IntentService that loads, expands and saves playlists on its worker thread and
 * reports each outcome through in-process local broadcasts. Clients start it with LOAD, EXPAND,
 * SAVE or CANCEL intents. onHandleIntent handles the first three in queue order, while CANCEL is
 * caught in onStartCommand on the main thread so it can flag the running loader or expander at
 * once. The loaded or expanded playlist is kept in a static field, and broadcasts carry only its
 * id and file name. Every status change is also written to SharedPreferences, so the static
 * helpers can read the status from any context.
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

public class Audio533188_PlaylistManager extends IntentService {
    static private final String TAG = Audio533188_PlaylistManager.class.getSimpleName();
    
    /**
     * SharedPreferences file that holds the last status under STATUS_KEY; setStatus writes it and
     * getStatus reads it.
     */
    static private final String PREFS_NAME = "com.zenririo.aluthsongslk.Audio533188.PlaylistManager";
    
    static private final String STATUS_KEY = "STATUS";

    static private final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Audio533188.PlaylistManager.";

    static private final String ACTION_LOAD = "com.zenririo.aluthsongslk.Audio533188.PlaylistManager.action.LOAD";
    static private final String ACTION_EXPAND = "com.zenririo.aluthsongslk.Audio533188.PlaylistManager.action.EXPAND";
    static private final String ACTION_SAVE = "com.zenririo.aluthsongslk.Audio533188.PlaylistManager.action.SAVE";
    static private final String ACTION_CANCEL = "com.zenririo.aluthsongslk.Audio533188.PlaylistManager.action.CANCEL";

    static private final String BROADCAST_PLAYLIST_LOADED = "com.zenririo.aluthsongslk.Audio533188.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static private final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenririo.aluthsongslk.Audio533188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static private final String BROADCAST_PLAYLIST_EXPANDED = "com.zenririo.aluthsongslk.Audio533188.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static private final String BROADCAST_PLAYLIST_SAVED = "com.zenririo.aluthsongslk.Audio533188.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static private final String BROADCAST_ERROR = "com.zenririo.aluthsongslk.Audio533188.PlaylistManager.broadcast.ERROR";

    static private final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
    static private final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static private final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
    static private final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
    static private final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    static private final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

    /**
     * Written on the worker thread and read on the main thread by onDestroy, hence volatile.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static and shared across the process; a successful LOAD or EXPAND replaces it, and EXPAND
     * and SAVE read it. Receivers get only the id in the broadcast, so they fetch the playlist
     * itself through getCurrentPlaylist.
     */
    static private Playlist currentPlaylist = null;

    /**
     * Set on the worker thread and cancelled from the main thread; savePlaylist also reuses the
     * loader field.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander builder = null;
    /**
     * Only onStartCommand sets this, and only to true, so any LOAD or EXPAND handled afterwards by
     * the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    static public String getActionPrefix() {
	return ACTION_PREFIX;
    }

    public Audio533188_PlaylistManager() {
	super(TAG);
    }

    static void setCurrentPlaylist(Playlist pl) {
	currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
	super.onCreate();
	
	// All broadcasts go through this manager, so they reach only receivers in this process;
	// onCreate runs before any onHandleIntent, so it is set before first use.
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    // called when a client stops the service, in which case we should
    // abort any loading or expanding
    // we don't want to cancel saving though
    @Override
    public void onDestroy() {
	// The loader is skipped while saving because savePlaylist puts its save loader in the same
	// field; the expander is cancelled whatever the status.
	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
	    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	if ((builder != null) && (builder.isPending() || builder.isRunning()))
	    builder.cancel();
	super.onDestroy();
    }    

    // simply handle cancel requests
    // currently this is the only action that is processed (directly)
    // by this service; others get sent on to the IntentService
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// This runs on the main thread, so a cancel takes effect while the worker is still busy. The
	// intent is still passed to super, which queues it, and onHandleIntent then ignores it.
	if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
	    cancelled = true;

	    if (loader != null)
		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    if (builder != null)
		builder.cancel();
	    
	    stopSelf();
	}
	
	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    final String action = intent.getAction();
	    if (ACTION_LOAD.equals(action)) {
		// load
		setStatus(PlaylistStatus.LOADING);
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// Defaults to one day when the extra is absent; createLoadIntent passes 0, which turns the
		// age check off in loadPlaylist.
		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
		if ((fileName != null) && (!"".equals(fileName))) {
		    Playlist pl = loadPlaylist(fileName, maxAgeMillis);
		    // Any cancel flag takes priority over the result, even one left on an expander from an
		    // earlier EXPAND.
		    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((builder != null) && (builder.isCancelled()))) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(fileName, null);
		    } else if (pl != null) { 
			// broadcast successful load
			if (pl != null) {
			    Intent sendIntent = new Intent();
			    sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    // pushing the playlist with the intent is a pain be cause it
			    // must be serializable so instead we just push the id
			    currentPlaylist = pl;
			    sendIntent.putExtra(EXTRA_FILENAME, fileName);
			    sendIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			    broadcastManager.sendBroadcast(sendIntent);
			}
		    } else {
			// The status sent here says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
			// It stays LOADING when the loader reported failure without throwing.
			Intent sendIntent = new Intent();
			sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
			sendIntent.putExtra(EXTRA_STATUS, status.name());
			sendIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(sendIntent);
		    }
		} else {
		    // Reached when the file name extra is missing or empty.
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(fileName, null);
		}
	    } else if (ACTION_EXPAND.equals(action)) {
		// expand		
		setStatus(PlaylistStatus.EXPANDING); // update and persist status
		Playlist pl = currentPlaylist;
		if (pl != null) {
		    String playlistId = pl.id;
		    // Resource ids default to 0; the four string arrays are looked up by these ids.
		    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    int descrsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    String fileName = intent.getStringExtra(EXTRA_FILENAME);
		    // A missing file name passes the empty test; savePlaylist then rejects it and reports
		    // ERROR_SAVING.
		    boolean save = (!"".equals(fileName)) &&
			(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		    
		    Playlist expanded = null;
		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, pl.id);
			return;
		    } else if (pl != null) {
			Resources res = getResources();
			if (res != null) {
			    // The expander starts from the current playlist's id and title and copies its
			    // metadata. addTracks then appends the tracks from the four arrays before build
			    // produces the expanded playlist.
			    builder = new Playlist.PlaylistExpander(pl.id, pl.title);
			    if (builder != null) {
				String[] files = res.getStringArray(filesId);
				String[] titles = res.getStringArray(titlesId);
				String[] descrs = res.getStringArray(descrsId);
				String[] trackTypes = res.getStringArray(trackTypesId);

				builder.author  = pl.author;
				builder.description = pl.description;
				builder.description = pl.description;
				builder.imageUrl = pl.imageUrl;
				builder.origin = pl.origin;
				builder.ownerClassName = pl.ownerClassName;
				builder.episodeClassName = pl.episodeClassName;

				expanded = builder.addTracks(files, titles, descrs, trackTypes).build();
			    }
			}
		    }
		    
		    // Cancellation is checked before the result, so a cancelled expansion is never
		    // published even if build returned a playlist.
		    if ((builder != null) && (builder.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		    } else if (expanded != null) { 
			setStatus(PlaylistStatus.EXPANDED);
			
			// AudioService receives the playlist as it was before expansion, before
			// currentPlaylist is replaced below.
			AudioService.onPlaylistExpanded(pl);
			
			// broadcast successful build
			if (expanded != null) {
			    Intent sendIntent = new Intent();
			    sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    // pushing the playlist with the intent is a pain be cause it
			    // must be serializable so instead we just push the id
			    currentPlaylist = expanded;
			    sendIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			    broadcastManager.sendBroadcast(sendIntent);
			}
			
			// Saving comes after the EXPANDED broadcast, so a failed save sets ERROR_SAVING and
			// broadcasts an error after success was already announced.
			if (save)
			    savePlaylist(expanded, fileName);
		    } else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    } else if (ACTION_SAVE.equals(action)) {
		// save
		setStatus(PlaylistStatus.SAVING);
		// Saves whatever playlist is current at that moment, which may be null; savePlaylist then
		// reports ERROR_SAVING.
		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    } else if (ACTION_CANCEL.equals(action)) {
		// cancel requests are handled in onStartCommand
	    }
	}
    }

    /**
     * Returns a playlist only when it was read and is fresh; every other path returns null and
     * leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
	loader = new Playlist.PlaylistLoader();
	Playlist pl = null;
	if (loader != null) {
	    try {
		// The time is taken before reading, so age is measured from when the request started.
		long now = System.currentTimeMillis();		
		loader.load(this, fileName); // read it
		if (loader.isCancelled()) {
		    // cancelled
		} else if (loader.hasFailed()) {
		    // failed to read
		} else {
		    long playlistAge = now - loader.timestamp;
		    // A limit of 0 or less turns the check off, and a timestamp in the future counts as
		    // stale. Example: with the one-day limit of 86400000 and a file written two days ago,
		    // the age is 172800000, which exceeds the limit, so the status becomes STALE.
		    if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
			setStatus(PlaylistStatus.STALE);
		    } else {
			pl = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(pl);
		    }
		}
	    } catch (FileNotFoundException e) {
		setStatus(PlaylistStatus.NOT_FOUND);
		pl = null;
	    } catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
		pl = null;
	    }
	}
	
	return pl;
    }

    /**
     * Wraps the playlist in a loader to write it. Status stays SAVING during the write, so
     * onDestroy leaves that loader alone. Every path that does not reach saved = true ends in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist pl, String fileName) {
	boolean saved = false;
	if ((pl != null) && (fileName != null) && (!"".equals(fileName))) {
	    setStatus(PlaylistStatus.SAVING);
	    loader = new Playlist.PlaylistLoader(pl);
	    if (loader == null)
		return;
	    try {
		loader.save(this, fileName);
		saved = true;
		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(fileName);
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
	if (!saved) {	
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(fileName, null);
	}
    }

    /**
     * Keeps the in-memory field and the stored copy in step; commit writes synchronously, so the
     * static getters read the new value at once.
     */
    private void setStatus(PlaylistStatus status) {
	this.status = status;
	persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	if (settings != null) {
	    SharedPreferences.Editor se = settings.edit();
	    if (se != null) {
		se.putString(key, status.name());
		se.commit();
	    }
	}
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	if ((settings != null) && settings.contains(STATUS_KEY))
	    status = PlaylistStatus.valueOf(settings
		    .getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	    
	return status;
    }

    static boolean isExpanding(ContextWrapper context) {
	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return (status == PlaylistStatus.LOADING) ||
	    (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = getStatus(context);
	return (status == PlaylistStatus.SAVING) ||
	    (status == PlaylistStatus.EXPANDING);
    }

    // static create an intent
    static Intent createLoadIntent(Context context, String playlistFileName) {
	// An explicit intent aimed at this service; the age limit of 0 makes loadPlaylist accept a
	// playlist of any age.
	Intent intent = new Intent(ACTION_LOAD, null, context, Audio533188_PlaylistManager.class); // intent
	intent.putExtra(EXTRA_FILENAME, playlistFileName); // filename
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
	return intent;
    }
    
    // broadcast stuff
    private void broadcastPlaylistSaved(String fileName) {
	Intent sendIntent = new Intent();
	sendIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
	sendIntent.putExtra(EXTRA_FILENAME, fileName);
	broadcastManager.sendBroadcast(sendIntent);
    }
    
    /**
     * The current status name goes with every error, so receivers can tell a cancel from a
     * failure; file name and id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
	Intent sendIntent = new Intent();
	sendIntent.setAction(BROADCAST_ERROR);
	sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
	sendIntent.putExtra(EXTRA_STATUS, status.name());
	if (fileName != null)
	    sendIntent.putExtra(EXTRA_FILENAME, fileName);
	if (playlistId != null)		
	    sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	broadcastManager.sendBroadcast(sendIntent);    
    }
    
}
