/*
 * Shows one podcast's track list in a RecyclerView and drives playback, caching, sharing, ringtone
 * setting and a track info dialog from it. onCreate builds the list directly from resource arrays,
 * or asks the Podcast37380_PlaylistManager service to load or expand it; the result comes back
 * through PlaylistManagerReceiver, and the playlist object is passed both ways through the
 * manager's static setLoadedPlaylist and getLoadedPlaylist. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers, and onStop undoes all of it, so
 * service references are only usable between those two calls. CacheStatusTask runs in the
 * background after each bind or cache load and brings cache entries in line with files on disk and
 * with what the AudioService is playing. Context menu choices carry the action in the group id and
 * the list position in the item id, and onContextItemSelected dispatches on them.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click, item click, context menu and ad listener, so the PlaylistAdapter2
 * built in refreshList (passed `this` three times) calls straight back into onItemClick and
 * onCreateContextMenu.
 */
public class Podcast37380 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.AdCallback {
    ///
    /// PodcastLauncher fields
    ///
    public static final String ACTIVITY_TYPE_PODCAST = "Podcast";
    /**
     * Combined with ACTIVITY_TYPE_PODCAST in getAnalyticsEventName: "Podcast".toLowerCase() +
     * "_event" gives "podcast_event".
     */
    public static final String EVENT_BASE = "_event";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Sentinel for "no track". It is the default for selectedIndex and autoPlayTrack, it is
     * compared with playlist.getCurrentIndex() to tell whether a current track exists, and
     * onContextItemSelected hands menu items whose id is -1 to the superclass.
     */
    private static final int NO_POSITION = -1;
    ///
    /// Data from Intent
    ///
    int selectedIndex = NO_POSITION;
    ///
    /// PodcastActivity fields
    ///
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * These group ids, together with CONTEXT_GROUP_RINGTONE above, are set as the group of each
     * context menu entry in onCreateContextMenu. onContextItemSelected switches on the group to
     * pick the action, while the item id carries the list position, so one group can hold one
     * entry per track.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CACHE_DOWNLOAD_CANCEL = 13;
    private static final int CONTEXT_GROUP_CACHE_STREAM = 14;
    private static final int CONTEXT_GROUP_AUDIO_PLAY = 15;
    private static final int CONTEXT_GROUP_AUDIO_PAUSE = 16;
    private static final int CONTEXT_GROUP_AUDIO_STOP = 17;
    private static final int CONTEXT_GROUP_AUDIO_REWIND = 18;
    private static final int CONTEXT_GROUP_CACHE_DELETE = 19;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Showing
     * DIALOG_RETRIEVING is what starts the metadata fetch, and DIALOG_TRACK_INFO is shown when
     * that fetch ends.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_RETRIEVING = 3;
    /**
     * Each value does double duty: it is the permission request code handed to requestPermissions
     * and returned in onRequestPermissionsResult, and it is the switch key that picks the
     * RingtoneManager type in ensureStoragePermission.
     */
    private static final int STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int STORAGE_PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * resumes the ringtone flow held in pendingRequestCode and pendingRequestTrack.
     */
    private static final int REQUEST_CODE_OPEN_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Written into audioService.playerType and into PLAYER_TYPE extras whenever this activity
     * hands the service a playlist or a play intent.
     */
    private static final int PLAYER_TYPE_STREAM = 2;
    /**
     * Actions the SetRingtoneReceiver registers for in onStart.
     */
    private static final String ACTION_SET_RINGTONE = "com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_SET_RINGTONE_ERROR = "com.zenririo.aluthsongslk.SetRingtoneService.ERROR";
    /**
     * Keys in the activity's private preferences. saveListPosition writes all three;
     * restoreListPosition reads only LIST_INDEX.
     */
    private final static String LIST_INDEX = "listIndex";
    private final static String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    /**
     * Assigned as the playlist id on every builder here and sent as the PLAYLIST_ID extra in
     * buildPlayIntent.
     */
    private static final String PLAYLIST_KEY = "Podcast37380/podcast_playlist_64";
    private static final String PLAYLIST_EPISODE_CLASS = "com.zenririo.aluthsongslk.Podcast37380_Episode";
    /**
     * Filenames passed on: the playlist JSON to the playlist manager for load, save and expand,
     * and the two .dat names to AudioCacheService.setCurrentFile and loadAndMerge.
     * AudioCacheServiceReceiver reacts to LOADED broadcasts only for the two .dat names.
     */
    private static final String PLAYLIST_FILENAME = "Podcast37380_playlist.json";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_CACHE_FILENAME = "Podcast37380_cache.dat";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. They keep the track
     * info dialog, its text and scroll offset, the status text and the refresh menu state across
     * recreation.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_PENDING_ITEM = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_ON_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Static, so it is shared by every instance. The download entries of the context menu are
     * offered only while it is true.
     */
    private static boolean canDownload = true;
    ///
    /// Saved configuration
    ///
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no ringtone request is pending. The pair is set before any permission or settings
     * prompt and is cleared on denial, cancel or completion; onActivityResult resumes only when
     * both are not -1.
     */
    private int pendingRequestCode = -1;                              // For permission request
    private int pendingRequestTrack = -1;                            // For permission request
    /**
     * True when a refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found, and the flag survives
     * recreation through the saved state.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist
     * needs expanding.
     */
    private boolean needRefreshAction;
    /**
     * Updated by onToolbarSwatchReady, which ignores a color of -1.
     */
    private int toolbarColor;
    private AudioCacheListener cacheListener;
    ///
    /// Services
    ///
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceBound is true while connected; serviceBinding is true from the bindService call until
     * onStop. onStart binds only when both are false, which prevents a second bind while the first
     * is still in flight.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Reused by setRepeatMode so quick repeated taps change the text of one toast instead of
     * queueing several.
     */
    private Toast toast = null;
    private int savedSeekPosition = -536870913;
    private int savedDuration = -536870913;
    ///
    /// Status check fields
    ///
    private MenuItem refreshMenuItem;
    /**
     * Each flag gates the matching context action in onContextItemSelected; while false, choosing
     * that group does nothing.
     */
    private boolean ringtoneEnabled = false;            // Set Ringtone
    private boolean notificationEnabled = false;            // Set Notification Sound
    private boolean alarmEnabled = false;            // Set Alarm Sound
    /**
     * shareContextEnabled adds Share to each context menu and allows its action; shareMenuEnabled
     * keeps the toolbar share item, otherwise it is removed.
     */
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    private TextView timeCurrentView;
    private SeekBar progressBar;
    private TextView trackTitleView;
    /**
     * Phase of the blinker below, flipped on every tick.
     */
    private boolean statusBlinkOn = false;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private CacheStatusTask cacheStatusTask;
    /**
     * Each tick shows the time view when statusBlinkOn is true and hides it otherwise, then flips
     * the flag, so starting from false the first tick hides it, the second shows it, and so on.
     * Nothing happens while the view is null.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (statusBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });
    /**
     * Used to move dialog work onto the main thread, because the track info callbacks and the
     * asset error path may run on other threads.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Filled from the default display at the end of onCreate; stays -1 when there is no display.
     */
    private int displayRotation = -1;
    /**
     * Track to start once both the playlist and the AudioService are ready, read from the
     * "AutoPlayTrack" intent extra. Whichever of onServiceConnected or refreshList gets both first
     * starts it and resets it to NO_POSITION, so it plays only once.
     */
    private int autoPlayTrack = NO_POSITION;
    ///
    /// Broadcast Receivers
    ///
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Binding callback for AudioService. It reconciles this activity's playlist with the one the
     * service already holds, then runs the cache check and any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ///
            /// AudioService connected
            ///
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            // Three cases. If the service has no tracks it takes this playlist. If it holds the
            // same playlist, the service's instance replaces the local one so current index and
            // player state come from the service, and the adapter is pointed at it. If it holds a
            // different playlist, the service is left alone so whatever it plays keeps playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(true);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;     // just to be sure we've got the current version
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(true);
                    PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Reconciles cache entries with files and with the service's current track now
                // that both are known.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }
                // An explicit track from the intent wins over pendingAutoPlay, which starts track
                // 0. Both are cleared, so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    startTrack(autoPlayTrack);
                    autoPlayTrack = NO_POSITION;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    startTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Lets onPrepareOptionsMenu recompute whether "go to current track" is visible now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binding callback for AudioCacheService. It points the service at this activity's cache
     * files, gives the adapter the service as its cache listener, and reruns the cache check.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheServiceBound = true;
            // The current file is set before the playlist cache is merged into it; both use this
            // activity's filenames.
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.loadAndMerge(PLAYLIST_CACHE_FILENAME);
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setAutoPlay(true);
                }
            }
            // The adapter may have been built before the service connected, so the listener is
            // attached here as well as in refreshList.
            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener(audioCacheService);
            }
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The adapter drops the cache listener so rows stop reading a service that is gone.
            cacheServiceBound = false;
            cacheListener = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener((AudioCacheListener) null);
            }
        }
    };
    /**
     * Shows the service's playback position on the seek bar and time view. A position of -1 still
     * goes to the seek bar but the time reads "0:00". The runnable reposts itself every 1000 ms
     * only while the service reports playing, so the loop ends by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seek = audioService.getPosition();
                    if (seek != -1) {
                        progressBar.setProgress(seek);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            String s = TimeFormatter.format(seek);
                            timeCurrentView.setText(s);
                        }
                    } else {
                        progressBar.setProgress(seek);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Request to start track 0 once the service is bound. onCreate clears it and it is consumed by
     * onServiceConnected or refreshList.
     */
    private boolean pendingAutoPlay;

    ///
    /// PodcastLauncher methods
    ///

    private static final int PLAYLIST_CACHE_DURATION_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the key "material" whether the parent screen can be
        // navigated to.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37380_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE_PODCAST;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    ///
    /// PodcastActivity methods
    ///

    @Override
    protected void setContentView() {
        // Inflates the audio_main layout, whose ids (recycler, contentAdLayout, track_title,
        // time_current) the rest of the class looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the broadcast manager first, then saved state, then intent extras,
        // then the RecyclerView, and only after that the playlist, because loading a playlist
        // calls refreshList, which needs recyclerView and layoutManager.
        super.onCreate(savedInstanceState);
        ///
        /// Broadcast Receivers
        ///
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ///
        /// Set toolbar title
        ///
        setToolbarTitle(R.string.Podcast37380_activity_title);
        ///
        /// Read values from Saved Instance state
        ///
        boolean hasSavedTrackInfo = false;
        // A pending track info item means a fetch was running when the activity was destroyed;
        // hasSavedTrackInfo later sets the playlist's maximum cache age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_PENDING_ITEM);
            hasSavedTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Restored status text is written back into the track title view at once.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_ON_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        ///
        /// Read values from passed intent
        ///
        Intent intent = getIntent();
        // "AutoPlayTrack" defaults to NO_POSITION, so a plain launch plays nothing by itself.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", NO_POSITION);
            intent.getBooleanExtra("fromNotification", false);
        }
        ///
        /// Don't automatically start playback unless we're reading from saved instance state
        ///
        pendingAutoPlay = false;
        ///
        /// Set up layout--must be done BEFORE loading playlist so local variables are valid
        ///
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows are assumed not to change the RecyclerView's size, and a vertical
        // LinearLayoutManager is kept in a field for saving and restoring the scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        ///
        /// Get the Playlist, loading it if necessary
        ///
        if (!Podcast37380_PlaylistManager.isLoadingOrExpanding(this)) {
            ///
            /// Create base playlist
            ///
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37380_track_types, R.array.Podcast37380_track_files);
            // Expandable playlists come from the manager service asynchronously; the maximum age
            // is 0 while track info is shown or pending and 24 * 60 * 60 * 1000 = 86,400,000 ms
            // otherwise. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
            // handled by PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefreshAction = true;
                long cacheDurationMillis = (showingTrackInfo || hasSavedTrackInfo ? 0 : PLAYLIST_CACHE_DURATION_MILLISECS);
                loadPlaylist(cacheDurationMillis);
            } else {
                // Non-expandable playlists are built right here from the four resource arrays with
                // repeat OFF and the current shuffle mode, and shown at once through refreshList.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_KEY;
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Podcast37380_track_files,
                        R.array.Podcast37380_track_titles,
                        R.array.Podcast37380_track_descriptions,
                        R.array.Podcast37380_track_types);
                trackBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.episodeClassName = PLAYLIST_EPISODE_CLASS;
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so no new request is made. A fresh start recomputes
            // expandability, while a recreated activity keeps its restored value; if an expansion
            // is running, the refresh spinner shows until PLAYLIST_EXPANDED or an ERROR arrives.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37380_track_types, R.array.Podcast37380_track_files);
            }
            if (Podcast37380_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        ///
        /// Set media volume (instead of ringer volume)
        ///
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ///
        /// Load ads view
        ///
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        ///
        /// Get Display rotation
        ///
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, in which case displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Lower-cased activity type plus EVENT_BASE, for example "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return ACTIVITY_TYPE_PODCAST.toLowerCase() + EVENT_BASE;
    }

    @Override
    public void onStart() {
        // Binds both services and registers the receivers. Each step is guarded so a repeated
        // onStart without onStop does not bind or register twice.
        super.onStart();
        ///
        /// Get default player preferences
        ///
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        ///
        /// Connect to the AudioService, creating it first if necessary
        ///
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService so a second onStart before the connection arrives
            // does not bind again.
            serviceBinding = true;
            // BIND_AUTO_CREATE creates AudioService if it is not running; the START action and
            // stream player type go along in the intent.
            Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        ///
        /// Connect to the AudioCacheService, creating it first if necessary
        ///
        if (!cacheServiceBound && !cacheServiceBinding) {
            // The cache service is started and then bound. A started service keeps running after
            // unbind, so downloads can go on after onStop unbinds.
            cacheServiceBinding = true;
            // Start the service first
            Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // Then bind
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // Already bound, so the cache files are set and merged again instead of binding.
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.loadAndMerge(PLAYLIST_CACHE_FILENAME);
        }
        ///
        /// Register for Broadcasts
        ///
        if (audioCacheServiceReceiver == null) {
            // Each receiver is registered only when its field is null. onStop unregisters and
            // nulls all four, so every onStart/onStop pair registers and unregisters exactly once.
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_SET_RINGTONE);
            filter.addAction(ACTION_SET_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After coming back from stopped, an expandable playlist follows the manager's status:
        // EXPANDED triggers a new expansion, SAVED reloads from file with the 24 hour maximum age,
        // and other states do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast37380_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long cacheDurationMillis = PLAYLIST_CACHE_DURATION_MILLISECS;
                loadPlaylist(cacheDurationMillis);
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
        super.onPause();
        // Saving here means a later refreshList or return to the screen scrolls back to the same
        // row.
        saveListPosition();
        // Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only
        // between a retain call and the next pause.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again once the base class signals a delayed ad load.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding it, so
        // two writes to the same file do not overlap.
        if (playlistExpandable) {
            if (!Podcast37380_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelled before the services go, because the task reads audioCacheService and
        // audioService from its background thread.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter is detached from the cache service before that service reference is dropped
        // below.
        PlaylistAdapter2 adapter;
        adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListener((AudioCacheListener) null);
        }
        // The save is requested while audioCacheService still holds its reference; the unbind that
        // follows sets it to null.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
        ///
        /// Unregister the receivers
        ///
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        ///
        /// Clear view object references
        ///
        trackTitleView = null;
        // View references are dropped so later callbacks look them up again with findViewById; the
        // refresh spinner is stopped with them.
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled so its callback does not try to show a dialog on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance's state; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item goes in only when set; onCreate uses its presence to tell that a fetch
        // was cut off. The dialog's scroll offset is read from the live view only while the dialog
        // shows, otherwise the last stored trackInfoScrollY is saved.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_PENDING_ITEM, pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_ON_ACTION_READY, startProgressOnReady);
        outState.putBoolean(STATE_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a playlist that carries only id, origin, modes and episode class through
     * the static setLoadedPlaylist, then starts EXPAND with the four resource ids and
     * SAVE_AFTER_EXPANDING set. The filled playlist comes back as a PLAYLIST_EXPANDED broadcast,
     * and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37380_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_KEY;
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = PLAYLIST_EPISODE_CLASS;
        Podcast37380_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37380_track_files);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37380_track_titles);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37380_track_descriptions);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37380_track_types);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Builds the adapter on first use or hands the existing one the current playlist and cache
     * service, then restores the scroll position and handles pending autoplay. It returns early
     * while recyclerView is null, before onCreate has set it up.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter2 adapter = new PlaylistAdapter2(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast37380);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheListener(audioCacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist.
            // Example: the service paused on this same playlist leaves the paused track alone, and
            // autoPlayTrack is cleared anyway, so a later call will not retry it.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistMatch)) {
                    startTrack(autoPlayTrack);
                }
                autoPlayTrack = NO_POSITION;
            } else if (pendingAutoPlay) {
                boolean isPlaylistMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistMatch)) {
                    startTrack(0);
                }
            } else {
                // Nothing was pending, so pendingAutoPlay is left as it is.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    // PlaylistAdapter.ItemClickListener method

    @Override
    public final void onItemClick(int listPosition) {
        // Negative positions are ignored. The playlist goes to the episode screen through the
        // manager's static holder, and the screen opens once the interstitial ad flow launches it.
        if (listPosition < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast37380_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", listPosition);
        Podcast37380_PlaylistManager.setLoadedPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Sets the current index, then looks up the item through the adapter, so nothing starts if the
     * adapter is not built or has no item at that position. A cached resume point of 0 or more is
     * passed as SEEK_TO; for example progress 0 sends SEEK_TO 0 and -1 sends none.
     */
    private void startTrack(int listPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(listPosition);
        }
        PlaylistAdapter2 adapter;
        adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(listPosition) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_STREAM;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", listPosition);
            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.zenririo.aluthsongslk.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent so
            // onServiceConnected can sync state once it arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

///
/// Set repeat mode, save it as a preference, and display a Toast
///
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
        // The mode goes to the service, the playlist and the "SoundBoardActivity" preferences
        // file. commit writes synchronously, so the value is stored before the method returns.
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences pref = getSharedPreferences("com.zenririo.aluthsongslk.SoundBoardActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, newRepeatMode.name());
                editor.commit();
            }
        }
        // Menu choices pass null and change the mode silently; the repeat indicator passes text
        // and shows it in the shared toast.
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

// Return the currently active shuffle mode, or the default shuffle mode if
// there is no active service
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null){
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Falls back to row 0 when nothing has been saved yet.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listPosition = pref.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, for example on an empty list, is
            // stored as 0 so restoreListPosition gets a valid index. The player state name and
            // current index are saved only when a playlist exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    ///
    /// Menu methods
    /// 1. onCreateOptionsMenu
    /// 2. onPrepareOptionsMenu
    /// 3. onOptionsItemSelected
    ///    4. isPlayingThisPlaylist
    ///
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is kept as an always-shown action with its icon only when
        // shareMenuEnabled is set; otherwise it is removed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed (startProgressOnReady) is started now that the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns what the base class's three-argument onCreateOptionsMenu returns for this
        // inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is visible only when the service holds this same playlist and the
        // playlist has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean showGotoCurrentTrackOption = false;
            if (playlist == null || audioService == null) {
                showGotoCurrentTrackOption = false;
            } else {
                boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (isPlayingThisTrack && currentTrackIndex != NO_POSITION) {
                    showGotoCurrentTrackOption = true;
                } else {
                    showGotoCurrentTrackOption = false;
                }
            }
            item.setVisible(showGotoCurrentTrackOption);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true, and only unknown ids or repeat choices without a playlist pass the item on
        // to the superclass.
        boolean wasHandled = true;

        switch (item.getItemId()) {
            // Opens the episode screen directly, without the interstitial used by onItemClick, or
            // shows a no-current-track toast when the service is on another playlist or has no
            // track.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (isPlayingThisTrack && currentTrackIndex != NO_POSITION) {
                        Intent intent = new Intent(this, Podcast37380_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast37380_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    wasHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    wasHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    wasHandled = false;
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // The list position is saved first so refreshList can scroll back to it once
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Text comes first from the service's now-playing title plus the current item's uri,
            // then from the playlist's current item, and last from the app name. Example: title
            // "Song" with uri "u" gives the listening_to text for "Song" followed by " u". A title
            // equal to the no_track string is skipped but the uri is still appended.
            case R.id.share:
                String extra = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        extra = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (extra.length() > 0) {
                            extra += " ";
                        }
                        extra += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != NO_POSITION) {
                        extra = buildShareText(playlist.getCurrentItem());
                    }
                }
                if (extra.length() == 0) {
                    extra = getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, extra);
                startActivity(shareIntent);
                break;
            default:
                wasHandled = false;
                break;
        }
        // Handled items return true; all others go to the superclass.
        return wasHandled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the service holds this same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    ///
    /// Context Menu methods
    /// 1. onCreateContextMenu
    /// 2. onContextItemSelected
    ///    3. ensureStoragePermission
    ///    4. showPermissionDialog
    ///    5. onRequestPermissionsResult
    ///    6. requestWriteSettingsPermission
    ///       7. canWriteSettings
    ///    8. showTrackInfo
    ///       9. isStatusChanged
    ///    10. setAsRingtone
    ///        11. hasCellularPhone
    ///        12. isExternalStorageMounted
    ///        13. getRingtoneTypeName
    ///    14. buildShareText
    ///
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int listPosition) {
        // Invalid positions and a null playlist get no menu. Without a cache service only the
        // track info and share entries can appear, since every play, download and delete entry
        // sits under the audioCacheService check.
        if (playlist != null && playlist.isValidIndex(listPosition)) {
            AudioItem item = playlist.getItem(listPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, listPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Cacheable means remote, not an asset, and not already cached. Such tracks get
                // download and stream entries; everything else goes to the play and delete branch
                // below.
                boolean isCacheable = (item != null && item.isRemote() && !item.isAsset() && !audioCacheService.isCached(item.uri));
                if (isCacheable) {
                    if (canDownload) {
                        CacheItem.CacheState downloadState = audioCacheService.getStatus(item.uri);
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. Download-and-play is held back also while streaming.
                        // Example: a STOPPED item gets both entries, a STREAMING item gets only
                        // plain download.
                        boolean isDownloadable = (downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING);
                        if (isDownloadable) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_GROUP_CACHE_DOWNLOAD_AND_PLAY, listPosition, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_GROUP_CACHE_DOWNLOAD, listPosition, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(CONTEXT_GROUP_CACHE_DOWNLOAD_CANCEL, listPosition, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
                    boolean isStreamable = (streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING);
                    if (isStreamable) {
                        menu.add(CONTEXT_GROUP_CACHE_STREAM, listPosition, 0, R.string.audio_context_menu_stream);
                    }
                    // This row is the service's current track only when the service holds this
                    // playlist and the row is its current index. Rewind appears for it once the
                    // position is past 0, or for any other row whose saved cache progress is past
                    // 0.
                    boolean isPlaying = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition));
                    if (isPlaying && audioService.isPlaying()) {
                        menu.add(CONTEXT_GROUP_AUDIO_PAUSE, listPosition, 0, R.string.audio_context_menu_pause);
                    }
                    if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_GROUP_AUDIO_STOP, listPosition, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_GROUP_AUDIO_REWIND, listPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_GROUP_AUDIO_REWIND, listPosition, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local, asset or cached tracks the state comes from playlist.playerState.
                    // Play is shown unless this row is the current track and is playing; pause
                    // while playing or preparing; stop unless stopped.
                    boolean isPlaying = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition));
                    AudioService.PlayerState playerState = playlist.playerState;
                    if (!isPlaying || (playerState != AudioService.PlayerState.Playing)) {
                        menu.add(CONTEXT_GROUP_AUDIO_PLAY, listPosition, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlaying) {
                        if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
                            menu.add(CONTEXT_GROUP_AUDIO_PAUSE, listPosition, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(CONTEXT_GROUP_AUDIO_STOP, listPosition, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_GROUP_AUDIO_REWIND, listPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_GROUP_AUDIO_REWIND, listPosition, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for tracks with a cached copy.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(CONTEXT_GROUP_CACHE_DELETE, listPosition, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareContextEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, listPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id was set to the list position when the menu was built.
        int itemIndex = item.getItemId();
        if (itemIndex == NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            case CONTEXT_GROUP_RINGTONE:   // Set Ringtone
                // Write-settings access is checked first; if it is granted the storage permission
                // step follows, otherwise the settings screen is opened and onActivityResult
                // resumes the flow.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(STORAGE_PERMISSION_REQUEST_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_RINGTONE, itemIndex);
                    }
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION_SOUND:   // Set Notification Sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND, itemIndex);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND, itemIndex);
                    }
                }
                break;
            case CONTEXT_GROUP_ALARM_SOUND:   // Set Alarm Sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(STORAGE_PERMISSION_REQUEST_ALARM_SOUND, itemIndex);
                    } else {
                        requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_ALARM_SOUND, itemIndex);
                    }
                }
                break;
            case CONTEXT_GROUP_SHARE:   // Share
                intent = null;
                if (shareContextEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String content = buildShareText(audioItem);
                            if (content.length() == 0) {
                                content = getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, content);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_GROUP_TRACK_INFO:   // Show Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // The item is parked in pendingTrackInfoItem before showDialog, because
                        // onPrepareDialog for DIALOG_RETRIEVING reads it to start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_RETRIEVING);
                    }
                }
                break;
            case CONTEXT_GROUP_AUDIO_PLAY:
                startTrack(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_GROUP_AUDIO_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isCurrentIndex = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
                    if (isCurrentIndex) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case CONTEXT_GROUP_AUDIO_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrentIndex = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
                    if (isCurrentIndex) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case CONTEXT_GROUP_AUDIO_REWIND:
                if (audioService != null && playlist != null) {
                    // Rewind always targets position 0. For the current track the service seeks
                    // and the cached progress is reset too; for any other track only the cached
                    // progress is reset, provided the cache service is bound. The list redraws
                    // only if something changed.
                    int position = 0;
                    boolean wasUpdated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(position);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), position);
                        }
                        wasUpdated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), position);
                        wasUpdated = true;
                    }
                    if (wasUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();     // Inefficient, but still usable
                        }
                    }
                }
                break;

            case CONTEXT_GROUP_CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    // Only remote, non-live items are downloaded. Each PendingIntent gets a
                    // request code from RequestCodes.next() so it does not reuse one made for
                    // another track.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent = buildPlayPendingIntent(this, playlist, itemIndex, audioItem.title, requestCode);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                // Start the service
                                intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                // Without a bound cache service, the download with its autoplay
                                // intent is sent to AudioCacheService as a started-service command
                                // instead.
                                intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            // Start the service
                            intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            // Same fallback for a plain download, with AUTOPLAY false and no play
                            // intent.
                            intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; without it the choice does nothing.
            case CONTEXT_GROUP_CACHE_DOWNLOAD_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_GROUP_CACHE_STREAM:
                // Streaming goes through the normal play path; startTrack sends a SEEK_TO from
                // cached progress when one exists.
                startTrack(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Deletion goes to the bound service, or to a started DELETE command when
                        // it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            // Start the service
                            intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Wraps buildPlayIntent in a PendingIntent that targets AudioService, for the cache service to
     * fire once a download is done.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int track, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, track, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * The play intent names the track, the stream player type, the playlist id when there is a
     * playlist, the manager's action prefix and the title when it is not empty. It also carries a
     * PendingIntent for the manager's load action on PLAYLIST_FILENAME, created with its own
     * request code.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int track, String title) {
        Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", track);
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
        if (playlist != null) {
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Podcast37380_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
        }
        Intent loadIntent = Podcast37380_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return intent;
    }

