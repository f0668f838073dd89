/*
 * Loads a playlist file, expands the current playlist from string-array resources, and saves it,
 * reporting each outcome through local broadcasts. Requests arrive as Intents that run one at a
 * time on the IntentService worker thread in onHandleIntent. onStartCommand runs on the main
 * thread first, so a cancel request can flag the running loader or expander while earlier work is
 * still going. The static currentPlaylist carries a playlist from a load or expand into later
 * expand and save requests. Every status change is kept in a volatile field and also written to
 * shared preferences, so static helpers can read it from other components.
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

public class Audio533466_PlaylistManager extends IntentService
{
    /**
     * Name of the private preferences file that holds the last status under the key "STATUS";
     * readStatus reads the same file.
     */
    private final static String PREFS_NAME = "com.zenririo.aluthsongslk.Audio533466.PlaylistManager";
    public static String getActionPrefix() { return "com.zenririo.aluthsongslk.Audio533466.PlaylistManager."; }

    /**
     * Prefix for request actions; ACTION_CANCEL is also matched in onStartCommand, before the
     * Intent is queued.
     */
    private final static String REQUEST = "com.zenririo.aluthsongslk.Audio533466.PlaylistManager.action.";
    final static String ACTION_LOAD = REQUEST + "LOAD";
	final static String ACTION_EXPAND = REQUEST + "EXPAND";
	final static String ACTION_SAVE = REQUEST + "SAVE";
    final static String ACTION_CANCEL = REQUEST + "CANCEL";

    /**
     * Action names for broadcasts sent through LocalBroadcastManager, so only receivers registered
     * in this process get them.
     */
    private final static String BROADCAST = "com.zenririo.aluthsongslk.Audio533466.PlaylistManager.broadcast.";
    private final static String ACTION_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    private final static String ACTION_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    private final static String ACTION_PLAYLIST_ERROR = BROADCAST + "ERROR";

    /**
     * Extra keys shared by request and broadcast Intents; senders and receivers must use these
     * exact strings.
     */
    private final static String EXTRA = "com.zenririo.aluthsongslk.PlaylistManager.extra.";
    private final static String FILENAME = EXTRA + "FILENAME";
    private final static String MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
    private final static String PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    private final static String STATUS = EXTRA + "STATUS";
    private final static String FILES_RES_ID = EXTRA + "FILES_RES_ID";
    private final static String TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    private final static String DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    private final static String TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    private final static String SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86400000, the default maximum age when a load Intent has no max-age
     * extra.
     */
    private final static long MS_PER_DAY = 86400000L;

    /**
     * Written on the worker thread and read by onDestroy on the main thread; volatile makes each
     * write visible across the two.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by loadPlaylist and savePlaylist and kept, so onStartCommand and onDestroy can reach a
     * job in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel Intent and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each successful load or expand and read by expand and save, so it links separate
     * requests.
     */
    private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio533466_PlaylistManager()
    {
        // IntentService uses this name for the worker thread it creates.
        super("Audio533466_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast method uses this manager; Android calls onCreate before any Intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader holds the playlist being written, so it is left alone; the
        // expander is cancelled in either case.
        if (PlaylistStatus.SAVING != this.status)
        {
            if (null != this.loader &&
                    (this.loader.isPending() ||
                    this.loader.isRunning()))
            {
                // The loader is cancelled by assigning its state directly, while the expander has
                // a cancel method.
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (null != this.expander &&
                (this.expander.isPending() ||
                this.expander.isRunning()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread for each startService call, so a cancel takes
        // effect here even while onHandleIntent is busy with an earlier Intent.
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction()))
        {
            this.cancelled = true;

            if (null != this.loader)
            {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (null != this.expander)
            {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        // The superclass queues the Intent for the worker thread, the cancel Intent included.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
    protected void onHandleIntent(Intent intent)
    {
        String action;
        boolean cancelled;
        String listFilename;
        Playlist playlist = null;

		if ((intent != null))
    	{
			action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
                // Set first so components polling readStatus see LOADING for the whole file read.
                this.setStatus(PlaylistStatus.LOADING);

                // Retrieve the filename of the playlist to load from the Intent argument.
                listFilename = intent.getStringExtra(FILENAME);

                // Retrieve the maximum acceptable age of the playlist file, in milliseconds,
                // from the Intent argument.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, MS_PER_DAY);

                // Verify that the filename was retrieved.
                if (null == listFilename || "".equals(listFilename))
                {
                    // A null or empty filename ends the load; with null, the error broadcast
                    // carries no filename extra.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(listFilename, null);
                    return;
                }

                // Read the playlist file into a Playlist object.
                playlist = loadPlaylist(listFilename, maxAge);
                // Any of three signals counts as a cancel: the service flag, a cancelled loader,
                // or a cancelled expander.
                cancelled = this.cancelled;
                if (cancelled ||
                        (null != this.loader && this.loader.isCancelled()) ||
                        (null != this.expander && this.expander.isCancelled()))
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(listFilename, null);
                    return;
                }

                // If the playlist object couldn't be created, announce it
                // via a broadcast Intent.
                if (null == playlist)
                {
                    // The STATUS extra holds what loadPlaylist left, such as STALE or NOT_FOUND,
                    // or LOADING if the loader reported failure without throwing.
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(STATUS, this.status.name());
                    localIntent.putExtra(FILENAME, listFilename);
                    broadcastManager.sendBroadcast(localIntent);
                    return;
                }

                // Send a broadcast Intent announcing the successful load.
                if (playlist != null)
                {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast, so a receiver that reacts to it finds the new
                    // playlist through getCurrentPlaylist.
                    setCurrentPlaylist(playlist);
                    localIntent.putExtra(FILENAME, listFilename);
                    localIntent.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(localIntent);
                }
			}
            else if (ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist from an earlier load or expand; without one it fails
                // with ERROR_EXPANDING and no filename or id.
                Playlist shellPlaylist = currentPlaylist;
                if (null == shellPlaylist)
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currPlaylistId = shellPlaylist.id;

                // Retrieve the resource ID of the array of files for each track on the playlist.
                int itemUrlDataResId = intent.getIntExtra(FILES_RES_ID, 0);

                // Retrieve the resource ID of the array of titles for each track on the playlist.
                int itemTitleDataResId = intent.getIntExtra(TITLES_RES_ID, 0);

                // Retrieve the resource ID of the array of descriptions for each track on the playlist.
                int itemDescripDataResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);

                // Retrieve the resource ID of the array of track types for each track on the playlist.
                int itemTrackTypeDataResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

                // Retrieve the filename of the playlist.
                listFilename = intent.getStringExtra(FILENAME);

                // Retrieve whether to save the expanded playlist to the specified local file.
                boolean saveAfterExpanding = !"".equals(listFilename) &&
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                // The service flag is checked only before expansion starts; after that,
                // cancellation arrives through the expander.
                if (this.cancelled)
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, shellPlaylist.id);
                    playlist = null;
                    return;
                }
                else if (null != shellPlaylist)
                {
                    // Build the expanded playlist from the track data arrays in the resources.
                    Resources resources = getResources();
                    if (null == resources)
                    {
                        playlist = null;
                    }
                    else
                    {
                        // Stored in the field before the arrays are read, so a cancel that arrives
                        // during addTracks can reach it.
                        this.expander = new Playlist.PlaylistExpander(shellPlaylist.id, shellPlaylist.title);
                        if (null != this.expander)
                        {
                            String[] itemUrls = resources.getStringArray(itemUrlDataResId);
                            String[] itemTitles = resources.getStringArray(itemTitleDataResId);
                            String[] itemDescrips = resources.getStringArray(itemDescripDataResId);
                            String[] itemTrackTypes = resources.getStringArray(itemTrackTypeDataResId);
                            Playlist.PlaylistExpander expander = this.expander;
                            // The shell supplies every field except the tracks, which come from
                            // the four arrays, matched by index.
                            expander.author = shellPlaylist.author;
                            expander.imageUrl = shellPlaylist.imageUrl;
                            expander.description = shellPlaylist.description;
                            expander.origin = shellPlaylist.origin;
                            expander.ownerClassName = shellPlaylist.ownerClassName;
                            expander.episodeClassName = shellPlaylist.episodeClassName;
                            playlist = expander.addTracks(itemUrls,
                                    itemTitles,
                                    itemDescrips,
                                    itemTrackTypes)
                                    .build();
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                }
                // Checked again after build, because a cancel may have reached the expander during
                // addTracks.
                cancelled = (null != this.expander) && this.expander.isCancelled();
                if (cancelled)
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currPlaylistId);
                    return;
                }
                else if (null == playlist)
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currPlaylistId);
                    return;
                }
                this.setStatus(PlaylistStatus.EXPANDED);

                // The service is told with the shell playlist, before currentPlaylist is replaced
                // below.
                AudioService.onPlaylistExpanded(shellPlaylist);

                if (playlist != null)
                {
                    // Send a broadcast Intent announcing the successful expansion.
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    setCurrentPlaylist(playlist);
                    localIntent.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(localIntent);
                }

                // Saves the expanded playlist under the request's filename; savePlaylist sends its
                // own SAVED or error broadcast after the EXPANDED one.
                if (saveAfterExpanding)
                {
                    savePlaylist(playlist, listFilename);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here so the status changes even when savePlaylist rejects its
                // arguments.
                this.setStatus(PlaylistStatus.SAVING);

                listFilename = intent.getStringExtra(FILENAME);
                // Saves whatever the last load or expand left; if that is null, the result is
                // ERROR_SAVING.
                playlist = currentPlaylist;
                savePlaylist(playlist, listFilename);
            }
            else if (ACTION_CANCEL.equals(action))
			{
                // Cancellation is handled in onStartCommand.
			}
    	}
    }

    /**
     * Reads the file through a new loader kept in this.loader, so a cancel can reach it, then
     * applies the age test. maxAge ≤ 0 skips the test. With the one-day default, a file 25 hours
     * old has fileAge 90000000 > 86400000 and is STALE. A negative age, meaning a timestamp in the
     * future, is also STALE. It returns null on cancel, failure, staleness or a missing file.
     */
    private Playlist loadPlaylist(String listFilename, long maxAge)
    {
        Playlist playlist = null;
        long fileAge;

        this.loader = new Playlist.PlaylistLoader();

        if (null != this.loader)
        {
            try
            {
                // The time is taken before the read, so the age is measured from when loading
                // began.
                long currentTime = System.currentTimeMillis();

                this.loader.load(this, listFilename);
                if (this.loader.isCancelled() || this.loader.hasFailed())
                {
                    // Loading was cancelled or failed.
                    playlist = null;
                }
                else
                {
                    // Was the loaded file fresh enough to use?
                    fileAge = currentTime - this.loader.timestamp;
                    if (0 < maxAge &&
                            (0 > fileAge || fileAge > maxAge))
                    {
                        // The file was too old.
                        this.setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else
                    {
                        // The file passed the age test.
                        // Copy the playlist object.
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);

                        // The service gets the loaded copy before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // The playlist file doesn't exist.
                this.setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            }
            catch (IOException e)
            {
                // The file couldn't be read.
                e.printStackTrace();
                // Besides the stack trace, the only report is the ERROR_LOADING status, which the
                // caller sends in its NOT_LOADED broadcast.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
     * through a new loader that wraps the playlist, stored in this.loader, which onDestroy leaves
     * alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String listFilename)
    {
    	if (null == playlist ||
    		null == listFilename ||
    		"".equals(listFilename))
    	{
            // We don't have enough info to complete the save.
    		this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(listFilename, null);
    		return;
    	}
        // Save the playlist, using a playlist loader which contains it.
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (null == this.loader)
        {
            // Can't save.
            return;
        }
        try
        {
            this.loader.save(this, listFilename);
            // SAVED is set before the broadcast, so a receiver that checks readStatus sees the
            // save as complete.
            this.setStatus(PlaylistStatus.SAVED);

            // Send a broadcast Intent announcing the completed save.
            broadcastSaved(listFilename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);

            // Send a broadcast Intent announcing the error.
            broadcastError(listFilename, null);
        }
    }

    /**
     * The field is assigned only here, and each assignment is also written to preferences, so
     * readStatus in other components matches it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPrefs = this.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (null == sharedPrefs)
        {
            return;
        }
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        if (null == prefsEditor)
        {
            return;
        }
        prefsEditor.putString(key, status.name());
        // commit writes synchronously; setStatus is called only from the worker thread, so the
        // main thread does not wait on it.
        prefsEditor.commit();
    }

    /**
     * Returns UNKNOWN if the file or key is missing; valueOf throws IllegalArgumentException for a
     * stored name that is not a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (null == sharedPrefs)
        {
            return status;
        }
        if (sharedPrefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(sharedPrefs.
                    getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the stored status, which outlives the process, so EXPANDING stays until the next
     * setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Generate a "Load playlist" Intent.
    static Intent createLoadIntent(Context context, String listFilename)
    {
        // The explicit component class sends this Intent to this service, with ACTION_LOAD as its
        // action.
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio533466_PlaylistManager.class);

        // The filename of the playlist to load.
        intent.putExtra(FILENAME, listFilename);

        // A maximum age of zero disables the age check.
        intent.putExtra(
                MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Broadcast that the playlist was saved to the specified file.
    private void broadcastSaved(String filename)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    // Broadcast an error together with the current status.
    private void broadcastError(String filename, String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS carries whatever status was set just before the call, which tells the receiver
        // which error happened.
        localIntent.putExtra(STATUS, this.status.name());
        if (null != filename)
        {
            localIntent.putExtra(FILENAME, filename);
        }
        if (null != playlistId)
        {
            localIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
}
