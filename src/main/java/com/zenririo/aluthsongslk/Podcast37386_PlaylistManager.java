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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on a worker thread. CANCEL
 * is acted on in onStartCommand, on the UI thread, so it can take effect while another request is
 * running. Status is mirrored to SharedPreferences so other components can read it with
 * readStatus.
 */
public class Podcast37386_PlaylistManager extends IntentService
{
    /** The playlist most recently loaded or expanded */
    private static Playlist loadedPlaylist;
    /** The status of the playlist manager, representing what action has most recently happened */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** If true, interrupt whatever action is in progress */
    private volatile boolean cancelled;
    /** Object through which local broadcast Intents are sent */
    private LocalBroadcastManager broadcastManager;
    /** Object which loads the playlist from a file, or saves it to one */
    private volatile Playlist.PlaylistLoader playlistFile;
    /** Object which expands the playlist */
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Stores a playlist in the PlaylistManager
     * @param currentPlaylist the playlist to store, or null
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist)
    {
        loadedPlaylist = currentPlaylist;
    }

    /**
     * Returns the playlist most recently loaded or expanded, or null if it hasn't been loaded yet
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Creates an instance of Podcast37386_PlaylistManager
     */
    public Podcast37386_PlaylistManager()
    {
        super( "Podcast37386_PlaylistManager" );
    }

    /**
     * Called when created by the framework in the UI thread. Initialises the playlist manager.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    /**
     * Called in the UI thread by the framework when being destroyed. Before finishing, any
     * loading or expansion in progress is cancelled
     */
    @Override
    public void onDestroy()
    {
        // Don't cancel the loader while a playlist is being saved
        if( status != PlaylistStatus.SAVING )
        {
            // Only a loader still opening or reading is cancelled. A loader used for saving is
            // never touched, because of the SAVING check above.
            if( playlistFile != null && ( playlistFile.isPending() || playlistFile.isRunning() ) )
            {
                // Tell the background thread that is handling loading of the file to stop
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if( playlistBuilder != null && ( playlistBuilder.isPending() || playlistBuilder.isRunning() ) )
        {
            // Tell the background thread that is handling expanding of the playlist to stop
            playlistBuilder.cancel();
        }

        // Runs last so the cancel flags are set before IntentService quits the worker looper.
        super.onDestroy();
    }

    /**
     * Called in the UI thread for each start request; handles requests to cancel the current action
     * @param intent identifies the action which the caller wishes to perform
     */
    @Override
    public int onStartCommand( Intent intent, final int flags, final int startId )
    {
        if( intent != null )
        {
            final String action = intent.getAction();
            // CANCEL must be caught here rather than in onHandleIntent. Requests are handled one
            // at a time, so a queued cancel would only be seen after the current load or expansion
            // finished.
            if( ( Podcast37386_PlaylistManager.getActionPrefix() + "action.CANCEL" ).equals( action ))
            {
                // As soon as the cancel flag is set, the background thread will try to finish as
                // soon as possible
                cancelled = true;

                // Also tell the loader and expander to stop, so we don't have to wait for them
                // to finish
                if( playlistFile  != null )
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if( playlistBuilder != null )
                    playlistBuilder.cancel();

                // Note that, although the service is stopped, it may continue running in another
                // thread until the current action is finished
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued by super; onHandleIntent ignores CANCEL
        // when it reaches it.
        return super.onStartCommand( intent, flags, startId);
    }

    /**
     * Called in a background thread to perform the requested action
     * @param intent specifies the action to perform
     */
    @Override
    protected void onHandleIntent( final Intent intent )
    {
        // Becomes true only for EXPAND, when the caller asks for it and the filename is not empty.
        boolean saveAfterExpanding = false;

        if( intent != null )
        {
            final String action = intent.getAction();
            if( ( Podcast37386_PlaylistManager.getActionPrefix() + "action.LOAD" ).equals( action ))
            {
                setStatus( PlaylistStatus.LOADING );
                // Load from a single file
                final String playlistFilename =
                    intent.getStringExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME" );

                // Default age is 1000*60*60*24 = 86,400,000 ms. That fits in an int before being
                // widened to long. createLoadIntent always sends 0, which turns the age check off.
                final long maxAgeMillisecs =
                    intent.getLongExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24 ); // default 24 hours
                final Playlist newCurrentPlaylist;
                // A null or empty name ends the request with ERROR_LOADING; loadedPlaylist is left
                // unchanged. With a null name the error broadcast carries no FILENAME extra.
                if( playlistFilename == null || "".equals( playlistFilename ))
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    newCurrentPlaylist = null;
                    broadcastError( playlistFilename, null );
                    return;
                }
                else
                    newCurrentPlaylist = loadPlaylist( playlistFilename, maxAgeMillisecs );
                // Any one of the three cancel signals discards the result. loadPlaylist may
                // already have called AudioService.onPlaylistLoaded by then, but loadedPlaylist
                // keeps its old value.
                if( cancelled || ( playlistFile != null && playlistFile.isCancelled())
                    || ( playlistBuilder != null && playlistBuilder.isCancelled() ))
                {
                    // The load has been cancelled, so ignore the return value of loadPlaylist
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( playlistFilename, null );
                }
                else if( newCurrentPlaylist != null )
                {
                    // Send out a broadcast with details of the loaded playlist
                    if( newCurrentPlaylist != null )
                    {
                        final Intent extraDataIntent = new Intent();
                        extraDataIntent.setAction( Podcast37386_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
                        extraDataIntent.addCategory( Intent.CATEGORY_DEFAULT );

                        // loadedPlaylist is replaced only after a load that succeeded and was not
                        // cancelled.
                        loadedPlaylist = newCurrentPlaylist;
                        extraDataIntent.putExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", playlistFilename );
                        extraDataIntent.putExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", newCurrentPlaylist.id );
                        broadcastManager.sendBroadcast( extraDataIntent );
                    }
                }
                else
                {
                    // The playlist could not be loaded, e.g. it was stale or not found
                    final Intent extraDataIntent = new Intent();
                    extraDataIntent.setAction( Podcast37386_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
                    extraDataIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist. It
                    // is still LOADING if the loader failed without throwing.
                    extraDataIntent.putExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", status.name());
                    extraDataIntent.putExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", playlistFilename );
                    broadcastManager.sendBroadcast( extraDataIntent );
                }
            }
            else if( ( Podcast37386_PlaylistManager.getActionPrefix() + "action.EXPAND" ).equals( action ))
            {
                setStatus( PlaylistStatus.EXPANDING );
                Playlist playlist = null;
                // Read once into a local so the playlist used for the checks, the settings and the
                // error ids stays the same for the whole expansion.
                final Playlist currentPlaylist = loadedPlaylist;
                if( currentPlaylist == null )
                {
                    // There is no loaded playlist to expand
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
                }
                final String currentPlaylistId = currentPlaylist.id;
                // All four resource ids default to 0 when absent. getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply every one.
                final int fileNamesResourceId =
                    intent.getIntExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", 0 );
                final int titlesResourceId =
                    intent.getIntExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", 0 );
                final int descriptionsResourceId =
                    intent.getIntExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                final int trackTypesResourceId =
                    intent.getIntExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                final String filename =
                    intent.getStringExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME" );
                // A null filename also passes this test, so saveAfterExpanding can be true with no
                // name. savePlaylist then reports ERROR_SAVING.
                if( !"".equals( filename ))
                {
                    // The caller may ask for the expanded playlist to be saved to this file
                    saveAfterExpanding =
                        intent.getBooleanExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
                }

                // The cancelled flag is checked only once, before expansion. A later cancel
                // reaches the expander through playlistBuilder.cancel().
                if( cancelled )
                {
                    // The expansion has been cancelled before it started
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, currentPlaylistId );
                    return;

                }
                else
                {
                    // Load the list of files to compose the playlist
                    final Resources resources = getResources();
                    if( resources != null )
                    {
                        // The expander takes the id and title from the loaded playlist. The
                        // remaining settings are copied below, before build() is called.
                        playlistBuilder =
                            new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.title );

                        if( playlistBuilder != null )
                        {
                            final String[] fileNames = resources.getStringArray( fileNamesResourceId );
                            final String[] titles = resources.getStringArray( titlesResourceId );
                            final String[] descriptions = resources.getStringArray( descriptionsResourceId );
                            final String[] trackTypes = resources.getStringArray( trackTypesResourceId );

                            // Copy the settings of the loaded playlist to the expander

                            playlistBuilder.imageUrl =
                                currentPlaylist.imageUrl;
                            playlistBuilder.origin =
                                currentPlaylist.origin;
                            playlistBuilder.ownerClassName =
                                currentPlaylist.ownerClassName;
                            playlistBuilder.episodeClassName =
                                currentPlaylist.episodeClassName;



                            // Add the tracks from the resource arrays, then build the playlist
                            playlist = playlistBuilder.addTracks( fileNames, titles, descriptions, trackTypes ).build();
                        }
                    }
                }

                // Checked before the null test, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING even if build() returned a playlist.
                if( playlistBuilder != null && playlistBuilder.isCancelled() )
                {
                    // Build has been cancelled - note that expansion of the playlist may have
                    // succeeded but, if so, it will be ignored since the user wanted to stop
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, currentPlaylistId );
                    return;
                }

                if( playlist != null )
                {
                    // If successful, store and broadcast the expanded playlist
                    setStatus( PlaylistStatus.EXPANDED );
                    // AudioService is given the playlist as it was before expansion, ahead of
                    // loadedPlaylist being replaced below.
                    AudioService.onPlaylistExpanded( currentPlaylist );

                    if( playlist != null )
                    {
                        final Intent extraDataIntent = new Intent();
                        extraDataIntent.setAction( Podcast37386_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
                        extraDataIntent.addCategory( Intent.CATEGORY_DEFAULT );

                        loadedPlaylist = playlist;
                        extraDataIntent.putExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                        broadcastManager.sendBroadcast( extraDataIntent );
                    }
                    // Saving starts only after the EXPANDED broadcast. Status then moves on to
                    // SAVING, then SAVED or ERROR_SAVING.
                    if( saveAfterExpanding )
                        savePlaylist( playlist, filename );
                }
                else
                {
                    // An error occurred trying to expand the playlist
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, currentPlaylistId );
                }
            }
            else if( ( Podcast37386_PlaylistManager.getActionPrefix() + "action.SAVE" ).equals( action ))
            {
                setStatus( PlaylistStatus.SAVING );
                String filename = intent.getStringExtra(
                    "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME" );
                // Saves whatever loadedPlaylist holds at this moment. If that is null,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist( loadedPlaylist, filename );
            }
            else if( ( Podcast37386_PlaylistManager.getActionPrefix() + "action.CANCEL" ).equals( action ))
            {
                // do nothing - this is handled in onStartCommand()
                return;
            }
        }
    }

    /**
     * Loads a playlist from a file
     * @param filename the file from which to load the playlist
     * @param minTimeToLoad the maximum age of the file in milliseconds; if positive, an older
     * file is treated as stale and not used
     * @return the playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist( final String filename, final long minTimeToLoad )
    {
        long now;
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();

        if( playlistFile != null )
        {
            try
            {
                // The time is taken before load() so the file age is measured from when the load
                // began.
                now = System.currentTimeMillis();
                playlistFile.load( this, filename );
                if( !playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    long fileAge = now - playlistFile.timestamp;
                    // Example: with a maximum age of 86,400,000 ms, a timestamp 90,000,000 ms
                    // before now is stale. A maximum age of 0 or less skips this check, including
                    // the future-timestamp case.
                    if( minTimeToLoad > 0
                        && ( fileAge < 0 // i.e. the system clock has been reset so the last update can not have happened yet
                             || fileAge > minTimeToLoad )) // i.e. the file is older than the maximum age
                    {
                        // The file is too old to use
                        setStatus( PlaylistStatus.STALE );
                    }
                    else
                    {
                        playlist =
                            playlistFile.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        // Listeners are told only about a fresh file. Stale, missing and failed
                        // loads just set a status and return null.
                        AudioService.onPlaylistLoaded( playlist );
                    }
                }
            }
            catch( FileNotFoundException fe )
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
     * Saves the specified playlist to a file
     * @param newPlaylistFilename if a non-null, non-empty string, this is the file to which the
     * playlist should be saved
     */
    private void savePlaylist( final Playlist playlist, final String newPlaylistFilename )
    {
        // Both a playlist and a non-empty filename are required. Otherwise nothing is written and
        // an error broadcast goes out.
        if( playlist == null || newPlaylistFilename == null || "".equals( newPlaylistFilename ))
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( newPlaylistFilename, null );
            return;
        }

        // SAVING is set before the loader is replaced, so onDestroy will not cancel the loader
        // during the write.
        setStatus( PlaylistStatus.SAVING );

        // Create a loader for the playlist, to write it to the file
        playlistFile = new Playlist.PlaylistLoader( playlist );
        if( playlistFile != null )
        {
            try
            {
                playlistFile.save( this, newPlaylistFilename );
                setStatus( PlaylistStatus.SAVED );
                // The SAVED broadcast is sent only when save() returned without throwing.
                broadcastSaved( newPlaylistFilename );
            }
            catch( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( newPlaylistFilename, null );
            }
        }

    }

    /**
     * Updates the status of the playlist manager and writes that status to the SharedPreferences
     * file, so other components can inspect it
     * @param newStatus
     */
    private void setStatus( final PlaylistStatus newStatus )
    {
        // broadcastError reads this field, so setStatus must be called before any error broadcast.
        status = newStatus;
        writeStatus( "STATUS", newStatus );
    }

    /**
     * Write the playlist manager status to the SharedPreferences file
     * @param tag the preference key under which the status is stored
     * @param status the status value of the playlist manager
     */
    private void writeStatus( final String tag, final PlaylistStatus status )
    {
        final SharedPreferences prefs =
            this.getSharedPreferences( "com.zenririo.aluthsongslk.Podcast37386.PlaylistManager", Context.MODE_PRIVATE );
        if( prefs != null )
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if( prefsEditor != null )
            {
                prefsEditor.putString( tag, status.name());
                // commit() writes synchronously, so readStatus sees the new value once setStatus
                // returns. Every caller runs on the worker thread, which keeps the blocking write
                // off the UI thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Attempts to read the playlist status from the SharedPreferences file. This allows other
     * components to check whether the playlist is already being loaded or expanded
     * @param context the context of the caller
     * @return the status most recently written, or PlaylistStatus.UNKNOWN if the preferences
     * file is not accessible or holds no status
     */
    static PlaylistStatus readStatus( final ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
            context.getSharedPreferences( "com.zenririo.aluthsongslk.Podcast37386.PlaylistManager", Context.MODE_PRIVATE );
        if( prefs != null && prefs.contains( "STATUS" ))
        {
            // Check the playlist status field
            String statusString = prefs.getString( "STATUS",
                                                   PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf( statusString );
        }
        return status;
    }

    /**
     * Returns true if the playlist is currently being expanded
     * @param context
     * @return true if the playlist is being expanded
     */
    static boolean isExpanding( final ContextWrapper context )
    {
        return readStatus( context ) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently being loaded or expanded
     * @param context
     * @return true if the playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding( final ContextWrapper context )
    {
        final PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Returns true if the playlist is currently being saved or expanded */
    static boolean isSavingOrExpanding( final ContextWrapper context )
    {
        final PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an Intent to commence loading a playlist from a file
     * @param context the context of the caller
     * @param playlistFilename the name of the file to load
     * @return the Intent
     */
    static Intent createLoadIntent( final Context context, final String playlistFilename )
    {
        final Intent intent = new Intent( Podcast37386_PlaylistManager.getActionPrefix() + "action.LOAD",
                                                           null, context, Podcast37386_PlaylistManager.class );
        intent.putExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", playlistFilename );

        // A maximum age of 0 means the file is used however old it is
        intent.putExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
        return intent;
    }

    /**
     * Broadcast that the current playlist has been saved to a file
     * @param fileName the file in which the playlist was saved
     */
    private void broadcastSaved( final String fileName )
    {
        final Intent extraDataIntent = new Intent();
        extraDataIntent.setAction( Podcast37386_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
        extraDataIntent.addCategory( Intent.CATEGORY_DEFAULT );
        extraDataIntent.putExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME",
                                  fileName);
        broadcastManager.sendBroadcast( extraDataIntent );
    }

    /**
     * Broadcasts that an error occurred while attempting to load, expand or save a playlist.
     * @param playlistFilename the filename of the playlist on which the error occurred
     * @param playlistId the playlistId of the playlist on which the error occurred
     */
    private void broadcastError( final String playlistFilename, final String playlistId )
    {
        final Intent extraDataIntent = new Intent();
        extraDataIntent.setAction( Podcast37386_PlaylistManager.getActionPrefix() + "broadcast.ERROR" );
        extraDataIntent.addCategory( Intent.CATEGORY_DEFAULT );
        extraDataIntent.putExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", status.name());
        // Null values are left out rather than sent as null extras, so receivers must allow for an
        // absent FILENAME or PLAYLIST_ID.
        if( playlistFilename != null )
            extraDataIntent.putExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", playlistFilename );
        if( playlistId != null )
            extraDataIntent.putExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        broadcastManager.sendBroadcast( extraDataIntent );
    }

    public static String getActionPrefix()
    {
        // Yields "com.zenririo.aluthsongslk.Podcast37386.PlaylistManager.", so LOAD becomes
        // "...PlaylistManager.action.LOAD". Extras keys use a different prefix that has no
        // Podcast37386 in it.
        return "com.zenririo.aluthsongslk.Podcast37386.PlaylistManager" + ".";
    }

}