///
/// Ensures that file storage permission has been granted before invoking setAsRingtone
///
/// @param requestCode is:
///    STORAGE_PERMISSION_REQUEST_RINGTONE for Ringtone.
///    STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND for Notification sound.
///    STORAGE_PERMISSION_REQUEST_ALARM_SOUND for Alarm sound.
///
    private void ensureStoragePermission(int requestCode, int selectedTrack) {
        // The request is stored first because the dialog and onRequestPermissionsResult both run
        // later and need the code and track.
        pendingRequestCode = requestCode;
        pendingRequestTrack = selectedTrack;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android wants a rationale, it is shown first; OK requests the permission with
            // the stored code, while Cancel, any other button or backing out clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                switch (item) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast37380.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                            }
                        }
                );
            } else {
                // No rationale needed, so the system prompt is shown directly;
                // onRequestPermissionsResult continues from there.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted, so the ringtone type is chosen from the request code and the sound
            // is set at once. An unknown code sets nothing and the pending request is cleared all
            // the same.
            switch (requestCode) {
                case STORAGE_PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(selectedTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsRingtone(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case STORAGE_PERMISSION_REQUEST_ALARM_SOUND:
                    setAsRingtone(selectedTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button value it receives;
     * backing out goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The track comes from pendingRequestTrack, since the system result carries only the code.
        // A denial or empty result sets nothing, and the pending pair is cleared in every case,
        // including codes passed to the superclass.
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case STORAGE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case STORAGE_PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Opens the system write-settings screen for this package on OK. The pending pair survives
     * that trip so onActivityResult can continue with the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int selectedTrack) {
        pendingRequestCode = requestCode;
        pendingRequestTrack = selectedTrack;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                                startActivityForResult(intent, REQUEST_CODE_OPEN_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;

                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Write-settings access is a per-app grant only from API 23 (M); earlier versions are
        // treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // MetadataTask callbacks and methods

    MetadataTask trackInfoTask;
    /**
     * Track info dialog content, kept in fields so onPrepareDialog can fill the dialog and
     * onSaveInstanceState can save it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    /**
     * Volatile because it may be read from a thread other than the one that writes it;
     * isStatusChanged compares a stream uri against it.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; onPrepareDialog fills the dialog
     * only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The inflated layout of the track info dialog, set in onCreateDialog.
     */
    private View trackInfoView;

    // Clears the finished lookup, as showTrackInfo does, so a cancel no longer finds it.
    void saveCoverArtState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    // New track info is shown from the top.
    void restoreTrackInfoArtBitmap() {
        trackInfoScrollY = 0;
    }

    // The track info dialog is built afresh for the new track.
    void resetTrackInfoFlags() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The task references are cleared on the calling thread, then the dialog work is posted to the
     * main thread. A null or empty result shows only the item's title with no stream section.
     * Otherwise a non-empty song title is added after two line breaks, e.g. "Show" and "Live Set"
     * give "Show", a blank line, "Live Set", and the stream section lists status, listeners, peak,
     * max and bitrate. Nonzero status reads online.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_RETRIEVING);
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String br = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(br);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        sb.append(br);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(br);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(br);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isStatusChanged(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as changed.
     */
    private boolean isStatusChanged(String currHtml) {
        return currHtml != null && !currHtml.equals(lastBadHtml);
    }

    /**
     * Builds the two managed dialogs. The track info layout is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its views, and OK or cancel clear
     * showingTrackInfo. The retrieving dialog is an indeterminate progress dialog whose cancel
     * stops the fetch.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        );
                dialog = builder.create();
                break;
            case DIALOG_RETRIEVING:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task is running; the dialog is then removed so
                        // the next request builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_RETRIEVING);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the track info dialog. Each section (artist, album, year, stream, description)
        // shows its heading, divider line and text only when its value is non-empty and hides all
        // three otherwise; a missing title shows the track_has_no_title text.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable so it runs after the
                        // ScrollView has laid out its new text; scrolling right away would be
                        // limited by the old content height.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_RETRIEVING) {
            // Preparing the retrieving dialog starts the fetch. Live sources use StreamInfoTask
            // when their uri differs from lastBadHtml, and otherwise show an empty result at once.
            // Assets use AssetInfoTask. Everything else uses HttpMetadataTask. The stream callback
            // ends in showTrackInfo, the tags callback in Podcast37380TrackInfoCallback.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isStatusChanged(item.uri)) {
                        // The item stays parked in pendingTrackInfoItem while the task runs, so
                        // onSaveInstanceState can store it if the activity goes away first.
                        pendingTrackInfoItem = item;
                        StreamInfoTask.LoadListener callback = new StreamInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(DownloadResult result) {
                                trackInfoTask = null;
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // onLoaded follows with DownloadResult.empty(), which closes the dialog.
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new Podcast37380TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            // Assets inside a playlist folder are opened by joined path, e.g.
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or null
                            // folder uses the uri as it is.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + item.uri;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // progress dialog is removed on the main thread, so no spinner is left
                            // on screen.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_RETRIEVING);
                                    }
                                });
                            }
                        }
                    } else {
                        HttpMetadataTask httpMetadataTask = new HttpMetadataTask(callback);
                        trackInfoTask = httpMetadataTask;
                        httpMetadataTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing is pending to fetch, so the progress dialog is removed at once.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_RETRIEVING);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen: if access is now granted and a request is pending,
        // the storage permission step runs next; otherwise the pending request is dropped.
        if (requestCode == REQUEST_CODE_OPEN_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingRequestTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports no phone only when a TelephonyManager exists and says PHONE_TYPE_NONE; a missing
     * manager counts as a phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null &&  telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * and for the ringtone type only, a phone present. Each failure shows its own toast and stops.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    // Don't allow setting a live stream as ringtone
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Set ringtone
                    if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

///
/// Returns true if external storage is mounted
///
    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only and other states return false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

///
/// Creates share text with title, artist, album and date--if available--followed by the uri
///
    private String buildShareText(AudioItem audioItem) {
        // Example: title "Song", artist "Band", no album and a year give "Song (Band, <formatted
        // date>) <uri>"; a title with no extras gives "Song <uri>"; no title but a uri gives just
        // the uri. The result is always passed through listening_to, so even a null item produces
        // that string with an empty argument.
        String s = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                boolean gotArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
                boolean gotAlbum = (audioItem.album != null && audioItem.album.length() > 0);
                boolean gotDate = (audioItem.year != null && audioItem.year.length() > 0);
                if (gotArtist || gotAlbum || gotDate) {
                    s = audioItem.title + " (";
                    if (gotArtist) {
                        s += audioItem.artist;
                        if (gotAlbum) {
                            s += ", " + audioItem.album;
                        }
                        if (gotDate) {
                            s += ", " + DateUtils.formatDateTime(this, DateParser.parse(audioItem.year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (gotAlbum) {
                        s += audioItem.album;
                        if (gotDate) {
                            s += ", " + DateUtils.formatDateTime(this, DateParser.parse(audioItem.year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (gotDate) {
                        s += DateUtils.formatDateTime(this, DateParser.parse(audioItem.year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    s += ")";
                } else {
                    s = audioItem.title;
                }
                if (s.length() > 0) {
                    s += " ";
                }
                s += audioItem.uri;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                s = audioItem.uri;
            }
        }
        s = getString(R.string.listening_to, s);
        return s;
    }

    // View.OnClickListener methods

    @Override
    public void onClick(View view) {
        // Play hands the service this playlist and starts the current index, or index 0 when there
        // is no playlist. Pause and stop go straight to the service.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_STREAM;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() :  0);
                intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves tracks itself; otherwise only the
            // local playlist's current index moves and the list is redrawn, with nothing played.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String toastText = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String toastText = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with a toast for each
            // step; with no playlist the cycle starts from OFF.
            Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
            if (repeatMode != null) {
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
                }
            }
        }
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in startProgressOnReady
     * and onCreateOptionsMenu starts the spinner when it builds the menu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * Also clears any remembered request so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressOnReady = false;
    }

    /**
     * Asks the manager to load the playlist file if it is no older than the given age; the outcome
     * arrives through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long cacheDurationMillis) {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.action.LOAD", null, this, Podcast37380_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheDurationMillis);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through its static holder before the SAVE command is
     * started, so the service finds it there when the command runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.action.SAVE", null, this, Podcast37380_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast37380_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The text is kept in statusText so it survives recreation; the title view is looked up lazily
     * and skipped if absent.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int type) {
        // -1 leaves the previous toolbar color in place.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * The field is copied into a local first, because this runs from CacheStatusTask's background
     * thread while onStop can set the field to null. Null or empty names count as missing.
     */
    private boolean cacheFileExists(String fileName) {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
    }

    ///
    /// Hands the given playlist to the AudioService, keeping the current track when the
    /// service is already playing an equivalent playlist
    ///
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new one is handed over as is. Otherwise, if the service
        // holds a playlist that is neither equal to the field playlist nor the same as the new
        // one, nothing changes and the service keeps its playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the playing item.
                    // Otherwise the playing item is searched for in the new playlist, first as an
                    // item, then by uri. Example: the playing uri found at row 4 makes row 4
                    // current; if it is not found, the current index is left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == NO_POSITION || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == NO_POSITION) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = NO_POSITION;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state so rows and the context menu
                // show the right play state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

///
/// Broadcast Receiver for set ringtone events
///
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_SET_RINGTONE.equals(action)) {
            } else if (ACTION_SET_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

///
/// Broadcast Receiver for PlaylistManager events
///
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's replies. LOADED and EXPANDED both adopt the manager's playlist
            // with repeat OFF and the current shuffle mode, sync it to the service, redraw, and
            // refresh the menu. Only LOADED saves here, since the expand request already asked the
            // manager to save. NOT_LOADED starts an expansion instead.
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean wasServicePlaylistCurrent;
            if ("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist, before it is replaced, so the service is only
                // switched to the new playlist when it had nothing or was already on this one.
                wasServicePlaylistCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Podcast37380.this.getShuffleMode();
                final Playlist loadedPlaylist = Podcast37380_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (wasServicePlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                wasServicePlaylistCurrent = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Podcast37380.this.getShuffleMode();
                final Playlist loadedPlaylist = Podcast37380_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (wasServicePlaylistCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops on EXPANDED even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.zenririo.aluthsongslk.Podcast37380.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status name is parsed with Enum.valueOf, which throws
                    // IllegalArgumentException for a name PlaylistStatus does not define. Only
                    // ERROR_EXPANDING acts, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

///
/// Broadcast Receiver for AudioCacheService events
///
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts mostly redraw the list. Deletions of a track in this playlist show
            // a toast, errors with a message show it, and a LOADED broadcast for one of this
            // activity's cache files reruns CacheStatusTask.
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();     // Inefficient, but still usable
                }
            } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(uri);
                    if (index != NO_POSITION) {
                        Toast.makeText(Podcast37380.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FILENAME");
                if (filename != null) {
                    // Other activities' cache files are ignored; only the two files set in onStart
                    // and onServiceConnected trigger the check.
                    if (filename.equals(CACHE_FILENAME) || filename.equals(PLAYLIST_CACHE_FILENAME)) {
                        cacheStatusTask = new CacheStatusTask();
                        if (cacheStatusTask != null) {
                            cacheStatusTask.execute();      // Verifies that downloads actually exist
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();     // Inefficient, but still usable
                        }
                    }
                }
            } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast37380.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

///
/// Broadcast Receiver for AudioService events
///
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so this screen only reacts to
            // playback of its own tracks.
            boolean servicePlaylistMatch = isPlayingThisPlaylist();
            if (!servicePlaylistMatch) {
                return;
            }
            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                int playerType = intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();     // Inefficient, but still usable
                }
            } else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is shown only when the seek bar is set; the time view is looked up
                // lazily, and a missing SEEK_POSITION extra reads as 0.
                if (progressBar != null) {
                    int seek = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seek);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        String s = TimeFormatter.format(seek);
                        timeCurrentView.setText(s);
                    }
                }
            } else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Service errors replace the status text in the track title view.
                    setStatusText(errorMessage);
                }
            }
        }
    }

