/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by the intent action. Loading reads a file through a Playlist.PlaylistLoader and rejects
 * it when it is older than a maximum age. Expanding builds a new playlist from four string-array
 * resources with a Playlist.PlaylistExpander, and saving writes the shared playlist through a
 * loader. Results are kept in the static sharedPlaylist and announced by local broadcasts that
 * carry the file name, playlist id or status. Each step records its PlaylistStatus both in a field
 * and in SharedPreferences, which the static helpers read back for other components. A CANCEL
 * intent acts at once in onStartCommand by flagging the current loader and expander, and the
 * worker checks those flags after loading and around expanding.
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
public class Audio533535_PlaylistManager extends IntentService {
	// General Extras.
	public static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
	/**
	 * Public so that receivers of this service's broadcasts can read the file name, playlist id
	 * and status extras.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
	// Load Extras
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Expand Extras
	private static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Prefs Extras. Used for locating the preference store data using the
	// PlaylistManagers context.
	private static final String PREFS_NAME = "com.zenririo.aluthsongslk.Audio533535.PlaylistManager";
	/**
	 * Key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String PREF_STATUS = "STATUS";
	// Broadcast Intent Action Constants.
	private static final String BROADCAST_PLAYLIST_LOADED = "com.zenririo.aluthsongslk.Audio533535.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenririo.aluthsongslk.Audio533535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zenririo.aluthsongslk.Audio533535.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.zenririo.aluthsongslk.Audio533535.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.zenririo.aluthsongslk.Audio533535.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Audio533535.PlaylistManager.";
	// Action Constants
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, which
	 * run on the main thread, read them to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * broadcastError copies this value's name into every error broadcast, so each path sets the
	 * failure status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;

	// The shared playlist.
	private static Playlist sharedPlaylist;

	/**
	 * Created in onCreate; every result goes out through it as an in-process broadcast.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio533535_PlaylistManager() {
		super("Audio533535_PlaylistManager");
	}

	/**
	 * Lets other classes in the package install the playlist that a later EXPAND or SAVE request
	 * works on.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		Audio533535_PlaylistManager.sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return Audio533535_PlaylistManager.sharedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, but a pending or running load is marked cancelled;
		// the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();

			}
		}
		super.onDestroy();
	}

	 @Override
	 public int onStartCommand (Intent intent, int flags, int startId)
	 {
		 if (intent != null) {
			 // onStartCommand runs on the main thread before the intent is queued, so a cancel
			 // takes effect while the worker is still busy with an earlier request; the cancel
			 // intent is still passed to super and reaches onHandleIntent, which ignores it.
			 if(ACTION_CANCEL.equals(intent.getAction())){
				 this.cancelled = true;
				 if (playlistStore != null) {
					 playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				 }
				 if (expander != null) {
					 expander.cancel();
				 }
				 // stopSelf() with no start id stops the service without regard to later start
				 // ids, which leads to onDestroy.
				 this.stopSelf();
			 }
		 }

		 return super.onStartCommand(intent, flags, startId);
	 }

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist loadedPlaylist;
			Playlist expandedPlaylist;

			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86,400,000 ms is one day; createLoadIntent passes 0, which
				// loadPlaylist treats as no age limit.
				final long MAX_AGE_MILLISECS = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000); // Default is 1 day.
				// Check we have a filename to load
				if (FILENAME == null || "".equals(FILENAME)) {
					// A null or empty name fails at once; with a null name the error broadcast
					// carries no filename extra.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(FILENAME, null);
					return;
				}

				loadedPlaylist = loadPlaylist(FILENAME, MAX_AGE_MILLISECS);

				// Any of three cancel sources overrides a successful load: the flag set by a
				// CANCEL intent, or the loader or expander marked cancelled.
				if (cancelled
						|| (playlistStore != null && playlistStore.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(FILENAME, null);

				} else {
					// Make the loaded playlist available to whichever managers
					// start listening.
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast is sent, so a
							// receiver can fetch it through getSharedPlaylist.
							Audio533535_PlaylistManager.sharedPlaylist = loadedPlaylist;
							msg.putExtra(EXTRA_FILENAME, FILENAME);
							msg.putExtra(EXTRA_PLAYLIST_ID,	loadedPlaylist.id);
							broadcastManager.sendBroadcast(msg);
						}
					} else {
						// A null result means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING,
						// or left LOADING when the loader reported failure; the status name
						// travels in the broadcast so receivers can tell these apart.
						Intent msg = new Intent();
						msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						msg.putExtra(EXTRA_STATUS, status.name());
						msg.putExtra(EXTRA_FILENAME, FILENAME);
						broadcastManager.sendBroadcast(msg);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever was last published as sharedPlaylist, so a LOAD or
				// setSharedPlaylist must come first; otherwise ERROR_EXPANDING is broadcast with
				// no filename or id.
				loadedPlaylist = sharedPlaylist;
				if (loadedPlaylist != null) {
					String playlistID = loadedPlaylist.id;
					final int FILES_RES_ID = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int TITLES_RES_ID = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int DESCRIPTIONS_RES_ID = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int TRACK_TYPES_RES_ID = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String FILENAME = intent
							.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename with the save flag still
					// requests a save, which savePlaylist turns into an ERROR_SAVING broadcast;
					// only an empty filename disables saving.
					final boolean SAVE_AFTER_EXPANSION = !"".equals(FILENAME)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					expandedPlaylist = null;

					if (cancelled) { // Check we haven't been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {

							// A new expander replaces the field so onStartCommand and onDestroy
							// cancel the one now running.
							expander = new Playlist.PlaylistExpander(
									loadedPlaylist.id,
									loadedPlaylist.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(FILES_RES_ID);
								String[] titles = resources
										.getStringArray(TITLES_RES_ID);
								String[] descriptions = resources
										.getStringArray(DESCRIPTIONS_RES_ID);
								String[] trackTypes = resources
										.getStringArray(TRACK_TYPES_RES_ID);

								// The loaded playlist's link, image URL, origin and class names
								// are copied onto the expander before the tracks are added and the
								// playlist is built.
								expander.title = loadedPlaylist.title;
								expander.link             = loadedPlaylist.link;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.origin = loadedPlaylist.origin;
								expander.ownerClassName = loadedPlaylist.ownerClassName;
								expander.episodeClassName = loadedPlaylist.episodeClassName;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}

						}
					}

					// The expander may have been cancelled from the main thread during addTracks
					// or build; the result is then dropped and sharedPlaylist stays unchanged.
					if (expander != null && expander.isCancelled()) { // Check we haven't
															// been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}

					// Make the expanded playlist available to whichever
					// managers start listening.
					if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion;
						// sharedPlaylist is replaced with the expanded one just after.
						AudioService.onPlaylistExpanded(loadedPlaylist);

						if (expandedPlaylist != null) {
							Intent msg = new Intent();
							msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							Audio533535_PlaylistManager.sharedPlaylist = expandedPlaylist;
							msg.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(msg);
						}

						// Saving runs on the same worker thread after the EXPANDED broadcast,
						// moving the status on to SAVING and then SAVED or ERROR_SAVING.
						if (SAVE_AFTER_EXPANSION) {
							savePlaylist(expandedPlaylist, FILENAME);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever sharedPlaylist holds; a null playlist or a null or empty name
				// yields ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	/**
	 * Helper method to load a playlist.
	 */
	private Playlist loadPlaylist(final String FILENAME,
			final long MAX_AGE_MILLISECS) {
		Playlist result = null;
		long lastModified;
		long fileAge;
		long cTime;

		this.playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// Check the age of the playlist
				cTime = System.currentTimeMillis();
				// The current time is taken before the load, so time spent loading is not counted
				// in the file's age.
				playlistStore.load(this, FILENAME);

				// A cancelled or failed load leaves result null and the status unchanged.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// Do nothing.
				} else {
					lastModified = playlistStore.timestamp;
					fileAge = cTime - lastModified;
					// Example: with the one-day limit of 86,400,000 ms and a timestamp 90,000,000
					// ms before cTime, fileAge exceeds the limit and the file is STALE; a
					// timestamp after cTime gives a negative age and is also STALE; a limit of 0
					// or less accepts any age.
					if (MAX_AGE_MILLISECS > 0
							&& (fileAge < 0 || fileAge > MAX_AGE_MILLISECS)) {
						// File is too old or was timestamped in the future so
						// don't use it.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh playlist is returned and passed to
						// AudioService.onPlaylistLoaded; STALE leaves result null.
						result = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before its superclass IOException, so a missing file gets NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;

	}

	/**
	 * Helper method to save a playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Stays false on every path except a completed save, so one error broadcast covers a null
		// playlist, a null or empty name, and an I/O failure.
		boolean saved = false;
		if (playlist != null) {
			if ((filename != null) && (!"".equals(filename))) {
				setStatus(PlaylistStatus.SAVING);
				// The loader field now wraps the playlist being saved, and onDestroy leaves it
				// alone while the status is SAVING.
				this.playlistStore = new Playlist.PlaylistLoader(playlist);
				if (playlistStore == null) {
					return;
				}
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(!saved){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Field and preference change together, so the static helpers, which read only the preference,
	 * agree with the status sent in broadcasts.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		writeStatusPreference(PREF_STATUS, status);
	}
	
	
	
	/**
	 * Helper method for writing preferences.
	 */
	private void writeStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so the stored status is current before any
				// following broadcast is sent.
				editor.commit();
			}
		}

	}
	
	/**
	 * Static helper for the activities and other classes so they don't need to
	 * know what is in the preference store.
	 * 
	 * @param context access the plist manager state
	 * @return PlayListManager status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status is stored; valueOf throws IllegalArgumentException for a
		// string that is not a constant name, and this class only writes name() values.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Static helper for the activities and other classes so they don't need to
	 * know what is in the preference store.
	 * 
	 * @param context context to access manager state
	 * @return playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus pmStatus = getStatus(context);
		return (pmStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Static helper for the activities and other classes so they don't need to
	 * know what is in the preference store.
	 * 
	 * @param context context
	 * @return playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus pmStatus = getStatus(context);
		if (pmStatus == PlaylistStatus.LOADING
				|| pmStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	
	/**
	 * Static helper for the activities and other classes so they don't need to
	 * know what is in the preference store.
	 * 
	 * @param context context
	 * @return playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus pmStatus = getStatus(context);
		if (pmStatus == PlaylistStatus.SAVING
				|| pmStatus == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Creates an intent that starts this service to load the given playlist
	 * file without an age limit.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The max-age extra of 0 turns off the staleness check in loadPlaylist, so any readable
		// file is accepted whatever its timestamp.
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio533535_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return result;
	}
	
	private void broadcastSaved(String filename) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_PLAYLIST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(msg);
	}
	
	
	private void broadcastError(String filename,  String playlistID) {
		Intent msg = new Intent();
		msg.setAction(BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and playlist id extras are added only when non-null, so receivers must allow
		// for either being absent.
		msg.putExtra(EXTRA_STATUS, status.name());
		if(filename != null){
			msg.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistID != null){
			msg.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(msg);
	}
	
	/**
	 * Exposes the prefix that every action string of this service starts with.
	 */
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}

}
