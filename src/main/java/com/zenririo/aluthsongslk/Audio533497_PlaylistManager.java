/*
 * An IntentService that runs load, expand and save requests for one playlist on its worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, keeps it only if it is recent enough, and stores it in a static field
 * that outlives any instance. An expand takes that static playlist, adds tracks from four
 * string-array resources through Playlist.PlaylistExpander, replaces the static playlist and may
 * save it. A save writes the static playlist out. Every step records a PlaylistStatus in a
 * volatile field and in shared preferences, which the static helpers read, and a cancel request is
 * caught on the main thread in onStartCommand to set flags that the worker checks.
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
 * Requests run one at a time on the worker thread, while onStartCommand and onDestroy run on the
 * main thread; the volatile fields below are what the two threads share.
 */
public class Audio533497_PlaylistManager extends IntentService {

    private static final String LOAD_ACTION = 
        "com.zenririo.aluthsongslk.Audio533497.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = 
        "com.zenririo.aluthsongslk.Audio533497.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = 
        "com.zenririo.aluthsongslk.Audio533497.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = 
        "com.zenririo.aluthsongslk.Audio533497.PlaylistManager.action.CANCEL";
    
    /**
     * These are sent only through LocalBroadcastManager, so receivers must register with it in the
     * same process.
     */
    private static final String PLAYLIST_LOADED_ACTION =         
        "com.zenririo.aluthsongslk.Audio533497.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION =         
        "com.zenririo.aluthsongslk.Audio533497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";  
    private static final String PLAYLIST_EXPANDED_ACTION =         
        "com.zenririo.aluthsongslk.Audio533497.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION =         
        "com.zenririo.aluthsongslk.Audio533497.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = 
        "com.zenririo.aluthsongslk.Audio533497.PlaylistManager.broadcast.ERROR";
    
    /**
     * Extra names use a shorter prefix without "Audio533497.", so getActionPrefix does not match
     * them.
     */
    private static final String FILENAME_EXTRA = 
        "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
    private static final String STATUS_EXTRA = 
        "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
    private static final String MAX_AGE_MILLISECS_EXTRA = 
        "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA = 
        "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = 
        "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = 
        "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = 
        "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = 
        "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = 
        "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Preference file and key that hold the name of the latest status; saveStatus writes it and
     * readStatus reads it.
     */
    private static final String mExternalPreferenceName = 
        "com.zenririo.aluthsongslk.Audio533497.PlaylistManager";
    private static final String mStatusPreferenceKey = "STATUS";
    
    /**
     * Kept in fields so a cancel or onDestroy on the main thread can reach the loader or expander
     * that the worker is using.
     */
    private volatile Playlist.PlaylistLoader mPlaylistLoader;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;
    /**
     * Nothing in this class resets it, so once a cancel arrives, every later request handled by
     * this instance sees it as set.
     */
    private volatile boolean mCancelled;
    private LocalBroadcastManager mLocalBroadcastManager;
    
    private volatile PlaylistStatus mPlaylistStatus = PlaylistStatus.UNKNOWN;

    public Audio533497_PlaylistManager() {
        super("Audio533497_PlaylistManager");
    }

