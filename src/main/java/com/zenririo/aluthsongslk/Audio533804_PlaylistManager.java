/*
 * Runs playlist jobs one at a time on a background worker thread. It loads a playlist file with an
 * optional age limit, expands the current playlist into tracks from four string-array resources,
 * and saves a playlist to a file. Callers start it with ACTION_* intents carrying EXTRA_* values,
 * and it reports results through local broadcasts whose EXTRA_STATUS holds a PlaylistStatus name.
 * Every status change is also written to private SharedPreferences, so the static helpers can read
 * progress from other components. The static currentPlaylist is the input to expand and save jobs
 * and is replaced after a successful load or expand.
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
 * Handles asynchronous loading, saving, expansion, and cancellation of playlists.
 */
public class Audio533804_PlaylistManager extends IntentService 
{
	// These are included in all intents passed to the service
    public static String getActionPrefix()
    {
    	// Matches the start of every ACTION_* and BROADCAST_* constant below; the EXTRA_* keys use
    	// a prefix without the Audio533804 part, so they do not share it.
    	return "com.zenririo.aluthsongslk.Audio533804.PlaylistManager."; 
    }

	public final static String ACTION_LOAD = "com.zenririo.aluthsongslk.Audio533804.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = "com.zenririo.aluthsongslk.Audio533804.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = "com.zenririo.aluthsongslk.Audio533804.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = "com.zenririo.aluthsongslk.Audio533804.PlaylistManager.action.CANCEL";
	
