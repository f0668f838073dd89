package com.zenririo.aluthsongslk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio533810_PlaylistManager extends IntentService {
	/**
	 * Current playlist
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrored into shared preferences by setStatus, so other components can read it through the
	 * static getStatus without a reference to this service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelRequested;

	private LocalBroadcastManager localBroadcastManager;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio533810_PlaylistManager() {
		super("Audio533810_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Obtains a local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * savePlaylist reuses the playlistLoader field for writing, so the loader is left alone while
	 * SAVING, letting a save in progress finish.
	 */
	@Override
	public void onDestroy() {
		// If not saving, then cancels whatever the service is doing
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If a cancel operation is requested
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			// Cancels current operation
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stops the service
			stopSelf();
		}

		// The cancel intent is still queued; onHandleIntent matches no branch for ACTION_CANCEL
		// and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the service's worker thread, one intent at a time; only LOAD, EXPAND and SAVE are
	 * handled, any other action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Updates status
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day, 86400 × 1000 = 86,400,000 ms;
				// createLoadIntent always sends 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// Null or empty filename ends with ERROR_LOADING; a null name is left out of the
				// error broadcast, an empty one is sent as "".
				if (TextUtils.isEmpty(filename)) {
					// Updates status
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Broadcasts status
					broadcastError(filename, null);

					// Returns
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after the load returns, so a cancel wins over a successful load and no
				// LOADED broadcast is sent.
				if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					// Updates status
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					// Broadcasts status
					broadcastError(filename, null);

					// Returns
					return;
				}
				// The current playlist is replaced before the broadcast goes out, so receivers
				// calling getCurrentPlaylist see the new one.
				if (playlist != null) {
					// Broadcasts status
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Sets the current playlist
						setCurrentPlaylist(playlist);

						// Adds playlist details
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						// Broadcasts locally
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Broadcasts status
					final Intent broadcastIntent = new Intent();
					// EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader reported failure.
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Adds status
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());

					// Adds filename
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					// Broadcasts locally
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Updates status
				setStatus(PlaylistStatus.EXPANDING);

				// Get the current playlist
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Broadcasts status
					broadcastError(null, null);

					// Returns
					return;
				}
				// Captured before expansion so the error broadcasts below still carry the source
				// playlist's ID.
				String playlistId = playlist.id;

				// Get resource IDs to define the playlist
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Gets filename (optional)
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Determine whether the expanded playlist should be saved
				final boolean saveWhenDone = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// Expands the playlist
				Playlist expandedPlaylist;
				if (cancelRequested) {
					// Updates status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// Broadcasts status
					broadcastError(null, playlist.id);

					expandedPlaylist = null;
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();

					if (resources != null) {
						// Kept in a field so onStartCommand and onDestroy on the main thread can
						// cancel it while addTracks runs.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copies the source metadata so the expanded playlist keeps it.
							playlistExpander.description = playlist.description;
							playlistExpander.author = playlist.author;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.origin = playlist.origin;
							playlistExpander.ownerClassName = playlist.ownerClassName;
							playlistExpander.episodeClassName = playlist.episodeClassName;

							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}

				// Checks if the expansion was cancelled
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// Updates status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// Broadcasts status
					broadcastError(null, playlistId);

					// Cancelled, so returns
					return;
				}

				// Checks if the playlist was expanded successfully
				if (expandedPlaylist != null) {
					// Updates status
					setStatus(PlaylistStatus.EXPANDED);

					// Passes the playlist that was expanded to the audio service
					AudioService.onPlaylistExpanded(playlist);

					// Broadcasts status
					if (expandedPlaylist != null) {
						// The expanded playlist becomes the current one before the broadcast, so
						// receivers read the expanded version.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Sets the current playlist
						setCurrentPlaylist(expandedPlaylist);

						// Adds playlist details
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						// Broadcasts locally
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saves the expanded playlist to a file if requested
					if (saveWhenDone) {
						// Runs after the EXPANDED broadcast; status then moves on to SAVING and
						// SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Updates status
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Broadcasts status
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {

				// Updates status
				setStatus(PlaylistStatus.SAVING);

				// Saves the current playlist to file
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error; status is set
	 * for all of these except cancel and failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Stored in a field so a cancel from the main thread can reach the running load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			// FileNotFoundException is a subclass of IOException, so its catch must stay first.
			try {
				// Read before the load, so time spent reading the file does not count towards the
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()) {
					playlist = null;
				} else if (playlistLoader.hasFailed()) {
					playlist = null;
				} else {
					final long age = now - playlistLoader.timestamp;

					// maxAge ≤ 0 turns the check off. A negative age, meaning the timestamp is in
					// the future, also counts as stale. With maxAge 86,400,000 and a file saved
					// 90,000,000 ms ago, the result is STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = playlistLoader.getPlaylist(this);

						// Updated status
						setStatus(PlaylistStatus.FRESH);

						// Updates the service's copy of the current playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				// Updates status
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();

				// Updates status
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist or empty filename skips the write and ends with ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && !TextUtils.isEmpty(filename)) {
			// Updates status
			setStatus(PlaylistStatus.SAVING);

			// Serializes the playlist to a file
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, filename);

				// Updates status
				setStatus(PlaylistStatus.SAVED);

				// Broadcasts a SAVED status
				broadcastPlaylistSaved(filename);

				// Saved successfully, returns
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Updates status
		setStatus(PlaylistStatus.ERROR_SAVING);

		// Broadcasts error
		broadcastError(filename, null);
	}

	/**
	 * The field and the stored copy are updated together; broadcastError reads the field, so call
	 * this before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		// Gets a handle to the shared preferences
		final SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);

		if (preferences != null) {
			// Gets an editor
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				// commit writes synchronously on the worker thread, so a getStatus call made right
				// after sees the new value.
				editor.putString(key, status.name());

				// Applies the changes synchronously
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Gets a handle to the shared preferences
		final SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a constant name,
			// for example after a constant is renamed.
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;

		final PlaylistStatus status = getStatus(context);
		isExpanding = (status == PlaylistStatus.EXPANDING);

		return isExpanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean isLoadingOrExpanding = false;

		final PlaylistStatus status = getStatus(context);
		isLoadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

		return isLoadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean isSavingOrExpanding = false;

		final PlaylistStatus status = getStatus(context);
		isSavingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

		return isSavingOrExpanding;
	}

	/**
	 * Max age 0 turns the staleness check off; the one-day default applies only to intents without
	 * this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Gets an intent to send to search for a file
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio533810_PlaylistManager.class);

		// Adds the filename as an extra parameter
		intent.putExtra(EXTRA_FILENAME, filename);

		// Adds the max age as an extra parameter (0 = disabled)
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	private void broadcastPlaylistSaved(String filename) {
		// Broadcasts state
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Adds the filename to the intent
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		// Broadcasts locally
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends the status the field currently holds, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcasts state
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Adds status
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		// Adds filename, if any (optional)
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		// Adds the playlist ID (optional)
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcasts locally
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * PLAYLIST MANAGER PARAMETERS AND STATUS
	 */
	/**
	 * The name of the shared preferences file to save state
	 */
	private final static String PLAYLIST_MANAGER_PREFERENCES = "com.zenririo.aluthsongslk.Audio533810.PlaylistManager";

	/**
	 * Keys for the shared preferences state
	 */
	private final static String STATUS = "STATUS";

	/**
	 * Miscellaneous constants
	 */
	private final static long DEFAULT_MAX_AGE_MILLISECS = 86400l * 1000l;

	/**
	 * A load operation has been requested on the playlist manager's action
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * An expand operation has been requested on the playlist manager's action
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * A save operation has been requested on the playlist manager's action
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * A cancel operation has been requested on the playlist manager's action
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Broadcast actions sent after the various operations.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * The prefix of the playlist manager's actions and broadcasts
	 */
	public static String getActionPrefix() {
		// Every action and broadcast name is built from this prefix, so changing it changes all of
		// them for senders and receivers alike.
		return "com.zenririo.aluthsongslk.Audio533810.PlaylistManager.";
	}

	/**
	 * Extras that are passed into the intent called with the non-UI actions
	 * i.e. those defined by ACTION_LOAD and ACTION_EXPAND.
	 */
	private static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The extra that indicates what the status of the PlaylistManager is
	 */
	private static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";

	/**
	 * The extra that contains the playlist's unique ID
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
}
