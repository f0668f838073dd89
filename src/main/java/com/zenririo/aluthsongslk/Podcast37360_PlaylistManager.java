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
 * A background service for loading, expanding and saving {@link Playlist} objects.
 */
public class Podcast37360_PlaylistManager extends IntentService
{

	//FIELDS & CONSTRUCTOR
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 * A later EXPAND or SAVE, and getCurrentPlaylist, read it from here.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never cleared. Every LOAD or EXPAND handled later by the same
	 * instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Construct an empty podcast loader service which runs on a background thread
	 */
	public Podcast37360_PlaylistManager()
	{
		super("Podcast37360_PlaylistManager");
	}

	/**
	 * While SAVING, this.loader is the loader writing the file, so it is left alone. An expander
	 * is cancelled in any state.
	 */
	@Override
	public void onDestroy()
	{
		//cancel any in-progress threads
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind a running LOAD or EXPAND.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		//check for the CANCEL broadcast action
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.zenririo.aluthsongslk.Podcast37360.PlaylistManager.action.CANCEL".equals(action))
			{
	        	this.cancelled = true;
	        	
	    		if (this.loader != null)
    				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	
	    		if (this.expander != null)
    				this.expander.cancel();

	    		stopSelf();
			}
		}

		// The CANCEL intent is still queued here; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Intents are handled one at a time on a single worker thread, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			//check services actions
			String action = intent.getAction();
			if ("com.zenririo.aluthsongslk.Podcast37360.PlaylistManager.action.LOAD".equals(action))
			{
				// LOAD PLAYLIST XML FILE
				//set the load status
				this.setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. A value of 0 turns
				// the staleness check off.
				long maxAgeMillisecs = intent.getLongExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000L);
				
