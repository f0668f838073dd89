/*
 * Loads, expands and saves a Playlist on the IntentService worker thread in response to LOAD,
 * EXPAND, SAVE and CANCEL action intents, and reports each outcome through in-app local
 * broadcasts. The playlist produced by a successful load or expand goes into a static field, so
 * later EXPAND and SAVE intents act on whatever was stored last. Every status change is written to
 * private SharedPreferences, which lets the static getStatus helpers read it from other
 * components. CANCEL is caught in onStartCommand on the main thread, so it flags the running
 * loader or expander without waiting behind queued work.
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

public class Audio533851_PlaylistManager extends IntentService {
	
	public static String getActionPrefix() {
		return "com.zenririo.aluthsongslk.Audio533851.PlaylistManager.";
	}

	/**
	 * Static, so it outlives this service instance; it is set only after a successful load or
	 * expand, and both EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread; store holds the loader from the latest load or
	 * save.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once CANCEL sets this, it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist; 
	}
		
    public Audio533851_PlaylistManager() {
        super("Audio533851_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// LocalBroadcastManager delivers every broadcast below only within this app's process.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// The store is left alone while saving so that a write in progress is not cut short; a
    	// pending or running load is marked cancelled by setting its state directly.
    	if(status != PlaylistStatus.SAVING && store != null) {
    		if(store.isPending() || store.isRunning()) {
    			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;    			
    		}
    	}
    	if(expander != null) {
    		if(expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
    /**
     * This runs on the main thread as each intent arrives, so a CANCEL takes effect at once.
     * stopSelf ends the service after the current job, and super still queues the CANCEL, which
     * onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Look for cancel intents here and cancel any current load/expand operations immediately
    	if(intent != null) {
			String action = intent.getAction();
			if("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(store != null) {										
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
            	// Maximum age of the saved playlist, 24 hours unless given
            	long maxAge = intent.getLongExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS",
            			86400000L);
            	// A missing or empty filename fails before any loader is created.
            	if(filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
        			sendErrorBroadcast(filename, null);        			
            	} else {
            		Playlist p = loadPlaylist(filename, maxAge);
            		// Cancellation is checked before the result, so a playlist that loaded despite
            		// a cancel is discarded and never stored.
            		if(cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);            			
            			sendErrorBroadcast(filename, null);
            		} else if(p == null) {
    	        		Intent notLoadedIntent = new Intent();
    	        		notLoadedIntent.setAction("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    	        		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        		notLoadedIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", status.name());
    	        		notLoadedIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
    	        		broadcastManager.sendBroadcast(notLoadedIntent);
            		} else if(p != null) {
            			Intent loadedIntent = new Intent();
            			loadedIntent.setAction("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.broadcast.PLAYLIST_LOADED");
            			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// The static playlist is updated before broadcasting, so receivers that
            			// call getCurrentPlaylist see the new one.
            			setCurrentPlaylist(p);
            			loadedIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
            			loadedIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", p.id);
            			broadcastManager.sendBroadcast(loadedIntent);
            		}
            	}
            } else if ("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist p = Audio533851_PlaylistManager.getCurrentPlaylist();
            	if(p != null) {
					String id = p.id;
	            	// A missing extra leaves 0, which getStringArray rejects with
	            	// Resources.NotFoundException.
	            	int files = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int titles = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int descriptions = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int types = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	String filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
	            	// Saving needs a non-empty filename and the flag; a null filename still gets
	            	// through here, and savePlaylist then reports ERROR_SAVING.
	            	boolean save = "".equals(filename) ? false : intent.getBooleanExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            	Playlist expanded = null;
	            	// A CANCEL that has already arrived ends the expand before any work.
	            	if(cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);            		
	        			sendErrorBroadcast(null, p.id);        			
	        			return;
	            	} else {      		
	            		Resources res = getResources();
	            		if(res != null) {
	            			// The expander is built from the id and title only, so the remaining
	            			// playlist fields are copied across by hand.
	            			expander = new Playlist.PlaylistExpander(p.id, p.title);
	            			if(expander != null) {
		    	        		String[] fileList = res.getStringArray(files);
		    	        		String[] titleList = res.getStringArray(titles);
		    	        		String[] descriptionsList = res.getStringArray(descriptions);
		    	        		String[] typesList = res.getStringArray(types);

		            			expander.link    = p.link;
		            			expander.origin = p.origin;
		            			expander.ownerClassName = p.ownerClassName;
		            			expander.episodeClassName = p.episodeClassName;
		            			expanded = expander.addTracks(fileList, titleList, descriptionsList, typesList).build();
	            			}
	            		}
	            	}
            		// Cancellation is checked before the null result, so a cancelled expand
            		// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            		if(expander != null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			sendErrorBroadcast(null, id);
            		} else if(expanded == null) {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			sendErrorBroadcast(null, id);
            		} else {
            			setStatus(PlaylistStatus.EXPANDED);
        	    		// AudioService receives p, the playlist as it was before expanding.
        	    		AudioService.onPlaylistExpanded(p);
        	    		if(expanded != null) {
        	    			Intent expandedIntent = new Intent();
        	    			expandedIntent.setAction("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	    			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	    			setCurrentPlaylist(expanded);
        	    			expandedIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
        	    			broadcastManager.sendBroadcast(expandedIntent);
        	    		}
            			// The save runs after the EXPANDED broadcast, so listeners see the expand
            			// first and then a SAVED or ERROR broadcast.
            			if(save) {
							savePlaylist(expanded, filename);
            			}
            		}
            	} else {
        			// With no current playlist, the error broadcast carries neither a filename nor
        			// an id.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			sendErrorBroadcast(null, null);
				}
            } else if ("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// A null current playlist or filename ends in ERROR_SAVING inside savePlaylist.
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME"));
            } else if ("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }    
    }

    /**
     * Returns the stored playlist only when it loaded without cancel or failure and is young
     * enough; otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		store = new Playlist.PlaylistLoader();
		if(store != null) {
			try {
				// The time is read before loading, so time spent loading does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if(!store.isCancelled() && !store.hasFailed()) {
					long age = now - store.timestamp;
					// A maxAge of 0 or less accepts any age. With the 86400000 ms default and a
					// timestamp 25 hours old, the age is 90000000, which exceeds maxAge and gives
					// STALE; a timestamp in the future makes the age negative, which is also
					// stale.
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						p = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
		        		AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return p;
    }
    
	/**
	 * Replaces store with a saver wrapping p, so onDestroy finds it while the status is SAVING.
	 * Bad arguments and IOExceptions both end in one ERROR_SAVING broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
    	boolean saved = false;
		if(p != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(p);
			if(store != null) {
		    	try {
					store.save(this, filename);
		    		setStatus(PlaylistStatus.SAVED);
		    		sendSavedBroadcast(filename);
		    		saved = true;
		    	} catch (IOException e) {		    		
		    		e.printStackTrace();
		    	}
			}
    	}
		if(!saved) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);			
    	}
	}
    
	/**
	 * Persists the status as well as keeping it in memory, so getStatus can read it from outside
	 * this service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putPreference("STATUS", status);
	}
	
	private void putPreference(String pref, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences("com.zenririo.aluthsongslk.Audio533851.PlaylistManager", MODE_PRIVATE);
		final SharedPreferences.Editor editor;
		if (sp != null) {
			editor = sp.edit();
			if(editor != null) {
				editor.putString(pref, value.name());
				// commit writes synchronously, so the stored status is current before the next
				// step or broadcast.
				editor.commit();
			}
		}
	}
		
	/**
	 * Gives UNKNOWN if no status was ever written; valueOf throws IllegalArgumentException on a
	 * stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper _context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = _context.getSharedPreferences(
				"com.zenririo.aluthsongslk.Audio533851.PlaylistManager", MODE_PRIVATE);
		if(sp != null && sp.contains("STATUS")) {
			String statusText = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = (PlaylistStatus.valueOf(statusText));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper _context) {
		return getStatus(_context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper _context) {
    	PlaylistStatus status = getStatus(_context);
    	return status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper _context) {
		PlaylistStatus status = getStatus(_context);
    	return status == PlaylistStatus.SAVING
    			|| status == PlaylistStatus.EXPANDING;
    }

	static Intent createLoadIntent(Context ctx, String filename) {
    	Intent servIntent = new Intent("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.action.LOAD",
				null, ctx, Audio533851_PlaylistManager.class);
		servIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept the saved file however old it is.
		servIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return servIntent;
    	
    }
    
    private void sendSavedBroadcast(String filename) {
		Intent saveIntent = new Intent();
		saveIntent.setAction("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.broadcast.PLAYLIST_SAVED");
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(saveIntent);
    }
    
    /**
     * The broadcast always carries the current status name; filename and id are added only when
     * they are non-null.
     */
    private void sendErrorBroadcast(String filename, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			errorIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
		}
		if(id != null) {
			errorIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(errorIntent);
    	
    }

}
