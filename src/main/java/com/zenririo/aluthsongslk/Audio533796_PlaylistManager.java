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
 * Loads, expands and saves playlists on the service's worker thread and
 * reports the outcome through local broadcasts.
 *
 * The status of the last operation is also kept in the shared preferences,
 * so that other components can look it up.
 */
public class Audio533796_PlaylistManager extends IntentService {

  /**
   * The playlist currently in use.  It is replaced whenever a playlist has
   * been loaded or expanded.
   */
  private static Playlist currentPlaylist;

  /** Reads and writes playlist files. */
  private volatile Playlist.PlaylistLoader loader;

  /** Expands the current playlist with songs taken from resource arrays. */
  private volatile Playlist.PlaylistExpander expander;

  /** Manager for local broadcasts to other app components. */
  private LocalBroadcastManager broadcastManager;

  /**
   * Status of the last operation, or of the one in progress.  It is also
   * stored in the shared preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set once a CANCEL action has been received.  Load and expand results are
   * not used after that.
   */
  private volatile boolean cancelled;

  /**
   * Creates the PlaylistManager object.
   */
  public Audio533796_PlaylistManager() {
    // The name is given to the worker thread on which onHandleIntent runs one request at a time.
    super("Audio533796_PlaylistManager");
  }

  /**
   * Sets the playlist for the PlaylistManager to use.
   *
   * @param playlist to use
   */
  static void setCurrentPlaylist(Playlist playlist) {
    // Static, so the playlist outlives this service instance and is shared with any code that
    // calls the getter.
    currentPlaylist = playlist;
  }

  /**
   * Gets the playlist currently in use.
   *
   * @return the current playlist, if any
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Initializes the broadcast manager.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any request is delivered, so every broadcast below can rely on this
    // manager being set.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Cancels a loader that is still busy (unless saving) and an expander that is still busy.
   */
  @Override
  public void onDestroy() {
    // While a save is in progress, the loader's state is left alone so the file write can finish.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    } 
    super.onDestroy();
  }

