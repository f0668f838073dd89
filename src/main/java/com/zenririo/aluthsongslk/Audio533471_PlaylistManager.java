/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent picks a path from the intent
 * action. Load reads a file through a PlaylistLoader and checks its age. Expand builds a larger
 * playlist from four string-array resources with a PlaylistExpander. Save writes a playlist
 * through a PlaylistLoader that wraps it. Load and expand store their result in the static
 * currentPlaylist, which save and expand read back. Every status change is stored in shared
 * preferences for the static getters, and a cancel action arriving on the main thread flags the
 * running loader or expander.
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
 * An [[IntentService]] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio533471_PlaylistManager extends IntentService   {
  /**
   * Set on the worker thread and read from the main thread by onStartCommand and onDestroy, hence
   * volatile; during a save it holds the loader wrapping the playlist being written.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel request on the main thread and checked by the worker between the steps of load
   * and expand.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcastManager;

  /**
   * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its name,
   * while the persisted copy serves getStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio533471_PlaylistManager() {
    super("Audio533471_PlaylistManager");
  }

  /**
   * Static, so callers outside the service can read it and it outlives a service instance;
   * replaced after each successful load or expand, before that broadcast goes out.
   */
  private static Playlist currentPlaylist;

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy () {
    // The save path reuses the loader field, so a running save is left alone here while a load in
    // progress is marked cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Process the action in the "intent" passed to "startService()"
    if (intent != null) {
      final String action = intent.getAction();
      // This runs on the main thread, so it can reach a loader or expander the worker is still
      // using; the intent is still queued by super.onStartCommand but matches no branch in
      // onHandleIntent.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent originalIntent) {
    if (originalIntent != null) {
      final String action = originalIntent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = originalIntent.getStringExtra(EXTRA_FILENAME);
        // The default is 24 * 3600 * 1000 = 86,400,000 ms, one day; createLoadIntent sends 0
        // instead, which turns the age check off.
        long maxAgeMillis = originalIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation wins over any result; the expander check also catches a cancel that reached
        // an expander from an earlier request.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }  else if (playlist == null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
          broadcastManager.sendBroadcast(broadcastIntent);
          return;
        }

        if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;
        Playlist expandedPlaylist = null;
        // A missing extra gives id 0, so callers must supply all four array ids; the four arrays
        // are passed side by side to addTracks.
        int filesResId = originalIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = originalIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descsResId = originalIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = originalIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String fileName = originalIntent.getStringExtra(EXTRA_FILENAME);
        // A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(fileName) && originalIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist == null)
          expandedPlaylist = null;
        else {
          Resources res = getResources();
          if (res == null)
            expandedPlaylist = null;
          else {
            // Stored in the field before building, so a cancel on the main thread can reach it
            // while addTracks runs.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander == null)
              expandedPlaylist = null;
            else {
              expander.title = playlist.title;
              expander.description = playlist.description;
              expander.imageUrl = playlist.imageUrl;
              expander.origin = playlist.origin;
              expander.ownerClassName = playlist.ownerClassName;
              expander.episodeClassName = playlist.episodeClassName;
              expandedPlaylist = expander.addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                      res.getStringArray(descsResId), res.getStringArray(trackTypesResId))
                  .build();
            }
          }
        }

        // Checked after build because a cancel may arrive while tracks are being added.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (expandedPlaylist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Replaced before sending, so receivers that call getCurrentPlaylist see the expanded
          // playlist.
          currentPlaylist = expandedPlaylist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, fileName);

      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String fileName = originalIntent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist the last load or expand left; if that is null the result is
        // ERROR_SAVING.
        savePlaylist(playlist, fileName);

      }
    }
  }

  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
      return null;
    try {
      // Captured before the load, so the age is measured from when the request started.
      long now = System.currentTimeMillis();
      loader.load(this, fileName);
      // If the loader ends cancelled or failed, nothing is built and status is left unchanged.
      if (!loader.isCancelled() && !loader.hasFailed()) {
        // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age is
        // 90,000,000, the status becomes STALE and no playlist is built.
        long age = now - loader.timestamp;
        // if age < 0 then the file's modified time exceeds "now" (perhaps the system clock changed), so
        // we have to assume the file is stale
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
          setStatus(PlaylistStatus.STALE);
        else {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      }
    } catch (FileNotFoundException e) {
      // A missing file gets its own status, apart from other I/O errors, so receivers of the
      // not-loaded broadcast can tell the two apart.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Every failure (a null playlist, a null or empty file name, or an IOException) falls through to
   * the error status and broadcast; only success returns early.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus status_) {
    status = status_;
    // Written through to shared preferences on every change, so getStatus in other components sees
    // it.
    writeStatus(PROPERTY_STATUS, status_);
  }

  private static final String prefsName;
  private static final String PROPERTY_STATUS = "STATUS";

  private void writeStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the stored status is already current when the caller
        // sends its broadcast.
        editor.commit();
      }
    }
  }

  /**
   * Reads the persisted status, which outlives the service instance; with no stored value the
   * result is UNKNOWN, and a stored name that is not a PlaylistStatus constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PROPERTY_STATUS))
      status = PlaylistStatus.valueOf(prefs.getString(PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  // Builds a load request for the given file; a max age of 0 never treats the file as stale.
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio533471_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  private static final String ID_PARAM_VALUE = "533471";

  private static final String PACKAGE_NAME = "com.zenririo.aluthsongslk";

  /**
   * This gives "com.zenririo.aluthsongslk.Audio533471.PlaylistManager."; actions must match it
   * exactly.
   */
  private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio" + ID_PARAM_VALUE +
      ".PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


  /**
   * Extra keys leave out the Audio id, giving for example
   * com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME, unlike the action names.
   */
  public static final String EXTRA_FILENAME = PACKAGE_NAME +
      ".PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME +
      ".PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME +
      ".PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = PACKAGE_NAME +
      ".PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME +
      ".PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME +
      ".PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME +
      ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME +
      ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME +
      ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";



  /**
   * Broadcast actions build on the action prefix, so their names end in PlaylistManager.broadcast.
   * followed by the event, such as ERROR.
   */
  public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

  public static final String BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_LOADED =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED =
      BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR =
      BROADCAST_ACTION_PREFIX + "ERROR";

  private void broadcastSaved(String fileName) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Carries the current status name, so receivers learn which operation failed and how; file name
   * and playlist id are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static {
    // Yields com.zenririo.aluthsongslk.Audio533471.PlaylistManager, the shared-preferences file
    // used by both writeStatus and getStatus.
    prefsName = PACKAGE_NAME + "." + "Audio" + ID_PARAM_VALUE + "." + "PlaylistManager";
  }
}
