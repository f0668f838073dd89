/*
 * Runs playlist loading, expansion and saving as queued requests on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in SharedPreferences, so other components can read progress through
 * the static getStatus helpers without binding to the service. The playlist produced by a load or
 * expansion is kept in the static currentPlaylist, and EXPAND and SAVE both work on it, so a LOAD
 * or a setCurrentPlaylist call must come first. Cancel requests are handled on the main thread in
 * onStartCommand, which flags the live loader and expander; the worker checks those flags after
 * its synchronous step.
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

public class Audio533417_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Audio533417.PlaylistManager.";
	
	/**
	 * Lets other classes build or match action strings with the same prefix; the EXTRA_ keys use a
	 * different prefix string.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Preferences file that holds the persisted status, stored under KEY_STATUS as the enum
	 * constant's name.
	 */
	private static final String PREFS_NAME_PLAYLISTS = "com.zenririo.aluthsongslk.Audio533417.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Default maximum age for LOAD when the intent has no max-age extra: 24 × 60 × 60 × 1000 =
	 * 86400000 ms.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;

	/*
	 * SPECIAL ACTIONS
	 */
	// service actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// extras
	public static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
	
	/**
	 * Static, so the playlist outlives each service instance, which the IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * The loader, expander and cancel flag are volatile because the worker thread writes them
	 * while onStartCommand and onDestroy read and change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;
	/**
	 * Starts as UNKNOWN in each new instance, while the persisted value may still hold the status
	 * from an earlier instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public Audio533417_PlaylistManager() {
        super("Audio533417_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	
    	// A loader is not marked cancelled while the status is SAVING, so a save in progress is
    	// not flagged when the service is destroyed.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
			if (ACTION_CANCEL.equals(action)) {
				
				// The flag is never reset in this instance, so any later LOAD or EXPAND that the
				// same instance handles also ends as cancelled.
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// The CANCEL intent still goes on to the superclass and is queued, but
				// onHandleIntent does nothing for it.
				stopSelf();
			}
		}
		
		// The superclass queues the intent, and onHandleIntent later receives it on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			
    			// LOADING is persisted before any check, so isLoadingOrExpanding returns true for
    			// the whole request.
    			setStatus(PlaylistStatus.LOADING);

                // A value of 0, as createLoadIntent sends, turns off the age check in
                // loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
    			
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// A missing or empty filename ends the request with ERROR_LOADING and an error
    			// broadcast, without touching currentPlaylist.
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
        		}

    			final Playlist toBroadcast = loadPlaylist(filename, maxAgeMillis);
    			
    			// Cancellation is checked before the result, so a playlist that did load is
    			// neither broadcast nor stored, even though loadPlaylist may already have set
    			// FRESH.
    			if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    				return;
    			} else if (toBroadcast == null) {
    				Intent outIntent = new Intent();
    				outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    				outIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				outIntent.putExtra(EXTRA_STATUS, status.name());
    				outIntent.putExtra(EXTRA_FILENAME, filename);
    				broadcaster.sendBroadcast(outIntent);
    			} else {
    				// PLAYLIST_LOADED
    				Intent outIntent = new Intent();
    				outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    				outIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// currentPlaylist is assigned before the broadcast because the broadcast
    				// carries only the id, and receivers get the object through
    				// getCurrentPlaylist.
    				currentPlaylist = toBroadcast;
    				outIntent.putExtra(EXTRA_FILENAME, filename);
    				outIntent.putExtra(EXTRA_PLAYLIST_ID, toBroadcast.id);
    				broadcaster.sendBroadcast(outIntent);
    			}

			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion builds on the current playlist; without one, the error broadcast
				// carries neither a filename nor an id.
				String origPlaylistId = null;
				if (currentPlaylist != null) {
					origPlaylistId = currentPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// All four array ids must be supplied, because a missing extra leaves 0, which
				// getStringArray cannot resolve.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save needs both the flag and a non-empty filename; a null filename passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);;
				
				// expand
				Playlist expanded = null;
    			if (cancelRequested) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, currentPlaylist.id);
    				return;
				} else if (currentPlaylist != null) {
					
					Resources resources = getResources();
					if (resources != null) {
						// The expander copies the id, title, origin and class names from the
						// current playlist, so the built playlist keeps them and gains the tracks
						// from the four resource arrays.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.origin = currentPlaylist.origin;
							expander.ownerClassName = currentPlaylist.ownerClassName;
							expander.episodeClassName = currentPlaylist.episodeClassName;
							expanded = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
    			}
    			
    			// A cancel that arrives through onStartCommand while build runs is seen here, and
    			// it takes precedence over any built result.
    			if ((expander != null) && (expander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, origPlaylistId);
    				return;
    			} else if(expanded != null) {
    				
    				// expanded, post to UI
    				setStatus(PlaylistStatus.EXPANDED);
    				// At this point currentPlaylist still refers to the playlist from before
    				// expansion; it is replaced below.
    				AudioService.onPlaylistExpanded(currentPlaylist);
    				
    				// broadcast the expanded playlist
    				Intent outIntent = new Intent();
    				outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    				outIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// Replaced before the broadcast, so receivers calling getCurrentPlaylist get
    				// the expanded playlist.
    				currentPlaylist = expanded;
    				outIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcaster.sendBroadcast(outIntent);

					// save if required
					if (saveAfterExpanding) {
						// The save runs in the same worker call, so the status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING, with its own broadcast
						// after the EXPANDED one.
						savePlaylist(expanded, filename);
					}
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, origPlaylistId);
    				return;
    			}			

			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or a missing filename
				// gives ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
    		}
    	}
    }
    
    /**
     * Returns the playlist only when it loaded and is fresh, and otherwise returns null with the
     * reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	
    	Playlist loaded = null;
    	
		// Kept in the field so that onStartCommand and onDestroy can cancel it while load is
		// running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the time spent reading the file does not
				// count toward the playlist's age.
				long timeNowMillis = System.currentTimeMillis();
				loader.load(Audio533417_PlaylistManager.this, filename);
				// A cancelled or failed load returns null without changing the status from
				// LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// A maxAgeMillis of 0 or less skips the age test, and any loaded playlist then
					// counts as FRESH.
					long playlistAge = timeNowMillis - loader.timestamp;
                    // With maxAge 86400000 and timestamp 25 h ago, the age is 90000000, which is
                    // more than maxAge, so the playlist is STALE. A negative age, meaning timestamp
                    // lies in the future, is also STALE.
                    if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loaded = loader.getPlaylist(Audio533417_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent decides whether to
						// broadcast or to report a cancel.
						AudioService.onPlaylistLoaded(loaded);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass, and
				// a missing file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loaded;
    }
    
    private void savePlaylist(Playlist toSave, String filename) {
    	
    	if (toSave == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    		return;
    	}
    	
		setStatus(PlaylistStatus.SAVING);
		// The field now holds the saving loader, which onDestroy skips cancelling while the status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(toSave);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
    }
    
    /**
     * Every status change goes through here, so the field and the persisted value stay the same.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	persistStatus(KEY_STATUS, status);
    }
    
    private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME_PLAYLISTS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so other components that call getStatus see the new
				// value before the worker moves on.
				prefsEditor.commit();
			}
		}
    }
    
    /**
     * Reads only the persisted value and returns UNKNOWN when no status has been stored; valueOf
     * throws IllegalArgumentException if the stored name is not a constant of the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME_PLAYLISTS, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(KEY_STATUS)) {
    		result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
        return result;
	}

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// creates an intent that loads the given playlist file regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		// Explicitly targets this service, and a max age of 0 makes the load accept a file of any
		// age.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio533417_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio533417_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Always includes the status name; the filename and the old playlist id are added only when
     * they are not null.
     */
    private void broadcastError(String filename, String oldPlaylistId) {

        Intent intent = new Intent();
        intent.setAction(Audio533417_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (oldPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
