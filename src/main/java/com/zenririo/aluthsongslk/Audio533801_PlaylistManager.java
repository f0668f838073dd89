/*
 * Loads, expands and saves playlists as queued background work. Callers send ACTION_LOAD,
 * ACTION_EXPAND or ACTION_SAVE intents, onHandleIntent handles them one at a time on the worker
 * thread, and results go back as local broadcasts. The playlist itself travels through the static
 * sharedPlaylist slot rather than inside intents: load and expand store their result there before
 * broadcasting, and a later expand or save reads it from there. Each step records a PlaylistStatus
 * in a volatile field and in private SharedPreferences, so other components can poll progress
 * through readStatus and the static helpers. Cancellation arrives through onStartCommand on the
 * main thread, which flags the running loader or expander while the worker is still busy.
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

public class Audio533801_PlaylistManager extends IntentService {

    /**
     * Loader for the current load or save; it is replaced on each of those and read from the main
     * thread by onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Expander created for the current ACTION_EXPAND; it stays set afterwards, so later cancel
     * checks may see an earlier expander.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set from the main thread by ACTION_CANCEL and never reset, so once it is true every later
     * load and expand in this service instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status passed to setStatus; its name is what error and not-loaded
     * broadcasts report in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Hand-off slot between the worker and receivers of the broadcasts, which carry only a
     * filename or playlist id; it is static, so it outlives this service instance.
     */
    private static Playlist sharedPlaylist;

    static void setSharedPlaylist(Playlist pl) {
            sharedPlaylist = pl;
    }

    static Playlist getSharedPlaylist() {
            return sharedPlaylist;
    }

    public Audio533801_PlaylistManager() {
            super("Audio533801_PlaylistManager");
    }

    /**
     * The broadcast manager must exist before any intent is handled, because every branch of
     * onHandleIntent ends in a broadcast.
     */
    public void onCreate() {
            super.onCreate();
            broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks an unfinished load as cancelled and cancels an unfinished expansion when the service
     * goes away; a loader used for saving is left alone so a write already in progress is not cut
     * short.
     */
    public void onDestroy() {

    if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
    	{
        playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    if (expander != null && (expander.isPending() || expander.isRunning()))
    	{
        expander.cancel();
    	}
    super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as an intent is delivered, before it is queued, so a cancel
     * can reach work that onHandleIntent is still running.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                    }
                if (expander != null)
                    {
                    expander.cancel();
                    }
                // The cancel intent is still queued by the super call below; onHandleIntent then
                // treats it as a no-op.
                stopSelf();
            	}
            }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches on the intent action; each branch sets a status before it broadcasts, so
     * EXTRA_STATUS in the broadcast reflects the outcome.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            	{
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, 24*60*60*1000 = 86,400,000 ms, when the caller gives no max
                // age; 0 or less turns the staleness check in loadPlaylist off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24*60*60*1000);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                	{
                    Playlist result = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading, so a load cancelled midway is
                    // reported as CANCELLED_LOADING even if a playlist was returned.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    	{
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    	}
                	else if (result != null)
                		{
                        if (result != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so a receiver
                            // that calls getSharedPlaylist on LOADED sees the new playlist.
                            setSharedPlaylist(result);
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        	}
                		}
                	else
                		{
                        // A null result without cancellation means loadPlaylist set STALE,
                        // NOT_FOUND or ERROR_LOADING, or the loader reported failure; that status
                        // goes out with the broadcast.
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        responseIntent.putExtra(EXTRA_STATUS, status.name());
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(responseIntent);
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
                // Expansion always works on the playlist left in the shared slot by an earlier
                // load or expand; without one it fails at once.
                Playlist to_expand = getSharedPlaylist();
                if (to_expand == null)
                	{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,  null);
                	}
                else
            	{
                String playlistID = to_expand.id;
                // All four resource IDs default to 0 when absent; getStringArray throws
                // Resources.NotFoundException for an ID that does not exist, so callers must
                // supply each one.
                int files_rid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_rid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int desc_rid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int ttype_rid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both a non-empty filename and the flag; a missing filename still
                // reaches savePlaylist, which rejects it as ERROR_SAVING.
                boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist result = null;
                if (cancelled)
                    {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                    }
                else if (to_expand != null)
                	{
                    Resources rsc = getResources();
                    if (rsc != null)
                    	{
                        // The expander is stored in the field before it runs, so a cancel from
                        // onStartCommand can reach it during addTracks.
                        expander = new Playlist.PlaylistExpander
                                (to_expand.id, to_expand.title);
                        if (expander != null)
			                	{
			                    String [] files = rsc.getStringArray(files_rid);
			                    String [] titles = rsc.getStringArray(titles_rid);
			                    String [] descs = rsc.getStringArray(desc_rid);
			                    String [] ttypes = rsc.getStringArray(ttype_rid);
			                    // Copies the source playlist's metadata so the expanded playlist
			                    // keeps the same description, category, image and class names.
			                    expander.description = to_expand.description;
			                    expander.category = to_expand.category;
			                    expander.imageUrl = to_expand.imageUrl;
			                    expander.origin = to_expand.origin;
			                    expander.ownerClassName = to_expand.ownerClassName;
			                    expander.episodeClassName = to_expand.episodeClassName;
			                    // The four arrays are passed in parallel; the expander builds the
			                    // new playlist's tracks from them.
			                    result = expander.addTracks(files, titles, descs, ttypes).build();
			                    }
                    	}
                	}
                // Checked after building, so a cancel that arrived during addTracks discards the
                // result even if build returned one.
                if (expander != null && expander.isCancelled())
            		{
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
					return;
            		}
                if (result != null)
				    {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the source playlist, and the shared slot then
                    // takes the expanded result.
                    AudioService.onPlaylistExpanded(to_expand);
                    if (result != null)
                    	{
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setSharedPlaylist(result);
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(responseIntent);
                    	}
                    // Saving happens after the EXPANDED broadcast, so receivers may react before
                    // the file is written; the save then sends its own SAVED or ERROR broadcast.
                    if (save)
                    	{
                        savePlaylist(result, filename);
                    	}
				    }
                else
    		    	{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
    		    	}
            	}
            }
            else if (ACTION_SAVE.equals(action))
            	{
                // Saves whatever playlist is in the shared slot; a null playlist or missing
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getSharedPlaylist(), filename);
            	}
            else if (ACTION_CANCEL.equals(action))
            	{
                // ignore this since loading/expanding/saving were already
                // set to cancelled in onStartCommand()
            	}
        	}
    	}


    /**
     * Returns the playlist only when the file loaded without cancellation or failure and is fresh
     * enough; every other path returns null with a status already set.
     */
    private Playlist loadPlaylist(String filename, long max_age) {
            playlistFile = new Playlist.PlaylistLoader();
            Playlist result = null;
            if (playlistFile != null) {
                try {
                // The time is taken before loading, so the age is measured from when the request
                // started, not from when reading finished.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
                    long file_age = now -  playlistFile.timestamp;
                    // The file counts as stale when it is older than max_age or its timestamp lies
                    // in the future; e.g. max_age 86,400,000 and a file saved 25 hours ago gives
                    // 90,000,000 > max_age, so STALE and null.
                    if (max_age > 0 && (file_age < 0 || file_age > max_age))
                        {
                        setStatus(PlaylistStatus.STALE);
                        }
                    else
                        {
                        result = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                        }
                	}
            	} catch (FileNotFoundException fnf) {
                // A missing file is its own status, so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            	} catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            	}
        	}
            return result;
    	}

    /**
     * Reports success with broadcastSaved and returns early; every other path, including a null
     * playlist, an empty filename or an IOException, falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist result, String filename) {
        if (result != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is stored in the field during the save, which is why onDestroy checks for
            // SAVING before cancelling it.
            playlistFile = new Playlist.PlaylistLoader(result);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
					return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
        	}
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

    /**
     * Updates the field and the stored preference together, so the broadcasts and readStatus give
     * the same status.
     */
    private void setStatus(PlaylistStatus st) {
            status = st;
            storeStatus(PREF_STATUS, st);
    }

    private void storeStatus(String key, PlaylistStatus status) {

            SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putString(key, status.name());
                    // commit writes synchronously, so a readStatus call from another component
                    // right after sees the new value.
                    ed.commit();
                	}
            	}
    	}

	/**
	 * Reads the last stored status; it returns UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
            PlaylistStatus result = PlaylistStatus.UNKNOWN;
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                String status = PlaylistStatus.UNKNOWN.name();
                if (prefs.contains(PREF_STATUS))
                    {
                    status = prefs.getString(PREF_STATUS, status);
                    // this will throw an IllegalArgumentException if the status
                    // string cannot be converted back to an enum value
                    result = PlaylistStatus.valueOf(status);
                    }
            	}
            return result;
    	}

    /**
     * The helpers below compare the stored status only, so after a crash mid-operation they keep
     * reporting the last status stored until a new one is set.
     */
    static boolean isExpanding(ContextWrapper context) {
            return readStatus(context) == PlaylistStatus.EXPANDING;
    	}

    static boolean isLoadingOrExpanding(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);
            return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    	}

    static boolean isSavingOrExpanding(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);
            return (status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING);
    	}

    /**
     * Builds a load request with max age 0, which turns the staleness check off, so any existing
     * file is loaded however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
            Intent intent = new Intent(ACTION_LOAD, null, context, Audio533801_PlaylistManager.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MAX_AGE, 0L);
            return intent;
    	}

    private void broadcastSaved(String filename) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
	}

    /**
     * Sends the current status together with whichever of filename and playlist id are known; a
     * null value is left out, not sent as an extra.
     */
    private void broadcastError(String filename, String playlistID) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            if (filename != null)
                {
                intent.putExtra(EXTRA_FILENAME, filename);
                }
            if (playlistID != null)
                {
                intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
                }
            broadcastManager.sendBroadcast(intent);
	}

    /**
     * Shared prefix for the action and broadcast names, so they all belong to this service.
     */
    public static final String ACTION_PREFIX =
            "com.zenririo.aluthsongslk.Audio533801.PlaylistManager.";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Name of the private preferences file that holds the stored status.
     */
    private static final String PREFS_NAME =
            "com.zenririo.aluthsongslk.Audio533801.PlaylistManager";

    public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
    				ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
    				ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
    				ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    				ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
    				ACTION_PREFIX+"broadcast.ERROR";

    /**
     * The extra keys use a prefix different from ACTION_PREFIX, so they must be used exactly as
     * declared here.
     */
    public static final String EXTRA_FILENAME = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS";

    /**
     * Key under which setStatus stores the status name inside PREFS_NAME.
     */
    private static final String PREF_STATUS = "STATUS";
}
