/*
 * Runs playlist save, load and expand requests on the IntentService worker thread, one intent at a
 * time. Results go out as local broadcasts that carry only a filename, id or status name. The
 * playlist itself is handed over through the static sharedPlaylist field, which callers set before
 * SAVE or EXPAND and read after a loaded or expanded broadcast. Each step also writes a
 * PlaylistStatus to private SharedPreferences, so other components can query progress through
 * readStatus and its helpers even when the service is not running. Cancel requests are acted on in
 * onStartCommand rather than waiting in the queue.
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

public class Audio533410_PlaylistManager extends IntentService {

	/**
	 * Action names are built from this prefix, and getActionPrefix exposes it to other classes.
	 */
	private static final String ACTION_PREFIX ="com.zenririo.aluthsongslk.Audio533410.PlaylistManager.";

	private static final String PREFS = "com.zenririo.aluthsongslk.Audio533410.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	private static final String EXTRA_PREFIX = "com.zenririo.aluthsongslk.PlaylistManager.extra.";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Holds the loader from the most recent load or save, so onDestroy and a cancel request can
	 * mark it CANCELLED from the main thread while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives the service and is shared with callers; the load and expand
	 * broadcasts replace it just before they are sent.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value written by setStatus; the broadcast helpers read it to fill the
	 * status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from the main thread on cancel and checked by the worker between steps.
	 */
	private volatile boolean cancelled;
	
	public Audio533410_PlaylistManager() {
		super("Audio533410_PlaylistManager");
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a running save is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by super and later reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever sharedPlaylist holds when the queued intent is handled, not when
				// it was sent.
				savePlaylist(sharedPlaylist, filename);
			}
			else if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// get max age from request; an older stored playlist is reported as stale
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist newPlaylist = null;
				// An empty name is rejected before a loader is created, so storage still refers to
				// any earlier loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				newPlaylist = loadPlaylist(filename, maxAgeMillis);
				// has loading been cancelled?
				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result means loadPlaylist set NOT_FOUND, STALE or ERROR_LOADING, or left
				// the status as LOADING; the not-loaded broadcast carries that status.
				if (newPlaylist != null) {
					broadcastPlaylistLoaded(newPlaylist, filename);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
				return;
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Kept in a local because broadcastPlaylistExpanded replaces sharedPlaylist.
				// AudioService.onPlaylistExpanded still gets the skeleton.
				Playlist skeletonPlaylist = sharedPlaylist;
				if (skeletonPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured up front so the cancel and error broadcasts can report the
				// skeleton even if sharedPlaylist changes later.
				final String skeletonId = skeletonPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when the caller asked for it and the filename is not empty;
				// savePlaylist also rejects a null name.
				final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist newPlaylist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, skeletonPlaylist.id);
					return;
				}
				else if (skeletonPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(skeletonPlaylist.id, skeletonPlaylist.title);
						if (expander != null) {
							// The four arrays are read from resource ids passed in the request,
							// and addTracks takes them together.
							final String[] files =  resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(typesResId);
                            // Copies the skeleton's metadata so the built playlist keeps the same
                            // author, image, origin and class names.
                            expander.author  = skeletonPlaylist.author;
                            expander.description = skeletonPlaylist.description;
                            expander.description = skeletonPlaylist.description;
                            expander.imageUrl = skeletonPlaylist.imageUrl;
                            expander.origin = skeletonPlaylist.origin;
                            expander.ownerClassName = skeletonPlaylist.ownerClassName;
                            expander.episodeClassName = skeletonPlaylist.episodeClassName;
							newPlaylist = expander.addTracks(files,titles,descriptions,trackTypes).build();
						}
					}
				}
				// The expander can be cancelled from onStartCommand or onDestroy while addTracks
				// or build is running; in that case the built result is dropped.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, skeletonId);
					return;
				}
				if (newPlaylist != null) {
					// Status is set to EXPANDED before broadcasting, so a receiver that calls
					// readStatus sees EXPANDED rather than EXPANDING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(skeletonPlaylist);
					broadcastPlaylistExpanded(newPlaylist);
					if (save == true) {
						// The save runs after the expanded broadcast, so receivers are told about
						// the expansion first and get a separate saved or error broadcast.
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, skeletonId);
				}
			
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the stored playlist only if it was read completely and is fresh enough, and records
	 * the outcome in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before loading, so a slow read does not add to the measured
				// age.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Example: with now 100000000, timestamp 10000000 and max age 86400000, the
					// age is 90000000, which is over the limit, so the status becomes STALE and
					// null is returned.
					final long newPlaylistAge = now - storage.timestamp;
					if (maxAgeMillis > 0
							&& (newPlaylistAge < 0 || newPlaylistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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
	 * On any failure it falls through to ERROR_SAVING with an error broadcast. This covers a null
	 * playlist, a null or empty filename, and an IOException from save.
	 */
	private void savePlaylist(Playlist playlist,String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Every status change goes through here so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is up to date before the
				// following broadcast is sent.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Busy means reading or building a playlist; saving is not counted.
	 */
	static boolean isBusy(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Working covers saving and expanding, unlike isBusy, which covers loading and expanding.
	 */
	static boolean isWorking(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context,String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio533410_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// zero max age: the stored playlist is never treated as stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(Audio533410_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio533410_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * sharedPlaylist is set before the broadcast is sent, so a receiver can fetch the playlist and
	 * match it against the id extra.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(Audio533410_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			intent.putExtra(Audio533410_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Audio533410_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(Audio533410_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio533410_PlaylistManager.EXTRA_STATUS,
				status.name());
		intent.putExtra(Audio533410_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(Audio533410_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			sharedPlaylist = playlist;
			intent.putExtra(Audio533410_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * The status extra comes from the field, so each caller first calls setStatus with the error
	 * or cancel state. A null filename or id is simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio533410_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio533410_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio533410_PlaylistManager.EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio533410_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	

}
