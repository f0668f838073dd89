/*
 * Shows a podcast playlist in a RecyclerView and turns taps, menus and buttons into commands for a
 * bound AudioService (playback) and a bound AudioCacheService (downloads and cached files).
 * onStart binds both services and registers four local broadcast receivers, and onStop saves the
 * playlist, cancels the cache refresh task, unbinds and unregisters them again. An expandable
 * playlist is loaded from, or expanded into, a JSON file by Podcast37345_PlaylistManager, which
 * answers by broadcast; any other playlist is built at once from resource arrays. The playlist,
 * audioService and cacheService fields are shared by the service connections, the receivers, the
 * background CacheRefreshTask and the menu handlers. Each of them checks for null because the two
 * services can connect in either order. Setting a ringtone runs a chain: write-settings screen,
 * then storage permission, then SetRingtoneService.
 */
package com.zenririo.aluthsongslk;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own item-click, context-menu, ad-load and ad-callback listener, which is why
 * refreshAdapter passes this three times to the PlaylistAdapter2 constructor together with the
 * playlist and the cache service.
 */
public class Podcast37345 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {

    //==============================================================================================
    // Constants
    //==============================================================================================

    // Activity flags
    private static boolean downloadEnabled = true;
    /**
     * Static, so one checker serves every instance of this activity. isParentReachable asks it
     * with the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // Pending permission request: request code and track index
    private int pendingRequestCode = -1;
    /**
     * A value of -1 in either field means no request is pending. onActivityResult resumes a
     * request only when both fields differ from -1, and each dismissal or result path resets both
     * together.
     */
    private int pendingTrackIndex = -1;

    //==============================================================================================
    // Service connections and receivers
    //==============================================================================================

