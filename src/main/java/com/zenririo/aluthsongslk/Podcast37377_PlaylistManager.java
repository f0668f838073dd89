/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. The static currentPlaylist is the shared state. A
 * successful load or expand replaces it, an expand reads it as input, and a save writes it out.
 * Each status change is kept in a volatile field and also committed to private SharedPreferences,
 * so other components can poll it through getStatus and its helpers. Cancel intents are acted on
 * in onStartCommand on the main thread, which marks the loader and expander cancelled while the
 * worker thread is still busy.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast37377_PlaylistManager extends IntentService {
	/**
	 * Assigned in onCreate and used by every broadcast, so broadcasts reach only receivers
	 * registered in this app's process.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance, which stops itself once its queue is
	 * empty; other classes reach it through the two accessors below.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a cancel intent in onStartCommand; it is checked after a load returns and before
	 * an expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value persisted by setStatus; broadcastError copies it into its status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast37377_PlaylistManager() {
		super("Podcast37377_PlaylistManager");
	}

	/**
	 * Lets callers supply the input for a later expand request without going through a load.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the loader that is writing the file, so it is left
		// uncancelled and the write can finish.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() ||expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onHandleIntent would only see it after the running
		// request ends. The intent still goes to super, so it is queued and then ignored in
		// onHandleIntent.
		if ((intent != null) && ActionCancel.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ActionLoad.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is 24 hours; createLoadIntent passes 0, which turns the
				// age check off in loadPlaylist.
				long managed_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename fails before any loader is created, so the error
				// broadcast carries no usable filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, managed_age);
						// Cancellation can only be seen once the blocking load returns, and a
						// cancel through any of the three flags wins over a loaded result.
						if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						} else {
							if (playlist != null) {
								handleActionLoad(playlist, filename);
							} else {
								// A null result without cancellation means not found, stale or
								// failed, and the status extra tells the receiver which.
								Intent localIntent = new Intent();
								localIntent.setAction(BroadcastPlaylistNotLoaded);
								// Puts the status into the Intent
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								localIntent.putExtra(EXTRA_STATUS, status.name());
								localIntent.putExtra(EXTRA_FILENAME, filename);
								broadcaster.sendBroadcast(localIntent);
							}
						}
				}
			} else if (ActionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist current when this request is handled is used, not the one current
				// when it was queued.
				final Playlist unexpanded = currentPlaylist;
				if (unexpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String unexpanded_id = unexpanded.id;
				final int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descs_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then rejects it and
				// broadcasts ERROR_SAVING after the expansion succeeds.
				final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final Playlist expanded;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpanded_id);
					expanded = null;
					return;
				} else {
					expanded = expandPlaylist(
								unexpanded,
								files_id, 
								titles_id,
								descs_id,
								types_id
								);
				}

				// A cancel arriving during expansion reaches this check through the
				// expander.cancel() call in onStartCommand.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpanded_id);
				} else {
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the unexpanded playlist before handleActionExpand
						// replaces currentPlaylist with the expanded one.
						AudioService.onPlaylistExpanded(unexpanded);
						handleActionExpand(expanded);
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpanded_id);
					}
				}				
			} else if (ActionSave.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at handling time; a null playlist or filename
				// ends in an error broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ActionCancel.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Handle action Load in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionLoad(Playlist p, String filename) {
		if (p != null) {
			Intent localIntent = new Intent();
			localIntent.setAction(BroadcastPlaylistLoaded);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before the broadcast, so receivers calling
			// getCurrentPlaylist see the new playlist.
			currentPlaylist = p;
			localIntent.putExtra(EXTRA_FILENAME, filename);
			localIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcaster.sendBroadcast(localIntent);
		}
	}

	/**
	 * Handle action Expand in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionExpand(Playlist p) {
		if (p != null) {
			Intent localIntent = new Intent();
			localIntent.setAction(BroadcastPlaylistExpanded);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = p;
			localIntent.putExtra(Podcast37377_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
			broadcaster.sendBroadcast(localIntent);
		}
	}

	/**
	 * Loads the playlist from the given file, unless it is older than the
	 * given maximum age.
	 */
	private Playlist loadPlaylist(String filename, long managed_age) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so a slow read does not add to the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					result = null;
				} else {
					// With managed_age 86,400,000 and a timestamp 90,000,000 ms before now, age
					// exceeds the limit and the result is STALE and null. A negative age, meaning
					// a timestamp after now, also counts as stale, while a managed_age of zero or
					// less skips the test.
					long age = now - loader.timestamp;
					if ((managed_age > 0) && ((age < 0) || (age > managed_age))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	/**
	 * Handle action Expand in the provided background thread with the provided
	 * parameters.
	 */
	private Playlist expandPlaylist(
			Playlist p,
			int files_id, 
			int titles_id,
			int descs_id,
			int types_id
	) {
		Playlist result = null;
		if (p != null) {
			Resources res = getResources();
			if (res != null) {
				// Stored in the field before tracks are added, so a cancel intent can reach the
				// expander while it works. The four resource ids name parallel string arrays of
				// files, titles, descriptions and types.
				expander = new Playlist.PlaylistExpander(p.id, p.title);
				if (expander != null) {
					String[] files = res.getStringArray(files_id);
					String[] titles = res.getStringArray(titles_id);
					String[] descs = res.getStringArray(descs_id);
					String[] types = res.getStringArray(types_id);
					// The new playlist keeps the source playlist's metadata and only gains the
					// tracks built from the arrays.
					expander.title = p.title;
					expander.description = p.description;
					expander.origin = p.origin;
					expander.ownerClassName = p.ownerClassName;
					expander.episodeClassName = p.episodeClassName;
					result = expander.addTracks(files, titles, descs, types).build();
				}
			}
		}
		return result;		
	}
	/**
	 * Handle action Save in the provided background thread with the provided
	 * parameters.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if ((p != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field to hold the playlist being written, which is why onDestroy
			// leaves the loader alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return; 
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus s) {
		status = s;
		// commit() writes synchronously, so the persisted status is up to date before the next
		// step runs.
		saveStatus(KEY_STATUS, s);
	}

	private void saveStatus(String key, PlaylistStatus s) {
		// This file name must match the one read in getStatus, or the polling helpers will only
		// ever see UNKNOWN.
		SharedPreferences prefs = getSharedPreferences("com.zenririo.aluthsongslk.Podcast37377.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, s.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.zenririo.aluthsongslk.Podcast37377.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS)) {
			// valueOf accepts only constant names. This works because setStatus writes each value
			// with name().
			result = PlaylistStatus.valueOf(
					prefs.getString(KEY_STATUS, 
							PlaylistStatus.UNKNOWN.name()
							)
					);
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper c) {
		// These helpers read the persisted status, so they answer without a service instance, for
		// example from an activity deciding whether to queue a request.
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING);
	}

	private static final String KEY_STATUS = "STATUS";
	/**
	 * An action on this IntentService.
	 */
	private static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Podcast37377.PlaylistManager.";
	/**
	 * The action strings share one prefix, and a cancel is acted on in onStartCommand, not in
	 * onHandleIntent.
	 */
	public static final String ActionLoad = ACTION_PREFIX + "action.LOAD";
	public static final String ActionExpand = ACTION_PREFIX + "action.EXPAND";
	public static final String ActionSave = ACTION_PREFIX + "action.SAVE";
	public static final String ActionCancel = ACTION_PREFIX + "action.CANCEL";

	static Intent createLoadIntent(
			Context context, 
			String filename
			) {
		Intent action_intent = new Intent(ActionLoad, null, context, Podcast37377_PlaylistManager.class);
		action_intent.putExtra(Podcast37377_PlaylistManager.EXTRA_FILENAME, filename);
		// A maximum age of 0 turns the staleness check off, so a saved file of any age loads.
		action_intent.putExtra(Podcast37377_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return action_intent;
	}

	/** 
	 * Returns the prefix shared by the actions of this service.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Broadcast actions take the form prefix plus "broadcast." plus a name, such as the
	 * PLAYLIST_LOADED action below.
	 */
	public static final String BROADCAST_ACTION_PREFIX = getActionPrefix() + "broadcast.";
	/**
	 * Defines the key for the status "extra" in an Intent
	 */
	public static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 1000*60*60*24 is 86,400,000 ms, which fits in an int before it is widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;  // 24 hours
	public static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Defines a custom Intent action
	 */
	public static final String BroadcastPlaylistLoaded =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BroadcastPlaylistExpanded =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BroadcastPlaylistNotLoaded =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BroadcastPlaylistSaved =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BroadcastError =
			BROADCAST_ACTION_PREFIX + "ERROR";

	private void broadcastSaved(
			String filename
			) {
		// Announces a successful save, with the filename that was written.
		Intent localIntent = new Intent();
		localIntent.setAction(Podcast37377_PlaylistManager.BroadcastPlaylistSaved);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(Podcast37377_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastError(
			String filename,
			String unexpanded_id
	) {
		Intent localIntent = new Intent();
		localIntent.setAction(Podcast37377_PlaylistManager.BroadcastError);
		// Puts the status into the Intent
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so callers must call setStatus before broadcastError; the
		// filename and playlist id extras are added only when they are non-null.
		localIntent.putExtra(Podcast37377_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(Podcast37377_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (unexpanded_id != null) {
			localIntent.putExtra(Podcast37377_PlaylistManager.EXTRA_PLAYLIST_ID, unexpanded_id);
		}
		broadcaster.sendBroadcast(localIntent);
	}

}
