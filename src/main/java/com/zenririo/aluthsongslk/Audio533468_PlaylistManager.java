/*
 * Runs an IntentService that loads, expands and saves a playlist on its worker thread and reports
 * each outcome through local broadcasts. The last good result is kept in the static
 * currentPlaylist, which other code in the package can read. A load reads a file through
 * Playlist.PlaylistLoader and rejects the result if its timestamp is older than a maximum age. An
 * expand needs a playlist already in currentPlaylist and builds a new one from four string-array
 * resources through Playlist.PlaylistExpander. A save writes currentPlaylist to a file. Every
 * phase change goes through setStatus, which also copies the status into private shared
 * preferences so that other components can check it with readStatus and the isBusy helpers.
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
 * IntentService handles queued intents one at a time on a single worker thread, so an expand
 * queued after a load sees the playlist that the load stored.
 */
public class Audio533468_PlaylistManager extends IntentService {
	// action names
	private static final String actionPrefix = "com.zenririo.aluthsongslk.Audio533468.PlaylistManager.";
	/**
	 * These request actions are private, so outside code reaches the load action through
	 * createLoadIntent; prefix plus suffix gives, for example, the prefix followed by
	 * "action.CANCEL".
	 */
	private static final String actionCancelIntent = actionPrefix + "action.CANCEL";
	private static final String actionLoadPlaylistIntent = actionPrefix + "action.LOAD";
	private static final String actionExpandPlaylistIntent = actionPrefix + "action.EXPAND";
	private static final String actionSavePlaylistIntent = actionPrefix + "action.SAVE";
	
	// extra names
	public static final String extraFilename = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
	public static final String extraPlaylistId = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
	public static final String extraStatus = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
	public static final String extraMaxAgeMilliSecs = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String extraFilesResId = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
	public static final String extraTitlesResId = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
	public static final String extraDescriptionsResId = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String extraTrackTypesResId = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String extraSaveAfterExpanding = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// broadcast action names
	public static final String actionPlaylistLoadedBroadcast = actionPrefix + "broadcast.PLAYLIST_LOADED";
	public static final String actionPlaylistExpandedBroadcast = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String actionPlaylistSavedBroadcast = actionPrefix + "broadcast.PLAYLIST_SAVED";
	public static final String actionPlaylistNotLoadedBroadcast = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String actionPlaylistErrorBroadcast = actionPrefix + "broadcast.ERROR";
	
