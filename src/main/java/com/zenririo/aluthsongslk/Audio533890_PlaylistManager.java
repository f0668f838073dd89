/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent and reporting each outcome as a local
 * broadcast. The current playlist sits in a static field shared by every instance;
 * setLoadedPlaylist, a successful load and a successful expansion replace it, and a save writes
 * whatever it holds at that moment. Every status change goes through setStatus, which keeps it in
 * a field and also commits it to private shared preferences, where the static query helpers read
 * it. A cancel intent is handled in onStartCommand on the main thread, which sets flags that the
 * worker checks after loading and before and after expanding.
 */
package com.zenririo.aluthsongslk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zenririo.aluthsongslk.Playlist.PlaylistExpander;
import com.zenririo.aluthsongslk.Playlist.PlaylistLoader;
import com.zenririo.aluthsongslk.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio533890_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
	private static Playlist loadedPlaylist = null;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so later load requests in this instance, and
	 * later expand requests while a playlist is loaded, take their cancelled branch.
	 */
	private volatile boolean cancelled;
	
	public Audio533890_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio533890_PlaylistManager");
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
    @Override
	public void onCreate() {
		super.onCreate();
	    // Every broadcast in this class goes through this manager, so only receivers in the same
	    // process get them.
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
		// Unless the status is SAVING, an active loader is marked cancelled. The expander is
		// cancelled whenever it is still pending or running.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = LoadState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A cancel is acted on here rather than in the queue, so it can reach a load or
			// expansion the worker is running now; the intent is still handed to super, and
			// onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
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
	        if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
	            final String filePath = intent.getStringExtra(EXTRA_FILENAME);
	            // Without the extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
	            // sends 0, which turns the age check off.
	            final long maxAgeInMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	            Playlist playlist = null;
	            boolean error = false;
	            // A missing or empty path sets ERROR_LOADING and skips the loader entirely.
	            if (filePath == null || "".equals(filePath)) {
	            	error = true;
	            	this.setStatus(PlaylistStatus.ERROR_LOADING);
	            } else {
		            playlist = loadPlaylist(filePath, maxAgeInMilliSeconds);
	            }
	            // The expander check also covers an expander left cancelled by an earlier expand
	            // in this instance. An input error keeps ERROR_LOADING, and any cancellation sets
	            // CANCELLED_LOADING.
	            if (error || this.cancelled 
	            		|| (this.loader != null && this.loader.isCancelled()) 
	            		|| (this.expander != null && this.expander.isCancelled())) {
	            	if (!error) this.setStatus(PlaylistStatus.CANCELLED_LOADING);
    				this.broadcastError(filePath, null);
	            } else if (playlist == null) {
					Intent passIntent = new Intent();
					passIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					passIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	passIntent.putExtra(EXTRA_STATUS, this.status.name());
			    	passIntent.putExtra(EXTRA_FILENAME, filePath);
					broadcastManager.sendBroadcast(passIntent);
	            } else {
					if (playlist != null) {
						Intent passIntent = new Intent();
						passIntent.setAction(ACTION_PLAYLIST_LOADED);
						passIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver can read it through
						// getLoadedPlaylist.
						loadedPlaylist = playlist;
				    	passIntent.putExtra(EXTRA_FILENAME, filePath);
				    	passIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(passIntent);
					}
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static playlist; with none loaded it goes to
				// ERROR_EXPANDING with no filename or id.
				Playlist playlist = loadedPlaylist;
				Playlist newPlaylist = null;
				String errorPlaylistId = null;
				
				if (playlist != null) {
		            errorPlaylistId = playlist.id;
		            
		            // A caller must supply all four string-array ids; 0 is only the default for a
		            // missing extra.
		            final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            final int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	
		            final String filePath = intent.getStringExtra(EXTRA_FILENAME);
					// A null path passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpansion = !"".equals(filePath) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		            // A cancel that arrived earlier skips building altogether.
		            if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
		            } else {
			            if (playlist != null) {
			            	Resources resources = this.getResources();
			            	if (resources != null) {
				            	// The expander goes into the field before the build starts, so
				            	// onStartCommand or onDestroy can cancel it while tracks are
				            	// added.
				            	this.expander = new PlaylistExpander(playlist.id, playlist.title);
				                if (this.expander != null) {
				                	String[] trackFiles = resources.getStringArray(trackFilesResId);
				                	String[] trackTitles = resources.getStringArray(trackTitlesResId);
				                	String[] trackTypes = resources.getStringArray(trackTypeResId);
				                	String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
				                    expander.author  = playlist.author;
				                    expander.imageUrl = playlist.imageUrl;
				                    expander.description = playlist.description;
				                    expander.origin = playlist.origin;
				                    expander.ownerClassName = playlist.ownerClassName;
				                    expander.episodeClassName = playlist.episodeClassName;
				                    newPlaylist =
				                    		expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
					            }
			            	}
			            }
		            }
					
	                // This is checked after the build, so a cancel during addTracks or build is
	                // reported as CANCELLED_EXPANDING even when a playlist came back.
	                if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
	                } else if (newPlaylist == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				this.broadcastError(null, errorPlaylistId);
	                } else {
	                	// AudioService is handed the playlist as it was before expansion, and it
	                	// is told before loadedPlaylist is replaced below.
	                	this.setStatus(PlaylistStatus.EXPANDED);
						
						// notify
						AudioService.onPlaylistExpanded(playlist);
							
						if (newPlaylist != null) {
							Intent passIntent = new Intent();
							passIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							passIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = newPlaylist;
					    	passIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(passIntent);
						}
						
						// Saving follows the EXPANDED broadcast, so status moves on to SAVING and
						// then SAVED or ERROR_SAVING, with its own broadcast.
						if (saveAfterExpansion) {
							this.savePlaylist(newPlaylist, filePath);
						}
	                }
	    			
	            } else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
	            }
	        } else if (ACTION_SAVE.equals(action)) {
	        	// Setting SAVING here also stops onDestroy from cancelling the loader that
	        	// savePlaylist creates. With no playlist loaded, savePlaylist reports
	        	// ERROR_SAVING.
	        	this.setStatus(PlaylistStatus.SAVING);
	            final String filePath = intent.getStringExtra(EXTRA_FILENAME);
	            this.savePlaylist(loadedPlaylist, filePath);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// cancelling is handled in onStartCommand
	        }
		}
	}

	/**
	 * Returns a playlist only if the load finished uncancelled, did not fail and passed the age
	 * check; otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or after
	 * leaving the status unchanged.
	 */
	private Playlist loadPlaylist(final String filePath, 
			final long maxAgeInMilliSeconds) {
		// A new loader goes into the field before load, so a cancel on the main thread can mark it
		// while it reads.
		this.loader = new PlaylistLoader();            
        Playlist playlist = null;
        if (this.loader != null) {
        	try {
        		// The time is taken before loading, so the time spent reading the file does not
        		// add to the age.
        		long currentTime = System.currentTimeMillis();
        		this.loader.load(this, filePath);
        		if (this.loader.isCancelled() || this.loader.hasFailed()) {
        			// loading did not complete
        		} else {
        			boolean fresh = true;
	        		long playlistLastModified = this.loader.timestamp;
	        		// A limit of 0 or less accepts a file of any age.
	        		if (maxAgeInMilliSeconds > 0) {
	        			// For example, with a limit of 86400000 and a timestamp 7200000 ms old,
	        			// the age is under the limit and the file is fresh. A timestamp in the
	        			// future gives a negative age and is also treated as stale.
	        			long playlistTimestampAge = (currentTime - playlistLastModified);
	        			if (playlistTimestampAge < 0 || playlistTimestampAge > maxAgeInMilliSeconds) {
	        				fresh = false;
	            			this.setStatus(PlaylistStatus.STALE);
	        			}
	        		}
	    			if (fresh) {
		    			playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
		            	// AudioService hears of the playlist before the caller stores it or sends
		            	// the LOADED broadcast.
		            	AudioService.onPlaylistLoaded(playlist);
	    			}
        		}
        	} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
        return playlist;
	}
	
	/**
	 * Replaces any loader left by an earlier load in this instance. SAVING is set again here for
	 * the save that follows an expansion.
	 */
	private void savePlaylist(final Playlist playlist, 
			final String filePath) {
        if (playlist == null || filePath == null || "".equals(filePath)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
	       	this.broadcastError(filePath, null);
        } else {
        	this.setStatus(PlaylistStatus.SAVING);
        	this.loader = new PlaylistLoader(playlist);
            if (this.loader != null) {
            	try {
            		this.loader.save(this, filePath);
        			this.setStatus(PlaylistStatus.SAVED);
            		this.broadcastSaved(filePath);
            	} catch (IOException e) {
        			this.setStatus(PlaylistStatus.ERROR_SAVING);
        	    	this.broadcastError(filePath, null);
    				e.printStackTrace();
    			}
            } else {
            	// should be impossible
    			this.setStatus(PlaylistStatus.ERROR_SAVING);
    	       	this.broadcastError(filePath, null);
            }
        }
	}
	
	/**
	 * Each status is written with commit, which is synchronous, so getStatus read right after this
	 * call sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatusPreference(PREF_STATUS, this.status);
	}
	
	private void putStatusPreference(String preference, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString(preference, status.name());
			    editor.commit();
		    }
		}
	}
	
	/**
	 * Returns UNKNOWN only when nothing has ever been stored. The value outlives the service, so
	 * these helpers report the last status written, not whether work is running.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 turns off the freshness check, so any file the loader can read is returned.
	 */
	static Intent createLoadIntent(Context context, final String fileName) {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Audio533890_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, fileName);
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}

	private void broadcastSaved(final String fileName) {
		Intent passIntent = new Intent();
		passIntent.setAction(ACTION_PLAYLIST_SAVED);
		passIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	passIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(passIntent);
	}
	
	/**
	 * The current status name is always included; the filename and playlist id are added only when
	 * non-null, so a receiver must treat both as optional.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent passIntent = new Intent();
		passIntent.setAction(ACTION_ERROR);
		passIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	passIntent.putExtra(EXTRA_STATUS, this.status.name());
    	if (fileName != null) {
        	passIntent.putExtra(EXTRA_FILENAME, fileName);
    	}
    	if (playlistId != null) {
        	passIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		broadcastManager.sendBroadcast(passIntent);
	}
	
	/**
	 * Each ACTION_ constant below begins with this prefix, while the EXTRA_ keys use a different
	 * one.
	 */
	public static String getActionPrefix() {
		return "com.zenririo.aluthsongslk.Audio533890.PlaylistManager.";
	}

	/**
	 * These broadcast actions go out from this service; the action constants further down are
	 * requests that onHandleIntent handles.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.zenririo.aluthsongslk.Audio533890.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.zenririo.aluthsongslk.Audio533890.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.zenririo.aluthsongslk.Audio533890.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.zenririo.aluthsongslk.Audio533890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = "com.zenririo.aluthsongslk.Audio533890.PlaylistManager.broadcast.ERROR";

	private static final String ACTION_LOAD = "com.zenririo.aluthsongslk.Audio533890.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zenririo.aluthsongslk.Audio533890.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zenririo.aluthsongslk.Audio533890.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zenririo.aluthsongslk.Audio533890.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * One preferences file holds the status under PREF_STATUS as an enum constant name, written by
	 * setStatus and read by getStatus.
	 */
	private static final String PREFS_NAME = "com.zenririo.aluthsongslk.Audio533890.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

}
