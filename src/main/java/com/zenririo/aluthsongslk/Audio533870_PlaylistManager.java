/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, one queued intent at a
 * time. ACTION_CANCEL is intercepted in onStartCommand on the main thread, where it flags the live
 * loader or expander so the worker stops early. Outcomes reach listeners through
 * LocalBroadcastManager. Each stage records a PlaylistStatus both in the volatile field and in a
 * private SharedPreferences file, which the static helpers read back from other components. A
 * successful load or expand leaves its result in the static currentPlaylist, so a later expand or
 * save acts on whatever is stored there.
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

public class Audio533870_PlaylistManager extends IntentService {

	
	// Custom package-specific actions for the intents that we handle:
	private static final String ACTION_LOAD = "com.zenririo.aluthsongslk.Audio533870.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zenririo.aluthsongslk.Audio533870.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zenririo.aluthsongslk.Audio533870.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zenririo.aluthsongslk.Audio533870.PlaylistManager.action.CANCEL";

	// Custom broadcast actions for the intents that we send:
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.zenririo.aluthsongslk.Audio533870.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends without a playlist and without cancellation. Its EXTRA_STATUS lets
	 * receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.zenririo.aluthsongslk.Audio533870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.zenririo.aluthsongslk.Audio533870.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.zenririo.aluthsongslk.Audio533870.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Used for bad parameters, cancellation and failed expands or saves. The filename and playlist
	 * id extras are added only when non-null.
	 */
	private static final String BROADCAST_ACTION_ERROR = "com.zenririo.aluthsongslk.Audio533870.PlaylistManager.broadcast.ERROR";

	// Intent parameters names:
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The four resource-id extras name string-array resources read during ACTION_EXPAND.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Saving after an expand happens only when this flag is true and the filename is not the empty
	 * string. A null filename passes that test, but savePlaylist then rejects it and reports
	 * ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Shared preferences keys:
	private static final String KEY_STATUS = "STATUS";

	// Extra data (not a parameter) names:
	public static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
	
