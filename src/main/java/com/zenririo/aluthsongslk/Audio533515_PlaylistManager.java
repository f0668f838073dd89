/*
 * A background intent service that loads, expands and saves one process-wide playlist, and reports
 * each outcome through local broadcasts. Intents are queued and handled one at a time in
 * onHandleIntent, which dispatches on the action to loadPlaylist, the expand branch or
 * savePlaylist. Results go into the static playlist field and are announced with broadcasts
 * carrying the filename, the playlist id or the status name. Each status change passes through
 * setStatus, which keeps it in a field and also writes it to shared preferences so the static
 * getStatus helpers can read it from other components. Cancel intents are caught in onStartCommand
 * before queuing, so they can stop the loader or expander that is running.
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

public class Audio533515_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance; it is replaced only by setPlaylist, which
   * runs after a successful load or expansion.
   */
  private static Playlist playlist = null;
  private static final String ACTION_BASE = "com.zenririo.aluthsongslk.Audio533515.PlaylistManager.";
  private static final String BROADCAST_ACTION_BASE = ACTION_BASE + "broadcast.";
  private static final String STATE_PREFS_NAME = "com.zenririo.aluthsongslk.Audio533515.PlaylistManager";
  private static final String STATUS = "STATUS";
  private static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
  private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = BROADCAST_ACTION_BASE + "ERROR";
  /**
   * One day: 24 * 60 * 60 * 1000 = 86400000 ms; used when a load intent has no max-age extra.
   */
  private static final long MAX_AGE_MILLISECS = 86400000L;
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio533515_PlaylistManager()
  {
    super("Audio533515_PlaylistManager");
  }

  static void setPlaylist(Playlist newPlaylist)
  {
    playlist = newPlaylist;
  }

  static Playlist getPlaylist()
  {
    return playlist;
  }

  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // The loader is left alone while saving, because savePlaylist puts its saving loader in this
    // same field.
    if (((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))))
    {
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
    {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel is handled here on the calling thread; if it waited in the queue, it would only be
    // seen after the running job had finished.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
      {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null)
      {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still passed on, so it is also queued and later reaches the do-nothing
    // cancel branch of onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String strFilename = intent.getStringExtra(EXTRA_FILENAME);
      // createLoadIntent passes 0, which turns off the staleness check in loadPlaylist.
      final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
      if((strFilename != null) && (!"".equals(strFilename)))
      {
        Playlist loadedPlaylist = loadPlaylist(strFilename, maxAgeMillisecs);
        // Either the service-wide cancel flag or a cancelled loader ends the load as
        // CANCELLED_LOADING with an error broadcast.
        if ((!cancelled) && ((this.loader == null) || (!this.loader.isCancelled())))
        {
          if ((this.expander == null) || (!this.expander.isCancelled()))
          {
            // A null result covers stale, missing and unreadable files; the broadcast carries
            // whatever status loadPlaylist left, such as STALE or NOT_FOUND.
            if (loadedPlaylist != null)
            {
              if (loadedPlaylist != null)
              {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before the broadcast goes out, so a receiver that calls
                // getPlaylist sees the new one.
                setPlaylist(loadedPlaylist);
                broadcastIntent.putExtra(EXTRA_FILENAME, strFilename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
              return;
            }
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, strFilename);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(strFilename, null);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(strFilename, null);
        return;
      }

      // Reached when the filename extra is missing or empty.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(strFilename, null);
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist currentPlaylist = getPlaylist();
      if (currentPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String strPlaylistId = currentPlaylist.id;
      // All four array ids must be supplied; getStringArray throws Resources.NotFoundException for
      // an id that does not exist, and 0 is the default here.
      int intFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int intTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int intDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int intTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String strFilename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes this test, so with the flag set savePlaylist is called with null
      // and answers with ERROR_SAVING and an error broadcast.
      boolean boolSaveAfterExpanding = (!"".equals(strFilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
      Playlist expandedPlaylist = null;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylist.id);
        expandedPlaylist = null;
        return;
      }
      else if (currentPlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                  currentPlaylist.title);
          // Stored in the field before building, so a cancel arriving during addTracks can reach
          // it.
          expander = playlistExpander;
          if (playlistExpander != null)
          {
            String[] arrayOfFiles = resources.getStringArray(intFilesResId);
            String[] arrayOfTitles = resources.getStringArray(intTitlesResId);
            String[] arrayOfDescriptions = resources.getStringArray(intDescriptionsResId);
            String[] arrayOfTrackTypes = resources.getStringArray(intTrackTypesResId);
            playlistExpander.title = currentPlaylist.title;
            playlistExpander.description = currentPlaylist.description;
            playlistExpander.link = currentPlaylist.link;
            playlistExpander.imageUrl = currentPlaylist.imageUrl;
            playlistExpander.origin = currentPlaylist.origin;
            playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
            playlistExpander.episodeClassName = currentPlaylist.episodeClassName;
            // The four arrays are passed as parallel lists of track data, with metadata copied
            // from the current playlist; the result is a new playlist, and the static one stays in
            // place until setPlaylist.
            expandedPlaylist = playlistExpander.addTracks(arrayOfFiles, arrayOfTitles, arrayOfDescriptions, arrayOfTrackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
      }
      // A cancel that arrived during the build throws away its result.
      if (((expander != null) && (expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, strPlaylistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is notified before the static playlist is replaced with the expanded one.
        AudioService.onPlaylistExpanded(currentPlaylist);
        if (expandedPlaylist != null)
        {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          setPlaylist(expandedPlaylist);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }

        // The save emits its own SAVED or error broadcast after the EXPANDED one.
        if (boolSaveAfterExpanding)
        {
          savePlaylist(expandedPlaylist, strFilename);
        }
        return;
      }

      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, strPlaylistId);
      return;
    }

    if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever the static playlist holds at that moment; a null playlist or filename ends
      // in ERROR_SAVING.
      savePlaylist(getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      return;
    }
    if (ACTION_CANCEL.equals(action))
    {
      return;
    }

  }
  /**
   * Returns null for cancelled, failed, stale, missing or unreadable files; the last three also
   * set a matching status, while cancel and failure leave the status at LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist result = null;

    // Kept in the field so onStartCommand and onDestroy can cancel it.
    this.loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      long now;
      long age;
      try
      {
        // The time is taken before reading, so the time spent loading does not add to the age.
        now = System.currentTimeMillis();
        loader.load(this, filename);
        if ((loader.isCancelled()) || (loader.hasFailed()))
        {
          return null;
        }
        // Example: with a max age of 86400000 and a timestamp 90000000 ms before now, age is
        // 90000000 and the playlist is STALE; a timestamp in the future gives a negative age,
        // which is also STALE.
        age = now - this.loader.timestamp;
        // a non-positive maximum age disables the staleness check
        if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
        {
          setStatus(PlaylistStatus.STALE);
          return result;
        }
        result = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(result);
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return result;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return result;
      }
    }
    return result;
  }

  private void savePlaylist(Playlist playlistToSave, String filename)
  {
    if ((playlistToSave == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The saving loader replaces the load loader in the field; onDestroy checks for SAVING so it
    // does not cancel this loader.
    this.loader = new Playlist.PlaylistLoader(playlistToSave);
    if (this.loader == null)
      return;
    try
    {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Field and preferences are updated together, so the status seen inside the service and the one
   * read by other components match.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus(STATUS, newStatus);
  }

  private void saveStatus(String key, PlaylistStatus newStatus)
  {
    SharedPreferences prefs = getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs == null)
    {
      return;
    }
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null)
    {
      return;
    }
    editor.putString(key, newStatus.name());
    // commit writes the change before returning, which blocks only the worker thread here.
    editor.commit();
  }

  /**
   * Returns UNKNOWN when no status has been written; valueOf throws IllegalArgumentException if
   * the stored name is not a PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains(STATUS)))
    {
      String name = prefs.getString(STATUS, status.name());
      status = PlaylistStatus.valueOf(name);
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * These checks read the saved status, so they work without a reference to the running service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING);
  }

  /**
   * A max age of 0 makes loadPlaylist accept a saved playlist whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio533515_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }


  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The current status name is always included; the filename and playlist id are added only when
   * not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  public static String getActionPrefix()
  {
    // Same text as ACTION_BASE; every action and broadcast name in this class starts with it, so
    // receivers can match on the prefix.
    return "com.zenririo.aluthsongslk.Audio533515.PlaylistManager.";
  }
}
