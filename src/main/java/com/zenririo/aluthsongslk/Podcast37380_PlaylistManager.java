/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a stored playlist, EXPAND adds
 * tracks to the current playlist from string-array resources, and SAVE writes the current playlist
 * to a file. Each outcome is reported through LocalBroadcastManager. The current playlist sits in
 * a static field shared by every instance, so EXPAND and SAVE act on whatever a LOAD or an earlier
 * EXPAND left there. Each phase is written both to a volatile field and to SharedPreferences, so
 * the static helpers can report status from any context. CANCEL is caught in onStartCommand on the
 * main thread and flags the running loader or expander, so the worker can see it mid-job.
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

public class Podcast37380_PlaylistManager extends IntentService
{
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * starts as UNKNOWN until the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true in this class, so once a CANCEL arrives, every later LOAD or EXPAND
     * handled by this same instance reports itself as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy reach into it from the
     * main thread to flag cancellation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        Podcast37380_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Static, so the playlist outlives any one service instance and is what EXPAND and SAVE
     * operate on.
     */
    private static Playlist loadedPlaylist;


    public Podcast37380_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Podcast37380_PlaylistManager");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Needs a Context, which is why it is fetched here rather than at field initialisation.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // During a save the loader wraps the playlist being written, so its state is left alone;
        // otherwise a pending or running load is marked CANCELLED so the loader can stop.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // An expander is cancelled whatever the current status, since an interrupted expansion has
        // nothing worth finishing.
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Intercepted here because onStartCommand runs at once on the main thread, whereas
        // onHandleIntent would only see CANCEL after the current job finished.
        if (intent != null && "com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // Stopping triggers onDestroy, which applies the same cancellation checks again.
            stopSelf();
        }

        // The CANCEL intent is still queued; onHandleIntent deliberately ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename;
        Intent sendIntent;

        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();

