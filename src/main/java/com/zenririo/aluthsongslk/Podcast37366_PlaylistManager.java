/*
 * Runs playlist work on the service's worker thread. A load request reads a playlist file and
 * checks its age, an expand request builds a larger playlist from string-array resources, and a
 * save request writes the shared playlist to a file. Each outcome is announced by a local
 * broadcast whose action starts with getActionPrefix. Every status change is also written to
 * shared preferences, so readStatus and its helpers can query it from other components. Expand and
 * save read the static shared playlist, so it must be set first, for example by a successful load.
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

public class Podcast37366_PlaylistManager extends IntentService {
	public static String getActionPrefix(){
		return "com.zenririo.aluthsongslk.Podcast37366.PlaylistManager.";
	}
	public static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives a single service instance while the process lives; it stays null
	 * until a load or expand succeeds or setSharedPlaylist is called.
	 */
	private static Playlist sharedPlaylist = null;

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	// Key under which the current status is persisted in shared preferences
	private static final String PREFS_STATUS_CODE = "STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand runs on the main thread and marks these objects cancelled
	 * while onHandleIntent is still using them on the worker thread; savePlaylist also reuses
	 * playlistFile for writing.
	 */
	private volatile Playlist.PlaylistLoader playlistFile = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared here, so every later load or expand handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	public Podcast37366_PlaylistManager() {
		super("Podcast37366_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistFile holds the writer created in savePlaylist, so it is left
		// alone; otherwise an unfinished load is cancelled through its state field.
		if (this.status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String actionPrefix = getActionPrefix();
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here, not in onHandleIntent, because the worker handles intents
			// one at a time and would reach a queued cancel only after the current load or expand
			// finished.
			if ((actionPrefix + "action.CANCEL").equals(action)) {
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
		Playlist playlist;
		final String actionPrefix = getActionPrefix();
		if (intent != null) {
			final String action = intent.getAction();
			if ((actionPrefix + "action.LOAD").equals(action)) {
				String filename;
				long maxFileAgeMillisecs;

				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns off the age check in loadPlaylist.
				maxFileAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxFileAgeMillisecs);
					// Any cancel flag wins over the result, so a playlist that did load is still
					// reported as CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setSharedPlaylist(playlist);
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
					} else {
						// The status here is whatever loadPlaylist left, e.g. STALE or NOT_FOUND,
						// or still LOADING when the loader failed without throwing.
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if ((actionPrefix + "action.EXPAND").equals(action)) {
				playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getSharedPlaylist();
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					int filesResId;
					int titlesResId;
					int descriptionsResId;
					int trackTypesResId;
					String filename;
					boolean saveAfterExpanding;

					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces no save; a null filename keeps the extra's value,
					// and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = "".equals(filename) ? false : intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander copies the current playlist's id and metadata, so the
							// expanded playlist keeps the same id in broadcasts.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.origin = currentPlaylist.origin;
								playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
								playlistExpander.episodeClassName = currentPlaylist.episodeClassName;
								final Playlist expandedPlaylist = playlistExpander
										.addTracks(files, titles, descriptions,
												trackTypes)
										.build();
								playlist = expandedPlaylist;
							}
						}
					}

					// Checked after building because a cancel can arrive from the main thread
					// while tracks are being added.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the playlist from before expansion; the shared field is
						// replaced just below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setSharedPlaylist(playlist);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(i);
						}
						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if ((actionPrefix + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// May be null if nothing has been loaded or expanded; savePlaylist then reports
				// ERROR_SAVING.
				playlist = getSharedPlaylist();
				savePlaylist(playlist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if ((actionPrefix + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
	 * enough; every other path returns null, leaving the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before the load, so time spent reading the file does not count toward its
				// age.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled()) {
					if (!playlistFile.hasFailed()) {
						final long fileAge = currentTimeMillis
								- playlistFile.timestamp;
						// A max age of 0 or less skips the check. Example: with max 86400000 and a
						// file stamped 172800000 ms ago, fileAge exceeds max, so STALE and null. A
						// timestamp in the future gives a negative age and is also stale.
						if (maxFileAgeMillisecs > 0
								&& (fileAge < 0 || fileAge > maxFileAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = playlistFile
									.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING; success returns
	 * early, so only an IOException falls through to the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy checks for SAVING so it does not cancel this
			// writer.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(
				"com.zenririo.aluthsongslk.Podcast37366.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is updated by the time
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = caller.getSharedPreferences(
				"com.zenririo.aluthsongslk.Podcast37366.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_CODE)) {
			storedStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_CODE,
					PlaylistStatus.UNKNOWN.name()));
		}
		return storedStatus;
	}

	static boolean isExpanding(ContextWrapper caller) {
		return readStatus(caller) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		final PlaylistStatus storedStatus = readStatus(caller);
		return storedStatus == PlaylistStatus.LOADING
				|| storedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper caller) {
		final PlaylistStatus storedStatus = readStatus(caller);
		return storedStatus == PlaylistStatus.SAVING
				|| storedStatus == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		final String actionPrefix = getActionPrefix();
		final Intent i = new Intent(actionPrefix + "action.LOAD", null, context,
				Podcast37366_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 accepts the file however old it is.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	private void sendSavedBroadcast(String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Reads the status field, so callers call setStatus before sending; filename and playlist id
	 * are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	/**
	 * The field feeds this instance's broadcasts; the preference lets other components see the
	 * same status through readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(PREFS_STATUS_CODE, newStatus);
	}
}