    /**
     * Static so the playlist survives between requests and service instances: a load sets it, an
     * expand reads and replaces it, and a save writes whatever it holds.
     */
    private static Playlist loadedPlaylist;
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Returns "com.zenririo.aluthsongslk.Audio533497.PlaylistManager.", the prefix shared by
     * every action and broadcast name.
     */
    public static String getActionPrefix() {
        // Cuts LOAD_ACTION just before "action.LOAD", so the result keeps the trailing dot; the
        // broadcast names start with the same text.
        return LOAD_ACTION.substring(0, 
                LOAD_ACTION.indexOf("action.LOAD"));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Created here, before any request is handled, because every broadcast helper uses it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        
        // While saving, mPlaylistLoader is the loader made by savePlaylist, so it is left alone
        // and the write is not cancelled; in any other state a pending or running load is marked
        // cancelled.
        if (mPlaylistStatus != PlaylistStatus.SAVING) {
            // stop the PlaylistLoader if it's loading or parsing
            if ((mPlaylistLoader != null)  &&
                (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning()))
            {
                mPlaylistLoader.state = 
                    Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        
        //  stop the PlaylistExpander if it's expanding
        if ((mPlaylistExpander != null)  &&
            (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())) {
            // The expander is cancelled whatever the status is.
            mPlaylistExpander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Runs on the main thread for each start request before it is queued, so a cancel takes effect
     * while an earlier request is still running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null)
        {
            final String action = intent.getAction();
            
            // if we've been asked to cancel, set the cancelled flag to true
            if (CANCEL_ACTION.equals(action)) {
                mCancelled = true;
                
                // stop the PlaylistLoader
                if (mPlaylistLoader != null) { 
                    mPlaylistLoader.state = 
                        Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                
                //  stop the PlaylistExpander
                if (mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }
                
                // stop ourselves
                stopSelf();
            }
        }
        
        // The cancel intent is still passed on and queued, and it reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null)
        {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) 
            {
                // LOADING is recorded before the filename is checked, so readers may see it
                // briefly even for a bad request.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = 
                    intent.getStringExtra(FILENAME_EXTRA);
                // With no extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day);
                // createLoadIntent passes 0, which loadPlaylist treats as no limit.
                final long maxAgeMillisecs = 
                    intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 
                                        24 * 60 * 60 * 1000);
                // A null or empty filename gives ERROR_LOADING, and the error broadcast carries
                // the filename only when it is not null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A cancel arriving during the load shows up below through mCancelled or the
                // loader's cancelled state.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                // unless loading or expanding was cancelled, broadcast the result
                if (!mCancelled && 
                     (((mPlaylistLoader == null) || !mPlaylistLoader.isCancelled()) &&
                      ((mPlaylistExpander == null) || !mPlaylistExpander.isCancelled())))
                {  
                    // if we've loaded a playlist, broadcast the loaded event
                    if (playlist != null) 
                    {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before sending, so a receiver that calls
                            // getLoadedPlaylist sees the new one; loadPlaylist has already set the
                            // status to FRESH.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(FILENAME_EXTRA, filename);
                            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            mLocalBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(STATUS_EXTRA, mPlaylistStatus.name());
                        broadcast.putExtra(FILENAME_EXTRA, filename);
                        mLocalBroadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    // Any cancel, whether by flag, loader or expander, overrides the load result,
                    // even a playlist that loaded.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (EXPAND_ACTION.equals(action)) 
            {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null; 
                // An expand needs a prior load or a call to setLoadedPlaylist; otherwise it goes
                // to the final else and reports ERROR_EXPANDING.
                Playlist toExpand = loadedPlaylist;
                Playlist expanded = null;
                if (toExpand != null) {
                    playlistId = toExpand.id;
                    
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = 
                        intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = 
                        intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = 
                        intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = 
                        intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
        
                    final String filename = 
                        intent.getStringExtra(FILENAME_EXTRA);
                    // An empty filename forces false; a null filename still reads the extra, and
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = 
                        (!"".equals(filename) ? 
                         intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false) :
                         false);
                    
                    // if we've been canceled, don't expand the playlist
                    if (mCancelled) {
                        // Returning here leaves the status at CANCELLED_EXPANDING and skips the
                        // result handling below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        expanded = null;
                        return;
                    }
                    else if (toExpand != null)
                    {   
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // A new expander for each request, named with the loaded playlist's id
                            // and title, with its other fields copied from that playlist below.
                            mPlaylistExpander = new Playlist.PlaylistExpander(
                                           toExpand.id, toExpand.title);

                            if (mPlaylistExpander != null)
                            {
                                // The four arrays go to addTracks in this order: URLs, titles,
                                // descriptions and track types.
                                final String[] stringUrls = 
                                    resources.getStringArray(filesResId);
                                final String[] titles = 
                                    resources.getStringArray(titlesResId);
                                final String[] descriptions = 
                                    resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = 
                                    resources.getStringArray(trackTypesResId);
                
                                mPlaylistExpander.title = toExpand.title;
                                mPlaylistExpander.author  = toExpand.author;
                                mPlaylistExpander.description = toExpand.description;
                                mPlaylistExpander.imageUrl = toExpand.imageUrl;
                                mPlaylistExpander.origin = toExpand.origin;
                                mPlaylistExpander.ownerClassName = toExpand.ownerClassName;
                                mPlaylistExpander.episodeClassName = toExpand.episodeClassName;

                                // If getResources returned null, expanded stays null and the
                                // request ends as ERROR_EXPANDING.
                                expanded = mPlaylistExpander.addTracks(
                                        stringUrls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Cancellation is checked first, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ((mPlaylistExpander != null)  &&
                         mPlaylistExpander.isCancelled())
                    {  
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) 
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives toExpand, the playlist as it was before expansion,
                        // not the built result.
                        AudioService.onPlaylistExpanded(toExpand);

                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one before the broadcast,
                            // so receivers and a later save see it.
                            loadedPlaylist = expanded;
                            broadcast.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
                            mLocalBroadcastManager.sendBroadcast(broadcast);
                        }
                        
                        // Saving runs after the expanded broadcast, and its SAVING and then SAVED
                        // or ERROR_SAVING status replaces EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist was loaded, so the error carries neither a filename nor an id.
                    broadcastError(null, null);
                }
            }
            else if (SAVE_ACTION.equals(action)) 
            {
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever the static field holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                final String filename = 
                    intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            }
            else if (CANCEL_ACTION.equals(action)) 
            {
                // already handled in onStartCommand(), so we don't need
                // to do anything here
            }
        }
    }

    /**
     * Stores a fresh loader in the field so a cancel can reach it; returns null on cancel,
     * failure, a stale file or an exception, and sets the matching status except on cancel or
     * failure.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        mPlaylistLoader = new Playlist.PlaylistLoader();
        if (mPlaylistLoader != null)
        {
	    	try {
		    	// The time is taken before loading, so the age is measured from when the request
		    	// started.
		    	final long now = System.currentTimeMillis();
		    	mPlaylistLoader.load(this, filename);
		    	// Cancel and failure return null without changing the status, which stays LOADING.
		    	if (mPlaylistLoader.isCancelled() || mPlaylistLoader.hasFailed()) {
		        	playlist = null;
		    	}
		    	else {
		    		// Example with the one-day limit: a timestamp 3,600,000 ms before now gives
		    		// age 3,600,000, which is accepted; a timestamp after now gives a negative
		    		// age, which is stale unless the limit is 0 or less.
		    		final long playlistAge = (now - mPlaylistLoader.timestamp);
		    	    if ((maxAgeMillisecs <= 0) || 
		    	    	((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs))) 
		    	    {
		    	    	// AudioService is notified on the worker thread, before onHandleIntent
		    	    	// sends its broadcast.
		    	    	playlist = mPlaylistLoader.getPlaylist(this);
		    	    	setStatus(PlaylistStatus.FRESH);

		    	    	// Hand the loaded playlist to the audio service.
				        AudioService.onPlaylistLoaded(playlist);
		    	    }
		    	    else {
		        		playlist = null;
		        		setStatus(PlaylistStatus.STALE);
		    	    }
		    	}
	    	}
	    	catch (FileNotFoundException e) {
	    		playlist = null;
	    		// Caught before IOException because FileNotFoundException is a subclass of it, so
	    		// a missing file is reported as NOT_FOUND, not ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (IOException e) {
	    		e.printStackTrace();
	    		playlist = null;
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
        }
	    return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        final boolean haveFilename = (filename != null) && !"".equals(filename);
        if ((playlist != null) && haveFilename)
        {
            setStatus(PlaylistStatus.SAVING);
            
            // The saving loader replaces mPlaylistLoader, which is what onDestroy leaves alone
            // while the status is SAVING.
            mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
            if (mPlaylistLoader == null) {
                return;
            }
            
            try {
                mPlaylistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // Reached for a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Writes the field and the preference together, so the broadcasts and the static readers
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        mPlaylistStatus = status;
        saveStatus(mStatusPreferenceKey, status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = 
                getSharedPreferences(mExternalPreferenceName, 
                                     MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so another component calling readStatus right after
                // sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * The value persists across instances, so it reflects the last status written, even by an
     * instance that has since been destroyed; without a stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = 
        		cw.getSharedPreferences(mExternalPreferenceName, 
                                     MODE_PRIVATE);
        if ((settings != null) && 
            settings.contains(mStatusPreferenceKey)) 
        {
            // Only saveStatus writes this key in this class, and it stores status.name(), so
            // valueOf maps the string back to the same constant.
            status = PlaylistStatus.valueOf(
                    settings.getString(mStatusPreferenceKey, 
                                       PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * This and the next two helpers read the stored status, so they work from any component
     * without binding to the service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Max age 0 means loadPlaylist accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(LOAD_ACTION, 
            null,
            context,
            Audio533497_PlaylistManager.class);
        intent.putExtra(Audio533497_PlaylistManager.FILENAME_EXTRA, filename);
        intent.putExtra(Audio533497_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 
                        (long)0);
        return intent;
    }
    
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, filename);
        mLocalBroadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * The status comes from the field, so callers set it before calling; the filename and id
     * extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS_EXTRA, mPlaylistStatus.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        mLocalBroadcastManager.sendBroadcast(broadcast);
    }
}
