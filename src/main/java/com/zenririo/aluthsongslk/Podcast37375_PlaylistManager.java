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
 * Manage a playlist (load/expand/save etc)
 * 
 * This service will manage a playlist: loading from file, expanding, 
 * saving to file etc.
 * 
 * We store the playlist we're managing in memory (in a static variable).
 * 
 * A loaded playlist is always stored as the current playlist, and an
 * expanded/saved playlist is always taken from the current playlist.
 */
public class Podcast37375_PlaylistManager extends IntentService {

	/**
	 * Actions supported by this service.
	 */
	final public static String ACTION_CANCEL = "com.zenririo.aluthsongslk.Podcast37375.PlaylistManager.action.CANCEL",
	                        ACTION_LOAD = "com.zenririo.aluthsongslk.Podcast37375.PlaylistManager.action.LOAD",
                            ACTION_EXPAND = "com.zenririo.aluthsongslk.Podcast37375.PlaylistManager.action.EXPAND",
                            ACTION_SAVE = "com.zenririo.aluthsongslk.Podcast37375.PlaylistManager.action.SAVE";
	
	/**
	 * Broadcasts supported by this service.
	 */
	final public static String BROADCAST_PLAYLIST_LOADED = "com.zenririo.aluthsongslk.Podcast37375.PlaylistManager.broadcast.PLAYLIST_LOADED",
	                        BROADCAST_PLAYLIST_EXPANDED = "com.zenririo.aluthsongslk.Podcast37375.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                            BROADCAST_PLAYLIST_SAVED = "com.zenririo.aluthsongslk.Podcast37375.PlaylistManager.broadcast.PLAYLIST_SAVED",
                            BROADCAST_PLAYLIST_NOT_LOADED = "com.zenririo.aluthsongslk.Podcast37375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                        	BROADCAST_ERROR = "com.zenririo.aluthsongslk.Podcast37375.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extraneous information supported by this service.
	 */
	final public static String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID",
	                        EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME",
                            EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID",
                            EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID",
                            EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";

    /**
     * The name of the preferences
     */
    private static String PREFS_NAME = "com.zenririo.aluthsongslk.Podcast37375.PlaylistManager";

	/**
	 * The constants used in preferences
	 */
	final public static String PREF_STATUS = "STATUS";
				
	/**
	 * This will hold an instance of playlistloader when we are loading
	 */
	volatile private Playlist.PlaylistLoader playlistLoader;

	/**
	 * This will hold an instance of playlistexpander when we are expanding
	 */
	volatile private Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * A reference to the local broadcast manager.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Our status.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set when a load/expand is cancelled.
	 */
	volatile private boolean cancelled;
	
	/**
	 * The currently loaded/expanded playlist.
	 */
	private static Playlist currentPlaylist;
		
	/**
	 * Constructor
	 */
    public Podcast37375_PlaylistManager() {
        // Names the worker thread. IntentService hands each intent to onHandleIntent on that one
        // thread, one at a time, in arrival order.
        super("Podcast37375_PlaylistManager");
    }

    /**
     * Set the currently loaded playlist.
     * 
     * @param pl the playlist to store.
     */
    static void setCurrentPlaylist(Playlist pl) {
    	// Kept static so the playlist outlives this service instance; IntentService stops itself
    	// once its queue is empty.
    	currentPlaylist = pl;
    }
    
