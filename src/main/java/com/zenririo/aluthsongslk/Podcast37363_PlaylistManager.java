/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread and
 * reports each outcome as a local broadcast. It also writes its progress to SharedPreferences so
 * other components can read it through the static query methods. Load reads a file through
 * Playlist.PlaylistLoader, rejects it if it is too old, and stores it in the static
 * currentPlaylist. Expand builds a new playlist from currentPlaylist plus tracks taken from
 * string-array resources, replaces currentPlaylist with it, and can then save it. Cancel requests
 * arrive on the main thread and set volatile flags, which the worker checks after each long step.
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
 * IntentService hands queued intents one at a time to onHandleIntent on a background thread, so
 * LOAD, EXPAND and SAVE never overlap within one instance.
 */
public class Podcast37363_PlaylistManager extends IntentService {
	// static so that the playlist outlives each service instance
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus keeps it and the stored preference in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The same field holds the loader while loading and the saver while saving, which is why
	 * onDestroy checks status before cancelling through it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set only by onStartCommand and never cleared in the shown code, so once set it lasts for the
	 * rest of this instance.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster;

	public Podcast37363_PlaylistManager() {
		super("Podcast37363_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent reaches onHandleIntent, so every broadcast helper can
		// rely on it being non-null.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Leaves the loader alone while status is SAVING, so a save in progress is not marked
	 * cancelled when the service stops.
	 */
	@Override
	public void onDestroy() {
		// cancel the loading unless saving is in progress
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// handle case where onStartCommand() is called while a
				// LOAD or EXPAND operation is in progress
				cancelled = true;

				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();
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
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Without the extra, files older than one day count as stale; createLoadIntent
				// passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(
						EXTRA_PLAYLIST_MAX_AGE, PODCAST_MAX_AGE);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked even when a playlist came back, so a cancelled load never replaces
				// currentPlaylist or sends a loaded broadcast.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING when the loader reported itself failed or
				// cancelled.
				if (playlist == null) {
					final Intent notLoadedBroadcastIntent = new Intent();
					notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedBroadcastIntent.putExtra(
							EXTRA_PLAYLIST_STATUS, status.name());
					notLoadedBroadcastIntent.putExtra(
							EXTRA_PLAYLIST_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedBroadcastIntent);
					return;
				}

				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the broadcast, so a receiver that calls getCurrentPlaylist
					// sees the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot of the static field, so a setCurrentPlaylist call during
				// expansion cannot change the base partway through.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				final String basePlaylistId = basePlaylist.id;
				// Each id defaults to 0, which is not a valid resource, so getStringArray will
				// fail unless the caller supplies all four array ids.
				final int fileArrayResId = intent.getIntExtra(
						EXTRA_FILE_ARRAY_RESID, 0);
				final int titleArrayResId = intent.getIntExtra(
						EXTRA_TITLE_ARRAY_RESID, 0);
				final int descriptionArrayResId = intent.getIntExtra(
						EXTRA_DESCRIPTION_ARRAY_RESID, 0);
				final int trackTypeArrayResId = intent.getIntExtra(
						EXTRA_TRACK_TYPE_ARRAY_RESID, 0);
				final String filename = intent
						.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and sends an
				// error broadcast after the expanded one.
				boolean save = !("".equals(filename))
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(
								basePlaylist.id, basePlaylist.title);
						if (playlistExpander != null) {
							String[] fileArray = resources
									.getStringArray(fileArrayResId);
							String[] titleArray = resources
									.getStringArray(titleArrayResId);
							String[] descriptionArray = resources
									.getStringArray(descriptionArrayResId);
							String[] trackTypeArray = resources
									.getStringArray(trackTypeArrayResId);
							playlistExpander.description = basePlaylist.description;
							playlistExpander.link = basePlaylist.link;
							playlistExpander.imageUrl = basePlaylist.imageUrl;
							playlistExpander.origin = basePlaylist.origin;
							playlistExpander.ownerClassName = basePlaylist.ownerClassName;
							playlistExpander.episodeClassName = basePlaylist.episodeClassName;
							// The four arrays are passed side by side to addTracks, which produces
							// the tracks added to the base playlist's details copied above.
							newPlaylist = playlistExpander.addTracks(fileArray,
									titleArray, descriptionArray,
									trackTypeArray).build();
						}
					}
				}

				// Checked after building, because cancel() may be called from the main thread
				// while addTracks is still running.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, basePlaylistId);
					return;
				}

				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told about the base playlist before currentPlaylist is
					// switched to the expanded one.
					AudioService.onPlaylistExpanded(basePlaylist);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							newPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
					// Saving happens after the expanded broadcast, so receivers get EXPANDED first
					// and then SAVED or ERROR.
					if (save) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, basePlaylistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// A null currentPlaylist or an empty filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before load() so that the time spent reading is not counted in the file's
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// Neither case throws, so the result stays null and the status stays LOADING.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// nothing loaded -- do nothing
				} else {
					// With maxAge 86400000 and a file saved 25 hours ago, age is 90000000, which
					// is more than maxAge, so the file is STALE; a timestamp in the future gives a
					// negative age and is also STALE, while maxAge 0 accepts any age.
					long age = now - playlistFile.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// file is too old; return null
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// keep AudioService abreast of loaded/updated playlist
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// return null
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Reached for read errors other than a missing file, which is caught separately
				// above.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader in the shared field; onDestroy relies on status being SAVING
			// here so it does not cancel this save.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for an invalid playlist or filename and for a failed write alike.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * commit() writes synchronously, so getStatus called from another component right afterwards
	 * sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatusToPreferences(PREF_STATUS, status);
	}

	private void saveStatusToPreferences(String key, PlaylistStatus status) {
		final SharedPreferences sharedPreferences = this
				.getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = ctx
				.getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);
		if (sharedPreferences != null
				&& sharedPreferences.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Both of these read the stored status, not the field, so they work without a reference to the
	 * running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus currentStatus = getStatus(ctx);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus currentStatus = getStatus(ctx);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so any existing file is accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Podcast37363_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
		loadIntent.putExtra(EXTRA_PLAYLIST_MAX_AGE, 0l);
		return loadIntent;
	}

	private void sendSavedBroadcast(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Status is always attached; filename and playlist id are added only when known, for example a
	 * failed expansion sends only the base playlist's id.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	// one day
	private static final long PODCAST_MAX_AGE = 86400000L;

	/**
	 * Preference key under which setStatus stores the status name.
	 */
	private static final String PREF_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.zenririo.aluthsongslk.Podcast37363.PlaylistManager";
	/**
	 * Shared by the action and broadcast names; getActionPrefix lets receivers build matching
	 * filters.
	 */
	private static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Podcast37363.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extra keys use a different prefix from the action and broadcast names, so they cannot be
	 * built from ACTION_PREFIX.
	 */
	private static final String EXTRA_PLAYLIST_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_MAX_AGE = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILE_ARRAY_RESID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLE_ARRAY_RESID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTION_ARRAY_RESID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPE_ARRAY_RESID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

}
