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
 *	Provides an interface for background loading, expansion, and saving of
 *	Playlists
 */
public class Podcast37362_PlaylistManager extends IntentService {

	/** The Services current playlist */
	private static Playlist currentPlaylist;

	// Actions this Service Handles
	private static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Podcast37362.PlaylistManager.",
	ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL",
	ACTION_SAVE = ACTION_PREFIX+"action.SAVE",
	ACTION_LOAD = ACTION_PREFIX+"action.LOAD",
	ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND",
	STATUS_KEY = "STATUS",
	LOCATION = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	
	// Extra keys
	private static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME",
	EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS",
	EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID",
	EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS",
	EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Broadcast actions
	private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.",
	BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED",
	BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED",
	BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED",
	BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED",
	BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; both sides read and write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Only ever set to true here, so once a CANCEL arrives every later check in this instance sees
	 * it; stopSelf follows, so the instance ends anyway.
	 */
	private volatile boolean cancelRequested;
    /**
     * Kept in fields rather than locals so the main thread can cancel a load or expansion while
     * the worker is inside it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Default constructor, names this IntentService's worker thread
     */
	public Podcast37362_PlaylistManager() {
		super("Podcast37362_PlaylistManager");
	}
	
	/**
	 * Sets the current playlist shared with the UI.
	 * @param currentPlaylist Playlist to use as the new current playlist
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// Static so the playlist outlives this service instance and the UI can read it through
		// getCurrentPlaylist.
		Podcast37362_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Called when Service is first created
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside this app's process; receivers must register with
		// LocalBroadcastManager, not the Context.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Prepare for shutdown of this Service
	 */
	@Override
	public void onDestroy() {
		// If we were in the middle of loading a playlist, then cancel it
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			// A loader left over from a save is not cancelled, so a write in progress when the
			// service stops is not marked CANCELLED.
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// If we were in the middle of expanding a playlist then cancel it
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Handles the LOAD, EXPAND, SAVE and CANCEL actions on the worker thread
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Loads a previously saved playlist from the given file into currentPlaylist
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default is 86400000 ms, that is 24 hours. createLoadIntent always sends 0, which
			// turns the check off, so this default only applies to intents built elsewhere.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// A null or empty filename skips loading and reports ERROR_LOADING.
			if (filename != null && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the read, so a CANCEL arriving mid-load reports CANCELLED_LOADING
				// instead of delivering the playlist.
				if (cancelRequested ||
					(playlistStore != null && playlistStore.isCancelled()) ||
					(playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast goes out, so
						// receivers calling getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist); // Update current playlist
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
					return;
				}
				// Playlist stale or didnt load properly, cant go on
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Receivers use this to tell STALE, NOT_FOUND and ERROR_LOADING apart, since all
				// three reach here with a null playlist.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
				return;
			}
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			// Expands the current playlist with the track string array resources
			// named in the intent, optionally saving the result afterwards
			setStatus(PlaylistStatus.EXPANDING);
			// Snapshot of the static field; a later setCurrentPlaylist does not affect this
			// expansion.
			final Playlist playlist = currentPlaylist;
			String playlistId = null;
			boolean saveAfterExpanding = false;
			Playlist expandedPlaylist = null;
			if (playlist != null) {
				playlistId = playlist.id;
				// All four resource ids are expected; a missing extra reads as 0, which is not a
				// valid resource id.
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int fileNamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					// If we have resource references we can build the playlist
					if (resources != null) {
						// Stored in the field before the build so onStartCommand or onDestroy can
						// cancel it while expand runs.
						playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistBuilder != null) {
							final String[] files = resources.getStringArray(fileNamesId);
							final String[] titles = resources.getStringArray(titlesId);
							final String[] descriptions = resources.getStringArray(descriptionsId);
							final String[] trackTypes = resources.getStringArray(trackTypesId);
							// Carry the playlist details over to the expanded playlist
							playlistBuilder.author = playlist.author;
							playlistBuilder.imageUrl = playlist.imageUrl;
							playlistBuilder.origin = playlist.origin;
							playlistBuilder.ownerClassName = playlist.ownerClassName;
							playlistBuilder.episodeClassName = playlist.episodeClassName;
							// Add the tracks from the resources
							final Playlist.PlaylistExpander appender = playlistBuilder.addTracks(files, titles, descriptions, trackTypes);
							// Build the expanded playlist
							expandedPlaylist = appender.build();
						}
					}
				}
			}
			// A cancel during the build discards expandedPlaylist and reports CANCELLED_EXPANDING.
			if (playlist != null && playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before broadcasting, as in LOAD.
					setCurrentPlaylist(expandedPlaylist); // Update current playlist
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}
				// The save runs after the EXPANDED broadcast, and the stored status ends as SAVED
				// or ERROR_SAVING rather than EXPANDED.
				if (saveAfterExpanding) {
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(expandedPlaylist, filename);
				}
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			// Writes the current playlist to the given file
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist or a null or empty filename ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		    return;
		}
		// CANCEL still gets queued, because onStartCommand passes it on to super.
		if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
			return;
		}
	}
	
	/**
	 * Handles CANCEL at once, before any queued intents are run
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread as soon as the intent arrives, not when the worker
				// reaches it in the queue.
				cancelRequested = true;
				// If we were in the middle of loading a playlist, then cancel it
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}	
				// If we were in the middle of expanding a playlist then cancel it
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}	
				// IntentService quits its looper in onDestroy, so intents still queued behind the
				// current one are dropped.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Attempts to load the playlist from file. When maxAgeMillis is greater than 0
	 * a file older than that is treated as stale and not used.
	 * @param filename Filename of playlist
	 * @param maxAgeMillis Milliseconds to use for staleness factor
	 * @return Playlist created if file exists and not too old, else null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the read, so the time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() ||
					playlistStore.hasFailed()) {
					return null;
				}
				// Example: timestamp 3600000 ms before now with maxAgeMillis 86400000 gives age
				// 3600000, which is fresh. A timestamp in the future gives a negative age, which
				// counts as stale.
				final long age = now - playlistStore.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || 
										 age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// Converted only when fresh; a stale file leaves playlist null.
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fne) {
				/*
				 * Does not exist is ok
				 */
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				/*
				 * Failed to load for other reason
				 */
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    /**
     * Saves the playlist to the given filename
     * @param playlist Playlist to save
     * @param filename Filename of file to save into
     */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader from an earlier load. onDestroy skips cancelling it while status
			// is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes the playlist STATUS to shared preferences and in memory variable
	 * @param status PlaylistStatus to update member variable and local shared preference with
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}
	
	/**
	 * Convenience method for writing status to shared preferences
	 * @param key String key to use to save the PlaylistStatus with
	 * @param status PlaylistStatus to preserve
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		// LOCATION is ACTION_PREFIX without its trailing dot,
		// "com.zenririo.aluthsongslk.Podcast37362.PlaylistManager". readStatus uses the same
		// file.
		SharedPreferences prefs = getSharedPreferences(LOCATION, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a UI read right after sees the new status. This
				// blocks only the worker thread or the main-thread caller.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads and returns the current playlist generation status
	 * @param wrapper The Activity or other component to use as Context for accessing Shared Preferences
	 * @return Status value from SharedPreferences or UNKNOWN if none set
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(LOCATION, MODE_PRIVATE);
		if (prefs != null &&
			prefs.contains(STATUS_KEY)) {
			final String name = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// Enum.valueOf throws IllegalArgumentException for a name that is no longer a
			// PlaylistStatus constant, so renaming a constant breaks statuses already stored.
			status = Enum.valueOf(PlaylistStatus.class, name);
		}
		return status;
	}
	
	/**
	 * Helper method for UI Activity, queries if a playlist is being expanded
	 * in the Background Service
	 * @param wrapper The Activity or other component to use as Context for accessing Shared Preferences
	 * @return whether the stored status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return Podcast37362_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Helper method for UI Activity, queries if a playlist is being loaded or expanded
	 * in the Background Service
	 * @param wrapper The Activity or other component to use as Context for accessing Shared Preferences
	 * @return whether the stored status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = Podcast37362_PlaylistManager.readStatus(wrapper);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Helper method for UI Activity, queries if a playlist is being saved or expanded
	 * in the Background Service
	 * @param wrapper The Activity or other component to use as Context for accessing Shared Preferences
	 * @return whether the stored status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = Podcast37362_PlaylistManager.readStatus(wrapper);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Builds the Intent called from the UI to initiate reading a playlist file
	 * @param context Activity or other component to use as Context super class
	 * @param filename Name of the file to load
	 * @return populated Intent ready for starting this Service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37362_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
		return intent;
	}
	
	/**
	 * Tell anyone interested that a playlist save request was completed OK
	 * @param filename Name of the file the playlist was saved into
	 */
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Tell anyone interested that a request failed or was cancelled
	 * @param filename Name of the file concerned, or null
	 * @param playlistId ID of the playlist concerned, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it is now; callers set it before calling.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Allows receivers in other packages to know the range of Intents they need to register with
	 * @return String with the prefix of all this Services handled Actions and Broadcasts
	 */
	public static String getActionPrefix() { 
		// The returned prefix ends with '.', so full action names follow it directly.
		return ACTION_PREFIX;
	}
}
