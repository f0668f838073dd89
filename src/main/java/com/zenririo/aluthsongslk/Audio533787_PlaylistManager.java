/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist, EXPAND builds
 * a full playlist from string-array resources, and SAVE writes the current one out. All three
 * share the static currentPlaylist, so EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or
 * setCurrentPlaylist left there. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static helpers can answer from any component, and each ends in a local
 * broadcast. CANCEL is handled in onStartCommand on the main thread, because queued intents run
 * one at a time and a queued CANCEL would only arrive after the work it is meant to stop.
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

/**
 * External interface to loading, expanding and saving playlists.
 * 
 */
public class Audio533787_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance; the broadcast helpers set it just before
	 * sending, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
		
	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) reads and cancels these while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	
	/**
	 * Set in onCreate; every broadcast helper depends on it, so they may only run after onCreate.
	 */
	private LocalBroadcastManager broadcaster = null;
	
	public Audio533787_PlaylistManager() {
		super("Audio533787_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// get broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// stop loading if service is stopped (does not include saving)
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = LoadState.CANCELLED;
		}
		
		// also cancel expansion
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			// Runs before the intent is queued, so it can reach a load or expansion that is
			// running right now on the worker thread.
			if (("com.zenririo.aluthsongslk.Audio533787.PlaylistManager.action.CANCEL").equals(action)) {
				
				// set cancelled so pending work is reported as cancelled
				cancelled = true;
				
				// cancel loading and expanding
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued through super and later reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
				
		if (intent != null) {
			final String action = intent.getAction();
			
			if (("com.zenririo.aluthsongslk.Audio533787.PlaylistManager.action.LOAD").equals(action)) {
				
				// update status
				setStatus(PlaylistStatus.LOADING);

				// get extras
				String filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
				// If the extra is missing, a saved playlist older than 86,400,000 ms counts as
				// stale; createLoadIntent passes 0 instead, which turns the age check off.
				long maxAgeMilliseconds = intent.getLongExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// check params
				if ((filename == null) || ("".equals(filename))) {
					
					// A missing or empty filename never reaches the loader; the error broadcast
					// then carries only the status, plus the filename if it was empty rather than
					// null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
										
					// load playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// check if this has been cancelled
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						// Checked after loadPlaylist returns, because loading is synchronous on
						// this thread; CANCELLED_LOADING replaces whatever status loadPlaylist
						// set, and no playlist is published.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return; // break
					}
					
					// broadcast message
					if (playlist != null) {
						updateCurrentPlaylist(filename, playlist);
					} else {
						// The NOT_LOADED broadcast carries the status left by loadPlaylist, such
						// as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
						broadcastNotLoaded(filename);
					}
				}
			} else if (("com.zenririo.aluthsongslk.Audio533787.PlaylistManager.action.EXPAND").equals(action)) {
				
				// update status
				setStatus(PlaylistStatus.EXPANDING);

				// check playlist
				Playlist toBeExpanded = Audio533787_PlaylistManager.currentPlaylist;
				
				// EXPAND works only on a playlist already published as current.
				if (toBeExpanded != null) {
					
					// kept for error broadcasts
					String playlistID = toBeExpanded.id;
					
					// get parameters
					int filesResID = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", 0);
					// Each of the four IDs must name a string-array resource, since all four are
					// passed to getStringArray.
					int titlesResID = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
					// Saving happens only if the extra asks for it and the filename is not empty.
					boolean saveExpandedPlaylist = (!"".equals(filename)) && intent.getBooleanExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toBeExpanded.id);
						return;
					} else if (toBeExpanded != null) {
						
						// get resources
						Resources res = getResources();
						if (res != null) {
													
							// create expander
							expander = new PlaylistExpander(toBeExpanded.id, toBeExpanded.title);
							
							if (expander != null) {
								
								// get arrays
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								
								// get parameters
								expander.shuffleMode = toBeExpanded.shuffleMode;
								expander.origin = toBeExpanded.origin;
								expander.ownerClassName = toBeExpanded.ownerClassName;
								expander.episodeClassName = toBeExpanded.episodeClassName;
														
								// expand
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
						
					// check if this has been cancelled
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the source playlist, and it does so before
						// currentPlaylist is replaced by the expanded one.
						AudioService.onPlaylistExpanded(toBeExpanded);
						
						// notify
						if (expanded != null) {
							updateCurrentPlaylist(expanded);
						}
					
						// maybe save
						if (saveExpandedPlaylist) {
							// Saving runs after the expanded broadcast; savePlaylist then moves
							// the status on from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// No current playlist: the error broadcast carries neither a filename nor an
					// ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (("com.zenririo.aluthsongslk.Audio533787.PlaylistManager.action.SAVE").equals(action)) {
				
				// update status
				setStatus(PlaylistStatus.SAVING);
				
				// get params
				String filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
				// Saves whatever is current; a null playlist or filename ends in ERROR_SAVING
				// inside savePlaylist.
				savePlaylist(Audio533787_PlaylistManager.currentPlaylist, filename);
			} else if (("com.zenririo.aluthsongslk.Audio533787.PlaylistManager.action.CANCEL").equals(action)) {
				
				// cancelling (also done in onStartCommand) is implicit here
			}
		}
	}
	
	/**
	 * Loads the playlist.
	 * 
	 * @param filename
	 * @param maxAgeMilliseconds
	 * @return the playlist, or null if loading fails, was cancelled or the saved playlist is too old
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		
		// Stays null unless the load finished without being cancelled or failing and the result
		// was fresh; on a cancel or failure the status stays LOADING.
		Playlist result = null;
		
		// create loader
		loader = new PlaylistLoader();
		
		if (loader != null) {
			
			// now load
			try {
				// Taken before loading, so the age is measured from when the request began.
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
	
				// check if this has been cancelled
				if (loader.isCancelled() || loader.hasFailed()) {
					// nothing to keep
				} else {
					// check age
					final long age = startTime - loader.timestamp;
					// Example: startTime 10,000 and timestamp 4,000 give an age of 6,000; with a
					// maximum of 5,000 the playlist is STALE and null is returned. A timestamp
					// later than startTime gives a negative age, which is also stale.
					if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						
						// ok, keep it
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService learns of the loaded playlist before the PLAYLIST_LOADED
						// broadcast goes out.
						AudioService.onPlaylistLoaded(result);
					}
				}
	
			} catch (FileNotFoundException e) {
				// no playlist saved on sdcard, that's ok
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// this is bad
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Only the success path returns early; bad parameters and an IOException both fall through to
	 * ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(final Playlist expanded, final String filename) {
		
		// check params
		if ((expanded != null) && (filename != null) && (!"".equals(filename))) {
			
			// update state
			setStatus(PlaylistStatus.SAVING);
			
			// create loader
			loader = new PlaylistLoader(expanded);
			if (loader == null) {
				return;
			}
			
			// save
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				// notify
				broadcastSaved(filename);
				
				return; // break
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// MISCELLANEOUS /////
	
	private void setStatus(final PlaylistStatus status) {
		
		// The broadcasts read this field for their STATUS extra, so the status must be set before
		// any broadcast.
		this.status = status;
		writeStatusPreference("STATUS", status);
	}
	
	private void writeStatusPreference(final String key, final PlaylistStatus value) {
		
		final SharedPreferences prefs = getSharedPreferences("com.zenririo.aluthsongslk.Audio533787.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call from another component sees
				// the new value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	// STATIC /////
	
	static PlaylistStatus readStatus(final ContextWrapper context) {
		
		// UNKNOWN when nothing has been stored yet; a stored name that is not a constant of the
		// enum makes valueOf throw.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences("com.zenririo.aluthsongslk.Audio533787.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
	/**
	 * Static helper to determine expanding state
	 * 
	 * @param context
	 * @return whether {@link Audio533787_PlaylistManager} is currently expanding a playlist
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Static helper to create an intent for the LOAD action
	 * 
	 * @param context
	 * @param filename
	 * @return the new LOAD intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent("com.zenririo.aluthsongslk.Audio533787.PlaylistManager.action.LOAD", null, context, Audio533787_PlaylistManager.class);
		loadIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 skips the age check in loadPlaylist, so a saved playlist of any age is
		// accepted.
		loadIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		
		return loadIntent;
	}
	
	// BROADCASTS /////
	
	private void updateCurrentPlaylist(final String filename, final Playlist loaded) {
		
		if (loaded != null) {
			final Intent intent = new Intent();
			intent.setAction("com.zenririo.aluthsongslk.Audio533787.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// update static variable so receivers can rely on it
			currentPlaylist = loaded;
			
			// add extras
			intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
			// Only the filename and ID travel in the intent; receivers get the playlist itself
			// through getCurrentPlaylist.
			intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
			
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void updateCurrentPlaylist(final Playlist expanded) {
		
		if (expanded != null) {
			final Intent intent = new Intent();
			intent.setAction("com.zenririo.aluthsongslk.Audio533787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// update static variable so receivers can rely on it
			currentPlaylist = expanded;
			
			// add extras
			intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
			
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastSaved(final String filename) {
		
		final Intent intent = new Intent();
		intent.setAction("com.zenririo.aluthsongslk.Audio533787.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
		
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastNotLoaded(final String filename) {
		
		final Intent intent = new Intent();
		intent.setAction("com.zenririo.aluthsongslk.Audio533787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
		
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The status is always included; the filename and the playlist ID are added only when they are
	 * not null.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		
		final Intent intent = new Intent();
		intent.setAction("com.zenririo.aluthsongslk.Audio533787.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistID != null) {
			intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Shared prefix of every action and broadcast string used above.
	 */
	public static String getActionPrefix() {
		return "com.zenririo.aluthsongslk.Audio533787.PlaylistManager.";
	}

}
