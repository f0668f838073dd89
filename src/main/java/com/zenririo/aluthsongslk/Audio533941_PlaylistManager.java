/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome by local broadcast. Each step records a status both in a field and in
 * shared preferences. Load reads a saved playlist through PlaylistLoader, accepts it only if it is
 * young enough, and keeps it in the static current playlist. Expand builds a larger playlist from
 * that one with PlaylistExpander, from string-array resources, and can save the result; save
 * writes the current playlist through a new loader. Expand and save use whatever a load or
 * setCurrentPlaylist left in the static field, so one of those must come first.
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

// Playlist manager service. It is started with an intent whose action is load, expand, save or cancel, and whose extras give
// the playlist file name and, for loading, the max age of a previously saved playlist. A max age of 0 or less accepts a saved
// playlist of any age.
public class Audio533941_PlaylistManager extends IntentService
{
	// Overrides of basic Service methods in order to manage the life-cycle of the loader and the expander.
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts stay inside the app process; every outcome of every action is reported
		// through this manager.
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress keeps its loader running, but a pending or running load is flagged
		// cancelled when the service is torn down.
		if (mStatus != PlaylistStatus.SAVING)
		{
			if (mPlaylistLoader != null && (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning()))
				mPlaylistLoader.state = LoadState.CANCELLED; 
		}
		
