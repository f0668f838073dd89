/*
 * Runs on a background worker thread to load a playlist file and check its age, to expand the
 * current playlist with track arrays read from app resources, and to save a playlist to a file.
 * Each result is reported through local broadcasts. Cancel intents are caught in onStartCommand on
 * the main thread, which sets a volatile flag and cancels the active loader or expander while
 * onHandleIntent may still be busy with an earlier intent. The playlist in use lives in a static
 * field that other components share; load and expand replace it on success, and save writes it
 * out. Each step's status is kept both in a field and in a shared preferences file, so other
 * components can query it through the static helpers without binding to the service.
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
 * Loads, expands and saves a named playlist file in the background.
 */
public class Audio533483_PlaylistManager extends IntentService {
    
    /* Action, broadcast and extra strings */
    static final String ACTION_PREFIX = "com.zenririo.aluthsongslk.Audio533483.PlaylistManager.";
    /**
     * Each action and broadcast string is ACTION_PREFIX followed by a type segment and a name, so
     * matching on the prefix catches all of them.
     */
    static final String ACTION_LOAD = "com.zenririo.aluthsongslk.Audio533483.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.zenririo.aluthsongslk.Audio533483.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.zenririo.aluthsongslk.Audio533483.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.zenririo.aluthsongslk.Audio533483.PlaylistManager.action.CANCEL";
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.zenririo.aluthsongslk.Audio533483.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenririo.aluthsongslk.Audio533483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.zenririo.aluthsongslk.Audio533483.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.zenririo.aluthsongslk.Audio533483.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.zenririo.aluthsongslk.Audio533483.PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys use a shorter prefix than the actions and broadcasts, so they do not start
     * with ACTION_PREFIX.
     */
    static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
    /**
     * A load treats zero or a negative value as no age limit; when the extra is missing, one day
     * is used.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the private preferences file that holds the last status name under KEY_STATUS.
     */
    static final String PREF_FILE = "com.zenririo.aluthsongslk.Audio533483.PlaylistManager";
    static final String KEY_STATUS = "STATUS";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000.
     */
    static final long MILLIS_PER_DAY = 86400000L;
    
    public static String getActionPrefix() { return ACTION_PREFIX; }
    
    // Currently loaded or wanted playlist
    private static Playlist currentPlaylist = null;
    
    // Background playlist loader or saver. Cancellable.
    private volatile Playlist.PlaylistLoader playlistFile;
    