	// These are included in all intents broadcast by the service
	public final static String BROADCAST_ERROR = "com.zenririo.aluthsongslk.Audio533804.PlaylistManager.broadcast.ERROR";
	public final static String BROADCAST_PLAYLIST_LOADED = "com.zenririo.aluthsongslk.Audio533804.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenririo.aluthsongslk.Audio533804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.zenririo.aluthsongslk.Audio533804.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.zenririo.aluthsongslk.Audio533804.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// These are included in some intents passed to the service
	public final static String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Age limit for ACTION_LOAD in milliseconds; 0 or a negative value turns the age check off,
	 * and when the extra is absent the default is one day.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// These are included in some intents broadcast by the service
	public final static String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
	 * nothing in this class resets it, so it stays set for the rest of this service instance's
	 * life.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Worker-thread jobs publish their current loader and expander here so that onStartCommand and
	 * onDestroy, which run on the main thread, can cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Last value passed to setStatus; its name goes into error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/*
	 * The playlist this service is managing.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * The playlist is held in a static field, so it outlives each service instance and is shared
	 * with other classes in the package.
	 */
	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
    public Audio533804_PlaylistManager() 
    {
    	super("Audio533804_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy() 
	{
		// A loader is left alone while the status is SAVING, so shutting down mid-save does not
		// cancel the write; a load still pending or running is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// Super's onHandleIntent will automatically queue incoming Intents, but we want to jump to a cancelled Intent if 
    	// that's what was coming in.
    	
    	if (intent != null)
    	{
			final String action = intent.getAction();

			// onStartCommand runs on the main thread as each intent arrives, before IntentService
			// queues it. A cancel therefore reaches the running job at once instead of waiting
			// behind it. The intent is still passed to super and later reaches onHandleIntent,
			// where it does nothing.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
    protected void onHandleIntent(Intent intent) 
    {
    	if (intent != null)
    	{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
            	setStatus(PlaylistStatus.LOADING);

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day; the product fits in an
            	// int and is then widened to long.
            	final long maxStaleMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            	
                if (filename != null && !"".equals(filename))
                {
                	// Runs synchronously on the worker thread and returns null when the file is
                	// stale, missing or unreadable, or when the loader is cancelled or fails. The
                	// status says which case it was, and it stays LOADING for loader cancellation
                	// or failure.
                	Playlist loadedPlaylist = loadPlaylist(filename, maxStaleMilliSecs);
                	
                	// Any of the three cancel marks counts, including one on an expander still
                	// held from an earlier expand job. In that case an error broadcast with
                	// CANCELLED_LOADING is sent instead of a result.
                	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                	{
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                	else if (loadedPlaylist != null)
                	{
                		if (loadedPlaylist != null)
                		{
                        	Intent intentBroadcast = new Intent();
                            
                        	intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        	
                        	// Replaced before broadcasting so that receivers calling
                        	// getCurrentPlaylist see the new playlist.
                        	currentPlaylist = loadedPlaylist;
                        	
                        	intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                        	intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        	broadcastManager.sendBroadcast(intentBroadcast);
                		}
                	}
                	else
                	{
                    	Intent intentBroadcast = new Intent();
                    	
                    	intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    	// Receivers tell STALE, NOT_FOUND, ERROR_LOADING and a loader that stayed
                    	// LOADING apart through this status name.
                    	intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                    	intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                    	broadcastManager.sendBroadcast(intentBroadcast);
                	}
                }
                else
                {
            		// A null or empty filename never reaches the loader.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                }
			}
        	else if (ACTION_EXPAND.equals(action))
        	{
        		setStatus(PlaylistStatus.EXPANDING);

        		// Read once from the shared static so that a later change to currentPlaylist
        		// cannot alter the playlist this job expands.
        		final Playlist unexpandedPlaylist = currentPlaylist;	// Keep a reference in case of cancellation or error
        		
        		if (unexpandedPlaylist == null)
        		{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		
        		Playlist expandedPlaylist = null;
        		
        		final String originalPlaylistId = unexpandedPlaylist.id;
        		
        		// All four array ids must be supplied; a missing extra defaults to 0, which is not
        		// a valid resource id, and getStringArray throws Resources.NotFoundException for
        		// it.
        		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// Saving is skipped for an empty filename, but a null one passes this test; if the
            	// flag is true, savePlaylist then rejects the null name and reports ERROR_SAVING.
            	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	if(cancelled)
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, unexpandedPlaylist.id);
            		return;
            	}
            	else if (unexpandedPlaylist != null)
            	{
            		Resources resources = getResources();
            		
            		if (resources != null) 
            		{
            			// Assigned to the field before any work starts, so a cancel arriving
            			// during addTracks or build can call expander.cancel().
            			expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
            			
            			if (expander != null)
            			{
                    		final String[] filesArray 				= resources.getStringArray(filesResId);
                    		final String[] titlesArray				= resources.getStringArray(titlesResId);
                    		final String[] descriptionsArray		= resources.getStringArray(descriptionsResId);
                    		final String[] trackTypeStringsArray 	= resources.getStringArray(trackTypesResId);
                    		
            				expander.author   = unexpandedPlaylist.author;
            				expander.description = unexpandedPlaylist.description;
            				expander.description = unexpandedPlaylist.description;
            				expander.imageUrl = unexpandedPlaylist.imageUrl;
            				expander.origin = unexpandedPlaylist.origin;
            				expander.ownerClassName = unexpandedPlaylist.ownerClassName;
            				expander.episodeClassName = unexpandedPlaylist.episodeClassName;
            				
            				// The arrays are passed in the order files, titles, descriptions,
            				// track types; adding and building both run here on the worker thread.
            				expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypeStringsArray).build();
            			}
            		}
            	}
            	
            	// A cancellation during building takes precedence over any result, so a partly
            	// built playlist is dropped and currentPlaylist keeps the unexpanded one.
            	if (expander != null && expander.isCancelled())
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, originalPlaylistId);
            	}
            	else if (expandedPlaylist != null)
            	{
                	setStatus(PlaylistStatus.EXPANDED);

                	// AudioService receives the playlist as it was before expansion, and before
                	// currentPlaylist is replaced.
                	AudioService.onPlaylistExpanded(unexpandedPlaylist);

                	if (expandedPlaylist != null)
                	{
                    	Intent intentBroadcast = new Intent();
                        
                    	intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	
                    	currentPlaylist = expandedPlaylist;

                    	intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    	broadcastManager.sendBroadcast(intentBroadcast);
                	}
                	
                	// Saving happens after the EXPANDED broadcast, so the status then moves on to
                	// SAVING and then to SAVED or ERROR_SAVING.
                	if (saveAfterExpanding)
                	{
                		savePlaylist(expandedPlaylist, filename);
                	}
            	}	
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, originalPlaylistId);
            	}
        	} 
			else if (ACTION_SAVE.equals(action))
			{
	       		setStatus(PlaylistStatus.SAVING);

	       		// Saves whatever currentPlaylist holds when this job runs, not what it held when
	       		// the intent was sent.
	       		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
    	}
    }	// onHandleIntent method
    
