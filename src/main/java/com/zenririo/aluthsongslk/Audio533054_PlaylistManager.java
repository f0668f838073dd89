/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. Loading and
 * saving go through a Playlist.PlaylistLoader held in loader, while expansion builds a
 * Playlist.PlaylistExpander from string-array resources named by intent extras. The static
 * currentPlaylist is shared state: save and expand read it, and the loaded and expanded broadcast
 * senders replace it. Each stage change goes through setStatus, which also writes the status name
 * to shared preferences so other components can query it through readStatus and the is… helpers.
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

public class Audio533054_PlaylistManager extends IntentService {
	/**
	 * Prefix for the action strings, the broadcast actions and, without its trailing dot, the
	 * preferences file name.
	 */
	private static final String ACTION_BASE = "com.zenririo.aluthsongslk.Audio533054.PlaylistManager.";

	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";

	private static final String EXTRA_BASE = "com.zenririo.aluthsongslk.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	
	// State of current data
	private static Playlist currentPlaylist;
	/**
	 * Current stage of this instance; the error and not-loaded broadcasts report its name, and
	 * setStatus mirrors it into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Also called by the loaded and expanded broadcast senders, so a successful load or expand
	 * replaces the shared playlist.
	 */
	static void setCurrentPlaylist(final Playlist list) {
		currentPlaylist = list;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Broadcast senders
	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced on every load and every save. It is volatile because onStartCommand and onDestroy
	 * touch it on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Once set by a cancel intent, nothing here clears it, so later load and expand requests to
	 * this instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio533054_PlaylistManager() {
		super("Audio533054_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Saving also uses loader (see savePlaylist), so the loader is left alone during SAVING to
		// let a save finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread so it takes effect at once instead of
			// waiting behind intents queued for onHandleIntent. The intent still goes to super and
			// reaches the empty CANCEL branch.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 86,400,000 ms (24 hours) when the extra is absent; createLoadIntent
			// always sets 0, which turns the age check off.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24*3600*1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
			}
			else {
				final Playlist lst = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins even if a playlist came back. A leftover expander from an
				// earlier expand also counts here.
				if (cancelled
						|| ((loader != null && loader.isCancelled()) || (expander != null && expander
								.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else if (lst != null) {
					sendLoadedBroadcast(filename, lst);
				}
				else {
					// The status sent is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					sendNotLoadedBroadcast(filename);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist plist = currentPlaylist;
			if (plist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			final String plistID = (plist != null ? plist.id : null);
			// Missing resource-id extras become 0 and are passed to getStringArray unchanged.
			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descripResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename passes this test, but savePlaylist later rejects it with
			// ERROR_SAVING.
			if (!"".equals(saveFilename)) {
				saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, (plist != null ? plist.id : null));
				return;
			}
			else if (plist != null) {
				final Resources res = getResources();
				if (res != null) {
					// The new playlist keeps the current one's id, title and metadata; only tracks
					// are added, from four parallel resource arrays.
					expander = new Playlist.PlaylistExpander(plist.id, plist.title);
					if (expander != null) {
						final String[] files = res.getStringArray(filesResID);
						final String[] titles = res.getStringArray(titlesResID);
						final String[] descrip = res.getStringArray(descripResID);
						final String[] trackTypes = res.getStringArray(trackTypesResID);
						expander.description = plist.description;
						expander.imageUrl = plist.imageUrl;
						expander.author = plist.author;
						expander.origin = plist.origin;
						expander.ownerClassName = plist.ownerClassName;
						expander.episodeClassName = plist.episodeClassName;
						newPlaylist = expander.addTracks(files, titles, descrip, trackTypes).build();
					}
				}
			}
			// A cancel that arrives during building takes priority over a built playlist.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, plistID);
			}
			else {
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, while the
					// broadcast and currentPlaylist get newPlaylist.
					AudioService.onPlaylistExpanded(plist);
					sendExpandedBroadcast(newPlaylist);
					if (saveAfterExpanding)
						savePlaylist(newPlaylist, saveFilename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, plistID);
				}
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves the shared playlist; if it is null, savePlaylist sends ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Do nothing since the onStartCommand already handles this
		}
	}

	/**
	 * The clock is read before the file is read, and age is compared against the loader's
	 * timestamp. On success it sets FRESH, notifies AudioService and returns the playlist. It
	 * returns null when the file is stale, missing or unreadable. If the loader reports cancelled
	 * or failed, it also returns null and the status stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist ret = null;
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = (now - loader.timestamp);
					// A future timestamp (negative age) also counts as stale. Example:
					// maxAgeMillis 86,400,000 with a timestamp 90,000,000 ms ago gives STALE and a
					// null result. A maxAgeMillis of 0 skips the check.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Needs a non-null list and a non-null, non-empty filename. A success returns early with SAVED
	 * and a saved broadcast, while every other path falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(final Playlist lst, final String filename) {
		if ((lst != null) && !"".equals(filename) && (filename != null)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader means a cancel or onDestroy during the save acts on this save
			// loader.
			loader = new Playlist.PlaylistLoader(lst);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE
			+ "PLAYLIST_LOADED";

	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE
			+ "PLAYLIST_EXPANDED";

	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE
			+ "PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action sent after a playlist has been saved.
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE
			+ "PLAYLIST_SAVED";

	public static final String ACTION_BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	/**
	 * Loads the playlist saved under the given filename. If the filename is
	 * null, nothing is done and an error broadcast is sent. The second extra is
	 * the maximum age of the file (in milliseconds). If the file is older than
	 * that, it is considered stale. A value of zero means a file is never
	 * considered stale. If the file exists, it is loaded. The broadcast sent
	 * afterwards provides the playlist's id for identification.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio533054_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Always 0, so loads started through this intent never treat the file as stale.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void sendLoadedBroadcast(final String filename, final Playlist lst) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before the broadcast so receivers that call getCurrentPlaylist find the loaded list.
		setCurrentPlaylist(lst);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, lst.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendNotLoadedBroadcast(final String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendSavedBroadcast(final String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(final String filename, final String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell load, expand, save and cancel failures apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendExpandedBroadcast(final Playlist lst) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(lst);
		intent.putExtra(EXTRA_PLAYLIST_ID, lst.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The ACTION_BASE value with its trailing dot removed.
	 */
	private static final String PREF_NAME = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// Persisted under "STATUS" so the status can still be read after this service has stopped.
		persistStatus("STATUS", status);
	}

	private void persistStatus(final String key, final PlaylistStatus val) {
		SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, val.name());
				// commit writes synchronously, so a following broadcast's receivers read the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if ((pref != null) && pref.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	/**
	 * Every action and broadcast action string above starts with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE;
	}

}
