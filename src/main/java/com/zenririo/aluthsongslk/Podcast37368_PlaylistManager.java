/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a LocalBroadcastManager intent and records a PlaylistStatus in
 * private SharedPreferences, which the static helpers read back. A load reads a file through a
 * Playlist.PlaylistLoader, rejects it if it is older than a max age, and stores it in the static
 * currentPlaylist. An expand takes that playlist, adds tracks from four string-array resources
 * through a Playlist.PlaylistExpander, replaces currentPlaylist and may save it, so it needs an
 * earlier load or setCurrentPlaylist. A cancel intent is caught in onStartCommand on the main
 * thread and flags whichever loader or expander is running.
 */
package com.zenririo.aluthsongslk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Handles asynchronous load, expand and save requests for Playlist objects.
 * When an expand request completes, the expanded Playlist can optionally be saved
 * to disk.
 * 
 * Playlist loads can be initiated by calling the startService method for this
 * service with the action intent com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.action.LOAD.
 * 
 * Playlist expansions can be initiated with calls to startService with the action
 * intent com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.action.EXPAND.
 * 
 *  Either a load or expand request can be cancelled while it's in progress by calling
 *  startService with the action  intent com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.action.CANCEL.
 *  
 *  The service broadcasts its progress using LocalBroadcastManager:
 *  	- com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.broadcast.PLAYLIST_LOADED indicates that a load has completed.
 *  	- com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED indicates that a load did not produce a playlist.
 *  	- com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.broadcast.PLAYLIST_EXPANDED indicates that an expand has completed.
 *  	- com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.broadcast.PLAYLIST_SAVED indicates that a save has completed.
 *  - com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.broadcast.ERROR indicates that an error occurred.
 */
