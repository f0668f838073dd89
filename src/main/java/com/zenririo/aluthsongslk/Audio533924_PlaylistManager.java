/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, reporting each
 * outcome as a local broadcast and writing its status to shared preferences so other components
 * can query it through the static status readers. onStartCommand handles CANCEL at once on the
 * calling thread, while onHandleIntent processes LOAD, EXPAND and SAVE one intent at a time. A
 * loaded or expanded playlist is kept in a static field that outlives the service instance, and
 * EXPAND and SAVE read that field, so they need a playlist to have been loaded or set first.
 * Broadcasts that carry a status send the name the status holds at send time.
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
 * This is an helper class that runs in the background and does heavy lifting like loading,
 * expanding and saving playlists.
 */
public class Audio533924_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
			"com.zenririo.aluthsongslk.Audio533924.PlaylistManager.";
	private static final String SHARED_PREFS_ID =
			"com.zenririo.aluthsongslk.Audio533924.PlaylistManager";
	
	/**
	 * Key under which the status name is committed; readStatus treats its absence as UNKNOWN.
	 */
	private static final String STATUS_PERSISTENT_KEY = "STATUS";

	// extra_keys
	private static final String EXTRA_KEY_PREFIX =
			"com.zenririo.aluthsongslk.PlaylistManager.extra.";
	private static final String EXTRA_KEY_STATUS = EXTRA_KEY_PREFIX + "STATUS";
	private static final String EXTRA_KEY_FILENAME = EXTRA_KEY_PREFIX
			+ "FILENAME";
	private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_KEY_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX
			+ "MAX_AGE_MILLISECS";
	private static final String EXTRA_KEY_FILES_RES_ID = EXTRA_KEY_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_KEY_TITLES_RES_ID = EXTRA_KEY_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_KEY_PLAYLIST_ID = EXTRA_KEY_PREFIX
			+ "PLAYLIST_ID";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// broadcast_action
	private static final String BCAST_ACTION_PREFIX = ACTION_PREFIX
			+ "broadcast.";

	private static final String BCAST_ACTION_PLAYLIST_LOADED = BCAST_ACTION_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BCAST_ACTION_PLAYLIST_EXPANDED = BCAST_ACTION_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String BCAST_ACTION_PLAYLIST_SAVED = BCAST_ACTION_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String BCAST_ACTION_PLAYLIST_NOT_LOADED = BCAST_ACTION_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BCAST_ACTION_ERROR = BCAST_ACTION_PREFIX
			+ "ERROR";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it, and
	 * onDestroy runs on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Held in a field so cancellation and onDestroy, on the main thread, can reach the loader that
	 * the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;

	// contains the playlist currently loaded in memory
	private static Playlist currentPlaylist;
	/**
	 * Volatile for the same reason as fileLoader: CANCEL and onDestroy cancel it from the main
	 * thread while the worker thread builds the expanded playlist.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL start command and never cleared in this class; LOAD checks it after
	 * loading and EXPAND checks it before building.
	 */
	private volatile boolean cancelled;

	public Audio533924_PlaylistManager() {
		super("Audio533924_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist f) {
		currentPlaylist = f;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop the loader, unless it is saving
		if (status != PlaylistStatus.SAVING) {
			// Loads are cancelled by writing the loader state directly, but not while SAVING,
			// because savePlaylist reuses the fileLoader field for the write in progress.
			if (fileLoader != null
					&& (fileLoader.isPending() || fileLoader.isRunning()))
				fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// stop the expander
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// see if this is a cancel command, this is a synchronous command,
		// not to be handled in onHandleIntent()
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent would only see it after every queued
			// intent had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null)
					fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf leads to onDestroy, which cancels any loader or expander again.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is passed to super so it is queued; onHandleIntent
		// ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_KEY_FILENAME);

				// If the extra is absent the limit is 86400000 ms, which is 24 hours;
				// createLoadIntent passes 0, which turns the age check off.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_KEY_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist f = loadPlaylist(filename,
							maxAgeMillisecs);

					// check whether we got cancelled
					if (cancelled || fileLoader != null && fileLoader.isCancelled() ||
							expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (f != null) {
						if (f != null) {
							Intent updateIntent = new Intent();
							updateIntent.setAction(BCAST_ACTION_PLAYLIST_LOADED);
							updateIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver that calls
							// getCurrentPlaylist gets the new playlist.
							setCurrentPlaylist(f);
							updateIntent.putExtra(EXTRA_KEY_FILENAME, filename);
							updateIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, f.id);
							broadcastManager
									.sendBroadcast(updateIntent);
						}
					} else {
						Intent updateIntent = new Intent();
						updateIntent.setAction(BCAST_ACTION_PLAYLIST_NOT_LOADED);
						updateIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The status comes from loadPlaylist, for example STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						updateIntent.putExtra(EXTRA_KEY_STATUS, status.name());
						updateIntent.putExtra(EXTRA_KEY_FILENAME, filename);
						broadcastManager
								.sendBroadcast(updateIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist f = getCurrentPlaylist();
				if (f != null) {
					final String f_id = f.id;
					Playlist expandedPlaylist = null;
					// Each array resource id falls back to 0 if its extra is missing.
					final int filesId = intent.getIntExtra(
							EXTRA_KEY_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(
							EXTRA_KEY_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(
							EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(
							EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_KEY_FILENAME);
					// Saving requires the flag and a non-empty filename; a null filename passes
					// this test, but savePlaylist then rejects it and reports ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
					// check whether we got cancelled
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, f.id);
						return;
					} else if (f != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Built from the current playlist's id and title; the following lines
							// copy its remaining metadata so the expanded playlist keeps them.
							expander = new Playlist.PlaylistExpander(
									f.id, f.title);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesId);
								final String[] titles = resources
										.getStringArray(titlesId);
								final String[] descriptions = resources
										.getStringArray(descriptionsId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesId);

								// carry over metadata of the background
								// playlist
								expander.description = f.description;
								expander.author  = f.author;
								expander.imageUrl = f.imageUrl;
								expander.origin = f.origin;
								expander.ownerClassName = f.ownerClassName;
								expander.episodeClassName = f.episodeClassName;
								// The four arrays are passed in one call in the same order: files,
								// titles, descriptions, track types.
								expandedPlaylist = expander.addTracks(files,
										titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// check whether we got cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, f_id);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(f);
						if (expandedPlaylist != null) {
							Intent updateIntent = new Intent();
							updateIntent
									.setAction(BCAST_ACTION_PLAYLIST_EXPANDED);
							updateIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers see it through getCurrentPlaylist.
							setCurrentPlaylist(expandedPlaylist);
							updateIntent.putExtra(EXTRA_KEY_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager
									.sendBroadcast(updateIntent);
						}
						// Saved only after the expanded broadcast, so a save sends its own SAVED
						// or ERROR broadcast later.
						if (save)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, f_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist f = getCurrentPlaylist();
				final String filename = intent
						.getStringExtra(EXTRA_KEY_FILENAME);
				// No checks here; savePlaylist reports ERROR_SAVING itself when the playlist or
				// filename is missing.
				savePlaylist(f, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// "cancel" command is a synchronous command, it's not
				// handled here
			}
		}
	}

	/**
	 * Loads a playlist from the given file, unless it is older than maxAgeMillisecs
	 */
	private Playlist loadPlaylist(String filename,
								  long maxAgeMillisecs) {
		// A new loader for every load, so state from an earlier load or save does not carry over.
		fileLoader = new Playlist.PlaylistLoader();
		Playlist f = null;
		if (fileLoader != null) {
			try {
				// time the loading operation
				long start = System.currentTimeMillis();

				fileLoader.load(this, filename);
				// Are we cancelled?
				if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
					f = null;
				} else {
                                       // Age is measured from the start of the load. Example:
                                       // start 1000000, timestamp 900000 gives age 100000, which
                                       // passes a 86400000 limit. A timestamp later than start
                                       // gives a negative age, which counts as stale.
                                       long age = start - fileLoader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// stale file
						f = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						// valid file
						f = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(f);
					}
				}
			} catch (FileNotFoundException e) {
				f = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				f = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return f;
	}
	
	private void savePlaylist(Playlist f, String filename) {
		if (f != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces fileLoader with a loader that wraps the playlist; onDestroy leaves it alone
			// while the status is SAVING.
			fileLoader = new Playlist.PlaylistLoader(f);
			if (fileLoader != null) {
				try {
					fileLoader.save(Audio533924_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// the save was successful
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS_PERSISTENT_KEY, status);
	}
	
	/**
	 * commit writes synchronously on the worker thread, so a readStatus call that follows sees the
	 * new value.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences manager = getSharedPreferences(SHARED_PREFS_ID,
				Context.MODE_PRIVATE);
		if (manager != null) {
			final SharedPreferences.Editor editor = manager.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the committed value and not the in-memory field, so it works without a running service
	 * instance; valueOf throws if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences manager = context.getSharedPreferences(
				SHARED_PREFS_ID, Context.MODE_PRIVATE);
		if (manager != null) {
			if (manager.contains(STATUS_PERSISTENT_KEY))
				s = PlaylistStatus.valueOf(manager.getString(
						STATUS_PERSISTENT_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Each of these helpers reads the status that was last committed, whether or not a service
	 * instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 skips the staleness check in loadPlaylist, so a playlist file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio533924_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_KEY_FILENAME, filename);
		loadIntent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}
	
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BCAST_ACTION_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_KEY_FILENAME, filename);
		broadcastManager
				.sendBroadcast(i);
	}
	
	private void broadcastError(String filename, String f_id) {
		Intent i = new Intent();
		i.setAction(BCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status set just before this call tells receivers which operation failed and how.
		i.putExtra(EXTRA_KEY_STATUS, status.name());
		// Null filename or id extras are left out, so receivers can check each one with hasExtra.
		if (filename != null)
			i.putExtra(EXTRA_KEY_FILENAME, filename);
		if (f_id != null)
			i.putExtra(EXTRA_KEY_PLAYLIST_ID, f_id);
		broadcastManager
				.sendBroadcast(i);
	}

	/**
	 * Returns ACTION_PREFIX
	 * 
	 * @return String ACTION_PREFIX
	 */
	public static String getActionPrefix() {
		// The broadcast action names are built from this prefix, so callers can use it to build or
		// match them.
		return ACTION_PREFIX;
	}

}
