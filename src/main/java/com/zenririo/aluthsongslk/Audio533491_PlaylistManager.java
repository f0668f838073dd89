/*
 * Runs playlist work on a background queue. LOAD reads a saved playlist and checks its age, EXPAND
 * rebuilds the current playlist with tracks drawn from string-array resources and can then save
 * it, and SAVE writes the current playlist to a file. Results go out as local broadcasts. The
 * static currentPlaylist is what EXPAND and SAVE read, and what a successful LOAD or EXPAND
 * replaces. Each step records its status in a field and in private shared preferences, so other
 * components can query progress through readStatus without binding. A CANCEL intent is acted on as
 * it arrives, marking the loader and expander so the running work can stop early.
 */
package com.zenririo.aluthsongslk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Audio533491_PlaylistManager extends IntentService {
	/**
	 * These four fields are volatile because onStartCommand and onDestroy read or change them on
	 * the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile boolean cancelled;

	/**
	 * Shared by every instance and by callers of the static accessors, with no lock, so a reader
	 * may see the playlist from before or after a load or expand finishes.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio533491_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio533491_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts reach only receivers in this process; onCreate runs before any
		// onHandleIntent, so the broadcast helpers always find the manager set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// don't cancel a save in progress
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistBuilder != null
				&& (playlistBuilder.isPending() || playlistBuilder
						.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because queued intents wait behind the
			// running one, and in onHandleIntent it would only be seen after the work it meant to
			// stop had finished.
			if (ACTION_CANCEL.equals(action)) {
				// cancel loading and / or expanding behavior in progress
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				// The intent is still handed to the superclass below and queued, but
				// onHandleIntent matches no action for it and does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;
		Playlist oldPlaylist;
		Playlist newPlaylist;
		long maxAge;
		boolean save;
		String oldPlaylistId;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent
						.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
				// a max age of 0 or less means the playlist never goes stale
				maxAge = intent
						.getLongExtra(
								"com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DEFAULT_MAX_AGE);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns a
				// playlist only when FRESH; if the loader was cancelled or failed without an
				// exception, the status stays LOADING.
				newPlaylist = loadPlaylist(filename, maxAge);
				// Checked after loading, so a cancel that arrived mid-load wins even if a playlist
				// came back.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistBuilder != null && playlistBuilder
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (newPlaylist != null) {
					// loaded a playlist from local storage
					if (newPlaylist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent
								.setAction("com.zenririo.aluthsongslk.Audio533491.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast is sent, so a
						// receiver that calls getCurrentPlaylist sees the new one.
						currentPlaylist = newPlaylist;
						loadedIntent
								.putExtra(
										EXTRA_FILENAME,
										filename);
						loadedIntent
								.putExtra(
										"com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID",
										currentPlaylist.id);
						broadcastManager
								.sendBroadcast(loadedIntent);
					}
					return;
				} else {
					// there was an error, or was loaded but was stale
					final Intent notLoadedIntent;
					notLoadedIntent = new Intent();
					notLoadedIntent
							.setAction("com.zenririo.aluthsongslk.Audio533491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, for example STALE for an old
					// file or NOT_FOUND for a missing one.
					notLoadedIntent
							.putExtra(
									EXTRA_STATUS,
									status.name());
					notLoadedIntent
							.putExtra(
									EXTRA_FILENAME,
									filename);
					broadcastManager
							.sendBroadcast(notLoadedIntent);
					return;
				}
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist, this branch falls through to the ERROR_EXPANDING
				// broadcast at its end, with neither a filename nor an id.
				oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
					newPlaylist = null;
					// A missing resource id extra reads as 0 and is passed to getStringArray
					// unchanged.
					final int filesResourceId = intent
							.getIntExtra(
									"com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResourceId = intent
							.getIntExtra(
									"com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResourceId = intent
							.getIntExtra(
									"com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					filename = intent
							.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a filename that is not empty; savePlaylist
					// also rejects a null filename.
					save = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder is kept in a field so onStartCommand or onDestroy can
							// cancel it while addTracks or build runs. The old playlist's id,
							// title and metadata are copied over, so only the track list differs.
							playlistBuilder = new Playlist.PlaylistExpander(
									oldPlaylist.id, oldPlaylist.title);
							if (playlistBuilder != null) {
								final String[] filenames = resources
										.getStringArray(filesResourceId);
								final String[] titles = resources
										.getStringArray(titlesResourceId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResourceId);
								playlistBuilder.description = oldPlaylist.description;
								playlistBuilder.category = oldPlaylist.category;
								playlistBuilder.author = oldPlaylist.author;
								playlistBuilder.imageUrl = oldPlaylist.imageUrl;
								playlistBuilder.origin = oldPlaylist.origin;
								playlistBuilder.ownerClassName = oldPlaylist.ownerClassName;
								playlistBuilder.episodeClassName = oldPlaylist.episodeClassName;
								// The four arrays go in the same order their resource ids were
								// read.
								newPlaylist = playlistBuilder.addTracks(
										filenames, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// Cancellation is tested before success, so a cancelled build reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the old playlist here, before currentPlaylist is
						// switched to the new one below.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent
									.setAction("com.zenririo.aluthsongslk.Audio533491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							expandedIntent
									.putExtra(
											"com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID",
											newPlaylist.id);

							broadcastManager
									.sendBroadcast(expandedIntent);
						}

						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent
						.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
				// Writes whatever playlist is current when this intent is handled, which may be
				// one that an earlier EXPAND in the queue just produced.
				savePlaylist(currentPlaylist, filename);
				return;
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAge) {
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled()
						&& !playlistFile.hasFailed()) {
					// With the default max age of 86400000 ms, a file stamped 3600000 ms before
					// now has that age and is FRESH, while one stamped 90000000 ms before is
					// STALE. A timestamp later than now gives a negative age and is STALE unless
					// maxAge is 0 or less.
					final long age = now - playlistFile.timestamp;
					if (maxAge <= 0L || (age >= 0 && age <= maxAge)) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final java.io.FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report a missing file as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// A loader wrapping the playlist replaces the field, so a cancel now targets this save;
		// onDestroy leaves it alone while the status is SAVING.
		playlistFile = new Playlist.PlaylistLoader(playlist);

		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (final java.io.IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// Each change is written with commit, which is synchronous, so readStatus in another
		// component sees it once this returns.
		storePreference("STATUS", status);
	}

	private void storePreference(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(
				"com.zenririo.aluthsongslk.Audio533491.PlaylistManager",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context
				.getSharedPreferences(
						"com.zenririo.aluthsongslk.Audio533491.PlaylistManager",
						Context.MODE_PRIVATE);
		// Returns UNKNOWN when no status was ever stored; because it reads preferences, it works
		// from any context whether or not the service is running.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs
					.getString("STATUS",
							PlaylistStatus.UNKNOWN
									.name()));
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True only while a load or expand step is under way, as last recorded in preferences.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		switch (status) {
		case LOADING:
		case EXPANDING:
			return true;
		default:
			return false;
		}
	}

	/**
	 * True only while a save or expand step is under way, as last recorded in preferences.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		switch (status) {
		case SAVING:
		case EXPANDING:
			return true;
		default:
			return false;
		}
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(
				"com.zenririo.aluthsongslk.Audio533491.PlaylistManager.action.LOAD",
				null, context, Audio533491_PlaylistManager.class);
		intent.putExtra(
				"com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME",
				filename);
		// A max age of 0 makes the loaded playlist never count as stale, in place of the one-day
		// default used when the extra is absent.
		intent.putExtra(
				"com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	private void broadcastSaved(final String filename) {
		final Intent savedIntent = new Intent();
		savedIntent
				.setAction("com.zenririo.aluthsongslk.Audio533491.PlaylistManager.broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(
				"com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void broadcastError(final String filename,
			final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent
				.setAction("com.zenririo.aluthsongslk.Audio533491.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status held at the moment of sending, so each caller sets the status before
		// calling this.
		errorIntent.putExtra(
				"com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			errorIntent
					.putExtra(
							"com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (playlistId != null) {
			errorIntent
					.putExtra(
							"com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	private static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Audio533491.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String PREFIX = "com.zenririo.aluthsongslk.PlaylistManager.";

	private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = PREFIX + "extra.STATUS";

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used only when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000L;

}