        if ("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
            // A missing extra means 24 hours; createLoadIntent passes 0 instead, which
            // loadPlaylist treats as no age limit.
            long maxAgeInMillis = intent.getLongExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); // = 24 hours
            // A null or empty filename fails immediately with ERROR_LOADING and never creates a
            // loader.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                // Checked after loading returns because cancellation can arrive during the load; a
                // cancelled expander still held from an earlier EXPAND also counts here.
                if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    if(playlist != null)
                    {
                        if (playlist != null)
                        {
                            sendIntent = new Intent();
                            sendIntent.setAction("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers calling getLoadedPlaylist
                            // already get this playlist; the intent itself carries only its id.
                            Podcast37380_PlaylistManager.loadedPlaylist = playlist;
                            sendIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
                            sendIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(sendIntent);
                        }

                    }
                    else
                    {
                        sendIntent = new Intent();
                        sendIntent.setAction("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING as set by
                        // loadPlaylist, or still LOADING when the loader reported failure without
                        // throwing.
                        sendIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", status.name());
                        sendIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(sendIntent);
                    }
                }
            }
        }
        else if ("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // A local copy that shadows the static field; the static field is only replaced after
            // a successful expansion.
            Playlist loadedPlaylist = getLoadedPlaylist();
            if (loadedPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else
            {
                // Captured first so error broadcasts name the playlist as it was before expansion.
                String oldPlaylistId = loadedPlaylist.id;
                // Each missing extra leaves 0, which is not a real resource id, so callers must
                // supply all four arrays.
                int urlSetResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", 0);
                int titleSetResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionSetResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypeSetResId = intent.getIntExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
                // Saving needs both a non-empty filename and the flag; a null filename passes this
                // test but is rejected later by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else
                {
                    if (loadedPlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // The expander starts from the current id and title; the metadata
                            // copied next carries the remaining playlist fields into the built
                            // result.
                            this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (this.expander != null)
                            {
                                String[] fileSet = resources.getStringArray(urlSetResId);
                                String[] titleSet = resources.getStringArray(titleSetResId);
                                String[] descriptionSet = resources.getStringArray(descriptionSetResId);
                                String[] trackTypeSet = resources.getStringArray(trackTypeSetResId);

                                expander.title = loadedPlaylist.title;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expander.description = loadedPlaylist.description;
                                expander.author = loadedPlaylist.author;
                                expander.origin = loadedPlaylist.origin;
                                expander.ownerClassName = loadedPlaylist.ownerClassName;
                                expander.episodeClassName = loadedPlaylist.episodeClassName;
                                expandedPlaylist = expander.addTracks(fileSet, titleSet, descriptionSet, trackTypeSet).build();
                            }
                        }
                    }
                }

                // Cancellation can arrive while tracks are being added or built, so this is
                // checked before any result is published.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the playlist from before expansion, because the static
                    // field is only swapped to the expanded one below.
                    AudioService.onPlaylistExpanded(loadedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        sendIntent = new Intent();
                        sendIntent.setAction("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Podcast37380_PlaylistManager.loadedPlaylist = expandedPlaylist;
                        sendIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(sendIntent);
                    }

                    // Runs after the EXPANDED broadcast, so status moves EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }
        }
        else if ("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME");
            // Saves whatever the static field holds, that is, the last playlist loaded or
            // expanded; savePlaylist rejects null.
            savePlaylist(loadedPlaylist, filename);
        }
        else if ("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.action.CANCEL".equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }


    /**
     * Returns a playlist only when it is fresh. Example: with maxAge 86400000 and a file stamped
     * 25 hours ago, millisecondsOld is 90000000, which exceeds maxAge, so status becomes STALE and
     * null is returned. A timestamp in the future gives a negative age and is also stale unless
     * maxAge is zero or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the load so the time spent reading does not count toward the
                // playlist's age.
                long timestampNow = System.currentTimeMillis();
                loader.load(this, filename);

                // Returns null without touching status, leaving it at LOADING for the caller to
                // interpret.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    return null;
                }

                long millisecondsOld = timestampNow - loader.timestamp;
                if (maxAge <= 0 || (millisecondsOld >= 0 && millisecondsOld <= maxAge))
                {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh playlists; stale ones are never handed
                    // on.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Writes the playlist through a loader wrapping it and broadcasts SAVED or ERROR; a null
     * playlist or a null or empty filename fails before any file is touched.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader here, while status is SAVING, is what makes onDestroy skip
        // cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null)
        {
            boolean fileSaved = false;

            try
            {
                loader.save(this, filename);
                fileSaved = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            if (fileSaved)
            {
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

            }
            else
            {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; callers must use this rather than
     * assign the field directly.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatusPreference("STATUS", status);
    }

    private void saveStatusPreference(String key, PlaylistStatus value)
    {
        final String preferencesName = "com.zenririo.aluthsongslk.Podcast37380.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so getStatus called from another component sees the
                // new value immediately; blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }


    /**
     * Reads the persisted status, so it works without a running service instance and returns
     * UNKNOWN when nothing has been saved yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        final String preferencesName = "com.zenririo.aluthsongslk.Podcast37380.PlaylistManager";
        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        if(prefs != null)
        {
            if(prefs.contains("STATUS"))
            {
                // valueOf throws if the stored string is not a constant name; this class only ever
                // stores values written with name().
                return PlaylistStatus.valueOf(prefs.getString("STATUS", defaultStatus.name()));
            }
        }
        return defaultStatus;
    }


    static boolean isExpanding(ContextWrapper context)
    {
        if (getStatus(context) == PlaylistStatus.EXPANDING)
        {
            return true;
        }
        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
        {
            return true;
        }
        return false;
    }

    /**
     * Useful to callers that must not replace the current playlist while it is still being written
     * or extended.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
        {
            return true;
        }
        return false;
    }


    /**
     * Max age 0 disables the freshness check, so any stored playlist that loads without error is
     * accepted as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.action.LOAD", null, context, Podcast37380_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }


    /**
     * Only the filename is sent; receivers read the saved playlist through getLoadedPlaylist.
     */
    private void broadcastSaved(String filename)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.broadcast.PLAYLIST_SAVED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(sendIntent);
    }


    /**
     * The current status is always included; filename and playlist id are added only when
     * non-null, so receivers must cope with either one being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            sendIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            sendIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * All action and broadcast names start with this prefix. Extras use
     * "com.zenririo.aluthsongslk.PlaylistManager.extra." instead and do not match it.
     */
    public static String getActionPrefix()
    {
        return "com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.";
    }
}
