/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while CANCEL requests are handled at once on the main thread through onStartCommand. A LOAD
 * reads a playlist file and keeps it only if it is fresh enough, an EXPAND builds a full track
 * list from four string-array resources, and a SAVE writes the current playlist back to a file.
 * The static current playlist links these steps: LOAD and EXPAND replace it, and SAVE and EXPAND
 * read it. Every step records its status both in a field and in private SharedPreferences, so
 * other components can query it through the static helpers. Results go out as local broadcasts.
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

// ---
public class Audio533362_PlaylistManager extends IntentService {
  
  /**
   * Static, so it outlives each service instance and is shared with any caller of the static
   * accessors.
   */
  private static Playlist       currentPlaylist;
  /**
   * Volatile because both the main thread (onDestroy) and the worker thread (setStatus) read it.
   */
  private volatile PlaylistStatus      status        = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set on the worker thread but cancelled from the main thread in onStartCommand and onDestroy,
   * so it is volatile to keep the swap visible across threads.
   */
  private volatile Playlist.PlaylistLoader      playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Once set by CANCEL, it stays true for the life of this service instance, so any later LOAD or
   * EXPAND queued on the same instance reports a cancellation.
   */
  private volatile boolean             cancelled;
  
  // ---
  public Audio533362_PlaylistManager() {
    super("Audio533362_PlaylistManager");
  } // Audio533362_PlaylistManager
  
