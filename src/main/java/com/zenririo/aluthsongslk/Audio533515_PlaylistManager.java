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
 * IntentService that handles load, expand, save and cancel requests one at a time on its worker
 * thread. It reports results as local broadcasts and persists its status so other components can
 * read it through getStatus.
 */
public class Audio533515_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance. It is replaced only after a successful load or
   * expand, and callers read it after the matching broadcast.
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
   * 86,400,000 ms = 24 hours. This is the default maximum age when a load intent omits the extra.
   */
  private static final long MAX_AGE_MILLISECS = 86400000L;
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand writes them on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio533515_PlaylistManager()
  {
    super("Audio533515_PlaylistManager");
  }

  static void setPlaylist(Playlist paramPlaylist)
  {
    playlist = paramPlaylist;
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

  /**
   * A loader is left alone while status is SAVING, so shutting down does not cancel a save in
   * progress.
   */
  public void onDestroy()
  {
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

  /**
   * Runs on the main thread before the intent is queued, so a cancel reaches work already running.
   * The cancel intent is still queued afterwards, and onHandleIntent ignores it.
   */
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction())))
    {
      // Never reset on this instance, so any load or expand handled later by it reports cancelled.
      this.cancelled = true;
      if (this.loader != null)
      {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null)
      {
        this.expander.cancel();
      }
      // Ends the service, so intents still queued behind the current one are not handled.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String str = paramIntent.getAction();
    if (ACTION_LOAD.equals(str))
    {
      setStatus(PlaylistStatus.LOADING);
      String strFilename = paramIntent.getStringExtra(EXTRA_FILENAME);
      // createLoadIntent passes 0, which turns off the staleness check.
      final long maxAgeMillisecs = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
      if((strFilename != null) && (!"".equals(strFilename)))
      {
        Playlist localPlaylist = loadPlaylist(strFilename, maxAgeMillisecs);
        // A cancel that arrived during loading wins over a loaded playlist and is reported as
        // CANCELLED_LOADING.
        if ((!cancelled) && ((this.loader == null) || (!this.loader.isCancelled())))
        {
          if ((this.expander == null) || (!this.expander.isCancelled()))
          {
            if (localPlaylist != null)
            {
              if (localPlaylist != null)
              {
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is set before the broadcast, so receivers calling
                // getPlaylist see the new one.
                setPlaylist(localPlaylist);
                intent.putExtra(EXTRA_FILENAME, strFilename);
                intent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
                broadcastManager.sendBroadcast(intent);
              }
              return;
            }
            // loadPlaylist has already set the status to STALE, NOT_FOUND or ERROR_LOADING, or
            // left it at LOADING after a cancel or failure. EXTRA_STATUS tells receivers which.
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, this.status.name());
            intent.putExtra(EXTRA_FILENAME, strFilename);
            broadcastManager.sendBroadcast(intent);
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

      // Reached when the filename is null or empty.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(strFilename, null);
      return;
    }
    if (ACTION_EXPAND.equals(str))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist1 = getPlaylist();
      if (localPlaylist1 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String strPlaylistId = localPlaylist1.id;
      // All four string-array resource IDs must be supplied. They default to 0 when absent.
      int intFilesResId = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int intTitlesResId = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int intDescriptionsResId = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int intTrackTypesResId = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String strFilename = paramIntent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
      boolean boolSaveAfterExpanding = (!"".equals(strFilename)) && (paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
      Playlist localPlaylist2 = null;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist1.id);
        localPlaylist2 = null;
        return;
      }
      else if (localPlaylist1 != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The expanded playlist keeps the current playlist's id, name and metadata. Its tracks
          // come from the four parallel arrays.
          Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(localPlaylist1.id,
                  localPlaylist1.title);
          expander = localPlaylistExpander;
          if (localPlaylistExpander != null)
          {
            String[] arrayOfFiles = resources.getStringArray(intFilesResId);
            String[] arrayOfTitles = resources.getStringArray(intTitlesResId);
            String[] arrayOfDescriptions = resources.getStringArray(intDescriptionsResId);
            String[] arrayOfTrackTypes = resources.getStringArray(intTrackTypesResId);
            localPlaylistExpander.title = localPlaylist1.title;
            localPlaylistExpander.description = localPlaylist1.description;
            localPlaylistExpander.link = localPlaylist1.link;
            localPlaylistExpander.imageUrl = localPlaylist1.imageUrl;
            localPlaylist2 = localPlaylistExpander.addTracks(arrayOfFiles, arrayOfTitles, arrayOfDescriptions, arrayOfTrackTypes).build();
          }
          else
          {
            localPlaylist2 = null;
          }
        }
      }
      // Checked after building, so a cancel during expansion discards the built playlist.
      if (((expander != null) && (expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, strPlaylistId);
        return;
      }
      if (localPlaylist2 != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localPlaylist1);
        if (localPlaylist2 != null)
        {
          final Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          setPlaylist(localPlaylist2);
          intent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist2.id);
          broadcastManager.sendBroadcast(intent);
        }

        if (boolSaveAfterExpanding)
        {
          // Runs on the same worker thread after the expanded broadcast. The status moves on from
          // EXPANDED to SAVING, then SAVED or ERROR_SAVING.
          savePlaylist(localPlaylist2, strFilename);
        }
        return;
      }

      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, strPlaylistId);
      return;
    }

    if (ACTION_SAVE.equals(str))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever the shared playlist is when this intent is handled, not when it was sent.
      savePlaylist(getPlaylist(), paramIntent.getStringExtra(EXTRA_FILENAME));
      return;
    }
    if (ACTION_CANCEL.equals(str))
    {
      return;
    }

  }
  /**
   * Returns null when loading is cancelled, fails, finds the file stale or missing, or hits an I/O
   * error. Every case except cancel and failure sets a matching status.
   */
  private Playlist loadPlaylist(String paramString, long maxAgeMillisecs)
  {
    Playlist localPlaylist = null;

    this.loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      long l1;
      long l2;
      try
      {
        // Taken before loading, so the time spent loading does not add to the age.
        l1 = System.currentTimeMillis();
        loader.load(this, paramString);
        if ((loader.isCancelled()) || (loader.hasFailed()))
        {
          return null;
        }
        // Example: saved 25 hours ago gives 90,000,000 ms, which is more than 86,400,000, so the
        // playlist is STALE. A negative age, meaning a timestamp later than now, is also stale.
        l2 = l1 - this.loader.timestamp;
        // a non-positive maximum age disables the staleness check
        if ((maxAgeMillisecs > 0L) && ((l2 < 0L) || (l2 > maxAgeMillisecs)))
        {
          setStatus(PlaylistStatus.STALE);
          return localPlaylist;
        }
        localPlaylist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(localPlaylist);
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
        return localPlaylist;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        return localPlaylist;
      }
    }
    return localPlaylist;
  }

  /**
   * The playlist must be non-null and the filename non-empty. Otherwise ERROR_SAVING is broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces any load loader. onDestroy leaves this one running because the status is SAVING.
    this.loader = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.loader == null)
      return;
    try
    {
      loader.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(paramString);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
  }

  /**
   * Keeps the in-memory and persisted status in step. commit writes synchronously, so getStatus
   * sees the value as soon as this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus(STATUS, paramPlaylistStatus);
  }

  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);
    if (localSharedPreferences == null)
    {
      return;
    }
    SharedPreferences.Editor localEditor = localSharedPreferences.edit();
    if (localEditor == null)
    {
      return;
    }
    localEditor.putString(paramString, paramPlaylistStatus.name());
    localEditor.commit();
  }

  /**
   * Returns UNKNOWN when no status has been stored. valueOf throws on a name that is not a
   * constant, and setStatus only ever stores name().
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains(STATUS)))
    {
      String str = localSharedPreferences.getString(STATUS, localPlaylistStatus.name());
      localPlaylistStatus = PlaylistStatus.valueOf(str);
    }
    return localPlaylistStatus;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) ||
            (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) ||
            (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * A maximum age of 0 disables the staleness check, so any saved playlist loads, whatever its
   * age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio533515_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }


  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Reports the current status, so setStatus must run first. The filename and id extras are added
   * only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_STATUS, status.name());
    if (paramString1 != null)
      localIntent.putExtra(EXTRA_FILENAME, paramString1);
    if (paramString2 != null)
      localIntent.putExtra(EXTRA_PLAYLIST_ID, paramString2);
    broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Must match ACTION_BASE, which all action and broadcast names start with.
   */
  public static String getActionPrefix()
  {
    return "com.zenririo.aluthsongslk.Audio533515.PlaylistManager.";
  }
}
