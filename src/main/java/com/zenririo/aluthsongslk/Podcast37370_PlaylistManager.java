/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result as a local broadcast carrying the playlist name or id and the status
 * name. Each step's PlaylistStatus is kept in a volatile field and also committed to private
 * SharedPreferences, so other components can poll it through the static getStatus helpers. The
 * loaded or expanded playlist lives in a static field shared through setPlaylist and getPlaylist,
 * so expand and save work on whatever was loaded or set last. Cancel requests arrive on the main
 * thread in onStartCommand and flag the running loader or expander, which the worker thread checks
 * after each step.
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

public class Podcast37370_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_PLAYLIST_NAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_PLAYLIST_AGE_MS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_EXPANDED_PLAYLIST = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Latest value passed to setStatus. It is read on the main thread in onDestroy and written on
	 * the worker thread, hence volatile.
	 */
	private volatile PlaylistStatus status;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced by every load and every save, so during a save it holds the saving loader;
	 * onDestroy and cancel reach into it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander builder;
	
	/**
	 * Set only by a cancel request and not cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives this service instance and stays visible to getPlaylist
	 * after the service stops.
	 */
	private static Playlist currentPlaylist;
	
	static void setPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	public Podcast37370_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Podcast37370_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Local broadcasts reach only receivers registered in this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save also runs through loader, so it is not marked cancelled while saving; a pending
		// or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a loader or expander already busy on the worker thread. The cancel intent is still
		// queued by super and does nothing when handled.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Resources resources;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		String playlistName;
		boolean savePlaylist;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				playlistName = intent.getStringExtra(EXTRA_PLAYLIST_NAME);
				// Defaults to one day
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MS, 24 * 60 * 60 * 1000L);
				Playlist pl = null;
				if ((playlistName != null) && !"".equals(playlistName)) {
					pl = loadPlaylist(playlistName, maxAgeMS);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistName, null);
					} else if (pl != null) {
						if (pl != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							broadcast.putExtra(EXTRA_PLAYLIST_NAME, playlistName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Here pl is null and status holds the reason set by loadPlaylist: STALE,
						// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader was
						// cancelled or failed without throwing.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
						broadcast.putExtra(EXTRA_PLAYLIST_NAME, playlistName);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so a concurrent setPlaylist cannot swap the source part way
				// through expansion.
				final Playlist sourcePL = currentPlaylist;
				if (sourcePL != null) {
					String sourcePLId = sourcePL.id;
					Playlist expandedPL = null;
					
					// 0 is not a valid resource id, so callers must supply all four array ids for
					// getStringArray to succeed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistName = intent.getStringExtra(EXTRA_PLAYLIST_NAME);
					// A null name passes this test; savePlaylist then rejects it and broadcasts
					// ERROR_SAVING.
					savePlaylist = !"".equals(playlistName) && intent.getBooleanExtra(EXTRA_SAVE_EXPANDED_PLAYLIST, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePLId);
						return;
					} else if ((resources = getResources()) != null) {
						// Assigned to the field before tracks are added so a cancel arriving
						// meanwhile can stop this expander; metadata is copied from the source
						// playlist.
						builder = new Playlist.PlaylistExpander(sourcePL.id, sourcePL.title);
						if (builder != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							builder.title = sourcePL.title;
							builder.author = sourcePL.author;
							builder.description = sourcePL.description;
							builder.link = sourcePL.link;
							builder.origin = sourcePL.origin;
							builder.ownerClassName = sourcePL.ownerClassName;
							builder.episodeClassName = sourcePL.episodeClassName;
							expandedPL = builder
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
					
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePLId);
					} else if (expandedPL != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(sourcePL);
						
						if (expandedPL != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPL;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPL.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						if (savePlaylist) {
							// Save the expanded playlist
							savePlaylist(expandedPL, playlistName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePLId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or a null or empty name
				// ends in ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				playlistName = intent.getStringExtra(EXTRA_PLAYLIST_NAME);
				savePlaylist(currentPlaylist, playlistName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do
			}
		}
	}
	
	/**
	 * Returns the playlist only when the load was not cancelled, did not fail and is fresh enough,
	 * otherwise null with the reason left in status. now is taken before loading, so age counts
	 * from the start of the request. Example: maxAgeMS 86,400,000 and a timestamp 90,000,000 ms
	 * before now gives age above the limit, so STALE and null. A timestamp after now (negative
	 * age) is also stale, and maxAgeMS of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMS) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, file);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMS > 0L && (age < 0L || age > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told only about fresh playlists.
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	private void savePlaylist(Playlist playlist, String file) {
		boolean success = false;
		if (playlist != null && file != null && !"".equals(file)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the field is what lets onDestroy's SAVING check leave
			// it alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, file);
					success = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// Success means save returned without an IOException; any other outcome, including
		// rejected input, is reported as ERROR_SAVING.
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(file);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
		}
	}
	
	/**
	 * The field and the stored preference are updated together, so in-process readers and
	 * getStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLISTMANAGER, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call right after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored. valueOf throws if the stored text is not a
	 * constant name; only setStatus writes this key here.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLISTMANAGER, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The checks read the stored status, so they work from any component without a reference to
	 * the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sends a max age of 0, so a playlist loaded through this intent is accepted however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String playlist) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37370_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_NAME, playlist);
		intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MS, 0L);
		return intent;
	}
	
	private void broadcastSaved(String playlist) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PLAYLIST_NAME, playlist);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * The status extra reads the field, so it reflects the setStatus call made just before; name
	 * and id are added only when non-null.
	 */
	private void broadcastError(String playlist, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (playlist != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_NAME, playlist);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private static String actionPrefix = "com.zenririo.aluthsongslk.Podcast37370.PlaylistManager";
	/**
	 * The trailing dot makes the result a prefix of this class's action and broadcast strings, for
	 * matching by startsWith.
	 */
	public static String getActionPrefix() {
		return actionPrefix + ".";
	}
		
	/**
	 * The preferences file name equals the action prefix without the dot.
	 */
	private static final String PREFS_PLAYLISTMANAGER = "com.zenririo.aluthsongslk.Podcast37370.PlaylistManager";
}