    private Playlist loadPlaylist(String filename, long maxStaleMilliSecs)
    {
    	Playlist loadedPlaylist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader != null)
    	{
        	try 
    		{
    			// Captured before the load, so the time spent reading the file does not count
    			// toward its age.
    			long currentMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Nothing to do, loading was cancelled or failed
				}
				else
				{
					// The loader's timestamp is subtracted on the same millisecond scale as
					// currentTimeMillis.
					final long filenameAgeMillis = currentMilliSecs - loader.timestamp;
	            	
					// With the one-day default, a file stamped 90,000,000 ms ago has an age above
					// 86,400,000 and is STALE. A stamp in the future gives a negative age and is
					// also STALE. A limit of 0 skips both checks.
					if (maxStaleMilliSecs > 0 && (filenameAgeMillis < 0 || filenameAgeMillis > maxStaleMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only a file within the age limit becomes a Playlist; a stale one is
						// never built and the method returns null.
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

	                	AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} 
    		catch (FileNotFoundException e) 
    		{
    			// FileNotFoundException is caught before its parent IOException, so a missing file
    			// reports NOT_FOUND rather than ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
			}
    		catch (IOException e1) 
    		{
				e1.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return loadedPlaylist;
    }

    private void savePlaylist(Playlist currentPlaylist, String filename)
    {
    	if (currentPlaylist != null && filename != null && !"".equals(filename))
    	{
    		setStatus(PlaylistStatus.SAVING);
    		
        	// Replaces the shared loader field; because the status is SAVING, onDestroy leaves
        	// this loader running.
        	loader = new Playlist.PlaylistLoader(currentPlaylist);
        	
        	if (loader != null)
        	{
            	try 
        		{
					loader.save(this, filename);
					
		    		setStatus(PlaylistStatus.SAVED);
		    		broadcastSaved(filename);
		    		
            		// A successful save returns here, so only rejected input or an IOException
            		// reaches the ERROR_SAVING tail.
            		return;
				} 
        		catch (IOException e) 
        		{
					e.printStackTrace();
				}
        	}
        	else
        	{
        		return;
        	}
    	}
    	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status)
    {
    	// The volatile field lets main-thread code read the status, and the stored copy lets other
    	// components read it.
    	this.status = status;
   		
   		persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status)
    {
    	SharedPreferences settings = getSharedPreferences("com.zenririo.aluthsongslk.Audio533804.PlaylistManager", MODE_PRIVATE);
   	
    	if (settings != null)
    	{
        	SharedPreferences.Editor editor = settings.edit();
        	
        	if (editor != null)
        	{
        		editor.putString(key, status.name());
        		// commit writes synchronously, so a readStatus call made right after sees the new
        		// value.
        		editor.commit();
        	}
    	}
    }
    
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences settings = context.getSharedPreferences("com.zenririo.aluthsongslk.Audio533804.PlaylistManager", MODE_PRIVATE);
      
   		if (settings != null && settings.contains("STATUS"))
    	{
   			// Stored values come only from PlaylistStatus.name(), so valueOf maps them back; a
   			// name not in the enum would make valueOf throw IllegalArgumentException.
   			retVal = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return retVal;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
    	return(readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	
    	return(status == PlaylistStatus.LOADING ||
    			status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	
    	return(status == PlaylistStatus.SAVING ||
    			status == PlaylistStatus.EXPANDING);
    }
    
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent loadIntent = new Intent(Audio533804_PlaylistManager.ACTION_LOAD, null, context, Audio533804_PlaylistManager.class);

    	loadIntent.putExtra(Audio533804_PlaylistManager.EXTRA_FILENAME, filename);
    	// A max age of 0 disables the age check, so a load started from this intent accepts a file
    	// of any age.
    	loadIntent.putExtra(Audio533804_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
    	
    	return loadIntent;
    }

	private void broadcastSaved(String filename) 
    {
    	Intent intent = new Intent();
        
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	intent.putExtra(EXTRA_FILENAME, filename);
    	
    	broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String playlistId) 
    {
    	Intent intent = new Intent();
        
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	// The status set just before this call tells receivers which job failed and why, for
    	// example CANCELLED_EXPANDING or ERROR_SAVING.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	
    	// The filename and playlist id are added only when known; expand errors send the id, while
    	// load and save errors send the filename.
    	if (filename != null)
    	{
        	intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	
    	if (playlistId != null)
    	{
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	broadcastManager.sendBroadcast(intent);
	}
}