	/**
	 * Static, so it outlives a service instance between intents; a successful load or expand
	 * replaces it, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Volatile because these fields are written on the worker thread and read on the main thread
	 * in onStartCommand and onDestroy.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Holds the latest phase, and its enum name is copied into the status extra of error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Sends this service's broadcasts within the app
	private LocalBroadcastManager broadcastManager;
	
	public Audio533468_PlaylistManager() {
		super("Audio533468_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs;
		// onCreate runs before any intent is delivered.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is running during a save is left alone so the write can finish, while an
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread because a cancel sent to onHandleIntent
			// would wait behind the running job. Once set, cancelled stays true for this instance,
			// so any later load or expand in the same service life reports cancellation.
			if (actionCancelIntent.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The super call also queues the cancel intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (actionLoadPlaylistIntent.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(extraFilename);
				// The default is 86400*1000 = 86,400,000 ms, computed in int without overflow and
				// widened to long; createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMilliSecs = intent.getLongExtra(extraMaxAgeMilliSecs, 86400*1000); // 24 hours
				// Check file name and status
				if ((filename == null) || "".equals(filename)) {
					// A null filename leaves the filename extra out of the error broadcast, and an
					// empty one is sent as it is.
					setStatus(PlaylistStatus.ERROR_LOADING);
					//////////////// BROADCAST ERROR
					broadcastError(filename, null);
					return;
				}
				// Load the playlist
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation is tested first through the service-wide flag, then on this loader,
				// then on an expander left from an earlier expand; each case ends in
				// CANCELLED_LOADING.
				if (cancelled) {
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					//////////////// BROADCAST ERROR
					broadcastError(filename, null);
				} else if ((playlistLoader != null) && playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					//////////////// BROADCAST ERROR
					broadcastError(filename, null);
				} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					//////////////// BROADCAST ERROR
					broadcastError(filename, null);
				} else {
					// A null result covers STALE, NOT_FOUND and ERROR_LOADING, and a read that
					// failed without an exception leaves the status at LOADING. The status name in
					// the broadcast lets receivers tell these cases apart.
					if (playlist != null) {
						// Got a playlist object
						if (playlist != null) {
							// Playlist could be loaded
							//////////////// BROADCAST PLAYLIST
							Intent finishedIntent = new Intent();
							finishedIntent.setAction(actionPlaylistLoadedBroadcast);
							finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is updated before the broadcast is sent, so a
							// receiver that calls getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							finishedIntent.putExtra(Audio533468_PlaylistManager.extraFilename, filename);
							finishedIntent.putExtra(Audio533468_PlaylistManager.extraPlaylistId, playlist.id);
							broadcastManager.sendBroadcast(finishedIntent);
						}
					} else {
						// Playlist could not be loaded
						//////////////// BROADCAST NOT LOADED
						Intent nonexistentIntent = new Intent();
						nonexistentIntent.setAction(actionPlaylistNotLoadedBroadcast);
						nonexistentIntent.addCategory(Intent.CATEGORY_DEFAULT);
						nonexistentIntent.putExtra(Audio533468_PlaylistManager.extraStatus, status.name());
						nonexistentIntent.putExtra(Audio533468_PlaylistManager.extraFilename, filename);
						broadcastManager.sendBroadcast(nonexistentIntent);
					}
				}
			} else if (actionExpandPlaylistIntent.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy so the rest of the expand works on one playlist even if the
				// static field changes.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					//////////////// BROADCAST ERROR
					broadcastError(null, null);
					return;
				}
				final String playlistId = (playlist != null ? playlist.id : null);
				// The resource ids default to 0 when missing, and getStringArray rejects an id
				// that does not exist, so callers must supply all four.
				final int filesResId = intent.getIntExtra(extraFilesResId, 0);
				final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
				final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
				final int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
				final String filename = intent.getStringExtra(extraFilename);
				// A save runs only when the flag is set and the filename is not empty; a null
				// filename still reaches savePlaylist, which reports ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(extraSaveAfterExpanding, false));
				Playlist expandedPlaylist = null;
				if (cancelled) {
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					//////////////// BROADCAST ERROR
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander copies the metadata of the current playlist, while its
						// tracks come from the resource arrays.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							String[] urls = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.description = playlist.description;
							playlistExpander.category = playlist.category;
							playlistExpander.author = playlist.author;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.origin = playlist.origin;
							playlistExpander.ownerClassName = playlist.ownerClassName;
							playlistExpander.episodeClassName = playlist.episodeClassName;
							expandedPlaylist = playlistExpander.addTracks(urls, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				// Cancellation is checked after the build because onStartCommand can cancel the
				// expander while addTracks or build is running.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					//////////////// BROADCAST ERROR
					broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						//////////////// BROADCAST PLAYLIST EXPANDED
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(actionPlaylistExpandedBroadcast);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced by the expanded playlist before the
							// broadcast, as in the load path.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(Audio533468_PlaylistManager.extraPlaylistId, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							// The save runs after the expanded broadcast, so the status then moves
							// on to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						//////////////// BROADCAST ERROR
						broadcastError(null, playlistId);
					}
				}
			} else if (actionSavePlaylistIntent.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this point; if it is null, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(extraFilename));
			} else if (actionCancelIntent.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The loader is stored in a field so that a cancel or onDestroy on the main thread can mark it
	 * cancelled while load runs.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Cancelled or failed while reading
					playlist = null;
				} else {
					// Check expiry date
					long age = (now - playlistLoader.timestamp);
					if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent sends
						// the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnf_x) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException io_x) {
				io_x.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Each failure path, whether a null playlist, an empty or null filename, or an IOException,
	 * ends in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null) {
			if ((filename != null) && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces playlistLoader, so while the status is SAVING, onDestroy finds this
				// saving loader and leaves it running.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null) {
					try {
						playlistLoader.save(this, filename);
						saved = true;
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					if (saved) {
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
					}
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			//////////////// BROADCAST ERROR
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Each change is written to preferences at once with commit, so readStatus in another
	 * component sees it without waiting for the service.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		writeStatusPref("STATUS", newStatus);
	}
	
	private void writeStatusPref(final String prefName, final PlaylistStatus value) {
		// The preferences file name must match the one used in readStatus.
		SharedPreferences p = getSharedPreferences("com.zenririo.aluthsongslk.Audio533468.PlaylistManager", MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(prefName, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * A missing key gives UNKNOWN, and valueOf throws if the stored text is not an enum name. The
	 * value stays on disk, so a process that stops during a load leaves LOADING stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences("com.zenririo.aluthsongslk.Audio533468.PlaylistManager", MODE_PRIVATE);
		if (p != null) {
			if (p.contains("STATUS")) {
				value = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return value;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as busy here and also in isBusySaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(actionLoadPlaylistIntent, null, context, Audio533468_PlaylistManager.class);
		loadIntent.putExtra(extraFilename, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so any readable file is
		// accepted.
		loadIntent.putExtra(extraMaxAgeMilliSecs, 0L);
		return loadIntent;
	}
	
	private void broadcastSaved(final String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(actionPlaylistSavedBroadcast);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(Audio533468_PlaylistManager.extraFilename, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * Sends the current status name with the error, and adds the filename and playlist id only
	 * when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(actionPlaylistErrorBroadcast);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Audio533468_PlaylistManager.extraStatus, status.name());
		if (filename != null) {
			errorIntent.putExtra(Audio533468_PlaylistManager.extraFilename, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Audio533468_PlaylistManager.extraPlaylistId, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Returns the prefix shared by the action and broadcast names above.
	 */
	public static String getActionPrefix() { return actionPrefix; }
}
