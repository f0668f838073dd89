/*
 * Runs playlist work off the main thread as an IntentService. Load intents read a saved playlist
 * and check its age. Expand intents build a fuller playlist from string-array resources. Save
 * intents write the stored playlist to a file. Results go out as local broadcasts carrying the
 * filename, playlist id or status, and each status change is also written to shared preferences so
 * the static helpers can query it from any context. The loaded or expanded playlist lives in a
 * static field that later expand and save intents read, so a load or an explicit set must come
 * first.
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

public class Podcast37367_PlaylistManager extends IntentService
{
  /**
   * Shared start of every action and broadcast name, returned by getActionPrefix so receivers can
   * match them.
   */
  private static final String ACTION_PREFIX =
    "com.zenririo.aluthsongslk.Podcast37367.PlaylistManager.";

  public static final String ACTION_LOAD =
    ACTION_PREFIX + "action.LOAD";
  /**
   * Private, unlike the load, save and cancel actions, so code outside this class cannot name it.
   */
  private static final String ACTION_EXPAND =
    ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE =
    ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL =
    ACTION_PREFIX + "action.CANCEL";

  public static final String PLAYLIST_LOADED =
    ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String PLAYLIST_NOT_LOADED =
    ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_EXPANDED =
    ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String PLAYLIST_SAVED =
    ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String ERROR =
    ACTION_PREFIX + "broadcast.ERROR";

  /**
   * The filename extra is used both in request intents and in the loaded, not-loaded, saved and
   * error broadcasts.
   */
  public static final String EXTRA_FILENAME =
    "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS =
    "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS =
    "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID =
    "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID =
    "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Preferences file and key holding the name of the last status, so the status outlives this
   * short-lived service and getStatus can read it.
   */
  private static final String PREFS_NAME =
    "com.zenririo.aluthsongslk.Podcast37367.PlaylistManager";

  private static final String PREF_STATUS =
    "STATUS";

  /**
   * Set on the main thread when a cancel intent arrives and read by the worker thread in
   * onHandleIntent, hence volatile; nothing in this class sets it back to false.
   */
  private volatile boolean cancelled;
  /**
   * Loader and expander of the job in progress, kept in fields so onStartCommand and onDestroy can
   * cancel them from another thread; savePlaylist also reuses the loader field for writing.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;

  /**
   * Shared across instances and with callers through the accessors below; a successful load or
   * expansion replaces it, and expand and save read it.
   */
  private static Playlist currentPlaylist;

  static void setCurrentPlaylist( Playlist currentPlaylist )
  {
    Podcast37367_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * In-memory copy of the last status set; broadcasts read it, while the persisted copy serves
   * getStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Podcast37367_PlaylistManager()
  {
    // Names the worker thread that runs onHandleIntent.
    super( "Podcast37367_PlaylistManager" );
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance( this );
  }

  @Override
  public void onDestroy()
  {
    // While saving, the loader is left alone so teardown does not cancel a write in progress; a
    // pending or running load is marked cancelled instead.
    if ( status != PlaylistStatus.SAVING
      &&
      loader != null
      &&
      (
        loader.isPending()
        ||
        loader.isRunning()
      )
      )
    {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand( Intent intent, int flags, int startId )
  {
    // Runs on the main thread before the intent is queued, so a cancel takes effect even while
    // onHandleIntent is still busy with an earlier intent.
    if ( intent != null )
    {
      final String action = intent.getAction();
      if ( ACTION_CANCEL.equals( action ) )
      {
        cancelled = true;
        if ( loader != null )
        {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ( expander != null )
        {
          expander.cancel();
        }
        // Stopping the service runs onDestroy, which again cancels any loader or expander still
        // pending or running.
        stopSelf();
      }
    }
    // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
    return super.onStartCommand( intent, flags, startId );
  }

  @Override
  protected void onHandleIntent( Intent intent )
  {
    // Intents are handled one at a time on the worker thread, in the order they arrived.
    if ( intent != null )
    {
      final String action = intent.getAction();
      if ( ACTION_LOAD.equals( action ) )
      {
        setStatus( PlaylistStatus.LOADING );
        final String filename = intent.getStringExtra( EXTRA_FILENAME );
        // defaults to one day
        final long maxAgeMilliseconds =
          intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
            86400000L );
        // A null or empty filename skips loading and reports ERROR_LOADING through an error
        // broadcast.
        if (
          filename != null && ! "".equals( filename ) )
        {
          final Playlist playlist =
            loadPlaylist( filename, maxAgeMilliseconds );
          // Cancellation takes priority over any result: even a playlist that finished loading
          // before the flag was seen is dropped.
          if ( cancelled
            ||
            ( loader != null && loader.isCancelled() )
            ||
            ( expander != null && expander.isCancelled() )
            )
          {
            setStatus( PlaylistStatus.CANCELLED_LOADING );
            broadcastError(
              filename
              ,
              null
            );
            return;
          }
          else if ( playlist != null )
          {
            if ( playlist != null )
            {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction( PLAYLIST_LOADED );
              broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
              currentPlaylist = playlist;
              broadcastIntent.putExtra( EXTRA_FILENAME, filename );
              broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
              broadcastManager.sendBroadcast( broadcastIntent );
            }
          }
          else
          {
            // Sent when loading ended without a playlist; EXTRA_STATUS gives the reason, such as
            // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader reported failure
            // without throwing.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction( PLAYLIST_NOT_LOADED );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            broadcastIntent
              .putExtra( EXTRA_STATUS, status.name() );
            broadcastIntent.putExtra( EXTRA_FILENAME, filename );
            broadcastManager.sendBroadcast( broadcastIntent );
          }
        }
        else
        {
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError(
            filename
            ,
            null
          );
        }
      }
      else if ( ACTION_EXPAND.equals( action ) )
      {
        // Expansion works on the playlist stored by an earlier load or setCurrentPlaylist; without
        // one it reports ERROR_EXPANDING with neither filename nor id.
        setStatus( PlaylistStatus.EXPANDING );
        final Playlist playlist = currentPlaylist;
        if ( playlist == null )
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError(
            null
            ,
            null
          );
        }
        else
        {
          final String playlistId = playlist.id;
          // Each value is the id of a string-array resource; the four arrays are handed together
          // to addTracks, and a missing extra defaults to 0.
          final int filesResId =
            intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
          final int titlesResId =
            intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
          final int descriptionsResId =
            intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
          final int trackTypesResId =
            intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
          final String filename = intent.getStringExtra( EXTRA_FILENAME );
          // Saving after expansion needs the flag set and a filename that is not the empty string.
          final boolean saveAfterExpanding =
            ! "".equals( filename )
            &&
            intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
          final Playlist expandedPlaylist;
          if ( cancelled )
          {
            expandedPlaylist = null;
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, playlist.id );
            return;
          }
          else if ( playlist == null )
          {
            expandedPlaylist = null;
          }
          else
          {
            final Resources resources = getResources();
            if ( resources == null )
            {
              expandedPlaylist = null;
            }
            else
            {
              // The expander starts from the source playlist's id and title, and the lines below
              // copy the rest of its metadata before the tracks are added.
              expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
              if ( expander != null )
              {
                final String [] files =
                  resources.getStringArray( filesResId );
                final String [] titles =
                  resources.getStringArray( titlesResId );
                final String [] descriptions =
                  resources.getStringArray( descriptionsResId );
                final String [] trackTypes =
                  resources.getStringArray( trackTypesResId );
                expander.author = playlist.author;
                expander.imageUrl = playlist.imageUrl;
                expander.description = playlist.description;
                expander.link = playlist.link;
                expander.origin = playlist.origin;
                expander.ownerClassName = playlist.ownerClassName;
                expander.episodeClassName = playlist.episodeClassName;
                expandedPlaylist =
                  expander.addTracks( files, titles, descriptions, trackTypes ).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
          }
          // Checked after building, so a cancel that arrives during expansion discards the
          // finished result.
          if ( expander != null && expander.isCancelled() )
          {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, playlistId );
            return;
          }
          else if ( expandedPlaylist != null )
          {
            setStatus( PlaylistStatus.EXPANDED );
            AudioService.onPlaylistExpanded( playlist );
            if ( expandedPlaylist != null )
            {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction( PLAYLIST_EXPANDED );
              broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
              // The expanded playlist replaces the stored one before the broadcast is sent, so a
              // receiver calling getCurrentPlaylist already sees it.
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
              broadcastManager.sendBroadcast( broadcastIntent );
            }
            // Saving runs synchronously on this worker thread, so its saved or error broadcast
            // always follows PLAYLIST_EXPANDED.
            if ( saveAfterExpanding )
            {
              savePlaylist( expandedPlaylist, filename );
            }
          }
          else
          {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, playlistId );
          }
        }
      }
      else if ( ACTION_SAVE.equals( action ) )
      {
        setStatus( PlaylistStatus.SAVING );
        // Saves whatever playlist is stored at this moment; a null playlist or a null or empty
        // filename ends in ERROR_SAVING.
        savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
      }
      else if ( ACTION_CANCEL.equals( action ) )
      {
        // cancellation is handled in onStartCommand
      }
    }
  }

  private Playlist loadPlaylist( String filename, long maxAgeMilliseconds )
  {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if ( loader != null )
    {
      try
      {
        // The time is taken before loading, so a slow load does not add to the measured age.
        final long now = System.currentTimeMillis();
        loader.load( this, filename );
        // A cancelled or failed load skips the age check and returns null, leaving the status as
        // it was before.
        if ( ! loader.isCancelled() && ! loader.hasFailed() )
        {
          final long elapsedMilliseconds =
            ( now - loader.timestamp );
          // A negative age, meaning timestamp is in the future, also counts as stale. For example,
          // with a one-day limit and a save 25 h ago, elapsed is 90000000 > 86400000, so the
          // result is STALE and no playlist is returned.
          if (
            maxAgeMilliseconds > 0L
            &&
            (
              elapsedMilliseconds < 0L
              ||
              elapsedMilliseconds > maxAgeMilliseconds
            )
            )
          {
            setStatus( PlaylistStatus.STALE );
          }
          else
          {
            // Reached when the age is within the limit, or when maxAgeMilliseconds is zero or
            // negative, which turns the check off; createLoadIntent passes 0, so its loads never
            // count as stale.
            result = loader.getPlaylist( this );
            setStatus( PlaylistStatus.FRESH );
            AudioService.onPlaylistLoaded( result );
          }
        }
      }
      catch ( FileNotFoundException e )
      {
        // A missing file maps to NOT_FOUND, separate from other I/O errors; this catch must stay
        // before the IOException one because FileNotFoundException is a subclass of it.
        setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch ( IOException e )
      {
        e.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    return result;
  }

  private void savePlaylist( 
    Playlist playlist
    ,
    String filename
  )
  {
    if ( playlist == null || filename == null || "".equals( filename ) )
    {
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError(
        filename
        ,
        null
      );
    }
    else
    {
      setStatus( PlaylistStatus.SAVING );
      // A new loader wrapping the playlist does the write. Storing it in the field lets a cancel
      // intent reach it, while onDestroy skips it because the status is SAVING.
      loader = new Playlist.PlaylistLoader( playlist );
      if ( loader != null )
      {
        try
        {
          loader.save( this, filename );
          setStatus( PlaylistStatus.SAVED );
          broadcastSaved( filename );
        }
        catch ( IOException e )
        {
          e.printStackTrace();
          setStatus( PlaylistStatus.ERROR_SAVING );
          broadcastError(
            filename
            ,
            null
          );
        }
      }
    }
  }

  /**
   * Updates the field and the preferences together, so broadcasts and getStatus report the same
   * value.
   */
  private void setStatus( PlaylistStatus status )
  {
    this.status = status;
    saveStatus( PREF_STATUS, status );
  }

  private void saveStatus( String key, PlaylistStatus status )
  {
    final SharedPreferences prefs =
      getSharedPreferences( PREFS_NAME,
        Context.MODE_PRIVATE );
    if ( prefs != null )
    {
      final SharedPreferences.Editor editor = prefs.edit();
      if ( editor != null )
      {
        editor.putString( key, status.name() );
        // commit writes synchronously, so the new status is stored before this worker thread moves
        // on.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; a stored value must be the name of a
   * PlaylistStatus constant for valueOf to succeed.
   */
  static PlaylistStatus getStatus( ContextWrapper context )
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs =
      context.getSharedPreferences( PREFS_NAME,
        Context.MODE_PRIVATE );
    if ( prefs != null && prefs.contains( PREF_STATUS ) )
    {
      result =
        PlaylistStatus.valueOf(
          prefs.getString( PREF_STATUS
          ,
            PlaylistStatus.UNKNOWN.name()
          )
        );
    }
    return result;
  }

  static boolean isExpanding( ContextWrapper context )
  {
    return getStatus( context ) == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads the persisted status, so the answer reflects the last status any instance of this
   * service set.
   */
  static boolean isLoadingOrExpanding( ContextWrapper context )
  {
    final PlaylistStatus status =
      getStatus( context );
    return
      status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding( ContextWrapper context )
  {
    final PlaylistStatus status =
      getStatus( context );
    return
      status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Builds a load request with a maximum age of 0, which turns off the staleness check in
   * loadPlaylist.
   */
  static Intent createLoadIntent( Context context, String filename )
  {
    final Intent result = new Intent( ACTION_LOAD, null, context, Podcast37367_PlaylistManager.class );
    result.putExtra( EXTRA_FILENAME, filename );
    result.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
    return result;
  }

  private void broadcastSaved( String filename )
  {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction( PLAYLIST_SAVED );
    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
    broadcastIntent.putExtra( EXTRA_FILENAME, filename );
    broadcastManager.sendBroadcast( broadcastIntent );
  }

  /**
   * Every error broadcast carries the current status, which tells receivers which phase failed,
   * plus whichever of filename and playlist id is not null.
   */
  private void broadcastError( String filename, String playlistId )
  {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction( ERROR );
    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
    broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
    if ( filename != null )
    {
      broadcastIntent.putExtra( EXTRA_FILENAME, filename );
    }
    if ( playlistId != null )
    {
      broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
    }
    broadcastManager.sendBroadcast( broadcastIntent );
  }

  static public String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

}
