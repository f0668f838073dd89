/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. A load reads a named file through
 * Playlist.PlaylistLoader, checks its age against a maximum and, if the playlist is accepted, puts
 * it in a static field. An expand takes that same static playlist, builds a larger one from four
 * string-array resources through Playlist.PlaylistExpander, puts the result back in the static
 * field and can then save it. Progress is kept both in a volatile field and in a private
 * SharedPreferences file, so other components can poll it through the static status queries. A
 * cancel intent is acted on from the main thread in onStartCommand, which sets flags that the
 * worker checks after its long steps.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Podcast37385_PlaylistManager extends IntentService {

	/**
	 * Actions dispatched by onHandleIntent; ACTION_CANCEL also reaches it but is acted on earlier,
	 * in onStartCommand.
	 */
	private static final String ACTION_SAVE = "com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.action.SAVE"; 
	private static final String ACTION_LOAD = "com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.action.LOAD"; 
	private static final String ACTION_EXPAND = "com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.action.EXPAND"; 
	private static final String ACTION_CANCEL = "com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.action.CANCEL"; 

	// Extras
	private static final String EXTRA_PACKAGE = "com.zenririo.aluthsongslk.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PACKAGE + "FILENAME"; 
	private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + "FILES_RES_ID"; 
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + "TITLES_RES_ID"; 
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + "DESCRIPTIONS_RES_ID"; 
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + "TRACK_TYPES_RES_ID"; 
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + "SAVE_AFTER_EXPANDING"; 
	/**
	 * Carried on broadcasts so receivers can match the playlist they read through
	 * getLoadedPlaylist.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PACKAGE + "STATUS";
	/**
	 * Read only by the load action; a value of 0 or less turns the staleness check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + "MAX_AGE_MILLISECS";

	// Broadcasts
	private static final String BROADCAST_ERROR = "com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.broadcast.ERROR";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Private preferences file whose "STATUS" key holds the last PlaylistStatus name written by
	 * setStatus.
	 */
	private static final String SETTINGS_FILENAME = "com.zenririo.aluthsongslk.Podcast37385.PlaylistManager";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives each service instance: loads write it, expands read and replace it,
	 * saves read it, and other classes reach it through the two accessors below.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcasts report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel intent on the main thread; the load branch and the start of expansion test
	 * it on the worker thread.
	 */
	private volatile boolean cancelled;
/**
 * Used by both load and save, which is why onDestroy checks the status before cancelling it.
 */
private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The string names the worker thread that IntentService creates.
	 */
	public Podcast37385_PlaylistManager() {
		super("Podcast37385_PlaylistManager");
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Created here, before any intent is handled, because every result path ends in a
		// broadcast through this manager.
		this.broadcastManager
				= LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// A save also runs through the loader field, so while the status is SAVING the loader is
		// left alone; the expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning()
				 || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning()
			 || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread as soon as the intent
			// arrives, while onHandleIntent would only see it after the queued job had finished.
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				
				stopSelf();
			}
		}

		// The parent queues every intent, the cancel one included, for onHandleIntent on the
		// worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always passes 0, so this default only applies to load intents
				// built some other way.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours by default
				
				// A null or empty filename skips loading and ends as ERROR_LOADING with an error
				// broadcast.
				if (filename != null
				 && !"".equals(filename)) {

					// By the time this returns, loadPlaylist has set the status to FRESH, STALE,
					// NOT_FOUND or ERROR_LOADING, or left it at LOADING if the loader was
					// cancelled or failed without throwing.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// If we're being cancelled, don't return the loaded playlist (which will often be a null).
					if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) { 
						// Cancellation wins over any result, and the static playlist is left as it
						// was.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {

						if (playlist != null) {
							
							// Broadcast to interested recipients that this has happened

							// Build an Intent for broadcasting
							Intent broadcastIntent = new Intent();
							
							// The action URI allows components to subscribe to the broadcast
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							
							// A category must be set for the default intent action
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist itself is shared through a static field; the broadcast only carries its id
							loadedPlaylist = playlist;

							// Receivers fetch the playlist itself through getLoadedPlaylist and
							// can check it against this id.
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
					} else {

						// Broadcast that no playlist could be loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell a stale file from a missing or unreadable
						// one.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works only on a playlist that a previous load or setLoadedPlaylist put
				// in the static field; without one it ends as ERROR_EXPANDING with neither
				// filename nor id.
				Playlist originalPlaylist = loadedPlaylist;

				Playlist expandedPlaylist = null;

				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;

				if (originalPlaylist != null) {

					// All four ids must name string-array resources, since each one is passed to
					// getStringArray below.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Checked once before any resources are read, so a cancel that comes in while
					// waiting in the queue stops the job here.
					if (cancelled) {
						// Check for cancellation now that we know the playlist was loaded
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {

						Resources res = getResources();  

						if (
								   originalPlaylist != null
								&& res != null
								) {

							// Stored in the field rather than a local so that onStartCommand and
							// onDestroy can cancel it mid-build.
							expander = new Playlist.PlaylistExpander(
								originalPlaylist.id
								, originalPlaylist.title
							);

							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander playlistExpander = expander;
								// The constructor receives only the id and title, so the remaining
								// metadata is copied here to carry over to the expanded playlist.
								playlistExpander.author = originalPlaylist.author;
								playlistExpander.imageUrl = originalPlaylist.imageUrl;
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.link = originalPlaylist.link;
								playlistExpander.origin = originalPlaylist.origin;
								playlistExpander.ownerClassName = originalPlaylist.ownerClassName;
								playlistExpander.episodeClassName = originalPlaylist.episodeClassName;
								expandedPlaylist = 
										playlistExpander
										.addTracks(
											files
											, titles
											, descriptions
											, trackTypes
										)
										.build();
							}
						}
					}

					// If we're being cancelled, don't return the expanded playlist (which will often be a null).
					if (expander != null
					 && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}

					if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the original playlist before the static field
						// is replaced by the expanded one.
						AudioService.onPlaylistExpanded(originalPlaylist);

						if (expandedPlaylist != null) {
							
							// Broadcast to interested recipients that this has happened

							// Build an Intent for broadcasting
							Intent broadcastIntent = new Intent();
							
							// The action URI allows components to subscribe to the broadcast
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							
							// A category must be set for the default intent action
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist itself is shared through a static field; the broadcast only carries its id
							loadedPlaylist = expandedPlaylist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs after the expanded broadcast, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else {
						// Reached when the resources were unavailable or the build returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is in the static field; a null playlist or filename produces
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only on the FRESH path, otherwise null. For example, with a max age of
	 * 86400000 and a file stamped 10 hours earlier, the age is 36000000, which is within the
	 * limit, so the playlist is returned; at 30 hours, or with a timestamp in the future, the
	 * status becomes STALE and null comes back.
	 */
	private Playlist loadPlaylist(
		final String aFilename
		, long aMaxAgeMillisecs
	) {
		// This local shadows the static field, which only onHandleIntent assigns.
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				// Taken before the load so that the time spent reading the file does not count
				// toward the playlist's age.
				final long timePreLoadMillisecs = System.currentTimeMillis();
				loader
					.load(
							this
							, aFilename
					)
				;

				if (loader != null
					 && !loader.isCancelled()
					 && !loader.hasFailed()
				) {
					final long ageMillisecs = (timePreLoadMillisecs - loader.timestamp);
					// A max age of 0 or less disables the staleness check
					if (aMaxAgeMillisecs <= 0
					|| (ageMillisecs >= 0
					 && ageMillisecs <= aMaxAgeMillisecs)
					) {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}

			} catch (FileNotFoundException e) {
				// A missing file gets its own status so receivers can tell it apart from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Wraps the playlist in a new loader and stores it in the loader field, so onDestroy sees
	 * SAVING and leaves it running. On success it broadcasts PLAYLIST_SAVED and returns; bad input
	 * or an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(
			final Playlist aPlaylist
			, final String aFilename
	) {
		if (aPlaylist != null
				&& aFilename != null
				&& !"".equals(aFilename)
		) {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(aPlaylist);

			if (loader != null) {
				try {
					loader.save(this, aFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(aFilename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(aFilename, null);
	}

	/**
	 * Each change is written both in memory for this instance and to preferences for the static
	 * queries.
	 */
	private void setStatus(final PlaylistStatus aStatus) {
		this.status = aStatus;
		persistStatus("STATUS", aStatus);
	}

	private void persistStatus(final String aKey
							   , final PlaylistStatus aStatus) {

		final SharedPreferences sharedPrefs = this.getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(
								aKey
								, aStatus.name()
								);
				// commit writes synchronously on the worker thread, so a status stored here is
				// already in place before the next step broadcasts.
				editor.commit();
			}
		}
	}

	/**
	 * Reads preferences rather than the instance field, so callers need no running service
	 * instance; it returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper aContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPrefs = aContext.getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null
		 && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					sharedPrefs.getString(
									"STATUS"
									, PlaylistStatus.UNKNOWN.name()
									)
					);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper aContext) {
		return (getStatus(aContext) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper aContext) {
		PlaylistStatus status = getStatus(aContext);
		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Other callers use these to avoid starting conflicting work while a job is under way.
	 */
	static boolean isSavingOrExpanding(ContextWrapper aContext) {
		final PlaylistStatus status = getStatus(aContext);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an explicit intent for this service; a max age of 0 means the file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(
			final Context aContext
			, final String aFilename
	) {
		final Intent playlistLoadIntent
		= new Intent(
				  ACTION_LOAD
				, null
				, aContext
				, Podcast37385_PlaylistManager.class
		) 
		.putExtra(
				EXTRA_FILENAME
				, aFilename
		)
		// A max age of 0 means the loaded playlist is never treated as stale
		.putExtra(
				EXTRA_MAX_AGE_MILLISECS
				, (long) 0
		);

		return playlistLoadIntent;
	}

	/**
	 * The saved broadcast carries only the filename, with no status or id.
	 */
	private void broadcastSaved(
			final String aFilename
	) {
		// Broadcast to interested recipients that this has happened

		// Build an Intent for broadcasting
		Intent broadcastIntent = new Intent();
		
		// The action URI allows components to subscribe to the broadcast
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		
		// A category must be set for the default intent action
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, aFilename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status is always attached, while the filename and id are added only when they are
	 * non-null: a failed load sends only the filename, a failed expand only the id, and an expand
	 * with no loaded playlist sends neither.
	 */
	private void broadcastError(
			final String aFilename
			, final String aPlaylistId
	) {
		// Broadcast to interested recipients that this has happened

		// Build an Intent for broadcasting
		Intent broadcastIntent = new Intent();
		
		// The action URI allows components to subscribe to the broadcast
		broadcastIntent.setAction(BROADCAST_ERROR);
		
		// A category must be set for the default intent action
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (aFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, aFilename);
		}
		if (aPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Matches the start of every action and broadcast name above, but not the extra keys, which
	 * use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.";
	}
}
