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
 * Loads, expands and saves playlists on the IntentService worker thread.
 * The current status is kept in shared preferences, and results are
 * reported through local broadcasts.
 */
public class Audio533891_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread and read by the worker. It is never cleared, so every later LOAD or
     * EXPAND in the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    // Last loaded or expanded Playlist, shared with the rest of the app.
    // Access is not synchronized.
    private static Playlist currentPlaylist;

    /**
     * Android instantiates the service through this no-argument constructor.
     */
    public Audio533891_PlaylistManager() {
        super("Audio533891_PlaylistManager"); // Just needed a name for the thread.
    }
    
    /**
     * Installs the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader field also holds the saving loader, so it is left alone while the status is
     * SAVING, so a save in progress is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel any load or expansion still in progress, unless a save is under way.
        if (status != PlaylistStatus.SAVING && loader != null &&
        		(loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * This runs on the main thread. A queued CANCEL would only reach onHandleIntent after the
     * current load or expansion ends, so it must act here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Cancellation is handled here, outside the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ((actionPrefix() + "action.CANCEL").equals(action)) {
            	cancelled = true;
                if (loader != null) {
                    // Mark the loader as cancelled.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    // Cancel the expander.
                    expander.cancel();
                }

                // Stop the service.
                stopSelf();
            }
        }
    	
    	// The superclass still queues the intent, CANCEL included, where onHandleIntent ignores
    	// it.
    	return super.onStartCommand(intent, flags, startId);
    }

    /*
     * @return the String prefix of the actions and broadcasts handled by
     * this IntentService. Append the case-sensitive action name
     * (e.g. "action.LOAD") to build the full action String.
     */
    public static String actionPrefix() {
        return "com.zenririo.aluthsongslk.Audio533891.PlaylistManager.";
    }

    /*
     * Gets the status of the Playlist Manager
     * from the shared preferences.
     * @param context the ContextWrapper (usually an Activity or the application) used to read the preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when the key has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name and key must match persistStatus, or the status written by the service is
        // never seen.
        SharedPreferences settings = context.getSharedPreferences("com.zenririo.aluthsongslk.Audio533891.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
        	// The stored value is the enum name(), so renaming a PlaylistStatus constant stops
        	// older stored values from parsing.
        	status = PlaylistStatus.valueOf(settings.getString("STATUS",
        			PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
        		|| status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
        		|| status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an Intent that asks this service to load a Playlist
     * without a maximum age.
     * @param context the Context used to address this service.
     * @param fileName the filename of the Playlist.
     * @return an Intent to load the Playlist.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // A maximum age of 0 turns off the age check in loadPlaylist, so a saved playlist of any
        // age is accepted.
        Intent intent = new Intent(actionPrefix() + "action.LOAD",
        		null, context, Audio533891_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((actionPrefix() + "action.LOAD").equals(action)) {
                // Load the Playlist
                
                setStatus(PlaylistStatus.LOADING);
                
            	// Get data to load Playlist
            	final String fileName = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
            	// This default applies only when the extra is absent: 86400000 ms = 24 × 60 × 60 ×
            	// 1000, one day.
            	final long maxAgeMillisecs = intent
            			.getLongExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS",
            					86400000L);
            	
        		// A null file name sends an error with no FILENAME extra. An empty one is sent as
        		// "".
        		if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
            		return;
            	}

        		// Do it.
            	Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
            	
                // Checked after loading, because a cancel arrives on the main thread while the
                // load runs. This overwrites the status loadPlaylist set.
                if (cancelled
                		|| (loader != null && loader.isCancelled())
                		|| (expander != null && expander.isCancelled())) {
                    // Loading was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(fileName, null);
                    return;
                }
            	
            	if (playlist != null) {
                    if (playlist != null) {
                        Intent localIntent =
                        		new Intent();
                        localIntent.setAction
                        	(actionPrefix() + "broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Set before the broadcast so receivers can read it through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist; // Remember the loaded Playlist
                        localIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", fileName);
                        localIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(localIntent);
                    }            		
            	}
            	else {
                    Intent localIntent =
                            new Intent();
                        localIntent.setAction
                            (actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is the one loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the loader failed without an
                        // exception.
                        localIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", fileName);

                        broadcastManager.sendBroadcast(localIntent);
            	}
            }
            else if ((actionPrefix() + "action.EXPAND").equals(action)) {
                // Expand the current Playlist, optionally
                // saving it afterwards
            	
                setStatus(PlaylistStatus.EXPANDING);
                
                // A snapshot, so a setCurrentPlaylist call during expansion does not change what
                // is expanded.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                String playlistId = playlistToExpand.id;

                // All four ids must be supplied. 0 is not a valid resource id, and getStringArray
                // throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
                // A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName) &&
                        intent.getBooleanExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    this.broadcastError(null, playlistToExpand.id);
                    return;
                }
                else if (playlistToExpand != null) {
                    // The tracks come from string-array resources.
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in a field so onStartCommand and onDestroy can cancel it from the
                        // main thread.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                        		playlistToExpand.title);
                        if (expander != null) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            
                            expander.description = playlistToExpand.description;
                            expander.author  = playlistToExpand.author;
                            expander.category = playlistToExpand.category;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expander.origin = playlistToExpand.origin;
                            expander.ownerClassName = playlistToExpand.ownerClassName;
                            expander.episodeClassName = playlistToExpand.episodeClassName;

                            // Do it.
                            expandedPlaylist = expander.addTracks(fileNames,
                                            titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Catches a cancel that arrived while expand() was running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                
	                // Hand the Playlist that was expanded to the audio service.
	                AudioService.onPlaylistExpanded(playlistToExpand);
	                
	                if (expandedPlaylist != null) {
	                    Intent localIntent =
	                        new Intent();
	                    localIntent.setAction
	                        (actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    currentPlaylist = expandedPlaylist;
	                    localIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                    broadcastManager.sendBroadcast(localIntent);
	                }            

	                // The save runs after the EXPANDED broadcast. The final stored status is then
	                // SAVED or ERROR_SAVING, not EXPANDED.
	                if (saveAfterExpanding) {
	                	savePlaylist(expandedPlaylist, fileName);
	                }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                
	                broadcastError(null, playlistId);
                }
            }
            else if ((actionPrefix() + "action.SAVE").equals(action)) {
            	// Save the current Playlist.
                setStatus(PlaylistStatus.SAVING);

            	// A null currentPlaylist or a missing file name ends in ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME"));
            }
            else if ((actionPrefix() + "action.CANCEL").equals(action)) {
            	// This is handled in Service's onStartCommand().
            }
        }
    }

    /**
     * Loads the Playlist from the given file and records
     * the resulting status.
     * @param fileName the filename to load.
     * @param maxAgeMillisecs the maximum age in milliseconds of the saved Playlist;
     * a value of 0 or less accepts any age.
     * @return the loaded Playlist, or null if it could not be loaded or was too old.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    	loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        
    	if (loader != null) {
    		// FileNotFoundException is a subclass of IOException, so it must be caught first to
    		// get NOT_FOUND.
    		try {
    			// Read before loading, so the time the load takes does not count toward the age.
    			long nowMillisecs = System.currentTimeMillis();

    	    	loader.load(this, fileName);
        		
    	    	// The status stays LOADING here. The caller reports the cancel or failure.
    	    	if (loader.isCancelled() || loader.hasFailed()) {
    	    		// Loader shows a cancel or error after loading, so we're done.
    	    		return null;
    	    	}

    	    	// With now = 100000000 and timestamp = 10000000, the age is 90000000, which is over
    	    	// 86400000, so the playlist is STALE. A negative age, meaning a save time later
    	    	// than now, is also STALE when a limit is set.
    	    	long ageMillisecs = nowMillisecs - loader.timestamp;
            	if (maxAgeMillisecs > 0
            			&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            		// Saved playlist is too old.
                    setStatus(PlaylistStatus.STALE);
            	}
            	else {
            		// Saved playlist is fresh, try to get it.
            		playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                	
    	            // Hand the loaded Playlist to the audio service.
    	            AudioService.onPlaylistLoaded(playlist);
            	}
    		}
    		catch (FileNotFoundException ex) {
    			// Can't find file.
                setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException ex) {
    			ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
        return playlist;
    }
    
    /**
     * Saves the given Playlist to the given fileName.
     * @param playlist the playlist to save.
     * @param fileName the filename to save the Playlist.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
    		return;
    	}

        // Needed when called from EXPAND, where the status was EXPANDING. onDestroy relies on
        // SAVING to leave the new loader alone.
        setStatus(PlaylistStatus.SAVING);

    	// The Playlist Loader writes the stream to the file.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
    		return;
    	}
        
        try {
			loader.save(this, fileName);
	        setStatus(PlaylistStatus.SAVED);
	        broadcastSaved(fileName);
	        // Returns on success, so the lines below run only when the save threw.
	        return;
		} catch (IOException ex) {
			ex.printStackTrace();
		}

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /*
     * Sets the status and save it to shared preferences.
     * @param status the new status to set.
     */
    private void setStatus(PlaylistStatus status) { 
        // The field is set first because broadcastError reads it for the STATUS extra.
        this.status = status;

        persistStatus("STATUS", status);
    }

    /**
     * Persists a key/value pair in shared preferences.
     * @param key the String key name in shared preferences.
     * @param value the status whose name is stored under the key.
     */
    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences("com.zenririo.aluthsongslk.Audio533891.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            // commit() writes before returning. setStatus is only called from the worker thread.
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString(key, value.name());

                // The result of commit() is ignored.
                ed.commit();
            }
        }
    }
    
    private void broadcastSaved(String filename) {
        Intent localIntent =
            new Intent();
        localIntent.setAction
            (actionPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent =
            new Intent();
        localIntent.setAction
            (actionPrefix() + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before broadcastError, since this extra reports the current
        // status.
        localIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", this.status.name());
        // A null file name or id is left out rather than sent as null.
        if (filename != null) {
            localIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
}