    // Audio Service
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the system reports a disconnect.
     * playTrack reads it to decide whether it must bind again.
     */
    private boolean audioBound = false;
    /**
     * Set before bindService returns, so a second onStart that arrives before the connection
     * callback does not bind twice. onStop clears it together with audioBound.
     */
    private boolean audioBindRequested = false;
    /**
     * Receives the AudioService binder. It reconciles the service's playlist with this activity's
     * playlist, starts a cache status refresh, then plays any track that was requested before the
     * service was available.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service is reached through the binder's serviceRef. The null check below guards
            // the case where no service comes back from it.
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;

            // If the service has no playlist yet, give it ours.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // There are three outcomes. If the service has no tracks, it takes this playlist.
                // If it holds the same playlist, this activity adopts the service's instance. If
                // it holds a different playlist, it is left playing and the only step is the cache
                // refresh below.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                else if (playlist.isSameAs(oldPlaylist)) {
                    // Adopting the service's own instance means the current index and player state
                    // that the service updates are the ones the list rows read. The adapter is
                    // switched to the same object.
                    playlist = oldPlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldPlaylist);
                    }
                }

                // Cache states such as PLAYING or PAUSED depend on which item the service is on,
                // so they are recomputed once the service is known. The task is kept in the field
                // so that onStop can cancel it.
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.execute();
                }

                // A track index from the AutoPlayTrack extra wins over playOnLoad. Both are
                // cleared after use so that a later reconnect does not start playback again.
                // Example: launched with AutoPlayTrack = 3, playTrack(3) runs, then autoPlayTrack
                // becomes -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                }
                else if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }

            }

            // Rebuilding the menu lets onPrepareOptionsMenu show or hide the go-to-current-track
            // item now that the service can be asked which playlist it holds.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes here. audioService keeps its value until onDestroy sets it to
            // null, so code that only null-checks it can still reach the old object.
            audioBound = false;
        }
    };

    // Cache Service
    private boolean cacheBound = false;
    private boolean cacheBindRequested = false;
    private AudioCacheService cacheService;
    /**
     * Receives the AudioCacheService binder. It loads the cache files, attaches the service to the
     * adapter so rows can show download states, and starts a status refresh.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The shared cache file is named first and this activity's own cache file is then
            // merged into it. onStart repeats the same pair when the service is already bound, and
            // the LOADED broadcast reacts to either file name.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast37345_cache.dat");
            if (audioService != null) {
                if (playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // Auto play is turned back on only when the audio service is already on this
                    // same playlist. Otherwise that service's settings are not touched.
                    if (playlist.isSameAs(audioPlaylist)) {
                        audioService.setAutoPlay(true);
                    }
                }
            }

            // With the cache service as its listener, the adapter can show per-row download and
            // play states. The listener is removed again on disconnect and in onStop.
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener(cacheService);
            }

            // A fresh refresh now that cached entries are loaded. Without it, pin and play states
            // would stay as they were until the next LOADED broadcast.
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null) {
                cacheRefreshTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Detaching the adapter's listener on disconnect keeps rows from calling into a
            // service that is gone. The refresh task still holds its own copy of the reference.
            metadataRequest = null;

            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener((AudioCacheListener) null);
            }
        }
    };

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop. A null field therefore means that receiver is
     * not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Local broadcasts from the services
    private LocalBroadcastManager broadcastManager;

    // Dialogs
    private View infoView;

    // Asynchronous tasks
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Runs in the background to reconcile every playlist item's cache entry with the files on disk
     * and with the audio service. It unpins entries whose file is gone, pins downloaded entries
     * whose file exists, resubmits queued downloads and corrects stale PLAYING or STREAMING
     * states. It returns whether any entry changed, so that onPostExecute redraws the list only
     * then.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean> {

        public CacheRefreshTask() {
            super();
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            // The service is copied into a local variable once, so that onStop setting the field
            // to null mid-run does not change the object this loop works on. The playlist and
            // audioService fields are still read directly.
            final AudioCacheService cacheService = Podcast37345.this.cacheService;
            if (playlist != null && cacheService != null) {
                // Both settings are read once per run. Toggling them while the task runs takes
                // effect on the next refresh.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With an audio service, the loop also fixes play states. Without one, only the
                // pinning rules run, in the loop further down.
                if (audioService != null) {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, each item is compared against the
                    // placeholder from AudioItem.empty(). Every use of itemIsCurrent below is also
                    // combined with playingPlaylist.
                    AudioItem audioItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    // Iterate through all items in the list to update the status of each item.
                    int count = playlist.size();
                    for(int index = 0; index < count; ++index) {
                        // onStop calls cancel(true). Checking isCancelled before each item stops
                        // the loop between items instead of finishing the whole list.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.matches(audioItem);

                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A pinned entry stays pinned only while its file can be kept.
                                // Example: cache enabled, but the file named by the entry was
                                // deleted from the cache folder, so canKeepFile stays false, the
                                // entry is unpinned and changed becomes true.
                                if (cacheItem.pinned) {
                                    // If the item is pinned, but downloaded files are not kept
                                    // or the file is gone, then unpin the item.
                                    boolean canKeepFile = false;
                                    if (cacheEnabled) {
                                        if (cacheService != null) {
                                            String localFileName = cacheItem.fileName;
                                            // A file counts as keepable only if cacheEnabled is
                                            // on, the entry names a non-empty file and that file
                                            // still exists under the cache service's path.
                                            if (localFileName != null && localFileName.length() > 0) {
                                                File localFile = new File(cacheService.getFilePath(localFileName));
                                                if (localFile.exists()) {
                                                    canKeepFile = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!canKeepFile) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If the item is not pinned, pin it when its file can be kept,
                                    // otherwise set its status to NONE.
                                    boolean canKeepFile = false;
                                    if (cacheEnabled) {
                                        if (cacheService != null) {
                                            String localFileName = cacheItem.fileName;
                                            if (localFileName != null && localFileName.length() > 0) {
                                                File localFile = new File(cacheService.getFilePath(localFileName));
                                                if (localFile.exists()) {
                                                    canKeepFile = true;
                                                }
                                            }
                                        }
                                    }
                                    // Either way the entry changes: it becomes pinned when its
                                    // file is present, or it drops back to NONE so the row no
                                    // longer shows it as downloaded.
                                    if (canKeepFile) {
                                        cacheService.setPinned(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued items are handed to the download queue again when the
                                // 'clear queued' setting is on; stale playing items are stopped.
                                CacheItem.CacheState state = cacheItem.state;
                                // When autoDownload is on, QUEUED entries are resubmitted with
                                // download(uri, false). Local files and live streams are skipped
                                // because they cannot be fetched as files.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Example: an entry left QUEUED when a download was
                                    // interrupted is queued again here, but only for a remote item
                                    // that is not a live stream, and only while auto download is
                                    // on.
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state is stale unless this playlist
                                    // is the one playing and this is its current item. Example:
                                    // the service moved on to another playlist, so the old item is
                                    // set to STOPPED.
                                    if (!playingPlaylist || !itemIsCurrent) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item of the playing playlist takes its state from the
                            // live service, overwriting anything set for it earlier in this
                            // iteration. Playing becomes STREAMING or PLAYING; paused becomes
                            // PAUSED. Any other player state leaves the entry as it is.
                            if (playingPlaylist && itemIsCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Iterate through all items in the list to update the status of each item.
                    int count = playlist.size();
                    // Without an audio service the play states cannot be checked, so only the same
                    // pin and unpin rules run.
                    for(int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // If the item is pinned, but downloaded files are not kept
                                    // or the file is gone, then unpin the item.
                                    boolean canKeepFile = false;
                                    if (cacheEnabled) {
                                        if (cacheService != null) {
                                            String localFileName = cacheItem.fileName;
                                            if (localFileName != null && localFileName.length() > 0) {
                                                File localFile = new File(cacheService.getFilePath(localFileName));
                                                if (localFile.exists()) {
                                                    canKeepFile = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!canKeepFile) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If the item is not pinned, pin it when its file can be kept,
                                    // otherwise set its status to NONE.
                                    boolean canKeepFile = false;
                                    if (cacheEnabled) {
                                        if (cacheService != null) {
                                            String localFileName = cacheItem.fileName;
                                            if (localFileName != null && localFileName.length() > 0) {
                                                File localFile = new File(cacheService.getFilePath(localFileName));
                                                if (localFile.exists()) {
                                                    canKeepFile = true;
                                                }
                                            }
                                        }
                                    }
                                    if (canKeepFile) {
                                        cacheService.setPinned(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // True when at least one entry was pinned, unpinned or had its state set. A run that
            // changes nothing leaves the list as drawn.
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // notifyDataSetChanged rebinds the rows so the new cache states show. The adapter
            // reads those states from the cache service it was given as listener.
            if (!isCancelled()) {
                if (changed) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    //==============================================================================================
    // Instance variables
    //==============================================================================================

    private boolean retainingInstance;
    /**
     * Set when the refresh spinner is asked for before the refresh menu item exists.
     * onCreateOptionsMenu starts the spinner once the item is created, and the value survives
     * rotation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set for expandable
     * playlists and kept across rotation.
     */
    private boolean needRefreshAction;
    /**
     * Asks refreshAdapter or the audio connection to start track 0 once both a playlist and a
     * service are present. onCreate resets it to false.
     */
    private boolean playOnLoad;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager, rather than one built directly from resources. onStart, onRestart and onStop branch
     * on it.
     */
    private boolean playlistExpandable;

    // Playlist menu
    private boolean ringtoneEnabled = false;
    /**
     * These flags gate context-menu groups 1 to 3 in onContextItemSelected. A selection in a
     * disabled group does nothing.
     */
    private boolean alarmEnabled = false;
    private boolean notificationEnabled = false;
    /**
     * shareMenuEnabled gates context group 4, both when it is added and when it is handled.
     * shareActionEnabled decides whether the toolbar share item stays in the options menu.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * This field is passed to AppUtils.getAppName for fallback share text and shown in the "Could
     * not get item" message. Several methods declare a local of the same name, which hides this
     * field.
     */
    int currentIndex = -1;

    // Blink the current time label
    private boolean blinkVisible = false;

