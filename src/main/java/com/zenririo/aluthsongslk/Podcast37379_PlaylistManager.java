/*
 * An IntentService that loads, expands and saves one shared Playlist on its worker thread and
 * reports each outcome through local broadcasts. Clients send LOAD, EXPAND, SAVE or CANCEL
 * intents, and onHandleIntent dispatches on the action. CANCEL is handled earlier, on the main
 * thread in onStartCommand, so it can reach work already running. EXPAND and SAVE act on the
 * static currentPlaylist, which LOAD or setCurrentPlaylist fills; without it EXPAND reports
 * ERROR_EXPANDING and SAVE reports ERROR_SAVING. Every step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, and the static query methods read that stored status.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast37379_PlaylistManager extends IntentService {
  /**
   * Use a single currentPlaylist instance for all updates:
   */
  private static Playlist currentPlaylist = null;
  /**
   * Static, so it outlives any one service instance; LOAD sets it and a successful EXPAND replaces
   * it with the expanded playlist.
   */
  static void setCurrentPlaylist(Playlist cp) {currentPlaylist = cp;}
  static Playlist getCurrentPlaylist() {return currentPlaylist;}

  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
   * on the main thread. store holds the loader of the most recent load or save.
   */
  private volatile Playlist.PlaylistLoader store;
  private volatile Playlist.PlaylistExpander builder;
  /**
   * Set only by CANCEL and never cleared, so every later request handled by this instance sees it
   * as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last setStatus call; error broadcasts report its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager localBroadcastManager;

  public Podcast37379_PlaylistManager() {
    super("Podcast37379_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish, while an unfinished load is cancelled by setting its
    // state directly.
    if(status != PlaylistStatus.SAVING &&
        store != null && (store.isPending() || store.isRunning())) {
      // Cancel a store operation that is still in progress
      store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if(builder != null && (builder.isPending() || builder.isRunning())) {
      builder.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // Runs on the main thread before the intent is queued, so cancellation reaches running work at
    // once. The CANCEL intent is still passed to super and queued, and onHandleIntent then ignores
    // it.
    if(intent != null) {
      String action = intent.getAction();
      if(ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if(store != null) {
          store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(builder != null) {
          builder.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The IntentService calls this method from the default worker thread with
   * the intent that started the service. When this method returns, IntentService
   * stops the service, as appropriate.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      Playlist playlist;
      String filename,playlistId;
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default maximum age is one day (24 × 60 × 60 × 1000 = 86400000 ms). createLoadIntent
        // passes 0, which turns the age check off.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation may come from the flag, the loader state or the expander state, and any
          // one of them leads to CANCELLED_LOADING.
          if(!cancelled && (store == null || !store.isCancelled()) &&
                 (builder == null || !builder.isCancelled())) {
            if(playlist != null) {
              Intent bi = new Intent();
              bi.setAction(BROADCAST_PLAYLIST_LOADED);
              bi.addCategory(Intent.CATEGORY_DEFAULT);
              // Create first instance of shared playlist...
              currentPlaylist = playlist;
              bi.putExtra(EXTRA_FILENAME, filename);
              bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              localBroadcastManager.sendBroadcast(bi);
            } else {
              // A null result without cancellation means loadPlaylist left STALE, NOT_FOUND,
              // ERROR_LOADING or, if the loader failed without throwing, LOADING; the status extra
              // tells receivers which.
              Intent bi = new Intent();
              bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              bi.addCategory(Intent.CATEGORY_DEFAULT);
              bi.putExtra(EXTRA_STATUS, status.name());
              bi.putExtra(EXTRA_FILENAME, filename);
              localBroadcastManager.sendBroadcast(bi);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          // Reached when the filename extra is missing or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        playlist = currentPlaylist;
        if(playlist != null) {
          playlistId = playlist.id;
          // Look for custom resources...
          int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // Only an empty filename stops the save flag from being read. A null filename still
          // reads it, and savePlaylist then rejects the null name with ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          Playlist expanded = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
              // The expander takes id and title from the loaded playlist, and the metadata fields
              // are copied below before the tracks are added.
              builder = new Playlist.PlaylistExpander(
                  playlist.id, playlist.title);
              if(builder != null) {
                String[] files = res.getStringArray(filesId);
                String[] titles = res.getStringArray(titlesId);
                String[] descriptions = res.getStringArray(descriptionsId);
                String[] trackTypes = res.getStringArray(trackTypesId);
                builder.category = playlist.category;
                builder.author = playlist.author;
                builder.imageUrl   = playlist.imageUrl;
                builder.origin = playlist.origin;
                builder.ownerClassName = playlist.ownerClassName;
                builder.episodeClassName = playlist.episodeClassName;
                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // The expander can be cancelled from the main thread during build, so this is checked
          // before any success handling.
          if(builder != null && builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Hand the playlist to AudioService:
            AudioService.onPlaylistExpanded(playlist);
            if(expanded != null) {
              Intent bi = new Intent();
              bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
              bi.addCategory(Intent.CATEGORY_DEFAULT);
              // Replace the shared playlist with the expanded one:
              currentPlaylist = expanded;
              bi.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              localBroadcastManager.sendBroadcast(bi);
            }
            // The save runs after the EXPANDED broadcast, so receivers get EXPANDED and then
            // either SAVED or ERROR.
            if (saveAfterExpanding) {
                savePlaylist(expanded, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Writes whatever currentPlaylist holds; when it is null, savePlaylist reports
        // ERROR_SAVING.
        playlist = currentPlaylist;
        filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // processed in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only when the stored copy is young enough; every other outcome returns null
   * and leaves the reason in status. Example: with maxAgeMillis 86400000 and a timestamp two days
   * old, millisSinceCache is 172800000, which exceeds the limit, so the result is STALE and null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    store = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if(store != null) {
      try {
        // Taken before the load, so time spent loading does not count toward the age.
        long nowMillis = System.currentTimeMillis();
        store.load(this, filename);
        if(!store.isCancelled() && !store.hasFailed()) {
          long millisSinceCache = nowMillis - store.timestamp;
          if (maxAgeMillis > 0 &&
              (millisSinceCache < 0 || millisSinceCache > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = store.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch(FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Wraps the playlist in a new loader and writes it. Success sets SAVED and broadcasts; null or
   * empty input or an IOException falls through to ERROR_SAVING. The SAVING status keeps onDestroy
   * from cancelling this loader.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if(playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      store = new Playlist.PlaylistLoader(playlist);
      if(store == null) {
        return;
      }
      try {
        store.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void putStatusPref(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences("com.zenririo.aluthsongslk.Podcast37379.PlaylistManager",
        MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor e = prefs.edit();
      if (e != null) {
        e.putString(key, status.name());
        // commit writes synchronously, so a getStatus call made right after sees the new value.
        e.commit();
      }
    }
  }
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatusPref("STATUS", status);
  }

  /**
   * Reads the persisted status, so other components can query it with just a context. It returns
   * UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.zenririo.aluthsongslk.Podcast37379.PlaylistManager",
        MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return ret;
  }
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  /**
   * True while a load or expansion is the last recorded step.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  /**
   * True while a save or expansion is the last recorded step.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Helper method to build a Load Intent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // An explicit intent aimed at this service; the zero max age means the loaded copy is never
    // treated as stale.
    Intent ret = new Intent(ACTION_LOAD, null,
        context, Podcast37379_PlaylistManager.class);
    ret.putExtra(EXTRA_FILENAME, filename);
    ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
    return ret;
  }

  private void broadcastSaved(String filename) {
    Intent bi = new Intent();
    bi.setAction(BROADCAST_PLAYLIST_SAVED);
    bi.addCategory(Intent.CATEGORY_DEFAULT);
    bi.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(bi);
  }

  /**
   * Always carries the current status name; the filename and playlist id are added only when
   * non-null, so receivers must allow for either being absent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent bi = new Intent();
    bi.setAction(BROADCAST_ERROR);
    bi.addCategory(Intent.CATEGORY_DEFAULT);
    bi.putExtra(EXTRA_STATUS, status.name());
    if(filename != null) {
      bi.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistId != null) {
      bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(bi);
  }

  /**
   * This prefix begins every ACTION_ and BROADCAST_ name below; the EXTRA_ keys use a shorter
   * prefix that lacks the Podcast37379 segment.
   */
  public static String getActionPrefix() {
    return "com.zenririo.aluthsongslk.Podcast37379.PlaylistManager.";
  }
  public static final String ACTION_LOAD = "com.zenririo.aluthsongslk.Podcast37379.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.zenririo.aluthsongslk.Podcast37379.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.zenririo.aluthsongslk.Podcast37379.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.zenririo.aluthsongslk.Podcast37379.PlaylistManager.action.CANCEL";
  public static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
  public static final String BROADCAST_ERROR = "com.zenririo.aluthsongslk.Podcast37379.PlaylistManager.broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.zenririo.aluthsongslk.Podcast37379.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenririo.aluthsongslk.Podcast37379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zenririo.aluthsongslk.Podcast37379.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.zenririo.aluthsongslk.Podcast37379.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Extra keys shared by the request intents and the broadcasts; EXTRA_FILENAME and
   * EXTRA_PLAYLIST_ID appear in both.
   */
  public static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