		if (mPlaylistExpander != null && (mPlaylistExpander.isRunning() || mPlaylistExpander.isPending()))
			mPlaylistExpander.cancel(); 

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand already running on the worker thread instead of waiting behind it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.CANCEL").equals(action))
			{
				// The flag is never reset, so any later load or expand handled by this same
				// instance reports itself cancelled.
				mCancelled = true;
				
				if (mPlaylistLoader != null)
					mPlaylistLoader.state = LoadState.CANCELLED;

				if (mPlaylistExpander != null)
					mPlaylistExpander.cancel();

				stopSelf();
			}
		}		
		
		// The cancel intent is still queued, but onHandleIntent matches no branch for it and does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ((ACTION_PREFIX + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist p = loadPlaylist(filename, maxAgeMillisecs); 
					// Cancellation wins over a loaded playlist, so a playlist read just before a
					// cancel is dropped and the error broadcast carries CANCELLED_LOADING.
					if (mCancelled || (mPlaylistLoader != null && mPlaylistLoader.isCancelled()) || (mPlaylistExpander != null && mPlaylistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p != null)
					{
						if (p != null)
						{
							final Intent bintent = new Intent();
							bintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);

							mCurrentPlaylist = p;

							bintent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
							bintent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, mCurrentPlaylist.id);
							mBroadcastManager.sendBroadcast(bintent);
						}
					}
					else
					{
						// Reached for STALE, NOT_FOUND or ERROR_LOADING, and with status still
						// LOADING if the loader was cancelled or failed without throwing;
						// receivers tell these apart by the status extra.
						final Intent bintent = new Intent();
						bintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						bintent.putExtra(PlaylistManager_EXTRA_STATUS, mStatus.name());
						bintent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
						mBroadcastManager.sendBroadcast(bintent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}				
			}
			else if ((ACTION_PREFIX + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = mCurrentPlaylist; 
				if (p != null)
				{
					final int filesResId = intent.getIntExtra(PlaylistManager_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PlaylistManager_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PlaylistManager_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist pe = null;
					if (!mCancelled)
					{
						if (p != null)
						{
							// Expand the playlist that has just been loaded.
							Resources res = this.getResources();
							if (res != null)
							{
								mPlaylistExpander = new PlaylistExpander(p.id, p.title);
								if (mPlaylistExpander != null)
								{
									// Each id must name a string-array resource; a missing extra
									// yields 0.
									String[] files =  res.getStringArray(filesResId);
									String[] titles =  res.getStringArray(titlesResId);
									String[] descriptions =  res.getStringArray(descriptionsResId);
									String[] trackTypes =  res.getStringArray(trackTypesResId);
									// The expander takes the loaded playlist's metadata, so the
									// built playlist keeps its link, description, title, origin
									// and class names and only gains tracks.
									PlaylistExpander expander = mPlaylistExpander;
									expander.link = p.link;
									expander.description = p.description;
									expander.title = p.title;
									expander.origin = p.origin;
									expander.ownerClassName = p.ownerClassName;
									expander.episodeClassName = p.episodeClassName;
									pe = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}

					// A cancel that lands during expansion takes precedence over a built playlist.
					if (mPlaylistExpander != null && mPlaylistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					}
					else if (pe != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p);
						if (pe != null)
						{
							final Intent bintent = new Intent();
							bintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the loaded one as the shared current
							// playlist, so a later SAVE writes the expanded version.
							mCurrentPlaylist = pe;

							bintent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, mCurrentPlaylist.id);
							mBroadcastManager.sendBroadcast(bintent);
						}

						if (saveAfterExpanding)
							savePlaylist(pe, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, p.id);
					}				
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			}
			else if ((ACTION_PREFIX + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(mCurrentPlaylist, intent.getStringExtra(PlaylistManager_EXTRA_FILENAME));
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist p = null;		
		// The new loader replaces the field so cancel and onDestroy can reach the load in
		// progress.
		mPlaylistLoader = new PlaylistLoader();
		if (mPlaylistLoader != null)
		{
			try
			{
				final long t = System.currentTimeMillis();
				mPlaylistLoader.load(this, filename);
				if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.hasFailed())
				{
					// Age of the saved data: with the one-day default, a timestamp ten hours old
					// gives pt = 36,000,000, which is within 86,400,000, so the result is FRESH. A
					// timestamp in the future gives a negative pt and is STALE unless
					// maxAgeMillisecs is 0 or less.
					final long pt = t - mPlaylistLoader.timestamp;
					if (maxAgeMillisecs <= 0 || (pt >= 0 && pt <= maxAgeMillisecs))
					{
						p = mPlaylistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}

			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null unless the playlist was FRESH; the reason is left in mStatus.
		return p;
	}
	
	private void savePlaylist(Playlist p, String filename)
	{
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING and an error broadcast; only success returns early.
		if (p != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a loader reuses its save logic, and storing it in the field
			// keeps onDestroy from cancelling it while status is SAVING.
			mPlaylistLoader = new PlaylistLoader(p);
			if (mPlaylistLoader == null)
				return;
			try
			{
				mPlaylistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		mStatus = status; 
		// Persisting lets other components query progress through readStatus without binding to
		// the service.
		persistStatus(PlaylistManager_STATUS, status);
	}
	
	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences pref;	
		SharedPreferences.Editor editor;
		pref = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);		
		if (pref != null)
		{
			editor = pref.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}


	static PlaylistStatus readStatus(ContextWrapper context)
	{
		SharedPreferences pref;	
		// Returns UNKNOWN when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (pref != null)
		{
			if (pref.contains(PlaylistManager_STATUS))
			{
				// The stored value is the enum constant's name, as written by persistStatus.
				status = PlaylistStatus.valueOf(pref.getString(PlaylistManager_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent mgrIntent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio533941_PlaylistManager.class);
		mgrIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
		// A max age of 0 makes load accept the saved playlist however old it is.
		mgrIntent.putExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 0L);
		return mgrIntent;
	}

	
	private void broadcastSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
		mBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status names which step failed or was cancelled, so one error action serves load,
		// expand and save; filename and playlist id are added only when known.
		intent.putExtra(PlaylistManager_EXTRA_STATUS, mStatus.name());
		if (filename != null)
			intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlistId);
		mBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Receivers build the broadcast action names by appending "broadcast.PLAYLIST_LOADED" and
	 * similar suffixes to this prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		mCurrentPlaylist = p;
	}

	static Playlist getCurrentPlaylist()
	{
		return mCurrentPlaylist;
	}
		
	/**
	 * Actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
	 * "action.CANCEL"; broadcasts use "broadcast." names.
	 */
	private static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Audio533941.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.zenririo.aluthsongslk.Audio533941.PlaylistManager";
	private static final String PlaylistManager_EXTRA_PREFIX = "com.zenririo.aluthsongslk.PlaylistManager.extra.";
	private static final String PlaylistManager_FILENAME = "FILENAME";
	private static final String PlaylistManager_STATUS = "STATUS";
	private static final String PlaylistManager_FILES_RES_ID = "FILES_RES_ID";
	private static final String PlaylistManager_TITLES_RES_ID = "TITLES_RES_ID";
	private static final String PlaylistManager_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
	private static final String PlaylistManager_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
	private static final String PlaylistManager_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
	private static final String PlaylistManager_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";
	private static final String PlaylistManager_PLAYLIST_ID = "PLAYLIST_ID";
	/**
	 * Each extra key is the extra prefix plus the short name, e.g.
	 * "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME".
	 */
	static final String PlaylistManager_EXTRA_FILENAME = PlaylistManager_EXTRA_PREFIX + PlaylistManager_FILENAME;
	static final String PlaylistManager_EXTRA_STATUS = PlaylistManager_EXTRA_PREFIX + PlaylistManager_STATUS;
	static final String PlaylistManager_EXTRA_FILES_RES_ID = PlaylistManager_EXTRA_PREFIX + PlaylistManager_FILES_RES_ID;
	static final String PlaylistManager_EXTRA_TITLES_RES_ID = PlaylistManager_EXTRA_PREFIX + PlaylistManager_TITLES_RES_ID;
	static final String PlaylistManager_EXTRA_TRACK_TYPES_RES_ID = PlaylistManager_EXTRA_PREFIX + PlaylistManager_TRACK_TYPES_RES_ID;
	static final String PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID = PlaylistManager_EXTRA_PREFIX + PlaylistManager_DESCRIPTIONS_RES_ID;
	static final String PlaylistManager_EXTRA_MAX_AGE_MILLISECS = PlaylistManager_EXTRA_PREFIX + PlaylistManager_MAX_AGE_MILLISECS;
	static final String PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING = PlaylistManager_EXTRA_PREFIX + PlaylistManager_SAVE_AFTER_EXPANDING;
	static final String PlaylistManager_EXTRA_PLAYLIST_ID = PlaylistManager_EXTRA_PREFIX + PlaylistManager_PLAYLIST_ID;
	
	private static final String SERVICE_NAME;
	static {SERVICE_NAME = Audio533941_PlaylistManager.class.getSimpleName();}

	public Audio533941_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(SERVICE_NAME);
	}
	
	
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistLoader mPlaylistLoader = null;
	private volatile PlaylistExpander mPlaylistExpander = null;
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared with other classes through the get and set methods and outlives each
	 * service instance for the life of the process.
	 */
	private static Playlist mCurrentPlaylist;
	private LocalBroadcastManager mBroadcastManager;
	private volatile boolean mCancelled = false;
}