    /**
     * Get the currently loaded playlist.
     * 
     * @return the stored Playlist, or null if none available.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * The service is being created.
     * 
     * Lets get a local broadcast manager so we can send local broadcast messages.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Clean up.
     */
    @Override
    public void onDestroy() {
    	// A save still in progress is left alone, so it is not marked cancelled when the service
    	// goes away.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null) {
        	if (playlistLoader.isPending() || playlistLoader.isRunning()) {
        		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        	}
    	}
        if (playlistExpander != null) {
        	if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        		playlistExpander.cancel();
        	}
        }
        super.onDestroy();
    }

	/**
	 * Handler for calls to us to start
	 * 
	 * We simply use this to look for 'cancel' intents
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread, while onHandleIntent runs on the worker thread. Handling
		// cancel here lets it reach a load or expand that is already running instead of waiting
		// behind it in the queue.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class clears this flag, so any later load or expand in this same
				// instance also reports cancellation.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() without a start id stops the service even if other start requests
				// have arrived. onDestroy then cancels whatever is still running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}
    
	/**
	 * We just launch and handle an intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Intent activityIntent;
			String playlistId;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	    // The default of 1000*60*60*24 = 86,400,000 ms is one day. It fits in an int
	    	    // before widening to long.
	    	    long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,1000*60*60*24);
	    	    Playlist pl = null;
	    	    if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
	    	    } else {
					// Loading runs synchronously on this thread, so cancellation can only be
					// checked once it returns.
					pl = loadPlaylist(filename, maxAgeMillisecs);
        	    	// Check for cancellation.
        	    	if (cancelled
        	    			|| (playlistLoader != null && playlistLoader.isCancelled())
        	    			|| (playlistExpander != null && playlistExpander.isCancelled())) {
        	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
        	    		broadcastError(filename, null);
        	    	} else if (pl != null) {
        	    		if (pl != null) {
            	    		activityIntent = new Intent();
            	    		activityIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            	    		activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	    		// Set the current playlist
            	    		setCurrentPlaylist(pl);
            	     		activityIntent.putExtra(EXTRA_FILENAME, filename);
            	     		activityIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            	    		broadcaster.sendBroadcast(activityIntent);
            	    	}
        	    	} else {
        	    		// Broadcast that playlist could not be loaded.
        	    		activityIntent = new Intent();
        	    		activityIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        	    		activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    			// pl is null here, so status is STALE, NOT_FOUND or ERROR_LOADING. It is
    	    			// still LOADING if the loader reported failure without throwing.
    	    			activityIntent.putExtra(EXTRA_STATUS, status.name());
        	    		activityIntent.putExtra(EXTRA_FILENAME, filename);
        	    		broadcaster.sendBroadcast(activityIntent);
        	    	}
	    	    }
			} else if (ACTION_EXPAND.equals(action)) {
	    	    setStatus(PlaylistStatus.EXPANDING);
	    	    Playlist pl,pl2;
	    	    Resources res;
	    	    // Expansion always starts from the static current playlist, so a load or
	    	    // setCurrentPlaylist must come first.
	    	    pl = currentPlaylist;
	    	    if (pl == null) {
	    	    	// Send an error
	    	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    	    	broadcastError(null, null);
	    	    } else {
	    	    	// Extract other info from the intent
	    	    	playlistId = pl.id;
	    	    	// Callers must supply all four array ids. The default 0 is not a valid
	    	    	// resource id for getStringArray.
	    	    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	  		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	  		// A null filename gets past this test, but savePlaylist then reports
	    	  		// ERROR_SAVING.
	    	  		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
	    	    	// Clear pl
	    	    	pl2 = null;
		    	    // Only start expanding if we haven't been cancelled...
		    	    if (cancelled) {
		    	    	// Send an error
		    	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	    	broadcastError(null, pl.id);
		    	    	return;
		    	    } else if (pl != null && (res = this.getResources()) != null) {
			    	    // Construct a playlistexpander
			    	    playlistExpander = new Playlist.PlaylistExpander(pl.id,pl.title);
					    // Make sure that we have been constructed...
					    if (playlistExpander != null) {
					    	// Expand the playlist
							String[] filesArray = res.getStringArray(filesResId),
			    	    			titlesArray = res.getStringArray(titlesResId),
			    	    			descriptionsArray = res.getStringArray(descriptionsResId),
			    	    			trackTypesArray = res.getStringArray(trackTypesResId);
							playlistExpander.description = pl.description;
							playlistExpander.imageUrl = pl.imageUrl;
							playlistExpander.link = pl.link;
							playlistExpander.author = pl.author;
							playlistExpander.origin = pl.origin;
							playlistExpander.ownerClassName = pl.ownerClassName;
							playlistExpander.episodeClassName = pl.episodeClassName;
					    	pl2 = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray,trackTypesArray).build();
					    }
		    	    }
		    	    // Check for cancellation...
		    	    if (playlistExpander != null && playlistExpander.isCancelled()) {
    					// Cancelled
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
    				} else if (pl2 != null) {
        	    		// Set the status
    					setStatus(PlaylistStatus.EXPANDED);
    					AudioService.onPlaylistExpanded(pl);
	    	    		if (pl2 != null) {
	    	    			// Broadcast that the playlist has been expanded.
        	    	    	activityIntent = new Intent();
        	    	    	activityIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	    			activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	    		// Set before sending, so receivers of the broadcast read the expanded
		    	    		// playlist.
		    	    		setCurrentPlaylist(pl2);
        	    	    	activityIntent.putExtra(EXTRA_PLAYLIST_ID, pl2.id);
        	    			broadcaster.sendBroadcast(activityIntent);
        	    		}
		    	    	// Check if we need to save the playlist.
		    	    	if (saveAfterExpanding) {
		    	    		// This moves status from EXPANDED to SAVING and then SAVED or
		    	    		// ERROR_SAVING.
		    	    		savePlaylist(pl2, filename);
			    	    }
    				} else {
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, playlistId);
    				}
	    	    }
	        } else if (ACTION_SAVE.equals(action)) {
	    	    setStatus(PlaylistStatus.SAVING);
	    	    // Saves whatever is current. A null playlist or empty filename gives ERROR_SAVING
	    	    // and an error broadcast.
	    	    final Playlist pl = currentPlaylist;
	    	    final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	    // Save the current playlist.
	    	    savePlaylist(pl, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancelling is handled in onStartCommand.
	        }
		}
	}

	/**
	 * Load a playlist from a file.
	 * 
	 * @param filename the name of the file to load the playlist from.
	 * @param maxAgeMillisecs longer than this and the file is declared 'stale' and we do not load it.
	 * 
	 * @return the loaded playlist, or null if unable to load.
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist pl = null;
    	// Kept in a field so onStartCommand and onDestroy can mark it cancelled from another
    	// thread.
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
	    	try {
	    		// Taken before loading, so the time spent loading does not count toward the file's
	    		// age.
	    		long now = System.currentTimeMillis();
	    		playlistLoader.load(this, filename);
	    		// A cancelled or failed load returns null and leaves status at LOADING.
	    		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
		    		// Check the age of the loaded playlist to ensure we
		    		// don't load a stale version...
		    		long age = now - playlistLoader.timestamp;
		    		// && binds tighter than ||. A max age of 0 or less skips the check, and a
		    		// negative age counts as stale. Example: a max of 86,400,000 and a timestamp
		    		// 7,200,000 ms old is fresh.
		    		if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs ) {
		    			pl = playlistLoader.getPlaylist(this);
		        		setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
		    		} else {
		    	        // Set the status (but we won't return an error)
		        		setStatus(PlaylistStatus.STALE);
		    		}
	    		}
		 	} catch (FileNotFoundException e) {
		        // Set status (but we won't return an error)
		 		setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND.
				e.printStackTrace();
		        // Set status and return an error
		 		setStatus(PlaylistStatus.ERROR_LOADING);
		    }
    	}
    	return pl;
    }
    
    /**
     * Save a playlist to a specified file.
     * 
     * @param pl the playlist to save.
     * @param filename the file to save to.
     */
	private void savePlaylist(Playlist pl, String filename) {
    	if (pl == null || filename == null || "".equals(filename)) {
    		// Send an error
    		setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename,null);
    	} else {
			setStatus(PlaylistStatus.SAVING);
    		// Reuses the loader field, so a cancel during a save marks this saver cancelled;
    		// onDestroy does not while status is SAVING.
    		playlistLoader = new Playlist.PlaylistLoader(pl);
    		if (playlistLoader != null) {
		    	try {
					playlistLoader.save(this, filename);
		    		setStatus(PlaylistStatus.SAVED);
					// Send broadcast
	    	    	broadcastSaved(filename);
			 	} catch (IOException e) {
					e.printStackTrace();
			        // Set the status and return an error
			 		setStatus(PlaylistStatus.ERROR_SAVING);
			 		broadcastError(filename,null);
			    }
			}
    	}
    }
    
    /**
     * Set the current status.
     * 
     * @param status the status to set.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// Persisted so the static status checks work from other components and after this service
    	// has stopped. commit() writes synchronously.
    	writeStatusPref(PREF_STATUS,status);
    }
    
    /**
     * Write a status value into the prefs, with the specified key.
     * 
     * @param key the key to write to.
     * @param status the status to write.
     */
    private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
		    	editor.commit();
			}
		}
    }
    
    /**
     * Extract a status from the prefs and return it.
     * 
     * @return the status stored in the prefs.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			 if (prefs.contains(PREF_STATUS)) {
				 // valueOf throws IllegalArgumentException for a name that is not a constant, so
				 // renaming a PlaylistStatus constant breaks any stored value.
				 rc = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			 }
		}
    	return rc;
    }
           
    /**
     * Determine if a play list has been loaded and is currently being expanded.
     * 
     * @return true if expanding
     */
    static boolean isExpanding(ContextWrapper ctx) {
    	// Reflects the last status written, not whether expanding is actually running.
    	return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine if a play list is currently being loaded or expanded.
     * 
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine if a play list is being saved or is currently being expanded.
     * 
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience method for creating the 'load' intent.
     * 
     * @param ctx the context using this method.
     * @param filename the filename to load.
     * @return the created intent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
    	Intent intent = new Intent(Podcast37375_PlaylistManager.ACTION_LOAD,
				null, ctx, Podcast37375_PlaylistManager.class);

		// Extract info
		intent.putExtra(
				Podcast37375_PlaylistManager.EXTRA_FILENAME,
				filename);
		// Set the maxagemillsecs to 0 so we won't bother checking
		// for 'staleness'
		intent.putExtra(
				Podcast37375_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
    }
    
    /**
     * Send a broadcast for successful saving
     * 
     * @param filename the name of the file that we saved.
     */
    private void broadcastSaved(String filename) {
		Intent activityIntent = new Intent();
		activityIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
 		activityIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(activityIntent);
    }
    
    /**
     * Send a broadcast for an error (loading, saving or expanding).
     */
    private void broadcastError(String filename,String playlistId) {
		Intent activityIntent = new Intent();
		activityIntent.setAction(BROADCAST_ERROR);
		activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set status before calling, so receivers get the specific error or cancel state.
		activityIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
	 		activityIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			activityIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(activityIntent);
    }
    
    /**
     * Return the name of the prefs followed by a dot.
     */
    public static String getPrefsName() {
    	// Example result: "com.zenririo.aluthsongslk.Podcast37375.PlaylistManager.", usable as
    	// a key prefix.
    	return PREFS_NAME + ".";
    }

}
