/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action. LOAD reads a
 * stored playlist and checks its age, EXPAND builds a full playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. A successful LOAD or
 * EXPAND is kept in the static currentPlaylist, which EXPAND and SAVE read, so one of those or
 * setCurrentPlaylist must come first. Every step records a PlaylistStatus in a field and in
 * private shared preferences, and CANCEL is acted on at once in onStartCommand.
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

public class Podcast37381_PlaylistManager extends IntentService
{
	/**
	 * Every action string used below starts with this prefix, but each is written out in full
	 * rather than built from it.
	 */
	public static String getActionPrefix()
	{
    	return "com.zenririo.aluthsongslk.Podcast37381.PlaylistManager.";
    }
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
	 * while onHandleIntent may be using them on the worker thread; each load or save replaces
	 * playlistStore, and each expand replaces playlistBuilder.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set by CANCEL and never cleared by this class, so every later LOAD or EXPAND on this
     * instance reports cancellation.
     */
    private volatile boolean cancelRequested;
    
    /**
     * Mirrors the persisted "STATUS" preference; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name to explain the outcome.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives one service instance; EXPAND and SAVE read it rather than taking a
     * playlist in the intent.
     */
    private static Playlist currentPlaylist;
    
    static void setCurrentPlaylist(Playlist playlist){
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist(){ 
    	return currentPlaylist;
    }
        
    private LocalBroadcastManager broadcastManager;
    
    public Podcast37381_PlaylistManager()
	{
        super("Podcast37381_PlaylistManager");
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
		// While saving, playlistStore is the loader writing the file, so its state is left alone;
		// otherwise a pending or running load is marked CANCELLED.
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistStore!=null && (playlistStore.isPending()
					|| playlistStore.isRunning()))
			{
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		
		if(playlistBuilder!=null && (playlistBuilder.isPending()
				|| playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}
    
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so this cancel
			// reaches a load or expand already running on the worker thread; the intent still goes
			// to super and later arrives at onHandleIntent, which ignores it.
			if ("com.zenririo.aluthsongslk.Podcast37381.PlaylistManager.action.CANCEL".equals(action))
            {
				cancelRequested = true;

				if(playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if(playlistBuilder != null)
				{
					playlistBuilder.cancel();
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
	    	if ("com.zenririo.aluthsongslk.Podcast37381.PlaylistManager.action.LOAD".equals(action)) 
	    	{
	    		setStatus(PlaylistStatus.LOADING);
	    		
	    		String filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
	    		// The default is one day (24 × 60 × 60 × 1000 ms); createLoadIntent passes 0
	    		// instead, which turns the age check in loadPlaylist off.
	    		long maxAgeMillisecs = intent.getLongExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	    		
	    		// With a null filename the error broadcast carries no FILENAME extra, because
	    		// broadcastError skips null values.
	    		if(filename == null || "".equals(filename))
	    		{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
	    		}

				Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

				// Checked after loading, so a CANCEL that arrives mid-load reports
				// CANCELLED_LOADING even when a playlist came back, and currentPlaylist is left
				// unchanged.
				if(cancelRequested || (playlistStore != null && playlistStore.isCancelled())
						|| (this.playlistBuilder != null && this.playlistBuilder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(playlist != null)
		        {
					if(playlist != null)
			        {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.zenririo.aluthsongslk.Podcast37381.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so receivers of PLAYLIST_LOADED can fetch the
						// playlist through getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
			        }
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.zenririo.aluthsongslk.Podcast37381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
					// or still LOADING when the loader reported failure, since that path returns
					// null without setting a status.
					broadcastIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", status.name());
		        	broadcastIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
	    		return;
	    	}
	    	else if ("com.zenririo.aluthsongslk.Podcast37381.PlaylistManager.action.EXPAND".equals(action)) 
	    	{
	    		setStatus(PlaylistStatus.EXPANDING);

		        // With no current playlist, the request ends in ERROR_EXPANDING and the error
		        // broadcast has no playlist id.
		        Playlist skeletalPlaylist = currentPlaylist;
                String playlistId = null;

                Playlist expandedPlaylist = null;

		        if(skeletalPlaylist != null){
                    playlistId = skeletalPlaylist.id;


                    int filesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");

                    // A null filename passes this test, so saving is attempted and savePlaylist
                    // then reports ERROR_SAVING; only an empty string turns saving off.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);


                    if(cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletalPlaylist.id);
                        return;
                    }
                    else
                    {
                        if(skeletalPlaylist != null)
                        {
                            Resources resources = getResources();

                            if(resources != null)
                            {
                                // Stored in the field before addTracks runs so that onStartCommand
                                // or onDestroy can cancel it mid-build; the metadata below is
                                // copied from the current playlist.
                                this.playlistBuilder = new Playlist.PlaylistExpander(skeletalPlaylist.id, skeletalPlaylist.title);

                                if(this.playlistBuilder != null)
                                {
                                    // The four arrays are read by resource id and passed together
                                    // to addTracks.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    this.playlistBuilder.link      = skeletalPlaylist.link;
                                    this.playlistBuilder.title = skeletalPlaylist.title;
                                    this.playlistBuilder.description = skeletalPlaylist.description;
                                    this.playlistBuilder.origin = skeletalPlaylist.origin;
                                    this.playlistBuilder.ownerClassName = skeletalPlaylist.ownerClassName;
                                    this.playlistBuilder.episodeClassName = skeletalPlaylist.episodeClassName;
                                    expandedPlaylist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
                                            .build();

                                }
                            }
                        }
                    }

                    // A builder left from an earlier run may also report cancellation here
                    if(this.playlistBuilder != null && this.playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if(expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService gets the playlist that was expanded from, before
                            // currentPlaylist is replaced by the expanded one.
                            AudioService.onPlaylistExpanded(skeletalPlaylist);

                            if(expandedPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.zenririo.aluthsongslk.Podcast37381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before any save, so a later SAVE action writes the
                                // expanded version.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if(saveAfterExpanding)
                            {
                                // savePlaylist moves the status on to SAVED or ERROR_SAVING, so
                                // after an expand with saving the final status is not EXPANDED.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
	    		
	    		return;
	    	}
	    	else if ("com.zenririo.aluthsongslk.Podcast37381.PlaylistManager.action.SAVE".equals(action)) 
	    	{
	    		setStatus(PlaylistStatus.SAVING);
	    		
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME"));
	    		
	    		return;
	    	}
	    	else if ("com.zenririo.aluthsongslk.Podcast37381.PlaylistManager.action.CANCEL".equals(action)) 
	    	{
	    		// Cancellation is handled in onStartCommand()
	    		return;
	    	}
	    }
	}
	
	/**
	 * Returns the stored playlist only when it loaded and is fresh enough; cancellation, failure,
	 * staleness, a missing file and I/O errors all give null, and only the last three set a status
	 * here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		playlistStore = new Playlist.PlaylistLoader();

		if(playlistStore != null)
		{
	    	try
			{
				// Taken before loading, so the time the load takes does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				
				if(playlistStore.isCancelled() || playlistStore.hasFailed())
					return null;
				
				long loadedDateTime = playlistStore.timestamp;
				long ageMilliSecs = now - loadedDateTime;

				// Example: maxAgeMilliSecs 86400000 and a timestamp 25 hours old give an age of
				// 90000000, which is larger, so STALE and null; a timestamp in the future gives a
				// negative age and is also stale; a max age of 0 or below skips the check.
				if(maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					Playlist playlist = playlistStore.getPlaylist(this);
				
					setStatus(PlaylistStatus.FRESH);

					// Called before onHandleIntent checks for cancellation, so AudioService may
					// receive a playlist that is then reported as cancelled.
					AudioService.onPlaylistLoaded(playlist);

					return playlist;
				}
	        }
	        catch(FileNotFoundException e1)
	        {
	        	// Caught before IOException because FileNotFoundException is a subclass and would
	        	// otherwise be handled as a general load error.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
			catch (IOException e)
			{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}
	
	/**
	 * Wraps the playlist in a new loader and writes it; on success the status becomes SAVED and
	 * PLAYLIST_SAVED is sent, while invalid arguments or an IOException fall through to
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if(playlist != null && filename != null && ! "".equals(filename)){
			setStatus(PlaylistStatus.SAVING);

			// Held in playlistStore so that onDestroy, seeing the SAVING status, leaves this
			// loader's state alone.
			playlistStore = new Playlist.PlaylistLoader(playlist);

			if(playlistStore == null)
				return;

			try 
			{
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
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
	
	/**
	 * The field serves this instance, and the preference lets getStatus answer from any component.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		putStatusPref("STATUS", value);
	}
	
	private void putStatusPref(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = this.getSharedPreferences("com.zenririo.aluthsongslk.Podcast37381.PlaylistManager", Context.MODE_PRIVATE);
 	    if(prefs != null)
 	    {
 		    SharedPreferences.Editor editor = prefs.edit();
 		    if(editor != null)
 		    {
 		    	editor.putString(key, value.name());
 		    	// commit writes synchronously, so the status is stored before the next step runs.
 		    	editor.commit();
 		    }
 	    }
	}
	
	/**
	 * Reads the preference, not the field, so it works without a service instance and reports the
	 * last status even after the service has stopped; a stored name that matches no constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.zenririo.aluthsongslk.Podcast37381.PlaylistManager", Context.MODE_PRIVATE);
		
 	    if(prefs != null && prefs.contains("STATUS"))
 	    {
 	    	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
 	    }
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 disables the staleness check, so a playlist loaded through this intent is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37381.PlaylistManager.action.LOAD",
                null, context, Podcast37381_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

        return intent;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.zenririo.aluthsongslk.Podcast37381.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
		
	/**
	 * Carries the current status name so receivers can tell apart a failed, stale, missing or
	 * cancelled playlist; the filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.zenririo.aluthsongslk.Podcast37381.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) 
			broadcastIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) 
			broadcastIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