				//load now
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING. The error broadcast
				// then carries only the status.
				if (filename != null && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				//return NULL on cancellation...
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled()))
				{
					// Cancellation is checked after loading, so it wins even when a playlist was
					// built.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				//notify callbacks
				if (playlist != null)
				{
					if (playlist != null)
					{
						//build the load complete broadcast intent
						Intent bcastIntent = new Intent();
						bcastIntent.setAction("com.zenririo.aluthsongslk.Podcast37360.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers can fetch it through
						// getCurrentPlaylist. The status stays FRESH from loadPlaylist.
						Podcast37360_PlaylistManager.currentPlaylist = playlist;
						bcastIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
						bcastIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcaster.sendBroadcast(bcastIntent);
					}
				}
				else
				{
					//build the not complete broadcast intent and launch it
					Intent bcastIntent = new Intent();
					// Reached with STALE, NOT_FOUND or ERROR_LOADING. It is also reached with
					// LOADING still set when the loader failed without throwing. The STATUS extra
					// tells receivers which.
					bcastIntent.setAction("com.zenririo.aluthsongslk.Podcast37360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", this.status.name());
					bcastIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
					this.broadcaster.sendBroadcast(bcastIntent);				
				}
			}
			else if ("com.zenririo.aluthsongslk.Podcast37360.PlaylistManager.action.EXPAND".equals(action))
			{
				// EXPAND PLAYLIST COLUMNS
				//set the expand status
				this.setStatus(PlaylistStatus.EXPANDING);
				
				//get the current playlist
				Playlist currPlaylist = Podcast37360_PlaylistManager.currentPlaylist;
				
				//swap current with the one to return
				Playlist playlist = null;
				if (currPlaylist != null)
				{
					//get playlist id
					String playlistId = currPlaylist.id;
									
					//get expansion intent extras
					int filesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", 0);
					// All four resource ids default to 0, which is never a valid resource.
					// Resources.getStringArray throws NotFoundException for it, so every id extra
					// must be sent.
					int titlesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filenameToSave = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
					// A missing (null) filename passes this check. savePlaylist then rejects it
					// and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filenameToSave) && 
							intent.getBooleanExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					//expand playlist columns now
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currPlaylist.id);
						return;
					}
					else
					{
						//get the resources
						Resources resources = null;
						if (currPlaylist != null)
							resources = this.getResources();
						
						if (resources != null)
						{
							//create the expander
							this.expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
									
							if (this.expander != null)
							{
								//set columns
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descrResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								//set the attributes of the expander that won't change
								this.expander.author = currPlaylist.author;
								// The expander constructor takes only id and title, so the
								// remaining header fields are copied over here.
								this.expander.link = currPlaylist.link;
								this.expander.description = currPlaylist.description;
								this.expander.imageUrl = currPlaylist.imageUrl;
								this.expander.origin = currPlaylist.origin;
								this.expander.ownerClassName = currPlaylist.ownerClassName;
								this.expander.episodeClassName = currPlaylist.episodeClassName;
								
								//do the expanding now
								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
								
							}
						}
					}
					
					//return NULL on cancellation...
					if (this.expander != null && this.expander.isCancelled())
					{
						// Checked after expand() returns, so a cancellation during expansion wins
						// over any result.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					
					//notify callbacks					
					if (playlist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);

						//notify the audio service
						AudioService.onPlaylistExpanded(currPlaylist);
						
						if (playlist != null)
						{
							//build the expansion complete broadcast intent and launch it
							Intent bcastIntent = new Intent();
							bcastIntent.setAction("com.zenririo.aluthsongslk.Podcast37360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// and it is also the one saved below.
							Podcast37360_PlaylistManager.currentPlaylist = playlist;
							bcastIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcaster.sendBroadcast(bcastIntent);
						}
					
						//do we need to save
						if (saveAfterExpanding)
							savePlaylist(playlist, filenameToSave);
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);						
					}
				}
				else
				{
					// Nothing has been loaded or set yet, so there is no id to report.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else
			{
				if ("com.zenririo.aluthsongslk.Podcast37360.PlaylistManager.action.SAVE".equals(action))
				{
					//set the save status
					this.setStatus(PlaylistStatus.SAVING);

					//save
					String filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
					// Saves whatever is current. If nothing is current, savePlaylist reports
					// ERROR_SAVING.
					savePlaylist(Podcast37360_PlaylistManager.currentPlaylist, filename);
				}
				else if ("com.zenririo.aluthsongslk.Podcast37360.PlaylistManager.action.CANCEL".equals(action))
				{
					//this is handled in onStartCommand
				}
			}
		}
	}
	
	/**
	 * Attempts to load the podcast data from the given file
	 * @param filename Name of the playlist file to load
	 * @param maxAgeMillisecs If the podcast file is older than this age in milliseconds then it
	 * 		is not loaded and the status is set to PlaylistStatus.STALE; set to 0
	 * 		to disable
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		//load XML file now into a podcast object
		this.loader = new Playlist.PlaylistLoader();
		Playlist podcast = null;
		if (this.loader != null)
		{
			try
			{
				// Taken before loading so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null without changing status.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					//check if relevant playlist is stale or not
					long millis = now - loader.timestamp;
					// A timestamp in the future (negative age) also counts as stale. Example: with
					// a max age of 86,400,000 and a file 25 h old, millis is 90,000,000, so the
					// result is STALE and null is returned.
					if (maxAgeMillisecs > 0 && (millis < 0 || millis > maxAgeMillisecs))
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						podcast = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before any broadcast is sent.
						AudioService.onPlaylistLoaded(podcast);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return podcast;
	}

	/**
	 * Attempts to save the given playlist to a local file
	 * @param playlist The playlist to save
	 * @param filename Filename to save to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		// Covers three failure cases: a null playlist, a null or empty filename, and an
		// IOException. Each ends in ERROR_SAVING plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			//set the saving status
			this.setStatus(PlaylistStatus.SAVING);
			
			//create the loader
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) return;
			
			//attempt to save playlist as XML file
			try 
			{
				this.loader.save(this, filename);
				saved = true;
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				// Returns early so the error branch below runs only on failure.
				return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		//error
		if (!saved)
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Every change is persisted, so readStatus still reports the last state after the service has
	 * stopped. If the process dies mid-run, LOADING or EXPANDING stays stored.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.persistStatus("STATUS", status);
	}

	private void persistStatus(String keyPrefix, PlaylistStatus status)
	{
		final String settingsKey = "com.zenririo.aluthsongslk.Podcast37360.PlaylistManager";
		
		SharedPreferences settings = this.getSharedPreferences(settingsKey, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(keyPrefix, status.name());
				// commit() writes synchronously. This is acceptable because setStatus is only
				// reached from the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the the persisted podcast feed status from the save preferences.
	 * @param context An application base context (needed to read shared preferences)
	 * @return The persisted status, or UNKNOWN if none was persisted
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// The file name and key must match persistStatus.
		final String settingsKey = "com.zenririo.aluthsongslk.Podcast37360.PlaylistManager";
		final String keyPrefix = "STATUS";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(settingsKey, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(keyPrefix))
		{
			// The value is stored as the enum name. Renaming a PlaylistStatus constant makes
			// valueOf throw IllegalArgumentException for values stored earlier.
			status = PlaylistStatus.valueOf(settings.getString(keyPrefix, PlaylistStatus.UNKNOWN.name()));
		}
		return status;		
	}
	
	/**
	 * Checks whether the last persisted status represent an 'are expanding' status
	 * @param context An application base context (needed to read shared preferences)
	 * @return True if the status is either EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Checks whether the last persisted status represent an 'are loading' status
	 * @param context An application base context (needed to read shared preferences)
	 * @return True if the status is either LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the last persisted status represent an 'are saving' status
	 * @param context An application base context (needed to read shared preferences)
	 * @return True if the status is either SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Create a new load playlist intent with the ACTION set to the LOAD action.
	 * 
	 * @param context The current context
	 * @param filename the name of the podcast file to load
	 * 
	 * @return A valid load playlist intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37360.PlaylistManager.action.LOAD", null, context, Podcast37360_PlaylistManager.class);
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
		// 0 disables the staleness check, overriding the one-day default in onHandleIntent.
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}


	/**
	 * Broadcast that a playlist has been saved to the given filename
	 * @param filename The name of the saved file
	 */
	private void broadcastSaved(String filename)
	{
		Intent bcast = new Intent();
		bcast.setAction("com.zenririo.aluthsongslk.Podcast37360.PlaylistManager.broadcast.PLAYLIST_SAVED");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(bcast);
	}
	
	/**
	 * Broadcast that an error occurred and provide the last status
	 * @param filename The related filename, or {@code null}
	 * @param playlistId The related playlist id, or {@code null}
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent bcast = new Intent();
		bcast.setAction("com.zenririo.aluthsongslk.Podcast37360.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was last set, so callers set the status before broadcasting.
		bcast.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			bcast.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			bcast.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcaster.sendBroadcast(bcast);
	}
	
	
	/**
	 * Return the action prefix for the actions of or intents that can be 
	 * sent from the {@link Podcast37360_PlaylistManager}
	 * @return String prefix
	 */
	public static String getActionPrefix()
	{
		// Matches the action and broadcast strings only. The extras use the prefix
		// "com.zenririo.aluthsongslk.PlaylistManager.extra." without "Podcast37360.".
		return "com.zenririo.aluthsongslk.Podcast37360.PlaylistManager.";
	}

	/** Sets a playlist to be used as the default playlist used by the service automatically
	 * @param playlist A playlist object, or {@code null} for no playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Podcast37360_PlaylistManager.currentPlaylist = playlist;
	}
	
	/** Gets the default playlist used by the service automatically
	 * @return a playlist object, or {@code null} for no current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return Podcast37360_PlaylistManager.currentPlaylist;
	}

}
