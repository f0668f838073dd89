/*
 * Loads, expands and saves one playlist at a time on the IntentService worker thread, and reports
 * each outcome through local broadcasts. A load reads a file through PlaylistLoader and keeps the
 * playlist only if its timestamp is within a maximum age. An expand builds a new playlist from
 * four string-array resources through PlaylistExpander, and can save it afterwards. The playlist
 * passed between these steps sits in a static field, so an expand or save works on whatever an
 * earlier load or expand stored. Each status change is written to shared preferences so that
 * static helpers can report progress to other components.
 */
package com.zenririo.aluthsongslk;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zenririo.aluthsongslk.Playlist.PlaylistExpander;
import com.zenririo.aluthsongslk.Playlist.PlaylistLoader;
import com.zenririo.aluthsongslk.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast37341_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Podcast37341.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX +"action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX +"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX +"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX +"action.SAVE";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
	public static final String BROADCAST_DEFAULT_CATEGORY = Intent.CATEGORY_DEFAULT;
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

	private static final String KEY_PREFIX = "com.zenririo.aluthsongslk.PlaylistManager.";
	protected static final String EXTRA_FILENAME = KEY_PREFIX+"extra.FILENAME";
	protected static final String EXTRA_STATUS = KEY_PREFIX+"extra.STATUS";
	protected static final String EXTRA_FILES_RES_ID = KEY_PREFIX+"extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = KEY_PREFIX+"extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = KEY_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = KEY_PREFIX+"extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_MAX_AGE_MILLISECS = KEY_PREFIX+"extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = KEY_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_PLAYLIST_ID = KEY_PREFIX+"extra.PLAYLIST_ID";

	/**
	 * Preference file that holds only the last status, under PREFS_KEY_STATUS.
	 */
	private static final String PREFS_NAME = "com.zenririo.aluthsongslk.Podcast37341.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes them on the worker thread.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; an expand or save handled by a later instance
	 * still sees the playlist that an earlier load or expand stored.
	 */
	private static Playlist currentPlaylist = null;
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager = null;

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The name passed to super names the worker thread that runs onHandleIntent.
	 */
	public Podcast37341_PlaylistManager() {
		super("Podcast37341_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so broadcasts depend on onCreate having run
		// first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is the one writing the file, so it is left
		// running; in any other status a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs at once on the main thread, while
		// queued intents wait behind the current one. Setting the flags lets the worker notice the
		// cancel after its current step. The intent still goes to super and later reaches
		// onHandleIntent, where it does nothing.
		if (i != null && ACTION_CANCEL.equals(i.getAction())) {
			cancelled  = true;
			if (loader != null) {
				loader.state = LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(i, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (24 × 60 × 60 × 1000 = 86400000 ms) when the extra is
				// absent. createLoadIntent passes 0, which turns off the age check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked only after loadPlaylist returns, because a cancel during the load only
				// sets flags; a playlist read before the cancel is thrown away.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist means the file was missing, stale or failed to load; the status
				// extra tells receivers which case applied.
				if (playlist == null) {
					final Intent b = new Intent();
					b.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					b.addCategory(BROADCAST_DEFAULT_CATEGORY);
					b.putExtra(EXTRA_STATUS, status.name());
					b.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(b);
					return;
				}
				if (playlist != null) {
					final Intent b = new Intent();
					b.setAction(BROADCAST_PLAYLIST_LOADED);
					b.addCategory(BROADCAST_DEFAULT_CATEGORY);
					setCurrentPlaylist(playlist);
					b.putExtra(EXTRA_FILENAME, filename);
					b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(b);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist there is nothing to take the id and metadata from, so
				// expansion stops with an error.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String plId = playlist.id;
				// The four ids name parallel string arrays that are passed to addTracks in this
				// order: files, titles, descriptions, types.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save needs both the flag and a filename that is not empty. A null filename
				// still passes this test, but savePlaylist then rejects it and broadcasts
				// ERROR_SAVING.
				final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descResId);
							final String[] types = res.getStringArray(typesResId);
							// Copies the source playlist's metadata onto the expander so the built
							// playlist keeps it alongside the added tracks.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.link = playlist.link;
							expander.origin = playlist.origin;
							expander.ownerClassName = playlist.ownerClassName;
							expander.episodeClassName = playlist.episodeClassName;
							expanded = expander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				// Tested before the null result, so a cancelled expansion reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plId);
					return;
				}
				if (expanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plId);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the source playlist here; the expanded one becomes current
				// just below.
				AudioService.onPlaylistExpanded(playlist);
				if (expanded != null) {
					final Intent b = new Intent();
					b.setAction(BROADCAST_PLAYLIST_EXPANDED);
					b.addCategory(BROADCAST_DEFAULT_CATEGORY);
					setCurrentPlaylist(expanded);
					b.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(b);
				}
				// The save runs after the EXPANDED broadcast, so receivers get the expanded
				// playlist before any PLAYLIST_SAVED or error from the save.
				if (doSave) {
					savePlaylist(expanded, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current when this intent is handled; if that is null,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Task cancelation is handled by onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is
	 * fresh; otherwise it returns null and the status says why. The loader is stored in the field
	 * so onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new PlaylistLoader();
		Playlist loadedPlaylist = null;
		if (loader != null) {
			try {
				// The time is taken before the file is read, so reading time does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				loader.load(Podcast37341_PlaylistManager.this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					final long age = now - loader.timestamp;
					// Example: with maxAge 86400000 and a timestamp 3600000 ms before now, age is
					// 3600000 and the playlist is fresh. A timestamp in the future gives a
					// negative age and counts as stale. A maxAge of 0 or less accepts any age.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						// Only use playlist from file if not over its "best-before" date
						loadedPlaylist = loader.getPlaylist(Podcast37341_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast. On success it returns early after broadcasting
	 * PLAYLIST_SAVED. Storing the loader in the field lets onDestroy see that a save is in
	 * progress.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && (filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Changes the in-memory status and persists it in one step; commit writes synchronously on the
	 * calling thread, so the new value is stored before this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus(PREFS_KEY_STATUS, newStatus);
	}

	private void persistStatus(String key, PlaylistStatus newStatus) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	//Reads the latest status persisted by any instance of the service
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// With no stored key the result stays UNKNOWN; a stored name is turned back into the enum
		// with valueOf.
		if (prefs != null  && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers read the persisted status, so they give the last value written even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37341_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent b = new Intent();
		b.setAction(BROADCAST_PLAYLIST_SAVED);
		b.addCategory(BROADCAST_DEFAULT_CATEGORY);
		b.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(b);
	}

	/**
	 * The status extra carries the status set just before the call, so one ERROR action covers
	 * failures and cancellations in loading, expanding and saving. The filename and playlist id
	 * are added only when they are not null.
	 */
	private void broadcastError(String filename, String plId) {
		final Intent b = new Intent();
		b.setAction(BROADCAST_ERROR);
		b.addCategory(BROADCAST_DEFAULT_CATEGORY);
		b.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			b.putExtra(EXTRA_FILENAME, filename);
		}
		if (plId != null) {
			b.putExtra(EXTRA_PLAYLIST_ID, plId);
		}
		broadcastManager.sendBroadcast(b);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
