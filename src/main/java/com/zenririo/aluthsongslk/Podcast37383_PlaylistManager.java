/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager. A static current
 * playlist links the steps: a load or an expansion stores its result there, and expansion and save
 * read it back. Every status change is kept in a field and also written to private
 * SharedPreferences, so other components can poll progress through the static query helpers. A
 * CANCEL intent is handled at once on the main thread by flagging the loader and expander, which
 * the worker checks after each load or expansion.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Podcast37383_PlaylistManager extends IntentService {

	/**
	 * Intent actions, extras and preference keys.
	 */
	private static final String
			actionPrefix				= "com.zenririo.aluthsongslk.Podcast37383.PlaylistManager.",
			extraPrefix					= "com.zenririo.aluthsongslk.PlaylistManager.",
			ACTION_CANCEL               = actionPrefix + "action.CANCEL",
	        ACTION_EXPAND               = actionPrefix + "action.EXPAND",
	        ACTION_LOAD                 = actionPrefix + "action.LOAD",
	        ACTION_SAVE                 = actionPrefix + "action.SAVE",
	        BROADCAST_ERROR             = actionPrefix + "broadcast.ERROR",
	        BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED",
	        BROADCAST_PLAYLIST_LOADED   = actionPrefix + "broadcast.PLAYLIST_LOADED",
	        BROADCAST_PLAYLIST_NOT_LOADED
	                                    = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED",
	        BROADCAST_PLAYLIST_SAVED    = actionPrefix + "broadcast.PLAYLIST_SAVED",
	        EXTRA_DESCRIPTIONS_RES_ID       =  extraPrefix + "extra.DESCRIPTIONS_RES_ID",
	        EXTRA_FILENAME                  = extraPrefix + "extra.FILENAME",
	        EXTRA_FILES_RES_ID              = extraPrefix + "extra.FILES_RES_ID",
	        EXTRA_MAX_AGE_MILLISECS         = extraPrefix + "extra.MAX_AGE_MILLISECS",
	        EXTRA_PLAYLIST_ID               = extraPrefix + "extra.PLAYLIST_ID",
	        EXTRA_SAVE_AFTER_EXPANDING      = extraPrefix + "extra.SAVE_AFTER_EXPANDING",
	        EXTRA_STATUS                    = extraPrefix + "extra.STATUS",
	        EXTRA_TITLES_RES_ID             = extraPrefix + "extra.TITLES_RES_ID",
	        EXTRA_TRACK_TYPES_RES_ID        = extraPrefix + "extra.TRACK_TYPES_RES_ID",
	        PREFS_NAME                  = "com.zenririo.aluthsongslk.Podcast37383.PlaylistManager",
	        PREF_STATUS                 = "STATUS";

    /**
     * Set on the main thread by ACTION_CANCEL and read by the worker thread, so it is volatile;
     * once true, it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced on each expand request; onStartCommand and onDestroy cancel it from the main thread
     * while the worker may still be using it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Holds the loader during a load, but savePlaylist also replaces it with a loader wrapping the
	 * playlist to save.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Mirrors the value last written to preferences by setStatus, and is the status name sent in
     * error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by every instance of the service and by callers of the static
	 * accessors. It outlives the service itself.
	 */
	private static Playlist currentPlaylist;

	/** Constructor. */
	public Podcast37383_PlaylistManager() {
		super("Podcast37383_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any request is handled, because every broadcast method sends through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Cancels any busy loader or expander. */
    @Override
	public void onDestroy() {
        /**
         * If a PlaylistLoader or PlaylistExpander is busy, cancel it.
         */
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            // Loader cancellation is skipped while SAVING, because during a save this field holds
            // the saving loader, not a load.
            if ((playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, so it can flag the busy loader and expander while
            // onHandleIntent is still blocked on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                /*
                  Cancel Loader
                 */
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                /*
                  Stop Expander
                 */
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, but onHandleIntent does nothing for
        // that action.
        return super.onStartCommand(intent, flags, startId);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the default age limit is 86400 * 1000 = 86,400,000 ms, which is
                // one day; createLoadIntent passes 0, and 0 turns the staleness check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400 * 1000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // The playlist is discarded if any cancel source fired during the load, even
                    // if loading succeeded.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                    } else {
                        // Reached when the file was stale, missing or unreadable; loadPlaylist has
                        // already set the status that this broadcast carries.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				// The expansion works on whatever playlist the last load, expansion or
				// setCurrentPlaylist left behind; if there is none, the request fails at once with
				// no playlist id.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = currentPlaylist.id;

					// Need to get the expansion params.
					int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descs_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still lets save be true here; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

	                // A cancel that arrived before expansion began ends the request here, with no
	                // expander built.
	                if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                    expandedPlaylist = null;
	                    return;
	                } else if (currentPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.title
							);
							if (playlistExpander != null) {
								final String[]
										files = res.getStringArray(files_id),
										titles = res.getStringArray(titles_id),
										descriptions = res.getStringArray(descs_id),
										track_types = res.getStringArray(track_types_id);
								// The copied metadata gives the expanded playlist the same link,
								// author, image and class names as the source playlist.
								playlistExpander.link    = currentPlaylist.link;
								playlistExpander.category = currentPlaylist.category;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								playlistExpander.origin = currentPlaylist.origin;
								playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
								playlistExpander.episodeClassName = currentPlaylist.episodeClassName;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, track_types).build();
							}
						}
					}
	                // The cancel check comes first, so a cancelled expander is reported as
	                // CANCELLED_EXPANDING even if build returned a playlist.
	                if (playlistExpander != null && playlistExpander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                } else if (expandedPlaylist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService is passed the playlist as it was before expansion, while
	                    // the broadcast below stores and announces the expanded one.
	                    AudioService.onPlaylistExpanded(currentPlaylist);
	                    if (expandedPlaylist != null) {
							broadcastPlaylistExpanded(expandedPlaylist);
	                    }

	                    // Should we save expanded playlist to a file?
						if (save) {
							savePlaylist(expandedPlaylist, filename);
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
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Don't do anything; just exit.
			}
        }
	}

    /**
     * Loads a playlist file into memory unless it is older than maxAge.
     * @param filename The filename of the playlist file in internal storage.
     * @return An initialised Playlist object, or null if none was loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
		// A new loader is created for each load, so the cancel checks in onHandleIntent see this
		// load's state and not an earlier one's.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
        if (playlistLoader != null) {
            try {
				// The time is taken before loading, so load time does not count towards the file's
				// age.
				final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Nothing was loaded.
                } else {
					// Is this file out-of-date?
					final long timeDiff = now - playlistLoader.timestamp;
					// A negative timeDiff means the file's timestamp is later than now, and it is
					// also treated as stale; a maxAge of 0 or less accepts any age.
					if (maxAge > 0 && (timeDiff < 0 || timeDiff > maxAge)) {
						// Stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// Not stale.
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return playlist;
	}

    /**
     * Saves a playlist file to internal storage.
     * @param p The playlist to be saved.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        // A null playlist, a null or empty filename, or an IOException all fall through to the
        // ERROR_SAVING status and an error broadcast below.
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Overwrites the loader field with a saver for this playlist; onDestroy relies on the
            // SAVING status to leave it alone.
            playlistLoader = new Playlist.PlaylistLoader(p);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error reporting below, which runs only on the failure
                // paths.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every broadcast that carries a status reads this field, so setStatus must run before the
     * broadcast that reports it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        savePreference(PREF_STATUS, status);
    }

    private void savePreference(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs
                = getSharedPreferences(
                this.PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a later getStatus call from
                // another component sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status from preferences, not from the field, so callers without a service instance
     * can poll it; it returns UNKNOWN before any status has been written.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences
                = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null
                && sharedPreferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(
                    PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()
            ));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age is set to 0, so a load started with this intent never treats the file as stale.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37383_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is replaced before the broadcast, so receivers can call
        // getCurrentPlaylist for the loaded playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries why nothing was loaded, such as STALE, NOT_FOUND or ERROR_LOADING, as set during
        // loadPlaylist.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the expanded playlist becomes current before listeners are told.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * The filename and playlist id are added only when non-null, so receivers must allow for
	 * either being absent, as in a failed expansion with no current playlist.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Lets other classes build or match the action and broadcast strings, which all begin with
     * this prefix.
     */
    public static String getActionPrefix() {
        return actionPrefix;
    }

}