  /**
   * Handles a CANCEL action at once, before it reaches the worker thread.
   *
   * @param intent note that only the action is checked, and only on cancel
   * @param flags additional information about the request
   * @param startId unique id representing this request
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread, while onHandleIntent waits on the worker thread.
    // Handling CANCEL here lets it reach a load or expansion that is already running. That is why
    // the shared fields are volatile.
    if (intent != null && "com.zenririo.aluthsongslk.Audio533796.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
	expander.cancel();
      }
      // Without a start id, stopSelf stops the service even when other requests have been started.
      stopSelf();
    }
    // The CANCEL intent is still queued. onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Performs the LOAD, EXPAND and SAVE actions.
   *
   * @param intent the Intent that was sent to startService
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.action.LOAD".equals(action)) {
	setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
        // If the extra is missing, the age limit is 86,400,000 ms, which is 24 hours.
        // createLoadIntent always passes 0, which turns the age check off.
        final long maxAgeMillisecs = intent.getLongExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	// Null and empty names fail before any loader is created.
	if (filename == null || "".equals(filename)) {
	  setStatus(PlaylistStatus.ERROR_LOADING);
	  broadcastError(filename, null);
	} else {
	  Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	  // Any of the three cancel signals drops the result. The cancelled flag is only ever set to
	  // true, so every later LOAD in this instance reports CANCELLED_LOADING.
	  if (!cancelled && (loader == null || !loader.isCancelled()) && 
	    (expander == null || !expander.isCancelled())) {
	    if (playlist != null) {
	      // announce playlist is loaded
	      final Intent outIntent = new Intent();
	      outIntent.setAction("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.broadcast.PLAYLIST_LOADED");
	      outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	      // The current playlist changes only on a successful, uncancelled load.
	      currentPlaylist = playlist;
	      outIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
	      outIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	      broadcastManager.sendBroadcast(outIntent);
	    } else {
	      final Intent outIntent = new Intent();
	      outIntent.setAction("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	      outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	      // The status here is whatever loadPlaylist recorded, for example NOT_FOUND or STALE.
	      outIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", status.name());
	      outIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
	      broadcastManager.sendBroadcast(outIntent);
	    }
	  } else {
	    setStatus(PlaylistStatus.CANCELLED_LOADING);
	    broadcastError(filename, null);
	  }
	}
      } else if ("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.action.EXPAND".equals(action)) {
	setStatus(PlaylistStatus.EXPANDING);
	// A local copy keeps this operation on one playlist even if setCurrentPlaylist is called
	// meanwhile.
	final Playlist current = currentPlaylist;
	if (current == null) {
	  setStatus(PlaylistStatus.ERROR_EXPANDING);
	  broadcastError(null, null);
	} else {
	  final String playlistId = current.id;
          final int filesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	  final String savePlaylistAfterExpanding = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
	  // A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING.
	  final boolean saveAfterExpanding = !"".equals(savePlaylistAfterExpanding) && 
            intent.getBooleanExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	  Playlist playlist = null;
	  if (cancelled) {
	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    broadcastError(null, current.id);
	    return;
	  } else {
	    if (current != null) {
              final Resources resources = getResources();
              if (resources != null) {
                String[] files = null;
                String[] titles = null;
                String[] songDescriptions = null;
                String[] trackTypes = null;
                // The expander is kept in the field so onStartCommand and onDestroy can cancel it
                // during expand().
                expander = new Playlist.PlaylistExpander(current.id, current.title);
                if (expander != null) {
                  files = resources.getStringArray(filesResId);
                  titles = resources.getStringArray(titlesResId);
                  songDescriptions = resources.getStringArray(descriptionsResId);
                  trackTypes = resources.getStringArray(trackTypesResId);
                  expander.description = current.description;
                  expander.category = current.category;
                  expander.author = current.author;
                  expander.imageUrl = current.imageUrl;
                  expander.origin = current.origin;
                  expander.ownerClassName = current.ownerClassName;
                  expander.episodeClassName = current.episodeClassName;
                  playlist = expander.addTracks(files, titles, songDescriptions, trackTypes).build();
                }
              }
	    }
	  }
	  // A cancel that arrives during expansion discards the result, even when a playlist was
	  // produced.
	  if (expander != null && expander.isCancelled()) {
	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    broadcastError(null, playlistId);
	  } else {
	    if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // hand the playlist that was expanded to the AudioService
	      AudioService.onPlaylistExpanded(current);
	      if (playlist != null) {
		// announce playlist is expanded
		final Intent outIntent = new Intent();
		outIntent.setAction("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is replaced before the broadcast, so receivers calling getCurrentPlaylist
		// see the expanded one.
		currentPlaylist = playlist;
		outIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(outIntent);
	      }
	      if (saveAfterExpanding) { // save playlist after expanding
		// The save runs after the EXPANDED broadcast. The status then moves on to SAVING, and then
		// to SAVED or ERROR_SAVING.
		savePlaylist(playlist, savePlaylistAfterExpanding);
	      }
	    } else {
	      setStatus(PlaylistStatus.ERROR_EXPANDING);
	      broadcastError(null, playlistId);
	    }
	  }
	}
      } else if ("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.action.SAVE".equals(action)) {
	setStatus(PlaylistStatus.SAVING);
	String filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
        // This saves whatever is current at this moment. With no current playlist, the result is
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if ("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      } 
    }
  }

  /**
   * Loads a playlist file.
   *
   * @param filename name of playlist file
   * @param maxAgeMillisecs maximum age of the file, or 0 for no limit
   * @return playlist loaded, or null
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    // The loader is stored in the field so that a cancel from the main thread can reach it during
    // load().
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so the time spent loading does not add to the file's
        // age.
        final long currentTimeMillisecs = System.currentTimeMillis();
	loader.load(this, filename);
	if (!loader.isCancelled() && !loader.hasFailed()) {
          // Example: now = 1,000,000 and timestamp = 900,000 give a delta of 100,000 ms. That is
          // within a limit of 86,400,000, so the file is fresh.
          final long deltaTimeMillisecs = currentTimeMillisecs - loader.timestamp;
          // A limit of 0 or less skips the check. A negative delta means the timestamp lies in the
          // future, which also counts as stale.
          if (maxAgeMillisecs > 0L && (deltaTimeMillisecs < 0 || deltaTimeMillisecs > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // hand the loaded playlist to the AudioService
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
	setStatus(PlaylistStatus.NOT_FOUND);
      } catch(IOException e) {
        e.printStackTrace();
	setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Saves a playlist file.
   *
   * @param playlist to save
   * @param filename name of playlist file
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The field now holds the saving loader. onDestroy sees the SAVING status and does not
      // cancel it.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
	return;
      }
      try {
	loader.save(this, filename);
	setStatus(PlaylistStatus.SAVED);
	broadcastSaved(filename);
      } catch(IOException e) {
	e.printStackTrace();
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
      }
    }
  }

  /**
   * Tracks how the last operation ended.
   *
   * @param newStatus status to keep and store
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // Every change is persisted, so components without a reference to the service can read it
    // through getStatus.
    saveStatus("STATUS", newStatus);
  }

  /**
   * Saves a single PlaylistStatus to Preferences.
   *
   * @param key preference key
   * @param value status to store under the key
   */
  private void saveStatus(String key, PlaylistStatus value) {
    final SharedPreferences preferences = getSharedPreferences("com.zenririo.aluthsongslk.Audio533796.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously. This is acceptable here because it runs on the worker
        // thread.
        editor.commit();
      }
    }
  }

  /**
   * Peeks at the Preferences to find out the last PlaylistStatus.
   *
   * @return last PlaylistStatus
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = context.getSharedPreferences("com.zenririo.aluthsongslk.Audio533796.PlaylistManager", Context.MODE_PRIVATE);
    // With no stored value, the result is UNKNOWN.
    if (preferences != null && preferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", 
        PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Indicates whether the playlist manager is expanding a playlist.
   *
   * @return true if currently expanding
   */
  static boolean isExpanding(ContextWrapper context) {
    // This reads the persisted status, not the instance field, so it can be called without a
    // running service.
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Indicates whether a playlist is currently being loaded or expanded.
   *
   * @return true if currently loading or expanding a playlist
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Determines whether playlists are being saved or expanded.
   *
   * @return whether playlists are being saved or expanded
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Creates an Intent that starts a LOAD operation for the PlaylistManager.
   * The maximum age is 0, so the file's age is not checked.
   *
   * @param context in which to create the Intent
   * @param filename of playlist to be loaded
   * @return Intent representing this operation
   */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.action.LOAD", null, context, Audio533796_PlaylistManager.class);
    intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Broadcasts a SAVED notification.
   *
   * @param filename that was saved
   */
  private void broadcastSaved(String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts an ERROR notification carrying the current status.
   *
   * @param filename to load or save, or null
   * @param playlistId to expand, or null
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent intent = new Intent();
    intent.setAction("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name tells receivers which operation failed and why.
    intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Gets the prefix of this service's action names.
   *
   * @return prefix
   */
  public static String getActionPrefix() {
    // Every action name above starts with this prefix.
    return "com.zenririo.aluthsongslk.Audio533796.PlaylistManager.";
  }
}