///
/// Checks the cache status of all files in the Playlist and updates the cache entries
///
/// @return true if at least one cache entry was changed
///
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

        public CacheStatusTask() {
        }

        /**
         * Walks the playlist on a background thread and stops early when cancelled. Pinned entries
         * lose the pin when caching is off or the file is missing. Unpinned DOWNLOADED entries are
         * pinned if the file exists, otherwise reset to NONE. With auto-download on, QUEUED remote
         * non-live items are downloaded.
         */
        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean wasChanged = false;
            final AudioCacheService audioCacheService = Podcast37380.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // On another playlist the comparison target is AudioItem.empty(), so
                    // item.matches decides sameness against that item and not the service's
                    // current one.
                    AudioItem currentItem = (isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameFile = item.matches(currentItem);
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean bad = !(cacheEnabled && cacheFileExists(cacheItem.uri));
                                    if (bad) {
                                        audioCacheService.setPinned(uri, false);
                                        wasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = cacheEnabled && cacheFileExists(cacheItem.uri);
                                    if (hasFile) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    wasChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isSameFile)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    wasChanged = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, PAUSED while paused, and
                            // unchanged otherwise.
                            if (isSamePlaylist && isSameFile) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    wasChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    wasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService only the pin and file checks run, since no
                    // playback state is known.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean bad = !(cacheEnabled && cacheFileExists(cacheItem.uri));
                                    if (bad) {
                                        audioCacheService.setPinned(uri, false);
                                        wasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = cacheEnabled && cacheFileExists(cacheItem.uri);
                                    if (hasFile) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    wasChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return wasChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list redraws only when the task finished uncancelled and changed at least one
            // entry.
            if (!isCancelled()) {
                if (result) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the track resources need the manager to expand them; it decides loading, saving in
     * onStop, reloading in onRestart and the refresh action, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Last status text shown, saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

}
