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
public class Podcast37374_PlaylistManager extends IntentService 
{
    // @formatter:off

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by every instance and by the static accessors. Replaced only after a successful load
     * or expand, before the matching broadcast goes out.
     */
    private static Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written by onStartCommand on the main thread while onHandleIntent reads it on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Default constructor
     */
    public Podcast37374_PlaylistManager()
    {
        super("Podcast37374_PlaylistManager");
    }


    static void setCurrentPlaylist(Playlist playlist)
    {
        Podcast37374_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return Podcast37374_PlaylistManager.currentPlaylist;
    }


    /*
     *  (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() 
    {
        super.onCreate();

        // Every broadcast from this service goes through this manager, so it must be set before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Cancels a busy loader (unless saving) or expander.
     */
    @Override
    public void onDestroy() 
    {
        // A save in progress is never cancelled here; loads are, and the expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null 
                    && (loader.isPending() 
                            || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Use this to receive commands for this service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches work already running in onHandleIntent instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) 
            {
                cancelled = true;
                // Cancel any running work and stop the service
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
        // Every intent, CANCEL included, is still handed to IntentService for queuing;
        // onHandleIntent then does nothing with CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }


    /*
     *  (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the single worker thread, one intent at a time; a LOAD, EXPAND or SAVE queued
        // behind another waits for it to finish.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) 
            {
                setStatus(PlaylistStatus.LOADING); // This will save the current state
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, a playlist older than one day counts as stale.
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, MILLISECS_PER_DAY);

                // A null or empty filename is reported as ERROR_LOADING without creating a loader.
                if (filename != null && !"".equals(filename))
                {
                    Playlist thisPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation wins over a result: a playlist that finished loading is still
                    // discarded if a cancel arrived meanwhile.
                    if (cancelled 
                            || (loader != null && loader.isCancelled()) 
                            || (expander != null && expander.isCancelled()))
                    {
                        // Status must be set first, because broadcastError copies the current
                        // status field into EXTRA_STATUS.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (thisPlaylist != null)
                    {
                        if (thisPlaylist != null) 
                        {
                            // Playlist successfully loaded, so invoke callback method
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            Podcast37374_PlaylistManager.currentPlaylist = thisPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, thisPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Unable to load playlist, so invoke callback method
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist last set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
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

                // Get the current playlist
                Playlist sourcePlaylist = currentPlaylist;

                // Expansion works only on a playlist already held from an earlier load or expand.
                if (sourcePlaylist != null)
                {
                    Playlist newPlaylist = null;

                    // Kept so error broadcasts report the ID of the source, unexpanded playlist.
                    final String playlistId = sourcePlaylist.id;

                    // Extract resources from the intent extras
                    int _filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // These IDs default to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for 0, so all four must be supplied.
                    int _titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int _descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int _trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean autosave = !"".equals(filename) 
                                       && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before expansion starts skips creating the expander.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        // Get a handle onto resources
                        Resources resources = getResources();

                        if (resources != null) 
                        {
                            // Create the playlist expander
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.title);
                            if (expander != null)
                            {
                                // Retrieve the string arrays from the resources
                                String[] files = resources.getStringArray(_filesResId);
                                String[] titles = resources.getStringArray(_titlesResId);
                                String[] descriptions = resources.getStringArray(_descriptionsResId);
                                String[] trackTypes = resources.getStringArray(_trackTypesResId);

                                // Copy the playlist's origin and screen classes to the expander
                                expander.origin = sourcePlaylist.origin;
                                expander.ownerClassName = sourcePlaylist.ownerClassName;
                                expander.episodeClassName = sourcePlaylist.episodeClassName;

                                // Expand the playlist              
                                newPlaylist = expander.addTracks(files,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        // Persisted before AudioService is told and before the broadcast, so
                        // getStatus already reads EXPANDED when they react. AudioService is handed
                        // the source playlist, not the expanded one.
                        setStatus(PlaylistStatus.EXPANDED); // Persists status

                        // Notify AudioService
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        // Invoke the on-expanded callback method
                        if (newPlaylist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so receivers see the expanded playlist
                            // as current.
                            Podcast37374_PlaylistManager.currentPlaylist = newPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            // Callback
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving comes after the expanded broadcast and moves the persisted status
                        // on to SAVING, then SAVED or ERROR_SAVING.
                        if (autosave)
                        {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING); // Persists status
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING); // Persists status
                    broadcastError(null, null);
                }
            } 
            else if (ACTION_SAVE.equals(action)) 
            {
                setStatus(PlaylistStatus.SAVING); // This will save the current state

                // Saves whatever playlist is current; with none, or with no filename, the result
                // is ERROR_SAVING.
                savePlaylist(Podcast37374_PlaylistManager.currentPlaylist, 
                        intent.getStringExtra(EXTRA_FILENAME));
            } 
            else if (ACTION_CANCEL.equals(action)) 
            {
                // Nothing to do here
            }
        }
    }


    /**
     * Handle action Loading a Playlist
     * 
     * @param filename              The name of the playlist file to be loaded
     * @param maxAgeMilliseconds    The maximum age of the playlist, or 0 for no limit
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) 
    {
        // Returns null unless the file loads fresh. STALE, NOT_FOUND and ERROR_LOADING are set
        // here; a cancelled or failed load leaves the status as it was. A new loader replaces the
        // field each time so onDestroy and cancel reach the one now running.
        loader = new Playlist.PlaylistLoader();

        Playlist thisPlaylist = null;

        if (loader != null)
        {
            // The clock is read before loading so time spent reading the file does not add to the
            // playlist's age.
            try 
            {
                // Get the time now (so that we can tell if the playlist is stale)
                long timeNow = System.currentTimeMillis();

                // Load the playlist from its file
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                {
                    // Cancelled or failed, so no playlist
                }
                else
                {
                    // Check whether the playlist is too old
                    long timeDiff = timeNow - loader.timestamp;
                    // A max age of 0 or less disables the check. A timestamp in the future gives a
                    // negative difference and also counts as stale. Example: max age 86400000 and
                    // a file stamped 25 hours ago gives 90000000, over the limit, so STALE.
                    if (maxAgeMilliseconds > 0 
                            && (timeDiff < 0 || timeDiff > maxAgeMilliseconds))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only a fresh playlist is built; a stale one leaves null and the caller
                        // broadcasts PLAYLIST_NOT_LOADED.
                        thisPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notify AudioService
                        AudioService.onPlaylistLoaded(thisPlaylist);
                    }
                }
            } 
            catch (FileNotFoundException e) 
            {
                // FileNotFoundException has to be caught before IOException, its superclass, or it
                // would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return thisPlaylist;
    }


    /**
     * Handle action Save
     * 
     * @param playlist         The playlist to be saved
     * @param filename         The filename for the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) 
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // Setting SAVING also stops onDestroy from cancelling the loader created below.
            setStatus(PlaylistStatus.SAVING); // This will save the current state

            // Replaces any load loader, so a later cancel targets this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try 
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error handling below.
                return;
            }
            catch (IOException e) 
            {
                e.printStackTrace();
            }
        }

        // Landing here means something went wrong
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached for a null playlist, a null or empty filename, or an IOException during the
        // save.
        broadcastError(filename, null);
    }


    /**
     * Set the (persisted) status
     * 
     * @param status            The current status
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first because broadcasts read it, then the value is persisted for
        // other components.
        this.status = status;
        persistStatus("STATUS", status);
    }


    /**
     * Persists the status so that other Activities and Services can know what's going on.
     *                      
     * @param key               The shared preferences key
     * @param status            The current active task
     */
    private void persistStatus(String key,
            PlaylistStatus status)
    {
        // Get the shared preferences
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS,  Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }


    /**
     * Get the task we're currently performing.
     * This reads it from the shared preferences.
     * 
     * @param wrapper           A ContextWrapper
     * @return                  The current active task
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get the shared preferences
        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFS,  Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // With no stored value the status is UNKNOWN. valueOf throws IllegalArgumentException
            // if the stored name no longer matches a PlaylistStatus constant.
            if (prefs.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }


    /**
     * Test whether a playlist is being expanded
     * 
     * @param wrapper           An Activity (or other ContextWrapper)
     * @return                  True if expanding
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = Podcast37374_PlaylistManager.getStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * Test whether a playlist is being loaded or expanded
     * 
     * @param wrapper           An Activity (or other ContextWrapper)
     * @return                  True if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = Podcast37374_PlaylistManager.getStatus(wrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Test whether a playlist is being saved or expanded
     * 
     * @param wrapper           An Activity (or other ContextWrapper)
     * @return                  True if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = Podcast37374_PlaylistManager.getStatus(wrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Create an intent to load the playlist in the background.
     * 
     * @param context           Context
     * @param filename          The name of the playlist file
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37374_PlaylistManager.class);

        // The zero max age below turns off the staleness check, so the file loads whatever its
        // age.
        intent.putExtra(EXTRA_FILENAME, filename);

        // Force-refresh
        intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
        return intent;
    }


    /**
     * Broadcast a 'PLAYLIST_SAVED' message
     *                      
     * @param filename        The filename of the playlist
     */
    private void broadcastSaved(String filename) 
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Broadcast an 'ERROR' message
     *                      
     * @param filename        The filename of the playlist or null if not known
     * @param playlistId      The ID of the original (unexpanded) playlist or null if not known
     */
    private void broadcastError(String filename, String playlistId) 
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers set the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcast the intent
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * Events we send Intents to broadcast
     */
    
    private final static String ACTION_PLAYLIST_LOADED 
        = "com.zenririo.aluthsongslk.Podcast37374.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_EXPANDED 
        = "com.zenririo.aluthsongslk.Podcast37374.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_PLAYLIST_NOT_LOADED 
        = "com.zenririo.aluthsongslk.Podcast37374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_SAVED 
        = "com.zenririo.aluthsongslk.Podcast37374.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String ACTION_ERROR
        = "com.zenririo.aluthsongslk.Podcast37374.PlaylistManager.broadcast.ERROR";

    /*
     * Actions for this Service we can receive.  
     */
    private final static String ACTION_LOAD 
        = "com.zenririo.aluthsongslk.Podcast37374.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND
        = "com.zenririo.aluthsongslk.Podcast37374.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE
        = "com.zenririo.aluthsongslk.Podcast37374.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL 
        = "com.zenririo.aluthsongslk.Podcast37374.PlaylistManager.action.CANCEL";

    private final static String EXTRA_FILENAME 
        = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MSECS 
        = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID 
        = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID 
        = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID 
        = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID 
        = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING 
        = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
     * Extras this Service returns in its broadcasts.
     */
    private final static String EXTRA_STATUS 
        = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID 
        = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";

    private final static String SHARED_PREFS 
        = "com.zenririo.aluthsongslk.Podcast37374.PlaylistManager";

    /**
     * 24 × 60 × 60 × 1000 = 86400000, the default maximum playlist age.
     */
    private final static long MILLISECS_PER_DAY = 86400000L;

    /**
     * Matches the start of the ACTION_ strings, but not the EXTRA_ keys, which lack the
     * Podcast37374 part.
     */
    public static String getActionPrefix()
    {
        return "com.zenririo.aluthsongslk.Podcast37374.PlaylistManager.";
    }

    // @formatter:on

}
