/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a saved playlist through
 * PlaylistLoader, checks its age against a limit, and caches it in a static field. An expand takes
 * that cached playlist, adds tracks from four string-array resources through PlaylistExpander,
 * replaces the cache, and can then save the result. Every status change is written to private
 * SharedPreferences, so other components can query progress through the static readers. A cancel
 * intent is handled in onStartCommand on the main thread, and sets flags that the worker checks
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

import com.zenririo.aluthsongslk.Playlist.PlaylistExpander;
import com.zenririo.aluthsongslk.Playlist.PlaylistLoader;
import com.zenririo.aluthsongslk.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Support for loading, saving and expanding of a playlist, asynchronously, using the hosting
 * IntentService thread.
 */
public class Podcast37384_PlaylistManager extends IntentService
{
	// Actions supported
	private static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Podcast37384.PlaylistManager.";
	/**
	 * These are routed by onHandleIntent, except ACTION_CANCEL, which onStartCommand acts on
	 * before the intent is queued.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcasts issued
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * NOT_LOADED carries the status and filename. ERROR carries the status plus whichever of
	 * filename or playlist ID the failing path knows.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Parameters to use with the above.
	private static final String EXTRA_PREFIX = "com.zenririo.aluthsongslk.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Single preferences file shared by the writer (setStatus) and the reader (readStatus);
	 * PREF_STATUS holds the enum constant's name.
	 */
	private static final String PREFS_NAME = "com.zenririo.aluthsongslk.Podcast37384.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Every action and broadcast string above starts with this prefix.
	 */
	public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }

	// Broadcast manager instance.
	private LocalBroadcastManager broadcastManager;

	// The playlist loaded is cached here.
	private static Playlist loadedPlaylist;
	
	/**
	 * The cache is static, so it outlives any one service instance and is shared with callers of
	 * these accessors; successful loads and expands replace it.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Podcast37384_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	// The current status of the process is held here.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The classes that actually do the work (as opposed to this one which just manages it).
	private volatile PlaylistLoader loader;
	/**
	 * These fields are volatile because the worker thread assigns them while the main thread reads
	 * them in onStartCommand and onDestroy.
	 */
	private volatile PlaylistExpander expander;
	
	private volatile boolean cancelled;

	public Podcast37384_PlaylistManager()
	{
		super("Podcast37384_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Obtain a Broadcast Manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while status is SAVING, because savePlaylist reuses the loader
	 * field for the object writing the file.
	 */
	@Override
	public void onDestroy()
	{
		// Attempt to cancel any loading/expanding that is already taking place.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
			{
				// The loader is cancelled by setting its state field directly, whereas the
				// expander exposes cancel().
				loader.state = LoadState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * This runs on the main thread even while the worker is busy, which is what lets a cancel
	 * interrupt a running load or expand. The cancel intent is still passed to super and queued,
	 * but onHandleIntent matches no branch for it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default is 24 hours (86,400,000 ms).
				// createLoadIntent always sends 0, which means no age limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked only after loadPlaylist returns, and it wins even if
					// a playlist was produced, so the result is discarded as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						// Broadcast the playlist for successful loads.
						if (loadedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The cache is set before sending, because the broadcast carries only
							// the ID and receivers fetch the playlist itself via
							// getLoadedPlaylist.
							Podcast37384_PlaylistManager.loadedPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Broadcast that the playlist was not loaded.
						final Intent broadcastIntent = new Intent();
						// Status here is whatever loadPlaylist left it as: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The static cache is copied into a local, so this expansion keeps working on one
				// playlist even if the cache is replaced meanwhile.
				final Playlist loadedPlaylist = Podcast37384_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist != null)
				{
					// The playlist ID is sent back with the result broadcasts.
					final String playlistId = loadedPlaylist.id;

					// All four IDs are needed. A missing extra gives 0, which is not a valid
					// resource ID, so getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it, so the
					// expand still succeeds but is followed by ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// A cancel received before expansion starts returns early, without creating an
					// expander.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
													
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = loadedPlaylist.author;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.category = loadedPlaylist.category;
								expander.origin = loadedPlaylist.origin;
								expander.ownerClassName = loadedPlaylist.ownerClassName;
								expander.episodeClassName = loadedPlaylist.episodeClassName;
								expandedPlaylist = 
									expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel that arrives during build takes precedence over any playlist it
					// returned.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loadedPlaylist);
						
						if (expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
							// The cache is replaced before broadcasting, so receivers see the
							// expanded playlist.
							Podcast37384_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving happens after the EXPANDED broadcast, so receivers get that
						// first, then SAVED or ERROR.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// This saves the static cache; if nothing has been loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
		}
	}

	/*
	 * Loads a previously-saved playlist, if it is fresh enough; otherwise null will be returned to
	 * signify that the cached data was not suitable.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;
		// The new loader goes into the shared field, so onDestroy and cancel intents can reach it
		// while load() runs.
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The start time is taken before reading, so the file's read time is not counted
				// toward its age.
				final long startMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed, status is left unchanged and null is
				// returned.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Calculate staleness.
					final long ageMillisecs = startMillisecs - loader.timestamp;
					// With a limit of 86,400,000 and a playlist saved 3,600,000 ms earlier, the
					// age is within the limit, so it is FRESH. A timestamp in the future gives a
					// negative age, which is treated as STALE unless the limit is 0 or less.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
					{
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/*
	 * Saves a playlist for use later.
	 */
	private void savePlaylist(Playlist playlist, final String filename)
	{
		// If there is a playlist to save, save it!
		boolean saved = false;
		// A null playlist or a null/empty filename skips saving and falls through to ERROR_SAVING,
		// with the (possibly null) filename in the error.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader left from a load; setting SAVING first is what stops
			// onDestroy from cancelling it.
			loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					saved = true;
					// SAVED is only reached if save() returned without throwing. An IOException
					// leaves saved false, which leads to ERROR_SAVING.
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The in-memory field feeds broadcastError's EXTRA_STATUS, while the persisted copy serves
	 * readStatus from other contexts.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}

	// Persists the specified status for retrieval from any context.
	private void persistStatus(final String name, final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit() writes synchronously, so the new status is on disk before the worker
				// continues.
				editor.commit();
			}
		}
	}

	// Reads the persisted status
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant. A missing key leaves the result as UNKNOWN.
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}
	
	/*
	 * Returns true if a playlist is presently being expanded.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		// These helpers read the persisted status rather than a service field, so they work from
		// any context without a running service instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Returns true if a playlist is presently being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * Returns true if a playlist is presently being saved or expanded.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * Creates an intent to launch this service to load the playlist.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// This is an explicit intent for this class, with ACTION_LOAD as its action and no data
		// URI.
		final Intent managerIntent = new Intent(Podcast37384_PlaylistManager.ACTION_LOAD, null, context,
			Podcast37384_PlaylistManager.class);
		managerIntent.putExtra(Podcast37384_PlaylistManager.EXTRA_FILENAME, filename);
		// A maximum age of zero accepts cached data of any age.
		managerIntent.putExtra(Podcast37384_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return managerIntent;
	}

	private void broadcastSaved(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The current status field is read when the intent is built, so callers call setStatus before
	 * this.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