	// Name of the SharedPreferences file holding the status:
	private static final String PREFS_NAME = "com.zenririo.aluthsongslk.Audio533870.PlaylistManager";

	
	// Local object-level fields used to track status:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These three fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	// Playlist shared with other classes of the package:
	private static Playlist currentPlaylist;
	/**
	 * The static field is not synchronized. It is replaced by a successful load or expand, or by
	 * package callers through this setter.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio533870_PlaylistManager.currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() { return currentPlaylist; }


    public Audio533870_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audio533870_PlaylistManager");
    }

    // Broadcast manager in use by this class:
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Get instance of broadcast manager in use by context:
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	
		// savePlaylist also stores its writer in this.loader, so cancelling the loader during
		// SAVING would hit the save. The SAVING check leaves an in-progress save to finish.
		if (this.status != PlaylistStatus.SAVING) { 
			
			// Stop loading as soon as possible, unless in
			// the middle of saving:
			if (this.loader != null && (
					this.loader.isPending() ||
					this.loader.isRunning())) {
				this.loader.state =
					Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
	    
		// Always stop expanding as soon as possible:
		if (this.expander != null && (
				this.expander.isPending() ||
				this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	if (intent != null) {
    		final String action = intent.getAction();
    		
    		// Cancel is handled here because onHandleIntent runs queued intents one after another.
    		// A cancel waiting behind a long load would only be seen once that load had finished.
    		// The cancel intent is still queued below, and onHandleIntent ignores it.
    		if (ACTION_CANCEL.equals(action)) {
    			
    	    	// Turn on "cancelled" flag:
    	    	this.cancelled = true;
    	    	
    	    	// Stop loading or expanding as soon as possible:
    			if (this.loader != null) {
    				this.loader.state =
    					Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    			if (this.expander != null) {
    				this.expander.cancel();
    			}

    			// Stop processing requests:
    	    	this.stopSelf();
    		}
    	}
    	
        // Let the superclass queue the intent for onHandleIntent:
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

            	// LOADING is persisted before the parameter check, so isLoadingOrExpanding reports
            	// it while the load runs.
            	this.setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);

                final long maxAgeMilliseconds = intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                // Parameter check:
                if (filename == null || "".equals(filename)) {
                	this.setStatus(PlaylistStatus.ERROR_LOADING);
                	this.broadcastError(filename, null);
                } else {
                	Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
                	
                	// Save results of load, and if we should broadcast, and:
                	boolean broadcast = true;
                	// Cancellation wins even when a playlist came back, and CANCELLED_LOADING
                	// overwrites the FRESH status set by loadPlaylist. A cancelled expander left
                	// from an earlier expand request also makes this load count as cancelled.
                	if (this.cancelled ||
                			(this.loader != null && this.loader.isCancelled()) ||
                			(this.expander != null && this.expander.isCancelled())) {
                		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                		this.broadcastError(filename, null);
   						broadcast = false;
                	} else if (playlist == null) {
   						if (broadcast) {
   							// Send "not loaded" broadcast:
       						Intent broadcastIntent = new Intent();
       						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
       						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       						// The status here comes from loadPlaylist: NOT_FOUND, STALE or
       						// ERROR_LOADING. It stays LOADING when the loader reports hasFailed
       						// without throwing.
       						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
       						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
       						this.broadcastManager.sendBroadcast(broadcastIntent);
   						}
   					} else {
   						// Non-null response. Proceed to broadcast
   						// acts, and possibly broadcast, if approved:
   						if (playlist != null) {
   							if (broadcast) {
   	   							
   	   							// Send "loaded" broadcast:
   	   							Intent broadcastIntent = new Intent();
   	   							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
   	   							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   	   							
   	   							// The shared playlist is replaced before the broadcast, so
   	   							// receivers calling getCurrentPlaylist see the new one.
   	   							Audio533870_PlaylistManager.currentPlaylist = playlist;
   	   							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
   	   							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
   	   							this.broadcastManager.sendBroadcast(broadcastIntent);
   	   						}
   						}
   					}
                }

            } else if (ACTION_EXPAND.equals(action)) {

            	this.setStatus(PlaylistStatus.EXPANDING);

            	// Get the current playlist to expand:
            	Playlist playlist = currentPlaylist;
            	// Expanding needs a playlist already stored by a load, an expand or
            	// setCurrentPlaylist.
            	if (playlist == null) {
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError(null, null);
            		return;
            	}
            	final String playlistId = (playlist != null ? playlist.id : null);
            	Playlist expandedPlaylist = null;
            	
            	// Get the resource id's for the source:
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId =
            		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId =
            		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	
            	// Get the options:
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Example: with filename "" no save happens, whatever the flag says.
            	final boolean saveAfterExpanding =
            		(!"".equals(filename) &&
            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            	
            	// Actual IntentService expanding activity:
            	if (this.cancelled) {
            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		this.broadcastError(null, playlist.id);
            		return;
            	} else if (playlist != null) {
                	
	            	Resources resources = this.getResources();
	            	if (resources != null) {
	            		
		                // Create expander from the current playlist's data:
		                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		                if (this.expander != null) {
		                	String[] filesDataArray = resources.getStringArray(filesResId);
		                	String[] titlesDataArray = resources.getStringArray(titlesResId);
		                	String[] descriptionsDataArray = resources.getStringArray(descriptionsResId);
		                	String[] trackTypesDataArray = resources.getStringArray(trackTypesResId);
		                	this.expander.imageUrl = playlist.imageUrl;
		                	this.expander.category = playlist.category;
		                	this.expander.origin = playlist.origin;
		                	this.expander.ownerClassName = playlist.ownerClassName;
		                	this.expander.episodeClassName = playlist.episodeClassName;
		                    expandedPlaylist = this.expander
		                    	.addTracks(filesDataArray, titlesDataArray,
		                    		descriptionsDataArray, trackTypesDataArray).build();
		                }
	            	}
            	}
            	
                // Save results of expanding, and if we should broadcast, and:
            	boolean broadcast = true;
            	// Cancellation is checked after build returns, because onStartCommand or onDestroy
            	// may cancel the expander while addTracks runs.
            	if (this.expander != null && this.expander.isCancelled()) {
            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	this.broadcastError(null, playlistId);
						broadcast = false;
            	} else if (expandedPlaylist == null) {
						if (broadcast) {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					} else {
						// Non-null response. Proceed to broadcast
						// acts, and possibly broadcast, if approved:
						if (expandedPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService receives the pre-expansion playlist object, before
							// currentPlaylist is switched to the expanded one.
							AudioService.onPlaylistExpanded(playlist);
							
							// Broadcast as long as approved:
							if (broadcast) {
								
								// Send "expanded" broadcast:
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								Audio533870_PlaylistManager.currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}

							// The save runs after the expanded broadcast. Status then moves from
							// EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								this.savePlaylist(expandedPlaylist, filename);
							}
						}
					}
            	
            } else if (ACTION_SAVE.equals(action)) {

            	this.setStatus(PlaylistStatus.SAVING);

            	// Get the current playlist to save:
            	Playlist playlist = currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null current playlist or a null or empty filename ends in ERROR_SAVING and an
            	// error broadcast.
            	this.savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand.
            }
        }
    }


    // ******************************
	// Private/Helper Methods:
	// ******************************

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	// Returns the loaded playlist, or null. On return, status is FRESH, STALE, NOT_FOUND or
    	// ERROR_LOADING. It is left unchanged when the loader is cancelled or has failed, and the
    	// caller handles the cancelled case.
    	Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The current time is taken before the load, so age is measured from when the
				// request started.
				long now = System.currentTimeMillis();

				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					playlist = null;
				} else {
					// Example: a file saved 30 minutes before the request gives 1,800,000 ms,
					// which is within the 86,400,000 ms default, so it is FRESH. A timestamp in
					// the future gives a negative age and counts as STALE. The whole test is
					// skipped when maxAgeMilliseconds is zero, as createLoadIntent sets.
					long loadMilliseconds = now - this.loader.timestamp;
					if (maxAgeMilliseconds > 0L && (
							loadMilliseconds < 0L || loadMilliseconds > maxAgeMilliseconds
							)) {
						this.setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {

						// The load was a success; process it:
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told only about fresh loads, before the caller decides
						// whether to broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		
		return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// success stays false unless save returns normally. Invalid input and an IOException both
    	// fall through to the ERROR_SAVING branch at the end.
    	boolean success = false;
    	
    	boolean continueWithSaving;
    	continueWithSaving =
           	(playlist != null &&
           	filename != null &&
           	!"".equals(filename));
    	if (continueWithSaving) {
    		this.setStatus(PlaylistStatus.SAVING);

        	// The writer is kept in this.loader, so onDestroy's SAVING guard and a cancel in
        	// onStartCommand both reach it.
        	this.loader = new Playlist.PlaylistLoader(playlist);
        	if (this.loader != null) {
        		try {
					this.loader.save(this, filename);
					
					this.setStatus(PlaylistStatus.SAVED);

					// The saved broadcast is sent only after SAVED is stored, and success is set
					// after it.
					this.broadcastSaved(filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    	
    	if (!success) {
    		this.setStatus(PlaylistStatus.ERROR_SAVING);
    		this.broadcastError(filename, null);
    	}
    }

    /**
     * The field must be updated before broadcastError, which copies this.status into EXTRA_STATUS.
     * The preference copy lets other components read the status through getStatus.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
    	this.status = playlistStatus;
        this.putStatus(Audio533870_PlaylistManager.KEY_STATUS,
        		playlistStatus);
    }

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =
			this.getSharedPreferences(
					Audio533870_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is on disk
				// before the next step runs.
				editor.commit();
			}
		}
	}

	// ******************************
	// Package Statics:
	// ******************************

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	// Reads the persisted value, so it reports the last stored status even with no service
    	// instance. UNKNOWN is returned when nothing has been stored. valueOf would throw
    	// IllegalArgumentException for a stored string that is not a constant name, but setStatus
    	// only writes constant names.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs =
    		contextWrapper.getSharedPreferences(
    				Audio533870_PlaylistManager.PREFS_NAME,
    				Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(Audio533870_PlaylistManager.KEY_STATUS)) {
    			status = PlaylistStatus.valueOf(
    				prefs.getString(Audio533870_PlaylistManager.KEY_STATUS,
    						PlaylistStatus.UNKNOWN.name())
    			);
    		}
    	}
    	
    	return status;
    }
    
    /**
     * EXPANDING remains stored until the expand ends with EXPANDED, CANCELLED_EXPANDING or
     * ERROR_EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return
    		getStatus(contextWrapper) ==
    			PlaylistStatus.EXPANDING;
    }

    /**
     * The check reads only the stored status. For example, LOADING stays true between
     * setStatus(LOADING) and the next status change.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return
    		status == PlaylistStatus.LOADING ||
    		status == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING is stored both by ACTION_SAVE and by savePlaylist, including a save chained after
     * expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return
    	status == PlaylistStatus.SAVING ||
    	status == PlaylistStatus.EXPANDING;
    }

	static Intent createLoadIntent(Context packageContext, String filename) {
    	Intent loadIntent =
        		new Intent(Audio533870_PlaylistManager.ACTION_LOAD, null,
        				packageContext, Audio533870_PlaylistManager.class);
    	
    	loadIntent.putExtra(Audio533870_PlaylistManager.EXTRA_FILENAME, filename);
    	// A max age of zero disables the staleness check, so a saved file loads whatever its age.
    	loadIntent.putExtra(Audio533870_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return loadIntent;
    }

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Callers must set the status first, since its current name travels in EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

    /**
     * The prefix matches every ACTION_ and BROADCAST_ constant above, but not the EXTRA_ names,
     * which omit the "Audio533870." segment.
     */
    public static String getActionPrefix() {
    	return "com.zenririo.aluthsongslk.Audio533870.PlaylistManager.";
    }

}