  // ---
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  } // setCurrentPlaylist
  
  // ---
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  } // getCurrentPlaylist
  
  // ---
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  } // onCreate
  
  // ---
  @Override
  public void onDestroy() {
    // A loader in use while the status is SAVING is left alone, so that destroying the service
    // does not mark an in-progress save as cancelled.
    if ( (this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) ) {
      this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    } // if
    
    if ( (this.playlistExpander != null) && (this.playlistExpander.isRunning() || this.playlistExpander.isPending() ) ) {
      this.playlistExpander.cancel();
    } // if
    
    super.onDestroy();
  } // onDestroy
  
  // ---
  @Override
  public int onStartCommand (Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued. Handling CANCEL here
    // lets it reach a loader or expander that is busy on the worker thread, instead of waiting in
    // the queue behind it.
    if (intent != null) {
      final String action = intent.getAction();
      
      if ((Audio533362_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
        this.cancelled = true;
        if (this.playlistLoader != null) {
          this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        } // if
        if (this.playlistExpander != null) {
          this.playlistExpander.cancel();
        } // if
        stopSelf();
      } // if
    } // if
    
    // CANCEL intents are still queued here and later reach the empty CANCEL branch in
    // onHandleIntent.
    return super.onStartCommand (intent, flags, startId);
  } // onStartCommand
  
  // ---
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      
      if ((Audio533362_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);
        final String playlistFilename = intent.getStringExtra(Audio533362_PlaylistManager.getExtraPrefix() + "extra.FILENAME");
        
        // The fallback of 86400000 ms is 24 hours (24 × 60 × 60 × 1000). Any value of zero or less
        // turns the age check in loadPlaylist off.
        final long maxAgeMilliSecs = intent.getLongExtra(Audio533362_PlaylistManager.getExtraPrefix() + "extra.MAX_AGE_MILLISECS", 86400000L);
        if ( (playlistFilename == null) || "".equals(playlistFilename) ) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
          return;
        } // if

        final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
        // Cancellation is checked before the null result, so a cancelled load is reported as an
        // ERROR broadcast with CANCELLED_LOADING rather than as PLAYLIST_NOT_LOADED.
        if (this.cancelled || ( (this.playlistLoader != null) && this.playlistLoader.isCancelled() ) || ( (this.playlistExpander != null) && this.playlistExpander.isCancelled() ) ) {
          this.setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(playlistFilename, null);
        } // if
        else if (playlist == null) {
          final Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(Audio533362_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra(Audio533362_PlaylistManager.getExtraPrefix() + "extra.STATUS", this.status.name());
          notLoadedIntent.putExtra(Audio533362_PlaylistManager.getExtraPrefix() + "extra.FILENAME", playlistFilename);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
        } // else-if
        else if (playlist != null) {
          final Intent loadedIntent = new Intent();
          loadedIntent.setAction(Audio533362_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The playlist is published before the broadcast is sent, so receivers can already read
          // it through getCurrentPlaylist.
          currentPlaylist = playlist;
          loadedIntent.putExtra(Audio533362_PlaylistManager.getExtraPrefix() + "extra.FILENAME", playlistFilename);
          loadedIntent.putExtra(Audio533362_PlaylistManager.getExtraPrefix() + "extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        } // else-if
      } // if
      else if ((Audio533362_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        
        final Playlist playlist = currentPlaylist;
        String playlistId = null;
        if (playlist != null) {
          playlistId = playlist.id;
          
          // Each of these ids must name a string array resource. The arrays are handed to
          // addTracks together.
          final int filesResourceId  = intent.getIntExtra(Audio533362_PlaylistManager.getExtraPrefix() + "extra.FILES_RES_ID"       , 0);
          final int titlesResourceId = intent.getIntExtra(Audio533362_PlaylistManager.getExtraPrefix() + "extra.TITLES_RES_ID"      , 0);
          final int descsResourceId  = intent.getIntExtra(Audio533362_PlaylistManager.getExtraPrefix() + "extra.DESCRIPTIONS_RES_ID", 0);
          final int typesResourceId  = intent.getIntExtra(Audio533362_PlaylistManager.getExtraPrefix() + "extra.TRACK_TYPES_RES_ID" , 0);
          final String playlistFilename = intent.getStringExtra(Audio533362_PlaylistManager.getExtraPrefix() + "extra.FILENAME");
          // A null filename passes the empty-string test, so with SAVE_AFTER_EXPANDING true the
          // expansion still succeeds, and savePlaylist then reports ERROR_SAVING for the missing
          // name.
          final boolean savePlaylist = !"".equals(playlistFilename) && intent.getBooleanExtra(Audio533362_PlaylistManager.getExtraPrefix() + "extra.SAVE_AFTER_EXPANDING", false);

          final Playlist expandedPlaylist;
          if (this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expandedPlaylist = null;
            return;
          } // if
          else {
            final Resources resources = (playlist != null) ? getResources() : null;
            if (resources != null) {
              this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

              if (this.playlistExpander != null) {
                final String[] filePaths   = resources.getStringArray(filesResourceId);
                final String[] trackTitles = resources.getStringArray(titlesResourceId);
                final String[] trackDescs  = resources.getStringArray(descsResourceId);
                final String[] trackTypes  = resources.getStringArray(typesResourceId);
                
                // The expander is given only the id and title in its constructor. These copies
                // carry the remaining metadata over to the built playlist.
                this.playlistExpander.description = playlist.description;
                this.playlistExpander.link        = playlist.link;
                this.playlistExpander.origin      = playlist.origin;
                this.playlistExpander.ownerClassName = playlist.ownerClassName;
                this.playlistExpander.episodeClassName = playlist.episodeClassName;
                expandedPlaylist = this.playlistExpander.addTracks(filePaths, trackTitles, trackDescs, trackTypes).build();
              } // if
              else {
                expandedPlaylist = null;
              } // else
            } // if
            else {
              expandedPlaylist = null;
            } // else
          } // else

          // A CANCEL that arrives while addTracks or build is running is caught here, after the
          // build returns.
          if ( (this.playlistExpander != null) && this.playlistExpander.isCancelled() ) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } // if
          else if (expandedPlaylist != null) {
            this.setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            
            if (expandedPlaylist != null) {
              final Intent expandedIntent = new Intent();
              expandedIntent.setAction(Audio533362_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              
              // The expanded playlist replaces the loaded one before the broadcast is sent, so a
              // later SAVE without a new LOAD writes the expanded version.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra(Audio533362_PlaylistManager.getExtraPrefix() + "extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            } // if
            
            if (savePlaylist) {
              this.savePlaylist(expandedPlaylist, playlistFilename); 
            } // if
          } // else-if
          else {
            // Something went wrong, unable to expand playlist ...
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } // else
        } // if
        else {
          // EXPAND needs an earlier successful LOAD or setCurrentPlaylist call. Without one, the
          // error broadcast carries neither a filename nor an id.
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } // else
      } // else-if
      else if ((Audio533362_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
        this.setStatus(PlaylistStatus.SAVING);
        final String playlistFilename = intent.getStringExtra(Audio533362_PlaylistManager.getExtraPrefix() + "extra.FILENAME");
        this.savePlaylist(currentPlaylist, playlistFilename);
      } // else-if
      else if ((Audio533362_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
        // This case is processed in onStartCommand() ...
      } // else-if
    } // if
  } // onHandleIntent
  
  // ---
  private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMilliSecs) {
    Playlist playlist = null;
    
    this.playlistLoader = new Playlist.PlaylistLoader();
    if (this.playlistLoader != null) {
      try {
        // The time is taken before load(), so the time spent reading the file is not counted in
        // the playlist's age.
        final long nowMillis = System.currentTimeMillis();
        this.playlistLoader.load(this, playlistFilename);
        
        // Parses only when the loader is neither cancelled nor failed. Otherwise null is returned
        // and status stays LOADING.
        if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
          // With a max age of 86400000 and timestamp 90000000 ms ago, the delta exceeds the
          // limit and the result is STALE. A negative delta is also STALE unless the age check is
          // off.
          final long deltaMillis = nowMillis - this.playlistLoader.timestamp;
          if ( (maxAgeMilliSecs <= 0) || ( (deltaMillis >= 0L) && (deltaMillis <= maxAgeMilliSecs) ) ) {
            // The status turns FRESH only after getPlaylist returns. If it throws, the status
            // stays LOADING.
            playlist = this.playlistLoader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } // if
          else {
            this.setStatus(PlaylistStatus.STALE);
          } // else
        } // if
      } // try
      catch (FileNotFoundException fnfe) {
        // A missing file is reported apart from other I/O failures, and only as a status, because
        // the caller turns a null result into PLAYLIST_NOT_LOADED.
        this.setStatus(PlaylistStatus.NOT_FOUND);
      } // catch
      catch (IOException ioe) {
        ioe.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      } // catch
    } // if

    return playlist;
  } // loadPlaylist
  
  // ---
  private void savePlaylist(final Playlist playlist, final String playlistFilename) {
    if ( (playlist == null) || (playlistFilename == null) || "".equals(playlistFilename) ) {
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFilename, null);
      return;
    } // if

    this.setStatus(PlaylistStatus.SAVING);
    // The saving loader replaces the field, so onDestroy now sees it. Because the status is
    // SAVING, onDestroy does not cancel it.
    this.playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (this.playlistLoader == null) {
      return;
    } // if
      
    try {
      this.playlistLoader.save(this, playlistFilename);
      this.setStatus(PlaylistStatus.SAVED);
      // SAVED is stored before the broadcast is sent, so a receiver that calls getStatus sees the
      // final state.
      broadcastSaved(playlistFilename);
    } // try
    catch (IOException ioe) {
      ioe.printStackTrace();
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(playlistFilename, null);
      return;
    } // catch
  } // savePlaylist
  
  // ---
  private void setStatus(final PlaylistStatus status) {
    // Both the field and the stored copy are updated. The field supplies the STATUS extra of
    // broadcasts, and the stored copy serves getStatus callers outside this instance.
    this.status = status;
    this.storeStatus("STATUS", status);
  } // setStatus
  
  // ---
  private void storeStatus(final String key, final PlaylistStatus value) {
    final SharedPreferences settings = this.getSharedPreferences(Audio533362_PlaylistManager.getPreferencesKey(), Context.MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit() writes synchronously, so the new status is readable as soon as setStatus
        // returns. It blocks only the worker thread or the caller.
        editor.commit();
      } // if
    } // if
  } // storeStatus

  // ---
  static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences settings = contextWrapper.getSharedPreferences(Audio533362_PlaylistManager.getPreferencesKey(), Context.MODE_PRIVATE);
    // UNKNOWN is returned when no status has ever been stored. storeStatus writes only enum names,
    // so valueOf maps the stored text back to a constant.
    if ( (settings != null) && settings.contains("STATUS") ) {
      status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    } // if

    return status;
  } // getStatus

  // ---
  static boolean isExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  } // isExpanding

  // ---
  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  } // isLoadingOrExpanding
  
  // ---
  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    // SAVING and EXPANDING are grouped, which matches an EXPAND that may end in a save.
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  } // isSavingOrExpanding
  
  // ---
  static Intent createLoadIntent(final Context context, final String playlistFilename) {
    final Intent intent = new Intent(Audio533362_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio533362_PlaylistManager.class);
    intent.putExtra(Audio533362_PlaylistManager.getExtraPrefix() + "extra.FILENAME", playlistFilename);
    // A max age of 0 turns the freshness check off, so a load started through this intent accepts
    // a playlist of any age.
    intent.putExtra(Audio533362_PlaylistManager.getExtraPrefix() + "extra.MAX_AGE_MILLISECS", 0L);
    
    return intent;
  } //createLoadIntent
 
  // ---
  private void broadcastSaved(final String playlistFilename) {
    final Intent savedIntent = new Intent();
    savedIntent.setAction(Audio533362_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra(Audio533362_PlaylistManager.getExtraPrefix() + "extra.FILENAME", playlistFilename);
    this.broadcastManager.sendBroadcast(savedIntent);
  } // broadcastSaved

  // ---
  private void broadcastError(final String playlistFilename, final String playlistId) {
    final Intent errorIntent = new Intent();
    errorIntent.setAction(Audio533362_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra lets receivers tell cancellation (CANCELLED_LOADING, CANCELLED_EXPANDING)
    // from real failures sent under the same ERROR action.
    errorIntent.putExtra(Audio533362_PlaylistManager.getExtraPrefix() + "extra.STATUS", this.status.name());

    // Filename and id are added only when known. Load and save errors pass a filename, and expand
    // errors pass an id.
    if (playlistFilename != null) {
      errorIntent.putExtra(Audio533362_PlaylistManager.getExtraPrefix() + "extra.FILENAME", playlistFilename);
    } // if
    if (playlistId != null) {
      errorIntent.putExtra(Audio533362_PlaylistManager.getExtraPrefix() + "extra.PLAYLIST_ID", playlistId);
    } // if

    this.broadcastManager.sendBroadcast(errorIntent);
  } // broadcastError
  
  // ---
  public static String getActionPrefix() {
    // Action names are built as this prefix plus a suffix such as "action.LOAD" or
    // "broadcast.ERROR". Senders and receivers must use the same prefix.
    return "com.zenririo.aluthsongslk.Audio533362.PlaylistManager.";
  } // getActionPrefix
  
  // ---
  private static String getExtraPrefix() {
    // Extras use a different prefix from actions. Receivers must build extra keys with this
    // prefix, not with getActionPrefix.
    return "com.zenririo.aluthsongslk.PlaylistManager.";
  } // getExtraPrefix
  
  // ---
  private static String getPreferencesKey() {
    // Drops the trailing dot from the action prefix, giving
    // "com.zenririo.aluthsongslk.Audio533362.PlaylistManager" as the preferences file name.
    return Audio533362_PlaylistManager.getActionPrefix().substring(0, Audio533362_PlaylistManager.getActionPrefix().length() - 1);
  } // getPreferencesKey
  
} // Audio533362_PlaylistManager class
// ---
