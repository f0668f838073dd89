/*
 * An IntentService that loads a Playlist from a file, builds an expanded Playlist from
 * string-array resources, or saves the current Playlist, handling one queued intent at a time on
 * its worker thread. Cancel intents are caught earlier, in onStartCommand on the main thread,
 * where they set a flag and cancel the active loader or expander; the worker checks that flag
 * after its work. The Playlist being worked on sits in a static field: expand and save read it,
 * and a successful load or expand replaces it. Every step records a status both in a volatile
 * field and in shared preferences, which the static query helpers read. Outcomes go out as local
 * broadcasts carrying the filename, the playlist id or the status name.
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
 * A service to load, expand or save a {@link Playlist}.
 * <p/>
 * The results are reported through local broadcasts, and the current status of the service is 
 * also stored in the shared preferences (see {@link #getStatus(ContextWrapper)}).
 */
public class Podcast37369_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file holding the last status, so getStatus can read it from
	 * any ContextWrapper even when no service instance exists.
	 */
	private static final String PREFS_NAME = "com.zenririo.aluthsongslk.Podcast37369.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Default freshness limit for ACTION_LOAD when the intent has no max-age extra: 24 * 60 * 60 *
	 * 1000 ms.
	 */
	private static final long DAY_IN_MILLIS = 86400000L;
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance and callers can hand a Playlist in before
	 * starting an expand or save.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The same field holds the loader used for saving, which is why onDestroy checks for SAVING
	 * before marking it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only in onStartCommand; a new service instance starts with false.
	 */
	private volatile boolean cancelRequested = false;

	public Podcast37369_PlaylistManager() {
		super("Podcast37369_PlaylistManager");
	}

	/**
	 * Sets the Playlist to save to disc or to expand.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Must be set before ACTION_EXPAND or ACTION_SAVE; with null, expand reports
		// ERROR_EXPANDING and save reports ERROR_SAVING.
		Podcast37369_PlaylistManager.currentPlaylist = playlist;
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
		// A running save is left alone so the file write is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
        }
		
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
        	
        	// Handled here because onHandleIntent runs intents one after another and would only
        	// see the cancel once the current job had finished.
        	if (ACTION_CANCEL.equals(action)) {
        		cancelRequested = true;
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
        		stopSelf();
        	}
        }

        // The cancel intent is still passed on and queued, so onHandleIntent may receive it later
        // and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	/*
	 * Should not need a sync block, or even to be synchronized. OnStartCommand sets the cancel 
	 * flag and stops the Expander/Loader; it does not clear it. 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) { 
				/*
				 * Load the playlist from disc; it's only used if it's still fresh enough.
				 */
        		setStatus(PlaylistStatus.LOADING);
        		
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// createLoadIntent passes 0 here, which loadPlaylist treats as no age limit.
        		final long maxAge = intent.getLongExtra(
        				EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLIS);
        		Playlist playlist = null;
        		
        		// Only a non-null filename is attached to the error broadcast, so a null filename
        		// sends no filename extra, while an empty one sends "".
        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
        		} else {
        			playlist = loadPlaylist(filename, maxAge);
        		}

        		/*
        		 * Whether we loaded the playlist or not, or whether it was cancelled halfway or 
        		 * not, there's only one broadcast to send.
        		 */
        		if (cancelRequested || (loader != null && loader.isCancelled())
        				|| expander != null && expander.isCancelled()) {
        			// Cancellation wins over a result, so a playlist loaded just before the cancel
        			// is dropped and currentPlaylist keeps its old value.
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        			return;
        		} else if (playlist == null) {
        			// The status extra carries whatever loadPlaylist last set: STALE, NOT_FOUND,
        			// ERROR_LOADING, or still LOADING when the loader failed or was cancelled
        			// without throwing.
        			final Intent broadcast = new Intent();
        			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			broadcast.putExtra(EXTRA_STATUS, status.name());
        			broadcast.putExtra(EXTRA_FILENAME, filename);

        			broadcastManager.sendBroadcast(broadcast);
        		} else {
        			final Intent broadcast = new Intent();
        			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			// Stored before broadcasting so receivers can fetch the Playlist with
        			// getCurrentPlaylist; the broadcast itself only carries its id.
        			currentPlaylist = playlist;
        			broadcast.putExtra(EXTRA_FILENAME, filename);
        			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        			broadcastManager.sendBroadcast(broadcast);
        		}
        		
        		return;
        	} else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		
        		// Read once, so a concurrent setCurrentPlaylist cannot swap the Playlist partway
        		// through the expansion.
        		final Playlist oldPlaylist = currentPlaylist;
        		if (oldPlaylist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		final String playlistId = oldPlaylist.id;
        		final int filenamesId =
        				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		final int detailsId =
        				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		final int trackTypesId =
        				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		final String filename =
        				intent.getStringExtra(EXTRA_FILENAME);
        		// Only an empty string turns saving off; with a null filename and the save flag
        		// set, savePlaylist runs and reports ERROR_SAVING.
        		final boolean currentPlaylistHasFilename =
        				!"".equals(filename);
        		final boolean saveAfter = currentPlaylistHasFilename
        				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        		Playlist playlist = null;

        		// A cancel that arrived while an earlier intent was running stops the expansion
        		// before any resources are read.
        		if (cancelRequested) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, oldPlaylist.id);
        			return;
				} else if (oldPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// Kept in a field so onStartCommand or onDestroy can cancel it while
						// addTracks and build run.
						expander = new Playlist.PlaylistExpander(
                				oldPlaylist.id, oldPlaylist.title);
						if (expander != null) {
							final String[] filenames = res
									.getStringArray(filenamesId);
							final String[] titles = res
									.getStringArray(titlesId);
							final String[] details = res
									.getStringArray(detailsId);
							final String[] trackTypes = res
									.getStringArray(trackTypesId);

							// The expanded Playlist keeps the old one's link, title, description,
							// image, origin and class names; only the tracks come from the
							// resource arrays.
							expander.link      = oldPlaylist.link;
							expander.title = oldPlaylist.title;
							expander.description = oldPlaylist.description;
							expander.imageUrl = oldPlaylist.imageUrl;
							expander.origin = oldPlaylist.origin;
							expander.ownerClassName = oldPlaylist.ownerClassName;
							expander.episodeClassName = oldPlaylist.episodeClassName;
							playlist = expander
									.addTracks(filenames, titles, details,
											trackTypes).build();
						}
					}
				}
        		
        		// Checked before the result, so a cancelled expansion is reported as
        		// CANCELLED_EXPANDING even when build returned a Playlist.
        		if (expander != null && expander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
        			return;
        		}
        		if (playlist != null) {
        			setStatus(PlaylistStatus.EXPANDED);
        			// AudioService is told about the old Playlist, before currentPlaylist is
        			// replaced with the new one.
        			AudioService.onPlaylistExpanded(oldPlaylist);

        			if (playlist != null) {
        				final Intent broadcast = new Intent();
        				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        				currentPlaylist = playlist;
        				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        				broadcastManager.sendBroadcast(broadcast);
        			}
        			// The save runs after the EXPANDED broadcast, so receivers get that first and
        			// then SAVED or ERROR; the stored status ends as SAVED or ERROR_SAVING, not
        			// EXPANDED.
        			if (saveAfter) {
        				savePlaylist(playlist, filename);
        			}
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
        		}
        		return;
        	} else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		
        		// Saves whatever is current at this moment; a null value ends in ERROR_SAVING
        		// inside savePlaylist.
        		final Playlist playlist = currentPlaylist;
        		final String filename =
        				intent.getStringExtra(EXTRA_FILENAME);

        		savePlaylist(playlist, filename);

        		return;
        	} else if (ACTION_CANCEL.equals(action)) {
        		/*
        		 * Since this is handled in onStartCommand, it's possible that onHandleIntent can still 
        		 * be called despite having cancelled the Service!
        		 */
        	}
		}
	}
	
	/**
	 * @param filename The file to load the Playlist from.
	 * @param maxAge The maximum age to consider the Playlist to be 'fresh'. {@code 0} or less for 
	 * no limit.
	 * @return The Playlist that was loaded, or NULL if it was stale, cancelled or couldn't be 
	 * loaded.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAge) {
        Playlist loadedPlaylist = null;
        final long aDay = maxAge;

        // Stored in the field so a cancel from onStartCommand can mark it while load runs.
        loader = new Playlist.PlaylistLoader();
        
        if (loader == null) {
        	return null;
        }

        try {
        	// Taken before loading, so the time spent reading the file does not count toward the
        	// Playlist's age.
        	final long now = System.currentTimeMillis();
        	loader.load(this, filename);
        	// Returns null without setting a new status, which leaves LOADING in place.
        	if (loader.isCancelled() || loader.hasFailed()) {
        		return null;
        	}

        	final long then = loader.timestamp;

        	// Example: with maxAge 86400000 and a timestamp 90000000 ms old, now - then exceeds
        	// maxAge, so the result is STALE; a future timestamp also counts as stale, and maxAge
        	// 0 skips both tests.
        	if (maxAge > 0 && ((now - then < 0) || (now - then > aDay))) {
        		setStatus(PlaylistStatus.STALE);
        	} else {
        		loadedPlaylist = loader.getPlaylist(this);
        		setStatus(PlaylistStatus.FRESH);
        		AudioService.onPlaylistLoaded(loadedPlaylist);
        	}
        } catch (FileNotFoundException e) {
        	// Caught before IOException because it is a subclass; a missing file is reported as
        	// NOT_FOUND rather than as an error.
        	setStatus(PlaylistStatus.NOT_FOUND);
        	return null;
        } catch (IOException e) {
        	e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
        	return null;
        }
        
        return loadedPlaylist;
	}

	/**
	 * @param playlist The Playlist to save (can't be NULL).
	 * @param filename The filename to save the Playlist to (can't be NULL or "").
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);   	        		
        	try {
        		// Wraps the Playlist for writing and replaces the loader field, so onDestroy sees
        		// SAVING and does not mark it cancelled.
        		loader = new Playlist.PlaylistLoader(playlist);
        		if (loader == null) {
                	return;
                }
        		
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached for a null Playlist, a null or empty filename, or an IOException during the
		// write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the loading status. 
	 * @see #STATUS_KEY
	 */
	private void setStatus(final PlaylistStatus status) {
    	// The field is set first, so reads in this process see the new status even if the
    	// preference write returns early.
    	this.status = status;
    	
    	savePlaylistManagerPrefs(STATUS_KEY, status);
	}

    /**
     * Stores an individual String status.
     * @see #STATUS_KEY 
     */
    private void savePlaylistManagerPrefs(final String key, PlaylistStatus status) {
    	final SharedPreferences prefs =
    			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs == null) {
    		return;
    	}
    	final SharedPreferences.Editor editor = prefs.edit();
    	if (editor == null) {
    		return;
    	}
    	editor.putString(key, status.name());
    	// commit writes synchronously on the worker thread, so the status is stored by the time
    	// setStatus returns.
    	editor.commit();
    }

    /**
     * Gets the loading status.
     * @param context The context to get the saved status from.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
    	final String key = STATUS_KEY;
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs =
    			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	// Returns UNKNOWN when nothing has been stored yet.
    	if (prefs == null || !prefs.contains(key)) {
    		return status;
    	} else {
    		String statusString = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
    		// The stored text is the enum name written by savePlaylistManagerPrefs, so valueOf
    		// maps it back to the constant.
    		status = PlaylistStatus.valueOf(statusString);
    		return status;
    	}
    }

    /**
     * Gets whether the Service is expanding the Playlist.
     */
    static boolean isExpanding(final ContextWrapper context) {
    	// Reads the persisted status, so it reports the last recorded step rather than asking a
    	// running service.
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets whether the Service is loading or expanding the Playlist.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets whether the Service is saving or expanding the Playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
    			|| status == PlaylistStatus.EXPANDING);
    }

	/**
	 * Creates an intent with action {@link #ACTION_LOAD}, the given {@link #EXTRA_FILENAME} and 
	 * no maximum age.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		// An explicit intent aimed at this service; the max age of 0 turns off the freshness check
		// in loadPlaylist.
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast37369_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Cast to long so the extra matches getLongExtra in onHandleIntent; an int extra would not
		// match, and the one-day default would be used instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return intent;
	}

	// ***** PRIVATE HELPERS **** //

	/**
	 * Sends a broadcast that the Playlist was saved.
	 * @param filename
	 */
	private void broadcastSaved(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * One error action serves load, expand and save; the status extra tells receivers which step
	 * failed, and the filename and id are attached only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	// ***** CONSTANTS ***** //

    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    /**
     * Built with getPrefix, a static method, so these initializers work regardless of where they
     * sit among the fields.
     */
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /** The Playlist's filename. */
    static final String EXTRA_FILENAME =
            "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
    /** The ID of the Playlist. */
    private static final String EXTRA_PLAYLIST_ID =
            "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds status.name(), which receivers can turn back into a PlaylistStatus.
     */
    private static final String EXTRA_STATUS =
            "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static String getPrefix() {
        return "com.zenririo.aluthsongslk.Podcast37369.PlaylistManager.";
    }
}
