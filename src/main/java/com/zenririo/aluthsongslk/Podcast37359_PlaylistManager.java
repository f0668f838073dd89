/*
 * Runs playlist work sent as LOAD, EXPAND and SAVE intents one at a time on the IntentService
 * worker thread, while CANCEL is also caught earlier in onStartCommand so it can stop work already
 * running. A load reads a file through PlaylistLoader and rejects it as stale when it is older
 * than a maximum age. An expand rebuilds the in-memory playlist from four string-array resources
 * through PlaylistExpander and may then save it. Each step records its status both in a volatile
 * field and in private shared preferences, and the static isX helpers read the stored copy from
 * any component. The one playlist in memory is a static field shared through package-level
 * accessors, and it is replaced only after a successful load or expand.
 */
package com.zenririo.aluthsongslk;

import static com.zenririo.aluthsongslk.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zenririo.aluthsongslk.Playlist.PlaylistExpander;
import com.zenririo.aluthsongslk.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * A service for loading, expanding and saving {@link com.zenririo.aluthsongslk.Playlist} instances.
 * Whenever a playlist is loaded or expanded, {@link com.zenririo.aluthsongslk.Podcast37359_PlaylistManager} broadcasts
 * a local Intent whose category is {@link Intent#CATEGORY_DEFAULT} and whose
 * action ends in PLAYLIST_LOADED or PLAYLIST_EXPANDED, as the case may be.
 * These Intents contain the playlist ID; the PLAYLIST_LOADED Intent also contains the name of the playlist file.
 *
 * When playlist loading fails, {@link com.zenririo.aluthsongslk.Podcast37359_PlaylistManager}
 * broadcasts an Intent whose category is {@link Intent#CATEGORY_DEFAULT} and whose action ends in
 * PLAYLIST_NOT_LOADED; when loading, expanding or saving fails or is cancelled, the action ends in ERROR.
 * Each of these Intents contains the current status.
 */
public class Podcast37359_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance. EXPAND and SAVE read it as their input, and
	 * onHandleIntent replaces it only after a successful load or expand.
	 */
	private static Playlist currentPlaylist; // The one and only playlist in memory

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent; checked after a load completes and before an expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for the latest load or the latest save, since savePlaylist reuses this
	 * field.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix() {
		return "com.zenririo.aluthsongslk.Podcast37359.PlaylistManager.";
	}

	public Podcast37359_PlaylistManager() {
		super("Podcast37359_PlaylistManager");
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

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// savePlaylist also stores its saver in loader, so a save in progress (status SAVING) is
		// not marked cancelled when the service is destroyed. Pending or running loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService hands intents to onHandleIntent one at a time on its worker thread, so a
		// queued CANCEL would wait behind the running job. Checking it here lets it flag and stop
		// the running loader or expander at once. The intent still goes to super, so it is also
		// queued and later reaches the empty CANCEL branch.
		if (intent != null) {
			final String act = intent.getAction();
			if ("com.zenririo.aluthsongslk.Podcast37359.PlaylistManager.action.CANCEL".equals(act)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.zenririo.aluthsongslk.Podcast37359.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(LOADING);
			final String filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
			// Defaults to 86400000 ms, that is 24 hours. createLoadIntent instead passes 0, which
			// turns off the staleness check in loadPlaylist.
			long maxAgeMillis = intent.getLongExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			// A missing or empty filename fails before any loader is created; when it is null, the
			// ERROR broadcast carries no filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after loading because it can arrive from the main thread
			// while loadPlaylist runs. A cancelled load is reported as an error even if a playlist
			// was read.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					// Notify a listener that loading has succeeded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.zenririo.aluthsongslk.Podcast37359.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting, so receivers that call getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// Reached when loadPlaylist returned null. The status extra tells receivers why:
				// STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader reported
				// failure without throwing.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.zenririo.aluthsongslk.Podcast37359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if ("com.zenririo.aluthsongslk.Podcast37359.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(EXPANDING);
			playlist = null;
			// Expansion works on the playlist already in memory, so a LOAD must have succeeded
			// first. Otherwise it ends in ERROR_EXPANDING with no playlist id.
			Playlist unexpandedPlaylist = currentPlaylist;
			if (unexpandedPlaylist == null) {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = unexpandedPlaylist.id;
			// Each of the four resource IDs defaults to 0 when absent, so callers must supply all
			// of them for getStringArray to find the arrays.
			int filesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
			// Saving after expansion needs the extra set to true and a filename that is not empty.
			// A null filename passes this test, and savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			} else if (unexpandedPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander copies the id, title and metadata of the loaded playlist.
					// addTracks then appends tracks from the four arrays, and build creates the
					// new playlist.
					expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
					if (expander != null) {
						String[] filenames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = unexpandedPlaylist.description;
						expander.author = unexpandedPlaylist.author;
						expander.imageUrl = unexpandedPlaylist.imageUrl;
						expander.origin = unexpandedPlaylist.origin;
						expander.ownerClassName = unexpandedPlaylist.ownerClassName;
						expander.episodeClassName = unexpandedPlaylist.episodeClassName;
						playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A CANCEL that arrives during addTracks or build is detected here, and the built
			// playlist is dropped without replacing currentPlaylist.
			if (expander != null && expander.isCancelled()) {
				setStatus(CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				// The status is persisted before the broadcast, so a receiver that calls
				// isExpanding already gets false.
				setStatus(EXPANDED);
				AudioService.onPlaylistExpanded(unexpandedPlaylist);
				if (playlist != null) {
					// Notify a listener that expansion has succeeded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.zenririo.aluthsongslk.Podcast37359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					// By this point the expanded playlist is also currentPlaylist. A failed save
					// sends its own ERROR broadcast but leaves the expanded playlist in memory.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.zenririo.aluthsongslk.Podcast37359.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(SAVING);
			// Saves whatever playlist is in memory; with no playlist loaded or no filename, this
			// ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME"));
		} else if ("com.zenririo.aluthsongslk.Podcast37359.PlaylistManager.action.CANCEL".equals(action)) {
			// Nothing to do here
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Each call creates a fresh loader and stores it in the field, so onStartCommand and
		// onDestroy can cancel it while load runs.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long loadStartTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed without throwing, null is returned and the
				// status stays LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the start of this load back to the loader's timestamp.
					// For example, with maxAgeMillis 86400000 and a timestamp 25 hours earlier,
					// ageMillis is 90000000, which is larger, so the status is STALE and null is
					// returned. A timestamp later than the start gives a negative age and is also
					// STALE, while a maxAgeMillis of 0 or less accepts any age.
					long ageMillis = loadStartTimeMillis - loader.timestamp;
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				// A missing file is reported as NOT_FOUND rather than as a general loading error.
				// This catch must come first because FileNotFoundException is a subclass of
				// IOException.
				setStatus(NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is rejected before any loader is created,
		// with an ERROR broadcast whose status is ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(SAVING);
		// Replacing the loader field with a saver is why onDestroy checks for SAVING before
		// cancelling it.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status is kept in two places. The field feeds broadcast extras in this instance, and the
	 * preference is what readStatus and the static helpers see from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void persistStatus(String statusKey, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.zenririo.aluthsongslk.Podcast37359.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast. Every caller of setStatus runs from onHandleIntent on the worker
				// thread, so the blocking write stays off the main thread.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise the stored name is turned back
	 * into its enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus value = UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.zenririo.aluthsongslk.Podcast37359.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} else {
			return value;
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus value = readStatus(contextWrapper);
		return value == LOADING || value == EXPANDING;
	}

	/**
	 * These helpers read the persisted value, so they report the last status written even after
	 * the service has stopped.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus value = readStatus(contextWrapper);
		return value == SAVING || value == EXPANDING;
	}

	/**
	 * A max age of 0 disables the staleness check, so a file loaded through this intent is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37359.PlaylistManager.action.LOAD", null,
				context, Podcast37359_PlaylistManager.class);
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.zenririo.aluthsongslk.Podcast37359.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every ERROR broadcast carries the current status name. The filename and playlist id are
	 * added only when known, so receivers must allow for them being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.zenririo.aluthsongslk.Podcast37359.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

}
