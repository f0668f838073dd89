/*
 * Runs playlist requests one at a time on the IntentService worker thread: loading a playlist from
 * a named file with an age check, expanding the current playlist with tracks from string-array
 * resources, and saving a playlist to a file. Results leave as local broadcasts carrying the
 * filename, the playlist id or the status name, and a loaded or expanded playlist is kept in a
 * static field that callers read through getCurrentPlaylist. Each status change is also written to
 * shared preferences, so other components can query it through the static helpers without a
 * service instance. A cancel request is handled on the main thread in onStartCommand, setting
 * volatile flags that the worker checks after loading or expanding.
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
 * 
 * Loads, expands and saves a playlist. This is a background
 * service that runs without a visible user interface.
 * 
 */
public class Audio533768_PlaylistManager extends IntentService {
	
	/**
	 * Shared by the broadcast actions and the request actions, so both are built from the same
	 * string.
	 */
	public static String getActionPrefix() {
		return "com.zenririo.aluthsongslk.Audio533768.PlaylistManager.";
	}

	// Shared preferences file containing focus playlist info.
	private static final String PREFS_KEY = "com.zenririo.aluthsongslk.Audio533768.PlaylistManager";

	/**
	 * Key under which the PlaylistStatus name is stored in the PREFS_KEY file.
	 */
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * The current playlist being managed.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Only SAVE_AFTER_EXPANDING and STATUS are built from this prefix; the other extras spell the
	 * same prefix out in full, so all keys share one form.
	 */
	static final String EXTRA_PREFIX = "com.zenririo.aluthsongslk.PlaylistManager.extra.";
	
	/**
	 * Local broadcast events.
	 */

	public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Sent for every failure and cancellation; EXTRA_STATUS tells which one it was.
	 */
	public static final String PLAYLIST_MANAGER_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * A long; zero or a negative value turns off the age check, and when it is absent a load uses
	 * one day (86,400,000 ms).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Names the file read on load and written on save; on expand it names the file to save into
	 * afterwards.
	 */
	public static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; 
	
	// The requested actions.	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * These four string arrays are read in parallel on expand, and all four ids must be supplied:
	 * a missing one reads as 0, which is not a valid resource id, so getStringArray would throw.
	 */
	static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Set in onCreate, which runs before any request is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// The loading status of the playlist.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread and read on the worker thread; nothing clears it, so it stays set
	 * for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	
	// Tasks.
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Each load, save or expand replaces these; they are kept in fields so onDestroy and the
	 * cancel request can reach a running task.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// Sets the playlist the service currently works on.
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so it outlives any one service instance and is shared with callers in the same
		// process.
		Audio533768_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio533768_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Audio533768_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Don't cancel a save operation on destroy.
		if (status != PlaylistStatus.SAVING) {
			
			// A running save is left to finish writing its file; this guard covers only the
			// loader, and the expander below is cancelled whatever the status.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// The loader is cancelled by writing its state field directly.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
			
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {				
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			// onStartCommand runs on the main thread, so a cancel takes effect while
			// onHandleIntent is still busy with an earlier request.
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

        // The cancel intent is still queued by super; onHandleIntent matches none of its actions
        // and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				// A missing or empty filename fails with ERROR_LOADING before any loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}				
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// A null result covers a stale, missing or failed file; EXTRA_STATUS carries
					// the status loadPlaylist left, such as STALE or NOT_FOUND.
					if (playlist == null) {

						// If not loaded then tell any interested activity
						Intent intentDone = new Intent();
						intentDone.setAction(PLAYLIST_NOT_LOADED);
						intentDone.addCategory(Intent.CATEGORY_DEFAULT);
						intentDone.putExtra(EXTRA_STATUS, status.name());
						intentDone.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentDone);
						return;
					} else {

						// If loaded then notify any interested activity.
						if (playlist != null) {
							
							// Tell any interested activity that this playlist has been loaded.
							Intent intentDone = new Intent();
							intentDone.setAction(PLAYLIST_LOADED);
							intentDone.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers can
							// fetch it through getCurrentPlaylist.
							currentPlaylist = playlist;
							intentDone.putExtra(EXTRA_FILENAME, filename);
							intentDone.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentDone);
						}
						
						return;
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Works on whatever playlist was last loaded or expanded; with none, the request
				// ends in ERROR_EXPANDING with no id in the broadcast.
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					
					final String playlistId = playlist.id;
	
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename; a null filename passes
					// this test, but savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveAfterExpandingFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {

								// The expander takes the id, title and metadata of the current
								// playlist, so the built playlist keeps them.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.imageUrl = playlist.imageUrl;
									expander.origin = playlist.origin;
									expander.ownerClassName = playlist.ownerClassName;
									expander.episodeClassName = playlist.episodeClassName;
									// addTracks gets the four arrays from the same resource ids
									// given in the intent, and build produces the expanded
									// playlist.
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
				
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expansion, since
							// currentPlaylist is replaced only below.
							AudioService.onPlaylistExpanded(playlist);
							
							// Tell any interested activity that this playlist has been expanded.
							if (expandedPlaylist != null) {
								Intent intentDone = new Intent();
								intentDone.setAction(PLAYLIST_EXPANDED);
								intentDone.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								intentDone.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(intentDone);
							}
	
							if (saveAfterExpanding) {
								// Runs on the same worker thread, and its SAVING then SAVED or
								// ERROR_SAVING status overwrites EXPANDED.
								savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Returns a playlist only when the file was read, the loader was neither cancelled nor failed,
	 * and the data is fresh enough; otherwise null, with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
				} else if (loader.hasFailed()) {
				} else {
					// Only load the playlist if it's newer than the max age (in milliseconds)
					final long age = now - loader.timestamp; 
					// With the one-day default of 86,400,000 ms and a timestamp 100,000,000 ms
					// before now, age exceeds the limit and the playlist is STALE; a negative age
					// (timestamp in the future) is stale too, and maxAgeMillisecs of 0 accepts any
					// age.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// ignore playlist if older than the max age. 
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told only about fresh playlists.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename); // notify any interested activity playlist has been saved.
					// The return skips the error path below; any failed check or IOException falls
					// through to ERROR_SAVING.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds EXTRA_STATUS in broadcasts, and the stored copy serves the static getStatus
	 * readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// valueOf needs the stored string to be a PlaylistStatus name, which is what
			// saveStatus writes.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));			
		} 			
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the stored status, so it works without a running service, and a status left from
		// an earlier run still counts.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void saveStatus(String key, PlaylistStatus status) {

		final SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so readers see the new status
				// as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent playlistIntent = new Intent(Audio533768_PlaylistManager.ACTION_LOAD, null, context, Audio533768_PlaylistManager.class);
		playlistIntent.putExtra(Audio533768_PlaylistManager.EXTRA_FILENAME, filename);
		// Matches the maxAgeMillisecs > 0 test in loadPlaylist, overriding the one-day default.
		playlistIntent.putExtra(Audio533768_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l); // <-- 0 means no age limit
		return playlistIntent;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intentDone = new Intent();
		intentDone.setAction(PLAYLIST_SAVED);
		intentDone.addCategory(Intent.CATEGORY_DEFAULT);
		intentDone.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intentDone);			
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intentError = new Intent();
		intentError.setAction(PLAYLIST_MANAGER_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status, so callers set the failure status before calling this.
		intentError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentError.putExtra(EXTRA_FILENAME, filename);			
		}
		if (playlistId != null) {
			intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		broadcastManager.sendBroadcast(intentError);			
	}
}