public class Podcast37368_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate and used by every broadcast helper, so intents can only be handled
     * after onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel an expansion in progress.
     */
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Holds the loader for the latest load, or the wrapper made for the latest save, so onDestroy
     * and cancel act on whichever of these ran last.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Static, so it is shared with the static accessors and with later service instances in the
     * same process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the value that setStatus writes to preferences; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and checked by the worker before and after a load or an
     * expansion.
     */
    private volatile boolean cancelRequested;
    
    public Podcast37368_PlaylistManager() {
        super("Podcast37368_PlaylistManager");
    }
    
    // An action intent that indicates a playlist load request
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    // Extra data key for a filename
    public static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
    /**
     * A long value; zero or a negative value turns the age check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // An action intent that indicates a playlist expand request
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    // Extra data key for a string array resource id
    static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
    /**
     * All four resource ids are read with a default of 0 when absent.
     */
    static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
    
    // Extra data key for an indication that the expanded playlist should be saved
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // An action intent that indicates a playlist save request
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // An action intent that indicates a cancel request
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    /**
     * Name of the SharedPreferences file whose "STATUS" key holds the last PlaylistStatus name.
     */
    private static final String PREFS_NAME = "com.zenririo.aluthsongslk.Podcast37368.PlaylistManager";
    
    // Intent actions for broadcasting events
    // Indicates playlist load has completed
    public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent with the filename and the status name that explains why no playlist was produced.
     */
    public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // Indicates playlist expand has completed
    public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // Indicates playlist has been saved
    public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Indicates an error occurred
    public static final String ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Playlist id extra on loaded, expanded and error broadcasts; the status extra carries a
     * PlaylistStatus name.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Obtained once per service instance; the broadcast helpers below rely on it not being
    	// null.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Cancel an unfinished load unless a save is in progress,
    	// and cancel any unfinished expansion
    	if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null)) {
    		if (this.playlistStore.isPending() || this.playlistStore.isRunning()) {
    			this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    	}
    	if ((this.builder != null) && (this.builder.isPending() || this.builder.isRunning())) {
    		this.builder.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
    	// effect at once rather than waiting behind the load or expand it targets.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
    		this.cancelRequested = true;
    		if (this.playlistStore != null) {
    			this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    		if (this.builder != null) {
       			this.builder.cancel();
     		}
    		stopSelf();
   		}
    	// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
  
    
    @Override
    protected void onHandleIntent(Intent intent) {

    	// Guards against a null intent, for which there is no action to read.
    	if (intent == null) { 
    		return;
    	}
    	
    	final String action = intent.getAction();

    	if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Defaults to one day
    		final long maxStaleness = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    		if ((filename == null) || "".equals(filename)) {
    			this.setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		// Blocks this worker thread until the loader returns.
    		Playlist playlist = this.loadPlaylist(filename, maxStaleness);
    		// If the playlist was cancelled, broadcast an error message
    		if (this.cancelRequested || 
    				((this.playlistStore != null) && this.playlistStore.isCancelled())	||
    				((this.builder != null) && this.builder.isCancelled())) {
    			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    		} else if (playlist != null) { 
    			// If the playlist was loaded successfully,
    			// broadcast this fact
    			if (playlist != null) {
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(PLAYLIST_LOADED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// currentPlaylist changes only when a load succeeds.
    				currentPlaylist = playlist;
    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    				broadcastManager.sendBroadcast(broadcastIntent);
    			}
    		} else {
    			// If the playlist could not be loaded,
    			// broadcast this fact along with the current status.
    			Intent intentPlaylistNotLoaded = new Intent();
    			intentPlaylistNotLoaded.setAction(PLAYLIST_NOT_LOADED);
    			intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
    			// The status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, tells
    			// receivers why the load failed.
    			intentPlaylistNotLoaded.putExtra(EXTRA_PLAYLIST_STATUS, this.status.name());
    			intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
   				this.broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
    		}
    	} else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local, so a concurrent setCurrentPlaylist does not change the
			// playlist this expansion works on.
			Playlist unexpandedPlaylist = currentPlaylist;
			if (unexpandedPlaylist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = unexpandedPlaylist.id;
			// Each id is passed to getStringArray below, so each must name a string-array
			// resource.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null filename passes this test and
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean saveExpandedPlaylist =  !"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			// A cancel that arrived before the expansion started stops it here, before any
			// resources are read.
			boolean cancelled = this.cancelRequested;
			if (cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
				broadcastError(null, unexpandedPlaylist.id);
				return;
			} else if ((unexpandedPlaylist != null) &&
						(this.getResources() != null)) {
    			// Stored in the field before tracks are added, so a cancel from onStartCommand can
    			// reach it while addTracks or build runs.
    			this.builder = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
    			if (this.builder != null) {
    				String [] files = this.getResources().getStringArray(filesResId);
    				String [] titles = this.getResources().getStringArray(titlesResId);
    				String [] descriptions = this.getResources().getStringArray(descResId);
    				String [] types = this.getResources().getStringArray(typesResId); 
    				// Copies the metadata the expander's constructor does not take, so the
    				// expanded playlist keeps it; id and title come through the constructor.
    				this.builder.author = unexpandedPlaylist.author;
    				this.builder.description = unexpandedPlaylist.description;
    				this.builder.category = unexpandedPlaylist.category;
    				this.builder.imageUrl = unexpandedPlaylist.imageUrl;
    				this.builder.origin = unexpandedPlaylist.origin;
    				this.builder.ownerClassName = unexpandedPlaylist.ownerClassName;
    				this.builder.episodeClassName = unexpandedPlaylist.episodeClassName;
    				// The four arrays are passed in the same order, so they must line up index by
    				// index for each track.
    				expandedPlaylist = this.builder.addTracks(files, titles, descriptions, types).build();
    			}
			} 
			// A cancel during addTracks or build takes precedence over any playlist it returned.
			if ((this.builder != null) && this.builder.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the unexpanded playlist, and this happens before
				// currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(unexpandedPlaylist);
				if (expandedPlaylist != null) {
					// Broadcast an EXPANDED message.
					Intent intentPlaylistExpanded = new Intent();
					intentPlaylistExpanded.setAction(PLAYLIST_EXPANDED);
					intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					this.broadcastManager.sendBroadcast(intentPlaylistExpanded);
				}
				// Runs on the same worker thread, so the status moves from EXPANDED to SAVING and
				// then to SAVED or ERROR_SAVING, and PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
				if (saveExpandedPlaylist) {
					this.savePlaylist(expandedPlaylist, filename);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
    	} else if (ACTION_SAVE.equals(action)) {
    		// Save the current playlist
    		this.setStatus(PlaylistStatus.SAVING);
    		// Saves whatever currentPlaylist holds now; a null playlist or a missing filename ends
    		// in ERROR_SAVING.
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		Playlist playlist = currentPlaylist;
			this.savePlaylist(playlist, filename);
    	} else if (ACTION_CANCEL.equals(action)) {
    		// Cancellation is handled in onStartCommand
    	}
	}

    /**
     * Returns null when the load is cancelled, fails, finds no file, raises an IOException or
     * finds the file stale, with the status set to match; otherwise it returns the playlist and
     * sets FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxStaleness) {

    	Playlist playlist = null;
    	this.playlistStore = new Playlist.PlaylistLoader();
    	if (this.playlistStore != null) {
    		try {
    			// Taken before the load, so the time spent reading is not counted toward the
    			// file's age.
    			long now = System.currentTimeMillis();
    			this.playlistStore.load(this, filename);
    			if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
    				// With maxStaleness 86400000 and a timestamp 90000000 ms before now, fileAge
    				// is 90000000, which exceeds the limit, so the result is STALE and null. A
    				// timestamp in the future gives a negative age and is also rejected.
    				long fileAge = now - this.playlistStore.timestamp;
    				// Do not accept the loaded playlist if it's stale
    				if ((maxStaleness > 0) && ((fileAge < 0) || (fileAge > maxStaleness))) {
    					this.setStatus(PlaylistStatus.STALE);
    				} else {
    					playlist = this.playlistStore.getPlaylist(this);
    					this.setStatus(PlaylistStatus.FRESH);
    					// AudioService is told only about fresh playlists.
    					AudioService.onPlaylistLoaded(playlist);
    				}
    			}
    		} catch (final FileNotFoundException e) {
    			// Checked before IOException because FileNotFoundException is its subclass; a
    			// missing file gets its own status.
    			this.setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (final IOException e) {
    			e.printStackTrace();
    			this.setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}

    	return playlist;
    }
 
	/**
	 * Reports either SAVED with a PLAYLIST_SAVED broadcast or ERROR_SAVING with an error
	 * broadcast, except when the loader wrapper is null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Replaces the field, so onDestroy sees this wrapper together with the SAVING status and
		// leaves it running.
		this.playlistStore = new Playlist.PlaylistLoader(playlist);
		if (this.playlistStore == null) {
			return;
		}
		boolean saved = false;
		try { 
			this.playlistStore.save(this, filename);
			// Reached only if save returns without throwing; an IOException skips it and leaves
			// saved false.
			this.setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			saved = true;
		} catch (final IOException e) {
			e.printStackTrace();
		} 
		if (!saved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /**
     * Every status change goes through here, so the field and the stored value stay the same.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	
    	this.status = newStatus;
    	this.putStatus("STATUS", newStatus);
    }
    
	private void putStatus(String key, PlaylistStatus status) {
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null) return;
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) return;
	    editor.putString(key, status.name());
	    // commit writes synchronously, so a readStatus call made after setStatus returns sees the
	    // new value.
	    editor.commit();
		
	}

    /**
     * Lets other components check the service's state without binding to it; returns UNKNOWN if no
     * status was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (settings == null || !settings.contains("STATUS")) {
    		return status;
    	}
    	return PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Gives expand and save requests a playlist without a load; the value is shared by every
     * instance of the service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	
    	Podcast37368_PlaylistManager.currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return Podcast37368_PlaylistManager.currentPlaylist;
    }

    /**
     * Based on the stored status, so it still reports EXPANDING if the process stopped partway
     * through an expansion.
     */
    static boolean isExpanding(ContextWrapper context) {
    	
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    
    /**
     * True only for LOADING or EXPANDING; the terminal statuses such as FRESH or ERROR_LOADING
     * return false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING) ||
    			(status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * True only for SAVING or EXPANDING, the states in which currentPlaylist may still be replaced
     * or written.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	
    	PlaylistStatus status = readStatus(context);
     	return (status == PlaylistStatus.SAVING) ||
     			(status == PlaylistStatus.EXPANDING);
     }
   
    /**
     * Builds an explicit intent for this service; pass it to startService to queue a load.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	
    	// A max age of zero accepts a playlist of any age
    	final long maxStaleness = 0L;
    	Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37368_PlaylistManager.class);
    	intent.putExtra(Podcast37368_PlaylistManager.EXTRA_FILENAME, filename);
    	intent.putExtra(Podcast37368_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxStaleness);
    	return intent;
    }
    
    private void broadcastSaved(String filename) {
    	
    	Intent intent = new Intent();
    	intent.setAction(PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
       	
    }
    
    /**
     * The status name lets receivers of the single ERROR action tell a cancel from a failure; the
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	
    	Intent intent = new Intent();
    	intent.setAction(ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_PLAYLIST_STATUS, this.status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Can be used in the static field initializers above because it reads no field.
	 */
	public static String getActionPrefix() {
		return "com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.";
	}
}
