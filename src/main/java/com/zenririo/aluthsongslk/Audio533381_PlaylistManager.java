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
 * Intents are handled one at a time on a worker thread in onHandleIntent, while onStartCommand
 * runs on the main thread, so a cancel can reach a running load or expand. The status is also
 * stored in shared preferences so other components can read it through getStatus.
 */
public class Audio533381_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives each service instance and is shared by the load, expand and
	 * save actions. It is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	// Playlist Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Playlist Tasks
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set on the main thread and read on the worker thread, so it must stay volatile. Nothing in
	 * this class resets it, so it stays set for the life of the instance.
	 */
	private volatile boolean cancelled;

	// Playlist Broadcasting
	private LocalBroadcastManager broadcastManager;

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	public Audio533381_PlaylistManager() {
		super("Audio533381_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/* Should set executing tasks to cancel */

		// Cancel loading if it is cancellable and in progress
		if ((status != PlaylistStatus.SAVING) 
				&& (loadTask != null) 
				&& (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// Cancel any pending or executing playlist expanding task
		if ((expandTask != null) 
				&& (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancelling happens here because onHandleIntent would only see this intent after the
			// queued work had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Cancel loading
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				// Cancel expanding
				if (expandTask != null) {
					expandTask.cancel();
				}

				// Stop this service
				stopSelf();
			}
		} 
		// The intent is still queued, but onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			/* LOAD Playlist Action */
			if (ACTION_LOAD.equals(action)) { 
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, MILLISECONDS_IN_DAY);

				// Try to load Playlist
				Playlist playlist = null;
				// A null or empty filename is reported as ERROR_LOADING, and no load is attempted.
				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAge);

					// Broadcast error if loading was cancelled
					if (cancelled || ((loadTask != null) && loadTask.isCancelled()) 
							|| ((expandTask != null) && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {

						// Broadcast successful load
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {

					// Broadcast failed load
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND, so
					// receivers can tell why the load failed.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				/* EXPAND Playlist Action */
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Configuration state when expanding arrays
				Playlist playlist = currentPlaylist;
				// Expanding needs a playlist that is already loaded.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist changedplaylist = null;
				String playlistId = playlist.id;

				// Playlist Arrays resource IDs
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Filename and other configuration before expanding
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename still passes the flag
				// through, and savePlaylist then reports ERROR_SAVING.
				final boolean save = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// Cancel if requested
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}

				// Otherwise, Get the Audio Arrays and assemble the Playlist
				// Expand the Playlist Arrays into raw Audio Items
				else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expandTask = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.title);
						if (expandTask != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander is built from only the id and title; these fields
							// carry the current playlist's other settings into it.
							expandTask.origin = playlist.origin;
							expandTask.ownerClassName = playlist.ownerClassName;
							expandTask.episodeClassName = playlist.episodeClassName;
							changedplaylist = expandTask.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// Broadcast Playlist Expansion status
				if ((expandTask != null) && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (changedplaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					// Broadcast Playlist Expansion completion
					if (changedplaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only here, after a successful expansion, so a failed expand
						// leaves the previous playlist in place.
						currentPlaylist = changedplaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, changedplaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Save Playlist if configured to do so
					if (save) {
						savePlaylist(changedplaylist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				/* SAVE Playlist Action */
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds when this runs. A null playlist or filename
				// ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

				/* CANCEL Playlist Manager Action */
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Load Playlist from a known filename.
	 * This method is synchronous.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		final long currentTime;

		/** Create a PlaylistLoader to load Playlist from file. */
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask == null) {
			return null;
		}

		try {
			// The time is taken before loading, so the age is measured from when the load began.
			currentTime = System.currentTimeMillis();
			/** Determine if the Playlist has been saved too longer ago
			 * than the maximum age, and whether it should be loaded at all. */
			loadTask.load(this, filename);
			// Here null is returned without changing the status, so it stays LOADING.
			if (loadTask.isCancelled() || loadTask.hasFailed() ) {
				return null;
			} else {
				// Example: saved 2 h ago gives an age of 7,200,000 ms, within the one-day default
				// of 86,400,000 ms, so the playlist is FRESH. A negative age (timestamp in the
				// future) counts as STALE, and a maxAge of 0 or less skips the check.
				long age = currentTime - loadTask.timestamp;
				if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds))) {
					// Load the Playlist from file
					playlist = loadTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// Set Playlist status as not found
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// Set Playlist status as error loading
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/** Save Playlist to a known filename. */
	private void savePlaylist(Playlist playlist, String filename) {		
		// The playlist must be non-null and the filename non-empty.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			// Set Playlist status as error saving
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// The SAVING status stops onDestroy from cancelling loadTask in the middle of the write.
		setStatus(PlaylistStatus.SAVING);

		/** Create a PlaylistLoader to save the Playlist to file. */
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask == null) return;

		try {
			loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast successful save
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			// Set Playlist status as error saving
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field supplies EXTRA_STATUS for broadcasts, and the stored copy serves the static
	 * getters.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) { 
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a later getStatus sees the new value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException for a name that is not a constant, so
			// renaming constants breaks statuses already stored.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status; 
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/** Static method to get Intent action prefix */
	public static String getActionPrefix(){
		return ACTION_PREFIX_PLAYLISTMANAGER;
	}

	/**
	 * A max age of 0 turns off the staleness check, so the file loads whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, 
				context, Audio533381_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return loadIntent;
	}

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status is always included. The filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/*
	 * Action String Prefix
	 */
	private final static String ACTION_PREFIX_PLAYLISTMANAGER = "com.zenririo.aluthsongslk.Audio533381.PlaylistManager.";

	/*
	 * Action Strings
	 */
	private final static String ACTION_LOAD = "com.zenririo.aluthsongslk.Audio533381.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND = "com.zenririo.aluthsongslk.Audio533381.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE = "com.zenririo.aluthsongslk.Audio533381.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL = "com.zenririo.aluthsongslk.Audio533381.PlaylistManager.action.CANCEL";

	/*
	 * Broadcast Strings
	 */
	private final static String BROADCAST_PLAYLIST_LOADED = "com.zenririo.aluthsongslk.Audio533381.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenririo.aluthsongslk.Audio533381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.zenririo.aluthsongslk.Audio533381.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = "com.zenririo.aluthsongslk.Audio533381.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = "com.zenririo.aluthsongslk.Audio533381.PlaylistManager.broadcast.ERROR";

	/*
	 * Broadcast Extra Strings
	 */
	private final static String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";

	/*
	 * Action Extra Strings
	 */
	private final static String EXTRA_MAX_AGE_MILLISECONDS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * Shared Preference Strings
	 */
	private final static String SHARED_PREFS_NAME = "com.zenririo.aluthsongslk.Audio533381.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";

	/*
	 * Constants
	 */
	private final static long MILLISECONDS_IN_DAY = 24 * 3600 * 1000;

}
