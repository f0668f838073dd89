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

/*
 * An IntentService that manages playlist files.
 *
 */
public class Podcast37348_PlaylistManager extends IntentService {
	// actions
	private static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Podcast37348.PlaylistManager.action.";
	/** A playlist is loaded from a file. */
	public static final String ACTION_LOAD = ACTION_PREFIX+"LOAD";
	/** A playlist is expanded. */
	public static final String ACTION_EXPAND = ACTION_PREFIX+"EXPAND";
	/** A playlist is saved to a file. */
	public static final String ACTION_SAVE = ACTION_PREFIX+"SAVE";
	/** The current loading/expanding/saving operation is cancelled. */
	public static final String ACTION_CANCEL = ACTION_PREFIX+"CANCEL";

	// broadcasted events
	private static final String BROADCAST_PREFIX = "com.zenririo.aluthsongslk.Podcast37348.PlaylistManager.broadcast.";
	/** A playlist is loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	/** A stored (not expanded) playlist is not loaded for whatever reason. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	/** A playlist is expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	/** A playlist is saved. */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	/** An error has occurred. */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

	// extras
	private static final String EXTRA_PREFIX = "com.zenririo.aluthsongslk.PlaylistManager.extra.";
	/** The filespec (String) of a playlist to load or save. */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	/** The maximum age (long) of a playlist to load. If the playlist is older then it is not loaded. */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	/** The ID (String) of a playlist. */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	/** The resourceID (int) of an array of stream URI strings. */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	/** The resourceID (int) of an array of titles for the streams. */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	/** The resourceID (int) of an array of descriptions for the streams. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	/** The resourceID (int) of an array of track types for the streams. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	/** The extra (boolean) indicating whether or not to save the playlist after expanding it. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	/** The status (String) of the current operation. */
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

	// shared preference names
	private static final String SHARED_PREFS_NAME = "com.zenririo.aluthsongslk.Podcast37348.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Null until onCreate runs, so the broadcast helpers must not be called before the service is
	 * created.
	 */
	private LocalBroadcastManager broadcastManager; // created in onCreate
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and is shared with
	 * callers of getCurrentPlaylist for as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The fields below are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Podcast37348_PlaylistManager() {
		super("Podcast37348_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist playlist) {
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

	@Override
	public void onDestroy() {
		// While saving, only the expander is cancelled; a load in progress is cancelled in any
		// other state.
		if(status != PlaylistStatus.SAVING) {
			// a saving operation is allowed to finish
			if(playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
				playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel the ongoing operation
			}
		}
		if(playlistExpander != null) {
			if(playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	public static String getActionPrefix() {
		return "com.zenririo.aluthsongslk.Podcast37348.PlaylistManager.";
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work the worker thread is already doing.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// if possible, cancel any ongoing actions
			if(playlistStorage != null) {
				playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel the ongoing operation
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final Resources resources;
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, which is 24 hours, when the extra is absent.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Checked after loading because a cancel can arrive on the main thread while
				// load() is running.
				if(cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				if(playlist != null) {
					if(playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting so receivers that call getCurrentPlaylist see
						// the new playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist that an earlier load or expand already set.
				final Playlist thisPlaylist = getCurrentPlaylist();
				if(thisPlaylist != null) {
					final String id = thisPlaylist.id;
					final Playlist playlist;
					// All four resource IDs default to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must supply each one.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then reports
					// ERROR_SAVING.
					final boolean shouldSaveThePlaylist = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, thisPlaylist.id);
						playlist = null;
						return;
					}
					else if((thisPlaylist != null) && ((resources = getResources()) != null)) {
						playlistExpander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.title);
						if(playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResID);
							final String[] titles = resources.getStringArray(titlesResID);
							final String[] descriptions = resources.getStringArray(descriptionsResID);
							final String[] trackTypes = resources.getStringArray(trackTypesResID);
							// The expander keeps the current playlist's origin and screen classes.
							playlistExpander.origin = thisPlaylist.origin;
							playlistExpander.ownerClassName = thisPlaylist.ownerClassName;
							playlistExpander.episodeClassName = thisPlaylist.episodeClassName;
							playlist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
					// Cancellation is tested first, so an expansion cancelled midway reports
					// CANCELLED_EXPANDING even if expand() returned a playlist.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, id);
					}
					else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(thisPlaylist);
						if(playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving happens after the EXPANDED broadcast, so status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if(shouldSaveThePlaylist) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist itself reports an error if no playlist is current or the filename
				// is missing.
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
	}

	/**
	 * Loads a playlist, if possible, from the given filespec.
	 * A playlist is considered "stale" if the given maxAgeMilliSecs of time has passed since it was last modified.
	 * @param filename the filespec for the playlist to try to load.
	 * @param maxAgeMilliSecs the maximum amount of time that can have passed since the playlist was last saved.
	 * @return the Playlist that was loaded, or null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistStorage = new Playlist.PlaylistLoader();
		if(playlistStorage != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				if(playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
					return null;
				}
				final long deltaTime = now - playlistStorage.timestamp;
				// A maxAge of 0 or less turns off the age check. A timestamp in the future
				// gives a negative delta and counts as stale. Example: maxAge 86400000 and a file
				// saved 25 hours ago gives delta 90000000, so the result is STALE.
				if(maxAgeMilliSecs <= 0L || (deltaTime >= 0L && deltaTime <= maxAgeMilliSecs)) {
					playlist = playlistStorage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					// A stale playlist is not converted, so null is returned and NOT_LOADED is
					// broadcast.
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch(final FileNotFoundException e) {
				// ok, no such file
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the given playlist to the given filespec.
	 * @param playlist the playlist to be saved.
	 * @param filename the filespec to save the given playlist to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, a null filename or an empty filename skips the save and ends in
		// ERROR_SAVING with an error broadcast.
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistStorage makes this save the target of a later cancel, while
			// onDestroy leaves it alone as long as status is SAVING.
			playlistStorage = new Playlist.PlaylistLoader(playlist);
			if(playlistStorage == null) {
				return;
			}
			try {
				playlistStorage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				// Returning here skips the error status and broadcast below.
				return;
			}
			catch(final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Status is kept both in memory and in shared preferences, so the static helpers below can
	 * read it without access to this instance.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS_KEY, status);
	}

	private void persistStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the stored status is current when setStatus
				// returns.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null && sp.contains(STATUS_KEY)) {
			// valueOf throws on a name it does not know, so renaming a PlaylistStatus constant
			// breaks reading a value stored under the old name.
			status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * This reads the stored status, which keeps the last value written even if the process died
	 * during the operation.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus testStatus = readStatus(contextWrapper);
		return ((testStatus == PlaylistStatus.LOADING) ||
				(testStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus testStatus = readStatus(contextWrapper);
		return ((testStatus == PlaylistStatus.SAVING) ||
				(testStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Create an intent pre-loaded with the required values to load a playlist.
	 * @param context a Context instance for the intent
	 * @param filename the filename of the playlist
	 * @return the new Intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// A max age of 0 makes the load skip the freshness check.
		final Intent intent = new Intent(Podcast37348_PlaylistManager.ACTION_LOAD, null, context, Podcast37348_PlaylistManager.class);
		intent.putExtra(Podcast37348_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Podcast37348_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Notify anybody listening that a playlist was saved. */
	private void sendSavedBroadcast(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(Podcast37348_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast37348_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/** Notify anybody listening that an error occurred. */
	private void sendErrorBroadcast(final String filename, final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(Podcast37348_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status lets receivers tell a missing filename, a cancel and a failure apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(Podcast37348_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(playlistID != null) {
			intent.putExtra(Podcast37348_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