    // Background playlist expander. Cancellable.
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set by a cancel intent on the main thread and read on the worker thread, hence volatile;
     * nothing here resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    
    /**
     * Mirrored into preferences by setStatus; broadcastError and the not-loaded broadcast read it
     * to report which step ended the work.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Every result broadcast goes through this, so it must be set before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Plain static access with no locking; the worker thread also replaces this field after a load
     * or an expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * The string names the worker thread that IntentService creates.
     */
    public Audio533483_PlaylistManager() {
        super("Audio533483_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Created here because the broadcast helpers run later on the worker thread and need it
        // already set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // playlistFile holds either a loader or a saver, so a loader is marked cancelled only when
        // the service is not saving, which lets a save in progress finish.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        
        super.onDestroy();
    }
    
    /*
     * Handles cancel intents at once. All intents are then passed on to onHandleIntent()
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If cancelling, do it now because onHandleIntent() may be busy
        if (intent != null) {
            // This runs on the main thread, so a cancel takes effect even while the worker thread
            // is still inside a long load or expand.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                
                if (expander != null)
                    expander.cancel();
                
                // Requests that the service stop; the worker checks the flags after its current
                // step and returns early.
                stopSelf(); // Stop after any current operations
            }
        }
        
        // Cancel intents are still queued by the superclass, but onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                handleActionLoad(intent);
            }
            else if (ACTION_SAVE.equals(action)) {
                handleActionSave(intent);
            }
            else if (ACTION_EXPAND.equals(action)) {
                handleActionExpand(intent);
            }
            else if (ACTION_CANCEL.equals(action)) { // already handled in onStartCommand()
                ;
            }
        }
    }
    
    // Sets status, loads and builds a Playlist from a file, then broadcasts the result
    private void handleActionLoad(Intent intent) {
        // Recorded before the filename is checked, so isLoadingOrExpanding reports true for as
        // long as this method runs.
        setStatus(PlaylistStatus.LOADING);
        
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLIS_PER_DAY);
        
        // A null or empty name ends the load with ERROR_LOADING and an error broadcast that has no
        // filename.
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        
        // Checked after the load returns, so a playlist that loaded in full is still dropped if a
        // cancel arrived during the load.
        if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                      || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        }
        
        if (playlist != null) {
            // Success. Broadcast.
            if (playlist != null) {
                Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced only on success, so a failed or stale load keeps
                // the previous one.
                currentPlaylist = playlist;
                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(playlistLoadedIntent);
            }
        } else {
            // The status reports why: STALE, NOT_FOUND or ERROR_LOADING; if the loader failed
            // without throwing, nothing changed the status, so LOADING is reported.
            Intent playlistNotLoadedIntent = new Intent();
            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(playlistNotLoadedIntent);
        }
    }
    
    // Loads track details from resource arrays and attaches them to the current playlist.
    private void handleActionExpand(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);
        // A local snapshot, so that a replacement of the static field during expansion cannot
        // change which playlist is expanded.
        Playlist currentPlaylistCopy = currentPlaylist;
        String playlistId;
        Playlist expanded = null;
        int filesId = 0, titlesId = 0, descriptionsId = 0, trackTypesId = 0;
        
        if (currentPlaylistCopy != null)
            playlistId = currentPlaylistCopy.id;
        else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        
        // All four extras must name string-array resources; a missing extra gives 0.
        filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves only when the flag is set and the filename is not empty; a null filename passes
        // this test, and savePlaylist then ends with ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        
        // Checked before any resource is read, so a cancel that arrived first skips the expansion.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistCopy.id);
            return;
        } else if (currentPlaylistCopy != null) {
            Resources resources = this.getResources();
            if (resources != null) {
                // Stored in the field so that a cancel intent or onDestroy can reach it while
                // addTracks runs.
                expander = new Playlist.PlaylistExpander(currentPlaylistCopy.id, currentPlaylistCopy.title);
                if (expander != null) {
                    // get resources
                    String[] files = resources.getStringArray(filesId);
                    String[] titles = resources.getStringArray(titlesId);
                    String[] descriptions = resources.getStringArray(descriptionsId);
                    String[] trackTypes = resources.getStringArray(trackTypesId);
                    
                    // transfer playlist variables to expander
                    expander.link    = currentPlaylistCopy.link;
                    // The playlist's metadata is copied so that the built playlist keeps the same
                    // link, title, origin and class names.
                    expander.title = currentPlaylistCopy.title;
                    expander.description = currentPlaylistCopy.description;
                    expander.origin = currentPlaylistCopy.origin;
                    expander.ownerClassName = currentPlaylistCopy.ownerClassName;
                    expander.episodeClassName = currentPlaylistCopy.episodeClassName;
                    
                    // expander does the work.
                    expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        
        // A cancel during addTracks or build is caught here, and any built result is dropped.
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }
        
        if (expanded != null) {
            // Success
            setStatus(PlaylistStatus.EXPANDED);
            
            // AudioService receives the snapshot taken before expansion, not the expanded
            // playlist.
            AudioService.onPlaylistExpanded(currentPlaylistCopy);
            
            if (expanded != null) {
                Intent playlistExpandedIntent = new Intent();
                playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the shared one before listeners hear of it, so
                // they can read it through getCurrentPlaylist.
                currentPlaylist = expanded;
                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcaster.sendBroadcast(playlistExpandedIntent);
            }

            // The chained save runs on the same worker thread, and the status moves from EXPANDED
            // to SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
                savePlaylist(expanded, filename);
        }
        else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }
    
    private void handleActionSave(Intent intent) {
        // Set here so the status changes at once; savePlaylist sets it again after its checks
        // pass.
        setStatus(PlaylistStatus.SAVING);
        
        // Saves whatever playlist is current; if none has been loaded, savePlaylist ends with
        // ERROR_SAVING.
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        
        savePlaylist(playlist, filename);
    }
    
    /*
     * Loads and builds a Playlist from a file.
     * Built playlist may be null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // For possible cancellation
        playlistFile = new Playlist.PlaylistLoader();
        
        Playlist playlist = null;
        
        if (playlistFile != null) {
            try {
                // Taken before the load, so the age is measured from the start of the request.
                // Example: a file stamped 90,000,000 ms before now with the default limit of
                // 86,400,000 gives STALE.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                
                // A cancelled or failed load returns null and leaves the status unchanged.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    ;
                } else {
                    long age = (now - playlistFile.timestamp);
                    
                    // A negative age, meaning a timestamp later than now, is also treated as
                    // stale; a limit of 0 accepts any age.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        // Build the playlist and save a copy for use by other components in this process
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        
        // A null playlist, a null filename or an empty filename ends with ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
            setStatus(PlaylistStatus.SAVING);
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // Stored in the shared field so that onDestroy can see a save is running and leave it
        // alone.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null)
            return;
        
        try {
            playlistFile.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * The field and the preferences file are updated together, so the service and the static
     * helpers agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Save status of current action
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so once setStatus returns, a
                // reader in another component sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException for
     * a stored name that is not in PlaylistStatus.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                String ss = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                ps = PlaylistStatus.valueOf(ss);
            }
        }
        return ps;
    }
    
    /**
     * Each of these helpers reads the stored status afresh, so it works from any component with a
     * context, whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus ps = loadStatus(context);
        return ps == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = loadStatus(context);
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus ps = loadStatus(context);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio533483_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    
    private void broadcastSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(playlistSavedIntent);
    }
    
    /**
     * The status name is always included; the filename and playlist ID are added only when they
     * are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }
}
