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
 * {@link Podcast37382_PlaylistManager} is an {@link IntentService} subclass that loads, expands
 * and saves playlists in the background.
 */
public class Podcast37382_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; a later instance in the same process still sees it.
	 */
	private static Playlist currentPlaylist;
	// The most recently loaded or expanded playlist, shared with other classes through the
	// static accessors below instead of being passed in Intent extras.

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Current status
	private volatile boolean cancelled; // Set to true by a CANCEL action
	private volatile Playlist.PlaylistLoader playlistLoader; // Loader of the last load or save
	private volatile Playlist.PlaylistExpander playlistExpander; // Expander of the last expand

	public Podcast37382_PlaylistManager() {
		super("Podcast37382_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Cancel any outstanding activity
	@Override
	public void onDestroy() {
		// During SAVING, playlistLoader holds the saver from savePlaylist, so it is left alone;
		// only a loader still pending or running is marked cancelled.
		if (status != PlaylistStatus.SAVING // Do not cancel a save
				&& playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		// The cancel flags are set before super.onDestroy() shuts down the worker thread.
		super.onDestroy();
	}

	// Called for every Intent delivered by startService()
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent runs queued intents one
		// at a time and would only see CANCEL after the work it is meant to stop.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			// Nothing resets this flag, so later loads and expands in this same instance also end
			// as cancelled.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf() without a start id stops the service even if other intents are still
			// queued; onDestroy then cancels whatever is running.
			stopSelf();
		}
		// Always call the super
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// A missing max age defaults to 86400000 ms, which is 24 hours; createLoadIntent
				// always passes 0, which turns the check off.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A max age of zero or less disables the staleness check
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist;
				// A null or empty filename fails without creating a loader. ERROR_LOADING is set
				// first because broadcastError reads the status field.
				if (filename == null || "".equals(filename)) {
					// No filename
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// This is checked after loadPlaylist returns because CANCEL can arrive while
					// the file is read, and any cancel flag discards even a loaded playlist.
					// playlistExpander may still hold an earlier expander, and if that one was
					// cancelled, this load is reported as cancelled too.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Broadcast the filename and playlist id, without saving the playlist
						if (playlist != null) {
							// Only the filename and id are broadcast; receivers get the playlist
							// itself through getCurrentPlaylist(). The status stays FRESH, as set
							// in loadPlaylist.
							Intent localIntent = new Intent();
							localIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assign to current playlist
							currentPlaylist = playlist;
							// Send back the filename
							localIntent.putExtra(EXTRA_FILENAME, filename);
							// Send back the playlist id only
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						// Error
						Intent localIntent = new Intent();
						// Reached when loadPlaylist returned null without a cancel. The status is
						// then STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
						// failed without throwing.
						localIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist;

				// Expanding uses the current playlist, which must already have been loaded
				final Playlist summary = currentPlaylist;
				// Expanding needs a playlist from an earlier LOAD or EXPAND in this process.
				// Without one it ends at ERROR_EXPANDING, with neither a filename nor an id.
				if (summary != null) {

					// Get the playlist ID, the output filename and the resource ids of the
					// track arrays from the intent
					final String playlistId = summary.id;
					// A missing resource id defaults to 0, which is never a valid resource, so
					// getStringArray then throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist later rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

					// Only a CANCEL that arrived before this point is seen here; a cancel during
					// expand() is caught by isCancelled() below.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, summary.id);
						return;
					} else if (summary != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is stored in the field before expanding so that
							// onStartCommand and onDestroy can cancel it from the main thread.
							playlistExpander = new Playlist.PlaylistExpander(summary.id, summary.title);
							if (playlistExpander != null) {
								// The four arrays go to expand() exactly as read, with no length
								// check here.
								String[] fileArray = resources.getStringArray(filesResId);
								String[] titleArray = resources.getStringArray(titlesResId);
								String[] descriptionArray = resources.getStringArray(descriptionsResId);
								String[] trackTypeArray = resources.getStringArray(trackTypesResId);
								// Copy these properties from the original playlist
								playlistExpander.author = summary.author;
								playlistExpander.category = summary.category;
								playlistExpander.imageUrl   = summary.imageUrl;
								playlistExpander.origin = summary.origin;
								playlistExpander.ownerClassName = summary.ownerClassName;
								playlistExpander.episodeClassName = summary.episodeClassName;
								playlist = playlistExpander
										.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray)
										.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// A cancel during expand() discards the result even when build() produced a
					// playlist.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							// EXPANDED is set before the broadcast; an optional save then moves
							// the status on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service gets the summary, not the expanded playlist.
							AudioService.onPlaylistExpanded(summary);
							if (playlist != null) {
								// Broadcast the playlist ID
								Intent localIntent = new Intent();
								localIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assign to current playlist
								currentPlaylist = playlist;
								// Send back the playlist id only
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(localIntent);
							}

							// Optionally save the playlist to the specified filename
							if (saveAfterExpanding) {
								// This runs after the expanded broadcast, so receivers get
								// PLAYLIST_EXPANDED before the save result.
								savePlaylist(playlist, filename);
							}

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist so that onDestroy leaves the loader alone.
				// This save uses whatever currentPlaylist holds now.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Dealt with in onStartCommand()
			}
		}
	}

	/**
	 * Loads a playlist from the specified local file.
	 *
	 * @param filename The name of the local file from which to load the playlist.
	 * @param maxAgeMillis The maximum age of the file; zero or less means no limit.
	 * @return The playlist that was loaded, or null if it could not be loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// The loader is assigned to the field before load() so a CANCEL on the main thread can
		// mark it while it reads.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading. Example: with a max age of 86400000 and a file
				// stamped 90000000 ms before now, the age 90000000 exceeds the limit, so the
				// result is STALE.
				long now = System.currentTimeMillis();
				// Read the playlist file
				playlistLoader.load(this, filename);
				// Cancel and failure leave the status unchanged here; the caller decides what to
				// broadcast.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Cancelled or error
					playlist = null;
				} else {
					// Compare against the max age
					long ageMillis = now - playlistLoader.timestamp;
					// When a limit is set, a timestamp later than now (a negative age) also counts
					// as stale; with maxAgeMillis of zero or less, any timestamp is accepted.
					if (maxAgeMillis > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						// getPlaylist runs only after the age check passes, so a stale file is
						// never converted.
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Pass the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves a playlist to the specified local file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Both SAVE and save-after-expanding reach this method. The error broadcast includes the
		// filename when it is empty and leaves it out when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces playlistLoader, so a later CANCEL marks the saver rather than the
			// earlier loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// After saving, broadcast success
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	// Writes the status to the app private shared preferences,
	// so that other components can read it with readStatus()
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preference write so broadcasts, which read the field, report
		// the same status.
		this.status = status;
		// Save current status as a preference
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on this worker thread, so readStatus sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever written. The stored value survives restarts, so it can
	 * come from an earlier run, and a name that is not a PlaylistStatus constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, status.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37382_PlaylistManager.class);
		// Pass the filename
		intent.putExtra(EXTRA_FILENAME, filename);
		// No maximum age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Send back the filename only
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Callers must set the status first because it is read here. The filename and id are added
	 * only when non-null, so receivers must allow for either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// Actions and extras

	/*
	 * Defines an intent action for loading a playlist from a local file
	 */
	private static final String ACTION_LOAD =
			"com.zenririo.aluthsongslk.Podcast37382.PlaylistManager.action.LOAD";

	/*
	 * Defines an intent action for expanding the current playlist with track arrays from resources
	 */
	private static final String ACTION_EXPAND =
			"com.zenririo.aluthsongslk.Podcast37382.PlaylistManager.action.EXPAND";

	/*
	 * Defines an intent action for saving the current playlist to a local file
	 */
	private static final String ACTION_SAVE =
			"com.zenririo.aluthsongslk.Podcast37382.PlaylistManager.action.SAVE";

	/*
	 * Defines an intent action for cancelling a load or expand
	 */
	private static final String ACTION_CANCEL =
			"com.zenririo.aluthsongslk.Podcast37382.PlaylistManager.action.CANCEL";

	/*
	 * Defines an intent action for broadcasting that a playlist has been loaded
	 */
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION =
			"com.zenririo.aluthsongslk.Podcast37382.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/*
	 * Defines an intent action for broadcasting a playlist that has just been saved locally
	 */
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION =
			"com.zenririo.aluthsongslk.Podcast37382.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/*
	 * Defines an intent action for broadcasting a playlist that is found to be not loaded
	 * although it was requested
	 */
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
			"com.zenririo.aluthsongslk.Podcast37382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/*
	 * Defines an intent action for broadcasting a playlist that has just been expanded
	 */
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
			"com.zenririo.aluthsongslk.Podcast37382.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/*
	 * Defines an intent action for broadcasting errors
	 */
	private static final String ERROR_BROADCAST_ACTION =
			"com.zenririo.aluthsongslk.Podcast37382.PlaylistManager.broadcast.ERROR";

	/*
	 * Defines an intent extra key for passing the PlaylistManager status
	 */
	private static final String EXTRA_STATUS =
			"com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";

	/*
	 * Defines an intent extra key for passing the filename of the playlist
	 */
	private static final String EXTRA_FILENAME =
			"com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";

	/*
	 * Defines an intent extra key for passing the max age of a playlist file, beyond which
	 * a load reports it as stale
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/*
	 * Defines an intent extra key for passing the playlist ID
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";

	/*
	 * Defines an intent extra key for requesting a save to the given filename just after
	 * expanding completes
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * Defines an intent extra key for passing the resource id of the track filenames array
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";

	/*
	 * Defines an intent extra key for passing the resource id of the track titles array
	 */
	private static final String EXTRA_TITLES_RES_ID =
			"com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";

	/*
	 * Defines an intent extra key for passing the resource id of the track descriptions array
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/*
	 * Defines an intent extra key for passing the resource id of the track types array
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Name of the shared preferences holding the status

	private static final String SHARED_PREFS_NAME =
			"com.zenririo.aluthsongslk.Podcast37382.PlaylistManager";

	// Key of the preference containing the current status
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Returns the prefix of the actions handled by the {@link Podcast37382_PlaylistManager}.
	 */
	public static String getActionPrefix() {
		// This prefix matches the ACTION_ and broadcast action strings but not the EXTRA_ keys,
		// which lack the Podcast37382 segment.
		return "com.zenririo.aluthsongslk.Podcast37382.PlaylistManager.";
	}

}