    /**
     * Recorded in onCreate from the default display; -1 means it was not available.
     */
    private int displayRotation = -1;
    /**
     * Set from the toolbar swatch, except when the swatch is white.
     */
    private int toolbarColor;
    private int backgroundColor = -536870913;
    private int toolbarTextColor = -536870913;

    //==============================================================================================
    // Class lifecycle
    //==============================================================================================

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker, with the key "material", whether the parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37345_activity_title);
    }

    @Override
    protected void setContentView() {
        // audio_main provides the recycler, contentAdLayout, track_title and time_current views
        // that other methods look up by id.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onStart registers any receiver. Every receiver in this class goes through
        // this local broadcast manager, not the global one.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37345_activity_title);

        // Rows are assumed not to change the list's size, which lets RecyclerView skip full
        // relayouts. The layout manager is kept in a field for scroll saving and restoring.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean wasShowingTrackInfo = false;
        // The keys read here mirror those written in onSaveInstanceState. The "LastBad7Html" key
        // is used exactly as spelled in both places.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem means a track-info fetch was running when the activity was
            // recreated. It counts as showing track info, so the playlist load below is not
            // limited to 24 hours.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is shown again at once through setStatusText, which finds
            // the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // The spinner request, the refresh action and the expandable flag are restored, so a
            // rotation during expansion keeps the spinner and the refresh item.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the track number passed in (or -1 if none)
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked for. A value of zero or more is played once the playlist
            // and the audio service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto play of track 0 is off by default. Only autoPlayTrack can start playback from the
        // launching intent.
        playOnLoad = false;

        // If no playlist is being loaded or expanded, load it or build it from the resources.
        if (!Podcast37345_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, an expandable playlist is loaded from its JSON file, with
            // the refresh action kept. A fixed playlist is built right away from the four resource
            // arrays and shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37345_track_types, R.array.Podcast37345_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge stays 0 when the track-info dialog was up or being fetched. Otherwise it
                // is 24 × 60 × 60 × 1000 = 86,400,000 ms, and the value goes to the manager as
                // MAX_AGE_MILLISECS.
                long maxAge = 0L;
                if (!showingTrackInfo && !wasShowingTrackInfo) {
                    maxAge = 24L * 60L * 60L * 1000L;
                }
                loadPlaylist(maxAge);
            }
            else {
                // The fixed path adds tracks from the files, titles, descriptions and types
                // arrays, and the playlist is available as soon as build returns. No manager round
                // trip or broadcast is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast37345/podcast_playlist_10";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Podcast37345_track_files,
                        R.array.Podcast37345_track_titles, R.array.Podcast37345_track_descriptions,
                        R.array.Podcast37345_track_types);
                resourceExpander.origin = Playlist.PlaylistOrigin.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.episodeClassName = "com.zenririo.aluthsongslk.Podcast37345_Episode";
                // refreshAdapter creates the adapter on first use. The cache service is usually
                // still null here and is attached when its connection arrives.
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else {
            // The manager is already busy, for example after a rotation, so no second load is
            // started. The expandable flag is recomputed only on a fresh create, because the saved
            // state already holds it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37345_track_types, R.array.Podcast37345_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If we are already expanding, show the refresh spinner as running.
            if (Podcast37345_PlaylistManager.isExpanding(this)) {
                // Expansion already in progress shows as a running spinner. If the menu item does
                // not exist yet, the request waits in startProgressWhenReady.
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout. onDelayedAdLoad loads it again into the same
        // layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the rotation of the default display is recorded. A null display leaves
        // displayRotation at -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Returns "podcast_event": "Podcast" lowercased is "podcast", and "_event" is appended.
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is reread from the preferences on every start, so a change made on
        // the preferences screen applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound, not started. The START action and player type extra travel
        // with the bind intent, and audioBindRequested blocks a duplicate bind until onStop clears
        // it.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Bind the cache service
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it. The two flags are distinct bits, so adding them gives the same value as
            // OR.
            Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE + BIND_IMPORTANT);
        }
        else if (cacheBound) {
            // When the connection is still live, the cache files are reloaded directly, the same
            // way onServiceConnected does it.
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast37345_cache.dat");
            }
        }

        // Register broadcast receivers.
        IntentFilter intentFilter;

        // Covers every cache event the receiver handles. CATEGORY_DEFAULT is added to match
        // broadcasts that carry that category.
        if (cacheReceiver == null) {
            intentFilter = new IntentFilter("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Playback events from AudioService. The receiver ignores them unless the service is on
        // this playlist.
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Results from SetRingtoneService after setAsRingtone starts it.
        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Answers from Podcast37345_PlaylistManager to LOAD, EXPAND and SAVE requests sent by this
        // activity.
        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.zenririo.aluthsongslk.Podcast37345.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Podcast37345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Podcast37345.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Podcast37345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Podcast37345.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on return. An EXPANDED status means the file is
        // not yet the saved form, so expansion runs again; SAVED reloads the file with a 24-hour
        // maximum age. Any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast37345_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    long maxAge = 24L * 60L * 60L * 1000L; // 24 hours
                    loadPlaylist(maxAge);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // The scroll position, player state and current track are written on every pause, so
        // restoreScrollPosition finds them however the activity is left.
        super.onPause();

        savePlaybackState();
        // Cleared here and set again in onRetainCustomNonConfigurationInstance when the activity
        // is retained across a configuration change.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved before anything is torn down. A save is skipped while the manager
        // is already saving or expanding, since expansion saves its own result.
        if (playlistExpandable) {
            if (!Podcast37345_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) lets the running loop stop between items. The field is cleared so a later
        // LOADED or connect event creates a new task.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Both flags are reset so that the next onStart binds again.
        if (audioBound) {
            unbindService(playerConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter's cache listener is removed before the service is unbound, so rows do not
        // call into it afterwards.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListener((AudioCacheListener) null);
        }

        // requestSave receives cacheService before the field is set to null below. Moving this
        // line after the unbind would hand it null.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Receivers are unregistered and their fields nulled, so onStart's null checks register
        // fresh ones next time.
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The view references are dropped. setStatusText finds the title view again by id when it
        // next needs it.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view if the menu item exists and clears
        // startProgressWhenReady.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {

        // A metadata fetch still running is cancelled, so its callback does not post dialogs to a
        // destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        // The audio service reference goes only here. onServiceDisconnected leaves it in place.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state. onPause clears the flag
        // again.
        retainingInstance = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under the same keys that onCreate reads. The info dialog's scroll offset is
        // captured only while that dialog is showing and its view exists; otherwise the last
        // stored trackInfoScrollY is not written.
        super.onSaveInstanceState(outState);

        // A running fetch is saved as its item, so onCreate can treat the track-info dialog as
        // active and avoid the 24-hour load limit.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoView != null) {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // A white swatch is ignored, so toolbarColor keeps its previous value in that case.
        if (color != Color.WHITE) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //==============================================================================================
    // Playlist expansion
    //==============================================================================================

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist.
            // NOT_LOADED falls back to expansion, and ERROR stops the spinner only for expansion
            // errors.
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.Podcast37345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is true when the service holds this same playlist or no playlist at
                // all. It is false when there is no audio service, so a playlist arriving before
                // the bind does not reach a service from here.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null) {
                        if (audioPlaylist.isSameAs(playlist)) {
                            wasPlaying = true;
                        }
                    }
                    else {
                        wasPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over its result through its current-playlist slot. A null slot
                // leaves this activity's playlist unchanged.
                Playlist currentPlaylist = Podcast37345_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateAudioServicePlaylist(playlist);

                    refreshAdapter();
                    // A freshly loaded playlist is saved back to its file. The expanded branch
                    // below skips this because the expand intent already asks the manager to save.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.zenririo.aluthsongslk.Podcast37345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The file could not be loaded, so the playlist is rebuilt from the resource
                // arrays through expansion.
                expandPlaylist();
            }
            else if ("com.zenririo.aluthsongslk.Podcast37345.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as the loaded branch, without the save. It ends by stopping
                // the refresh spinner that expandPlaylist started.
                boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null) {
                        if (audioPlaylist.isSameAs(playlist)) {
                            wasPlaying = true;
                        }
                    }
                    else {
                        wasPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Podcast37345_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateAudioServicePlaylist(playlist);

                    refreshAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops only once expansion has finished. A plain load never starts
                // it.
                stopRefreshSpinner();
            }
            else if ("com.zenririo.aluthsongslk.Podcast37345.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.zenririo.aluthsongslk.Podcast37345.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf needs the extra to be the exact name of a PlaylistStatus constant; any
                // other string throws IllegalArgumentException. Only ERROR_EXPANDING has a visible
                // effect: the spinner stops.
                String statusValue = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the track the service is on.
     */
    private void updateAudioServicePlaylist(Playlist newPlaylist) {
        // Gives the audio service the new playlist while keeping it on the track it is playing.
        // The index is carried over only when the service holds a playlist that is the same as the
        // new one. If the service's playlist differs from both the current and the new one, the
        // method returns without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // Playlist.sync() runs before the playlists are compared.
                Playlist.sync();
                // If the service's playlist is equal to the current one, index matching is skipped
                // and only the player state is copied.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int audioCurrentIndex = audioPlaylist.getCurrentIndex();
                    // The old index is trusted only if the item at that index is still the
                    // service's current item. Otherwise the item is searched for in the new
                    // playlist, first as the same item and then by its uri. Example: the service's
                    // item sat at 2 but is at 5 in the new list, so indexOf gives 5.
                    if (audioCurrentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(audioCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            audioCurrentIndex = newPlaylist.indexOf(currentAudioItem);
                            if (audioCurrentIndex == -1) {
                                audioCurrentIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            audioCurrentIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new playlist, leaves the new
                    // playlist's own current index in place.
                    if (newPlaylist.isValidIndex(audioCurrentIndex)) {
                        newPlaylist.setCurrentIndex(audioCurrentIndex);
                    }
                }
                // The new playlist records the service's state, so context menus built from
                // playlist.playerState match the running player.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void expandPlaylist() {
        // The intent is built on the application context, so the manager's work is not tied to
        // this activity instance.
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37345.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37345_PlaylistManager.class);
        // The expander gets the id, origin and modes but no tracks. The manager builds the tracks
        // from the resource ids in the extras and returns the result through its current-playlist
        // slot.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast37345/podcast_playlist_10";
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.zenririo.aluthsongslk.Podcast37345_Episode";
        Podcast37345_PlaylistManager.setCurrentPlaylist(expander.build());

        // Only resource ids travel in the intent. The manager reads the arrays itself.
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37345_track_files);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37345_track_titles);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37345_track_descriptions);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37345_track_types);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37345_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the expanded playlist is written to
        // Podcast37345_playlist.json, which is why the EXPANDED broadcast handler does not call
        // savePlaylist.
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to read Podcast37345_playlist.json. The answer arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37345.PlaylistManager.action.LOAD", null, this, Podcast37345_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37345_playlist.json");
        // maxAge is in milliseconds. onCreate passes 0 or 86,400,000 and onRestart passes
        // 86,400,000.
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37345.PlaylistManager.action.SAVE", null, this, Podcast37345_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37345_playlist.json");
        // The intent carries only the file name, so the playlist itself goes through the manager's
        // current-playlist slot, which is filled before the service starts.
        Podcast37345_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshSpinner() {
        // The spinner is the refresh item's action view. Before the options menu exists, the
        // request is stored in startProgressWhenReady and started by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        // Stored across rotation through the saved state, so a spinner asked for before the menu
        // existed is not lost.
        startProgressWhenReady = true;
    }

    private void stopRefreshSpinner() {
        // startProgressWhenReady is cleared even with no menu item, so a stopped spinner is not
        // restarted when the menu is built.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    //==============================================================================================
    // Adapter and Holder
    //==============================================================================================

    // Adapter
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    private void refreshAdapter() {
        // Can run from onCreate before the cache service is bound, in which case the adapter is
        // created with a null cache service.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter and later calls swap its playlist, so RecyclerView
        // keeps the same adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast37345));
        }
        else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheListener(cacheService);
                }
            }
        }

        // Scrolls to the first visible row saved by savePlaybackState, so a reload keeps the list
        // where it was.
        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                // Auto play starts a track only when the service is stopped, or paused on a
                // different playlist, so it never interrupts playback already running.
                // autoPlayTrack and playOnLoad are cleared either way.
                if (autoPlayTrack >= 0) {
                    boolean sameAsAudio = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsAudio)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playOnLoad = false;
                }
                else if (playOnLoad) {
                    boolean sameAsAudio = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameAsAudio)) {
                        playTrack(0);
                    }
                    playOnLoad = false;
                }
            }
        }
    }

    //==============================================================================================
    // Context menu
    //==============================================================================================

    // Context menu groups: 1-3 set as ringtone/notification/alarm, 4 share, 6 track info,
    // 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause,
    // 17 stop, 18 rewind, 19 delete.

    /**
     * Called when a context menu is opened.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // The track index is passed as the item id in every group, so onContextItemSelected gets
        // it back from getItemId. An invalid index gives an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered for any non-null item, before the cache checks.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a cache service, only the track-info and share entries can appear.
            if (cacheService != null) {
                // A remote, non-asset item that is not cached gets download and stream choices.
                // Local, asset or cached items get plain play controls and delete.
                if (item != null && item.isRemote() && !item.isAsset() && !cacheService.isCached(item.uri)) {
                    // This is a remote URI. Determine whether this remote URI can be downloaded.
                    String uri = item.uri;
                    // Download entries also depend on the static downloadEnabled flag.
                    if (downloadEnabled) {
                        boolean canBeDownloaded = false;
                        if (cacheService != null) {
                            CacheItem.CacheState state = cacheService.getStatus(uri);
                            // Download is offered unless the entry is QUEUED, DOWNLOADING,
                            // DOWNLOADED or PLAYING. Example: STOPPED or NONE shows both download
                            // entries; STREAMING shows plain download but not download-and-play.
                            canBeDownloaded = state != CacheItem.CacheState.QUEUED &&
                                    state != CacheItem.CacheState.DOWNLOADING &&
                                    state != CacheItem.CacheState.DOWNLOADED &&
                                    state != CacheItem.CacheState.PLAYING;
                        }
                        if (canBeDownloaded) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while a download is running.
                    if (cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered unless the entry is STREAMING, DOWNLOADING, DOWNLOADED
                    // or PLAYING. QUEUED entries can still be streamed.
                    boolean canBeStreamed = false;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getStatus(uri);
                        canBeStreamed = state != CacheItem.CacheState.STREAMING &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING;
                    }
                    if (canBeStreamed) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as active only when the service holds this playlist and this
                    // row is its current index.
                    boolean isMyPlayerActive = false;
                    if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
                        isMyPlayerActive = playlist.isCurrentIndex(index);
                    }
                    // The remote branch checks the live service state, while the local branch
                    // below reads playlist.playerState.
                    if (isMyPlayerActive && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Rewind needs a position above 0 for the active row. For any other row it
                    // needs stored progress above 0 in the cache.
                    if (isMyPlayerActive && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Play is hidden only for the active row while it is Playing. Pause covers
                    // Playing and Preparing, and Stop appears for any state but Stopped.
                    boolean isMyPlayerActive = false;
                    if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
                        isMyPlayerActive = playlist.isCurrentIndex(index);
                    }

                    // playerState is copied from the service in updateAudioServicePlaylist, so it
                    // may lag the service between updates.
                    AudioService.PlayerState playerState = playlist.playerState;
                    if (!isMyPlayerActive || playerState != AudioService.PlayerState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (isMyPlayerActive) {
                        if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        // Example: an episode stopped at 90 s on another playlist still has cached
                        // progress, so rewind is offered.
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only when the cache holds the file for this uri.
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid index, whether or not the item or the cache service
            // exists.
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A context menu item was selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index set in onCreateContextMenu. -1 means the item came from
        // elsewhere, so super handles it.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent;
        // Groups follow the numbering listed above onCreateContextMenu. An unknown group goes to
        // super; every known group returns true.
        switch (menuItem.getGroupId()) {
            case 14: {
                // Stream and play both go through playTrack. Whether the track streams or plays
                // from cache follows from the cache state, not from this call.
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct. PendingIntents
                        // compare intents without their extras, so two tracks with the same
                        // request code would share one token.
                        int requestCode = RequestCodes.next();
                        // The PendingIntent starts AudioService on the chosen track after the
                        // download, and carries a reload intent in case the service has lost the
                        // playlist by then.
                        PendingIntent pendingIntent = getPlayPendingIntent(this, playlist, index, item.title, requestCode);
                        if (pendingIntent != null) {
                            // Download the file and restart the audio service after download completes
                            if (cacheService != null) {
                                // The bound service is called directly. Unbound, the same request
                                // goes as a DOWNLOAD intent with the autoplay flag and the
                                // PendingIntent in extras.
                                cacheService.startDownload(item.uri, false, true, pendingIntent);
                            }
                            else {
                                // The service is started on the application context with the same
                                // uri and autoplay data the direct call would get.
                                intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", item.uri);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // A plain download without autoplay, also restricted to remote items that are not live
            // streams.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false);
                        }
                        else {
                            intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", item.uri);
                            intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound service; no intent fallback exists for it.
            case 13: {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
            }

            case 15: {
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                // Pause and stop act only when the row is the service's current track on this
                // playlist. A stale menu on another row does nothing.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }

            case 17: {
                // Stop is sent as a service intent rather than a direct call, the same way pause
                // is.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }

            case 18: {
                // The active track seeks to 0 and its saved progress resets. Any other track only
                // has its saved progress reset, so its next play starts at 0. Rows are redrawn
                // only when something was rewound.
                boolean rewound = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String uri = playlist.getUri(index);
                            cacheService.setProgress(uri, 0);
                        }
                        rewound = true;
                    }
                    else if (cacheService != null) {
                        String uri = playlist.getUri(index);
                        cacheService.setProgress(uri, 0);
                        rewound = true;
                    }
                    // The redraw lets the row drop its progress display.
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 4: {
                // Builds plain-text share content from the item, with an app-name text when the
                // description comes back empty.
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String data = describeItem(item);
                            // A zero length switches to the text built from the app name and
                            // currentIndex.
                            if (data.length() == 0) {
                                data = getString(R.string.listening_to, AppUtils.getAppName(this, currentIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, data);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(item.uri);
                        }
                        else {
                            intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }


            // The ringtone chain first needs WRITE_SETTINGS. Without it the settings screen is
            // shown, and onActivityResult resumes with the storage-permission step. The same
            // pattern serves notification (2) and alarm (3).
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionFor(1, index);
                    }
                    else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionFor(2, index);
                    }
                    else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionFor(3, index);
                    }
                    else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;
            }

            case 6: {
                // The item to describe is kept in pendingItem before showDialog(3), because
                // onPrepareDialog reads it to choose and start the metadata task.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        pendingItem = item;
                        // Getting track info dialog
                        showDialog(3);
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    //==============================================================================================
    // Options menu
    //==============================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The toolbar share is forced to always show with its icon; when disabled, the item is
        // removed from the inflated menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. A spinner asked for before
        // the menu existed starts here once the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The call goes to a base-class overload that takes the inflater, the menu and a flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only when the service holds this playlist and the
        // playlist has a current index.
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isMyPlayerActive = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isMyPlayerActive && currentIndex != -1);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // The scroll position is saved first, then the playlist is rebuilt through the
            // manager. The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                boolean isMyPlayerActive = false;
                int currentIndex = -1;

                // The episode screen opens on the current index only when the service plays this
                // playlist. Every other case ends in the no-current-track toast.
                if (playlist != null && audioService != null) {
                    isMyPlayerActive = playlist.isSameAs(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                    if (isMyPlayerActive && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast37345_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        // The episode screen receives only the index in its extras; the playlist
                        // itself is shared through the manager's slot.
                        Podcast37345_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }

                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }

                break;
            }

            case R.id.share: {
                String data = "";
                handled = true;
                // With a track loaded, the now-playing text leads unless it is empty or equal to
                // the no-track text, and the item's uri follows. Example: now playing "Ep 3" with
                // uri ep3.mp3 gives listening_to formatted with "Ep 3", then " ep3.mp3".
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        data = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (data.length() > 0) {
                            data += " ";
                        }
                        data += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a loaded track, the playlist's current item is described with title,
                    // artist, album, date and uri.
                    AudioItem currentItem = playlist.getCurrentItem();
                    data = describeItem(currentItem);
                }

                // Empty text falls back to the app name, so the share intent always carries some
                // text.
                if (data.length() == 0) {
                    data = getString(R.string.listening_to, AppUtils.getAppName(this, currentIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, data);
                startActivity(intent);
                break;
            }

            // Sends the stop action to the service class; without a service the click is still
            // reported as handled.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }

            // Repeat modes from the menu pass a null message, so no toast appears. With no
            // playlist, the selection falls through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

        }

        // Anything not handled in the switch goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    //==============================================================================================
    // Play list utilities
    //==============================================================================================

    private boolean isPlayingPlaylist() {
        // True only when both the service and the playlist exist and the service holds the same
        // playlist. The receivers and the previous and next buttons depend on this check.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void playTrack(int index) {
        // The playlist's current index moves before the service is told. A missing service or
        // adapter item still leaves the index moved.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, so it reflects the playlist the adapter was last
        // given.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // The service gets this playlist first, so the TRACK_INDEX extra refers to it.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int seekTo = cacheService.getProgress(item.uri);
                // Saved progress goes in as SEEK_TO when it is zero or more, so a partly heard
                // episode resumes. Example: stored progress 120000 starts playback at that
                // position.
                if (seekTo >= 0) {
                    intent.putExtra("com.zenririo.aluthsongslk.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            trackTitleView = null;
            // The same play intent doubles as the bind intent when the service is not bound yet.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode is written to the service, the playlist and the preferences, so all three
        // agree.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // REPEAT_MODE is stored by enum name in the preferences file named here. commit writes it
        // synchronously before the method returns.
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.zenririo.aluthsongslk.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // A single Toast is reused, so rapid taps on the repeat button replace the message
                // instead of queueing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }


    private Playlist.ShuffleMode getShuffleMode() {
        // The playlist built in onCreate, the expander in expandPlaylist and both manager receiver
        // branches all take their shuffle mode from here.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    //==============================================================================================
    // Scrolling
    //==============================================================================================

    private void restoreScrollPosition() {
        // Reads listIndex from the activity's own preferences, with 0 as default, so the first
        // visit starts at the top.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private void savePlaybackState() {
        // Nothing is saved before the layout manager exists.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is stored as 0 so
            // restoreScrollPosition scrolls to a valid position.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // The player state is stored by enum name along with the current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //==============================================================================================
    // Ringtones
    //==============================================================================================

    /**
     * Requests WRITE_EXTERNAL_STORAGE permission for a track
     */
    private void requestWritePermissionFor(int requestCode, int index) {
        // pendingRequestCode holds the request code (menu group 1, 2 or 3) and pendingTrackIndex holds the
        // track index. onActivityResult and onRequestPermissionsResult read them in that order.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        // Without storage permission, a rationale dialog is shown first when the platform asks for
        // one. Otherwise the request goes out at once. With permission, the ringtone is set now
        // and the pending fields are cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code passed is pendingRequestCode, the menu group,
                                        // so onRequestPermissionsResult can map it back to
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Podcast37345.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The request code is the menu group (1, 2 or 3), which onRequestPermissionsResult
                // uses to pick the sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, the same
            // mapping as in onRequestPermissionsResult.
            switch (requestCode) {
                case 1: {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the which argument. The
        // cancel listener covers back presses and outside taps, so every exit clears or acts on
        // the pending request.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Callback for the result from requesting write permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The track index comes from pendingTrackIndex because the callback carries only the request
        // code. A denied or empty result just drops the request.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write-permission granted. Set the ringtone
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write-permission granted. Set the notification sound
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write-permission granted. Set the alarm sound
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after every permission result, including codes this class
        // does not handle.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        // If running on Marshmallow, check whether permission WRITE_SETTINGS has been granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23, WRITE_SETTINGS is granted by the user on a system settings screen, not
            // through the permission dialog.
            return Settings.System.canWrite(this);
        }
        // Below API 23 this returns true, so the settings dialog is skipped and the chain goes
        // straight to storage permission.
        return true;
    }

    /**
     * The request and track are stored before the dialog, because the system settings screen
     * returns only a request code to onActivityResult.
     */
    private void requestSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the write-settings screen for this app's package. Request
                                // code 50 is the one onActivityResult checks.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                                startActivityForResult(intent, 50);
                                return;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returned from the write settings screen
        if (requestCode == 50) {
            // If permission was granted on that screen, the stored request continues with the
            // storage-permission step. If not, it is dropped.
            if (canWriteSettings()) {
                // If we have a pending request, then run it.
                // Otherwise, the request was initiated elsewhere, and we do nothing.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWritePermissionFor(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // super receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets a sound as ringtone, notification sound or alarm sound.
     *
     * @param index Index of track to set as ringtone.
     * @param type  Type of sound (RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
     *              or RingtoneManager.TYPE_ALARM).
     */
    private void setAsRingtone(int index, int type) {
        // Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
        // a phone radio for TYPE_RINGTONE only. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A device without a phone radio can still set notification and alarm
                        // sounds; only the ringtone type is refused.
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService receives the item, the playlist's folder and the
                            // type. Its result comes back as a local broadcast to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneService() {
        // A null TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    private String getRingtoneTypeName(int type) {
        String name;
        // setAsRingtone passes on the type it was called with, so any type other than these three
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return name;
    }

    /**
     * Checks whether external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only media returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //==============================================================================================
    // Track info
    //==============================================================================================

    // Track info request
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched, cleared by showTrackInfo, dialog cancel and onDestroy,
     * and saved across rotation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    MetadataTask pendingTask;
    /**
     * Declared volatile so that a value written on one thread is seen by hasChangedHtml on
     * another. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    // Track info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The info text fields are saved in onSaveInstanceState, so a rotated track-info dialog shows
     * the same content and scroll offset.
     */
    int trackInfoScrollY;

    // Audio service
    private AudioCacheListener metadataRequest;

    /**
     * Metadata callbacks can arrive off the main thread, so the work is posted to the handler,
     * which was created with the activity. The progress dialog (3) is removed and the info dialog
     * (2) shown there.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingItem = null;
        // The handler is a final field, so the null check never skips the post.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The result is compared by reference with DownloadResult.empty(). A null or
                    // empty result gives the bare title and no stream status section.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item "Ep 4" with song title "Live set" gives "Ep 4", two line
                        // separators, then "Live set".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Status non-zero reads as online. The following lines list current and
                        // unique listeners, peak, maximum and bitrate, each joined by the platform
                        // line separator.
                        trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied on this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Setting showingTrackInfo before showDialog lets onPrepareDialog fill the
                    // view and lets onSaveInstanceState record the scroll offset.
                    showingTrackInfo = true;
                    showDialog(2);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the string is non-null and differs from lastBadHtml. Example: null gives false; a
     * uri different from lastBadHtml gives true.
     */
    private boolean hasChangedHtml(String html) {
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 3 is the indeterminate progress dialog and dialog 2 the track-info view; any
        // other id goes to super.
        switch (id) {
            // Getting track info
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so it
                // is created fresh next time. Without a running task the cancel does nothing more
                // here.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = dlg;
                break;
            }

            // Track info
            case 2: {
                // The inflated view is kept in infoView, so onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll view.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel stops a later rotation from
                                // reopening the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 3 starts the fetch each time it is shown; dialog 2 fills the view from the
        // trackInfo fields.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Getting track info
            case 3: {
                // A null item means no fetch can start, so an error toast is posted instead.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use StreamInfoTask. A stream whose uri equals lastBadHtml is
                    // shown straight away with an empty result, without fetching.
                    if (item.type.isLiveStream()) {
                        if (hasChangedHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener() {
                                @Override
                                public void onLoaded(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // onLoaded follows with DownloadResult.empty(), which closes the dialog.
                                }
                            };
                            // The task is stored in pendingTask, so cancelling the progress dialog
                            // or destroying the activity can stop it.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                        break;
                    }

                    // Non-stream items get a Podcast37345TrackInfoCallback as listener, and the
                    // task type depends on where the file lives.
                    pendingItem = item;
                    TrackInfoCallback listener = new Podcast37345TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String uri = item.uri;
                            String assetFolder = playlist.folder;
                            // Example: folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3". A
                            // null or empty folder gives "ep1.mp3".
                            String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri;
                            // The asset is opened as a file descriptor. openFd throws IOException
                            // when the asset is missing or stored compressed.
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the pending state is cleared and the progress dialog
                            // removed on the handler, with a toast naming the uri.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String text = getString(R.string.error_reading_asset, item.uri);
                                        removeDialog(3);
                                        Toast.makeText(Podcast37345.this, text, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item's metadata is fetched by HttpMetadataTask from its uri.
                        HttpMetadataTask task = new HttpMetadataTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
                else {
                    // The message uses the currentIndex field, which can differ from the row that
                    // was long-pressed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String text = "Could not get item at index " + String.valueOf(currentIndex);
                                removeDialog(3);
                                Toast.makeText(Podcast37345.this, text, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            // Track info
            case 2: {
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider line and text when the value is non-empty. Otherwise all three
                // are set to GONE so they take no space.
                if (showingTrackInfo && infoView != null) {
                    TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to the track_has_no_title string instead of
                        // leaving the line blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted Runnable, so it runs after
                            // the dialog content is laid out and has a height to scroll within.
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    //==============================================================================================
    // Audio Service Helpers
    //==============================================================================================

    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int index,
                                              String title, int requestCode) {
        // Create an intent to play the specified track
        Intent playAudioIntent = buildPlayIntent(context, playlist, index, title);
        // Flags 0 means a live PendingIntent that matches this intent and request code is reused
        // with its old extras. Callers pass a new request code for each track.
        return PendingIntent.getService(context, requestCode, playAudioIntent, 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        // Create an intent to play the specified track
        Intent playIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, context, AudioService.class);
        // Besides the track index and player type, the intent names the playlist by id and the
        // manager's action prefix, so the service can match or fetch the playlist.
        playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Podcast37345_PlaylistManager.getActionPrefix());

        // The title extra is left out when the title is null or empty.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
        }

        // Create an intent that can reload the playlist, if needed
        Intent loadPlaylistIntent = Podcast37345_PlaylistManager.createLoadIntent(context, "Podcast37345_playlist.json");
        // The reload intent lets the service ask the manager to reload Podcast37345_playlist.json
        // when it starts without this playlist. It gets its own request code.
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);
        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

        return playIntent;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not change this list.
            if (isPlayingPlaylist()) {
                if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                    intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);

                    // STATE_CHANGED reads its extras without using them and redraws the rows so
                    // play and pause states update.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates reach the seek bar only while seekBar is set. The time
                    // label is looked up on first use.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(seekPosition));
                        }
                    }
                } else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                    // Error messages replace the status text in the track title view.
                    String message = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    private String describeItem(AudioItem item) {
        // Returns the listening_to text around a description of the item. Example: title "Ep 1",
        // artist "Ann", album "Live", no date and uri ep1.mp3 give "Ep 1 (Ann, Live) ep1.mp3".
        String name = "";
        if (item != null) {
            String title = item.title;
            // Without a title, the uri alone is used. With neither, the name stays empty and only
            // the listening_to text remains.
            if (title == null || title.length() == 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    name = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String date = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                // The brackets are added only when there is an artist, an album or a date. The
                // parts are joined by ", " in the order artist, album, date.
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and formatted for the device
                            // locale with abbreviated month and weekday names.
                            long millis = DateParser.parse(date).getTime();
                            String dateString = DateUtils.formatDateTime(this, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title += ", " + dateString;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            long millis = DateParser.parse(date).getTime();
                            String dateString = DateUtils.formatDateTime(this, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title += ", " + dateString;
                        }
                    } else if (hasDate) {
                        long millis = DateParser.parse(date).getTime();
                        String dateString = DateUtils.formatDateTime(this, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        title += dateString;
                    }
                    title += ")";
                }

                // The uri always follows the title after a space, so the shared text points at the
                // file.
                name = title;
                if (name.length() > 0) {
                    name += " ";
                }
                name += item.uri;
            }
        }
        // Null items also end here, giving the listening_to text with an empty name.
        return getString(R.string.listening_to, name);
    }

    //==============================================================================================
    // Audio control
    //==============================================================================================

    private PlayerType playerType = PlayerType.STREAM;

    // Menu items
    private MenuItem refreshMenuItem;

    // Views
    private SeekBar seekBar;
    /**
     * Found by id on first use and cached; onStop and playTrack clear trackTitleView so it is
     * looked up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Created on first repeat message and reused by setRepeatMode.
     */
    private Toast toast = null;

    // Track to play once the audio service is bound (AutoPlayTrack extra)
    private int autoPlayTrack = -1;

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this playlist and starts its current index, or 0 when there
            // is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With a null playlist the service is still given null and asked to play index
                    // 0.
                    intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the playlist's cursor moves and the rows are redrawn, without
                // playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // MANUAL marks this as a user step rather than the end of a track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with a toast. A null
                // playlist counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    //==============================================================================================
    // Audio player
    //==============================================================================================

    private void setStatusText(String statusText) {
        // The text is kept in statusText, so onSaveInstanceState can restore it after rotation.
        this.statusText = statusText;
        // The view is looked up again when the cached reference was cleared. If the layout has no
        // track_title view, only the field changes.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    // Handler
    private final Handler handler = new Handler();

    /**
     * Each run flips the time label. Example: starting with blinkVisible false, the first run
     * hides the label and sets the flag to true; the next run shows it again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Toggled only while the label exists, so the phase resumes where it left off once
                // the view is found.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself every 1000
     * ms while the service is playing. It stops rescheduling once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position; the bar receives -1 and the label
                    // shows "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(seekPosition));
                        }
                    }
                    else {
                        seekBar.setProgress(seekPosition);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    // Rescheduling on the seek bar ties the updates to that view's message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //==============================================================================================
    // Global audio utilities
    //==============================================================================================

    // Instance variables
    private String statusText;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // STATUS_CHANGE redraws the rows. DELETED shows a toast when the uri belongs to this
            // playlist. LOADED refreshes states for either cache file. ERROR shows the message.
            if ("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            }
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only for files from this playlist, so deletions made for other
                // screens stay silent.
                String deletedUri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
                if (deletedUri != null && deletedUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(deletedUri);
                        if (index != -1) {
                            Toast.makeText(Podcast37345.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this activity loads trigger a refresh; other LOADED
                    // broadcasts are ignored.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast37345_cache.dat")) {
                        cacheRefreshTask = new CacheRefreshTask();
                        if (cacheRefreshTask != null) {
                            cacheRefreshTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing messages are not shown.
                String message = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast37345.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        // CLEAR_TOP brings an existing episode screen forward instead of stacking a new one.
        Intent intent = new Intent(this, Podcast37345_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The episode screen finds the playlist through the manager's slot, so it is set before
        // launch.
        Podcast37345_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is wrapped in an ActivityLauncher and handed to AdManager.showInterstitial,
        // which opens the episode screen through it.
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

}
