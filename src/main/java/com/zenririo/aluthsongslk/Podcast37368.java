/*
 * Lists a podcast's tracks and drives playback, downloads and per-track actions through a bound
 * audio service and a started, bound cache service, both connected in onStart and released in
 * onStop. The playlist is built at once from string-array resources or requested from a playlist
 * manager service that loads, expands and saves a JSON file and answers with local broadcasts that
 * rebuild the list adapter. A background task reconciles cache entries with files on disk and with
 * the service's current track. Track info goes from a progress dialog through a metadata task into
 * an info dialog, and ringtone actions pass through permission steps held in pending fields.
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
 * The activity is itself the adapter's item-click, context-menu and ad listener: setupAdapter
 * passes this three times when it creates the PlaylistAdapter2, so row taps and long presses come
 * back to onItemClick and onCreateContextMenu.
 */
public class Podcast37368 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {

    // Context menu groups; the first three double as permission request codes.
    private static final int GROUP_RINGTONE = 1;
    /**
     * Each context menu entry is added with one of these values as its group id and the track
     * index as its item id, so onContextItemSelected recovers both the action and the track from
     * the selected MenuItem alone.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    /**
     * The details group is tested before the switch in onContextItemSelected, so it never reaches
     * the permission handling that the first three groups share with onRequestPermissionsResult.
     */
    private static final int GROUP_DETAILS = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Managed dialog ids for showDialog and removeDialog: onCreateDialog builds each dialog once,
     * and onPrepareDialog runs on every show, which is where the progress dialog starts its
     * lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone request that was waiting for that permission.
     */
    private static final int REQUEST_CODE_SET_WRITE_SETTINGS = 50;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.zenririo.aluthsongslk.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.zenririo.aluthsongslk.R.string.Podcast37368_activity_title);
    }

    // Components
    private AudioService audioService;
    /**
     * Receivers are non-null only between onStart and onStop; onStart registers a receiver when
     * its field is null and onStop unregisters it and nulls the field, so each start registers
     * each one exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds only the most recently started sync task; onStop cancels it, while startCacheSync
     * replaces the reference each time it runs.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the info dialog, then read by onPrepareDialog to fill its
     * text and by onSaveInstanceState to capture the scroll position.
     */
    private View trackInfoView;
    private AudioCacheListener cacheListener;

    // Restore state
    int trackInfoScrollY;
    /**
     * The info dialog's text fields are filled by setTrackInfo, written to the saved state and
     * read back in onCreate, and shown by onPrepareDialog, where a null or empty value hides the
     * whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up: set when Details is chosen, cleared by showTrackInfo,
     * resetTrackInfo or cancelling the progress dialog, and saved with the instance state so a
     * recreated activity still knows what to fetch.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can stop it.
     */
    MetadataTask pendingMetadataLoader;
    /**
     * Volatile because it is read from task callbacks as well as the main thread; hasStatusChanged
     * compares a stream uri against it, and it survives recreation under its own saved-state key.
     */
    volatile String lastBadHtml;
    /**
     * Last status or error message shown in the title view, saved and restored so it reappears
     * after recreation.
     */
    private String statusText;
    /**
     * True when the resource arrays need the playlist manager to expand them; it decides whether
     * onRestart reloads or re-expands and whether onStop saves the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next setupAdapter or audio service connection plays track 0; onCreate always
     * starts it false.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean configurationChanging;

    // Track info dialog
    boolean showingTrackInfo;

    // Context menu
    int selectedIndex = -1;
    /**
     * A value of -1 in either field means no ringtone request is waiting; both are set together
     * when a permission step starts and cleared together when it finishes, is refused or is
     * cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * These flags gate which ringtone and share entries the context menu offers and whether a
     * selection acts; canShareMenu separately controls the share item of the options menu.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean canShareMenu = true;

    /**
     * Static, so the choice applies to every instance; it controls the download entries in the
     * context menu.
     */
    private static boolean showCacheActions = true;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily by setStatusText and dropped in onStop and playTrack, so the next use finds
     * the current view again instead of holding a stale one.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    // Menus
    private MenuItem refreshMenuItem;
    /**
     * refreshAnimating remembers a spinner request made before the refresh menu item existed;
     * needsRefresh decides whether the refresh item stays in the menu at all. Both survive
     * recreation.
     */
    private boolean refreshAnimating;
    private boolean needsRefresh;

    // Configuration
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by setRepeatMode, so a new repeat message replaces
     * the previous one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    private int swatchColor = -536870913;
    private int swatchTitleColor = -536870913;
    private int toolbarColor;

    /**
     * Started flags are set before bindService returns, so a second onStart cannot bind again
     * while the connection callback is still pending; onStop clears both flags for each service it
     * unbinds.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * Alternated by the blink timer's runnable, which applies the current value and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; task callbacks post through it so dialog work
     * always runs on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured at creation; -1 when the display could not be obtained.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed at
     * most once by setupAdapter or the audio service connection.
     */
    private int autoPlayTrackIndex = -1;

    // Service connections

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when the bound audio service is available; the binder is cast to ServiceBinder and
        // the service taken from its reference, which assumes the service runs in this process.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            isLoggingEnabled();
            // The playlist is shared only when it fits: if the service already holds a non-empty
            // playlist that is the same as this one, the activity adopts the service's instance so
            // both see one current index and state; if the service holds nothing, it is given this
            // playlist; if it holds a different non-empty playlist, that playback is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        // The adapter is switched to the service's instance so rows reflect the
                        // service's current track and state.
                        PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // With the service known, the sync pass can also mark the playing or paused track
                // in the cache.
                startCacheSync();

                // Play the selected track if required.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show or hide the
            // go-to-current-track item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the service reference itself is kept until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // The cache service becomes usable here: it is given the shared cache file name and this
        // activity's own cache file name, attached to the adapter, and a sync pass starts.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast37368_cache.dat");
            isCacheEnabled();
            // If the audio service is already playing this playlist, auto play is turned on there.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            // The adapter reads download states through the cache service as its cache listener.
            PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheListener(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // On disconnect the adapter's cache listener is removed so rows stop querying a
            // service that is gone; the service field itself is cleared only in onStop.
            cacheServiceBound = false;
            cacheListener = null;
            isCacheEnabled();
            PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheListener((AudioCacheListener) null);
            }
        }
    };

    // Toggles the visibility of the current time text.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so the current time text
            // alternates visible and invisible; nothing happens until the time view has been
            // found.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time every second while playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position once per run: -1 means no position, which resets the bar
            // and shows "0:00"; any other value is shown on the bar and as formatted time.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself on the seek bar every 1000 ms only while the
                    // service reports playing, so updates stop on their own after a pause or stop
                    // and must be posted again to restart.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast37368.this.seekBarUpdater, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the event name from the lowercased activity type, for example "Podcast" becomes
     * "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int swatchTitleRGB) {
        // A swatch of -1 means none was found, so the toolbar colour keeps its previous value.
        if (swatchRGB != -1) {
            toolbarColor = swatchRGB;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(com.zenririo.aluthsongslk.R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        // Deliberately does nothing.
    }

    /**
     * Sets up the list, restores saved state, then either builds the playlist immediately or asks
     * the playlist manager for it; when the manager is already busy the activity just waits for
     * its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here because onStart registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        int toolbarTitle = com.zenririo.aluthsongslk.R.string.Podcast37368_activity_title;
        setToolbarTitle(toolbarTitle);
        recyclerView = (RecyclerView) findViewById(com.zenririo.aluthsongslk.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // isRestored is true when the saved state shows the info dialog or a pending lookup; a
        // restored activity then asks the manager with a maximum age of 0 rather than one day.
        boolean isRestored;
        if (savedInstanceState != null) {
            isRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isRestored;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status message is put back on the title view at once, not only stored.
            if (statusText != null) {
                setStatusText(statusText);
            }

            // Restoring these lets onCreateOptionsMenu rebuild the same refresh item and restart a
            // spinner that was running before recreation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isRestored = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent asks for no particular track.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle: an expandable playlist is loaded from its saved JSON file,
        // accepting a file up to DAY_IN_MILLIS (86,400,000 ms) old on a fresh start; otherwise the
        // playlist is built synchronously from the resource arrays and shown right away.
        if (!Podcast37368_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.zenririo.aluthsongslk.R.array.Podcast37368_track_types, com.zenririo.aluthsongslk.R.array.Podcast37368_track_files);
            if (playlistExpandable) {
                // Keeps the refresh menu item, since an expandable playlist can be expanded again
                // on demand.
                needsRefresh = true;
                long maxAge = (!showingTrackInfo && !isRestored ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylistFromFile(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The same id string as expandPlaylist uses, so playlists built either way carry
                // one id for the comparisons with the service's playlist.
                playlistExpander.id = "Podcast37368/podcast_playlist_41";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this, com.zenririo.aluthsongslk.R.array.Podcast37368_track_files, com.zenririo.aluthsongslk.R.array.Podcast37368_track_titles, com.zenririo.aluthsongslk.R.array.Podcast37368_track_descriptions, com.zenririo.aluthsongslk.R.array.Podcast37368_track_types);
                tracksExpander.origin = Playlist.PlaylistOrigin.MANUAL;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.episodeClassName = "com.zenririo.aluthsongslk.Podcast37368_Episode";

                playlist = tracksExpander.build();
                setupAdapter();
            }
        } else {
            // When the manager is busy, expandability is recomputed only on a fresh start; a
            // recreated activity already restored it from saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.zenririo.aluthsongslk.R.array.Podcast37368_track_types, com.zenririo.aluthsongslk.R.array.Podcast37368_track_files);
                needsRefresh = playlistExpandable;
            }
            // Shows the refresh spinner while an expansion started earlier is still running; its
            // completion broadcast stops it.
            if (Podcast37368_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(com.zenririo.aluthsongslk.R.id.contentAdLayout));

        // The default display can be null, in which case initialRotation stays -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Connects both services and registers the four local receivers; onStop undoes each of these
     * steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start so a changed preference applies without recreating the activity.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here with BIND_AUTO_CREATE; playTrack and the control
        // buttons use startService so playback can go on after onStop unbinds.
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it; BIND_IMPORTANT raises its priority while bound. When it is already bound, only the
        // cache file names are passed again.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast37368_cache.dat");
        }
        // Local broadcasts reach only receivers in this process; the filter covers every cache
        // service result that AudioCacheServiceReceiver handles.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // The audio service receiver listens for state, now-playing text, position, track and
        // error broadcasts.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // The playlist manager broadcasts carry this activity's own action prefix, so results
        // meant for other playlists are not received.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * On returning to a stopped activity with an expandable playlist, the manager's recorded
     * status decides the step: EXPANDED starts a new expansion, SAVED reloads the file with a
     * one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast37368_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Saves the list scroll position and the playlist's player state each time the activity leaves
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configurationChanging = false;
    }

    /**
     * A delayed ad load puts the banner into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.zenririo.aluthsongslk.R.id.contentAdLayout));
    }

    /**
     * Releases everything onStart acquired, in order: the playlist is saved first while it is
     * still current, unless the manager is already saving or expanding; then the sync task, the
     * audio binding, the adapter's cache listener, a cache save request before the cache service
     * is unbound, and the four receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast37368_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheListener((AudioCacheListener) null);
        }
        // The save request goes out before the cache service is unbound and its reference cleared.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are dropped so the next lookup finds the views of a possibly recreated layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * cancel(true) stops a metadata lookup still running and keeps its onPostExecute from running,
     * so no dialog is shown for a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (pendingMetadataLoader != null) {
            pendingMetadataLoader.cancel(true);
            pendingMetadataLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Background pass over the playlist that reconciles each cache entry's pinned flag and state
     * with files on disk and with what the audio service is doing; it returns true when any entry
     * changed, so onPostExecute redraws the list once.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean anyUpdates = false;
            // Takes a local copy of the service reference, so onStop clearing the field does not
            // affect the pass already in progress.
            final AudioCacheService audioCacheService = Podcast37368.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // Both cache settings are read once per pass, so one pass uses a consistent view
                // of them.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With an audio service the pass also marks the playing, streaming or paused
                // track; without one it only reconciles pinned and downloaded entries.
                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, comparing against an empty item
                    // means no track here counts as the current one.
                    AudioItem currentItem = (isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int size = playlist.size();
                    anyUpdates = false;
                    // The loop checks isCancelled on each item, so onStop cancelling the task ends
                    // the pass early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            boolean isSameCurrentItem = audioItem.matches(currentItem);
                            if (audioCacheService.hasEntry(fileUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileUri);
                                // A pinned entry is unpinned when caching is off or its file is
                                // missing; an unpinned DOWNLOADED entry is pinned if the file
                                // exists and caching is on, otherwise reset to NONE. For example,
                                // DOWNLOADED with its file deleted becomes NONE.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setPinned(fileUri, false);
                                        anyUpdates = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPinned(fileUri, true);
                                    } else {
                                        audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    anyUpdates = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries start downloading only when auto-download is on
                                // and the item is remote and not a live stream; PLAYING or
                                // STREAMING entries that are not the service's current track are
                                // set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isSameCurrentItem)) {
                                    audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    anyUpdates = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when neither applies, continue
                            // leaves the entry and anyUpdates unchanged.
                            if (isSamePlaylist && isSameCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                                }
                                anyUpdates = true;
                            }
                        }
                    }
                } else {
                    // Same pinned and downloaded rules as above; continue skips entries that need
                    // no change, so anyUpdates is set only when something was written.
                    int size = playlist.size();
                    anyUpdates = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            if (audioCacheService.hasEntry(fileUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileUri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setPinned(fileUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPinned(fileUri, true);
                                    } else {
                                        audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                anyUpdates = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return anyUpdates;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * False without touching the disk for a missing service or a null or empty file name, for
     * example ""; otherwise it checks the file at the path the cache service reports.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // A lookup still in progress is carried over; onCreate treats its presence as restored
            // state.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.zenririo.aluthsongslk.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SET_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a playlist; an empty playlist
     * carrying the id, origin, modes and episode class is handed over through the manager's static
     * current playlist, and the reply arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37368_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Podcast37368/podcast_playlist_41";
        playlistExpander.origin = Playlist.PlaylistOrigin.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.episodeClassName = "com.zenririo.aluthsongslk.Podcast37368_Episode";
        // The manager reads this static handoff when it processes the EXPAND action, so it must be
        // set before startService.
        Podcast37368_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", com.zenririo.aluthsongslk.R.array.Podcast37368_track_files);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", com.zenririo.aluthsongslk.R.array.Podcast37368_track_titles);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.zenririo.aluthsongslk.R.array.Podcast37368_track_descriptions);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.zenririo.aluthsongslk.R.array.Podcast37368_track_types);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37368_playlist.json");
        // The manager is asked to save the expanded playlist itself, which is why the EXPANDED
        // handler does not call savePlaylistToFile.
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter; later calls swap in the current playlist and attach the
     * cache service if connected. The list scrolls back to its saved position, and then any
     * requested auto play runs.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, audioCacheService, com.zenririo.aluthsongslk.R.layout.podcast_list_row_podcast37368));
        } else {
            PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    playlistAdapter.setCacheListener(audioCacheService);
                }
            }
        }
        restoreListPosition();

        // Start the requested track (or the first one) unless another playlist is paused.
        if (playlist != null && audioService != null) {
            // Plays only when the service is stopped, or paused on a different playlist (&& binds
            // tighter than ||): paused on this same playlist leaves the user's pause alone. The
            // requested index is consumed either way.
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending auto play the method returns here, leaving autoPlayPending as
                // it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Row taps open the episode screen for that track; negative indexes are ignored. The playlist
     * is handed over through the manager's static slot and the launch goes through the ad manager,
     * which receives a launcher for the intent.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast37368_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast37368_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Selects the track on the playlist, then sends a play intent only if the adapter has an item
     * at that index and the service is known. A saved cache progress of 0 or more is passed as
     * SEEK_TO, for example 120000 resumes there, while -1 adds no extra.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = ((playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.zenririo.aluthsongslk.extra.SEEK_TO", position);
                }
            }
            // Starting, not just binding, lets playback continue after onStop unbinds; if not yet
            // bound, the same intent is used to bind again.
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores its name under
     * REPEAT_MODE in a shared preferences file; commit writes synchronously. A toast is shown only
     * for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.zenririo.aluthsongslk.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Supplies the shuffle mode given to built, expanded and loaded playlists and checked by the
     * shuffle indicator.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Loaded and expanded playlists are always given OFF by the playlist manager receiver.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Reads the index saved by saveListPosition from this activity's own preferences, 0 when none
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible, for example an
     * empty list, is saved as 0. The playlist's player state name and current track are stored
     * alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.zenririo.aluthsongslk.R.menu.podcast_list_options_menu, menu);
        if (canShareMenu) {
            MenuItem shareMenuItem = menu.findItem(com.zenririo.aluthsongslk.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.zenririo.aluthsongslk.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.zenririo.aluthsongslk.R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(com.zenririo.aluthsongslk.R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.zenririo.aluthsongslk.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(com.zenririo.aluthsongslk.R.id.goto_current_track);
        if (menuItem != null) {
            boolean enabled = false;
            if (playlist == null || audioService == null) {
                enabled = false;
            } else {
                boolean isAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isAudioServicePlaylist && currentIndex != -1) {
                    enabled = true;
                }
            }
            menuItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case com.zenririo.aluthsongslk.R.id.goto_current_track:
                // Go to the episode of the currently playing track.
                if (playlist != null && audioService != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isSamePlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast37368_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast37368_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    } else {
                        Toast.makeText(this, com.zenririo.aluthsongslk.R.string.no_current_track, Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                } else {
                    Toast.makeText(this, com.zenririo.aluthsongslk.R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case com.zenririo.aluthsongslk.R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case com.zenririo.aluthsongslk.R.id.refresh:
                // The scroll position is saved before the list is rebuilt by a fresh expansion.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.zenririo.aluthsongslk.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.zenririo.aluthsongslk.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.zenririo.aluthsongslk.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.zenririo.aluthsongslk.R.id.share:
                {
                    String nowPlayingText = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(com.zenririo.aluthsongslk.R.string.no_track))) {
                            nowPlayingText = getString(com.zenririo.aluthsongslk.R.string.listening_to, title);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    String shareText = nowPlayingText.length() == 0
                            ? getString(com.zenririo.aluthsongslk.R.string.listening_to, AppUtils.getAppName(this, selectedIndex))
                            : nowPlayingText;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                    handled = true;
                }
                break;
            case com.zenririo.aluthsongslk.R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    handled = false;
                }
                break;
            case com.zenririo.aluthsongslk.R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    handled = false;
                }
                break;
            // The stop request goes to the service whichever playlist it is playing.
            case com.zenririo.aluthsongslk.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * True only when the service is known and holds a playlist that is the same as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    // Context menu

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_DETAILS, index, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.zenririo.aluthsongslk.R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            if (item != null && item.isRemote() && !item.isAsset() && !audioCacheService.isCached(item.uri)) {
                if (showCacheActions) {
                    boolean showDownloadWords = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(item.uri);
                        // Worked cases: NONE offers download-and-play, download and stream;
                        // STREAMING offers download only, since the item is already streaming;
                        // DOWNLOADING offers only cancel download.
                        showDownloadWords = (cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING);
                    }
                    if (showDownloadWords) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(GROUP_DOWNLOAD_AND_PLAY, index, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(GROUP_DOWNLOAD, index, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_download);
                    }
                }
                boolean isDownloading = (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);
                if (isDownloading) {
                    menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_cancel_download);
                }
                boolean showStreamWords = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState cacheState = audioCacheService.getStatus(item.uri);
                    showStreamWords = (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING);
                }
                if (showStreamWords) {
                    menu.add(GROUP_STREAM, index, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_stream);
                }
                // The active track is the current index of this playlist while the service plays
                // it: pause while playing, stop while playing or paused, and rewind when the
                // position is past 0; otherwise rewind appears when a saved progress above 0
                // exists.
                boolean isActiveTrack = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
                if (isActiveTrack && audioService.isPlaying()) {
                    menu.add(GROUP_PAUSE, index, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_pause);
                }
                if (isActiveTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(GROUP_STOP, index, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND, index, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(GROUP_REWIND, index, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_rewind);
                }
            } else {
                // Here the state comes from the playlist's recorded player state: play is offered
                // unless this track is active and Playing, pause while Playing or Preparing, and
                // stop unless Stopped.
                boolean isActiveTrack = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
                AudioService.PlayerState state = playlist.playerState;
                if (!isActiveTrack || state != AudioService.PlayerState.Playing) {
                    menu.add(GROUP_PLAY, index, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_play);
                }
                if (isActiveTrack) {
                    if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                        menu.add(GROUP_PAUSE, index, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlayerState.Stopped) {
                        menu.add(GROUP_STOP, index, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND, index, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(GROUP_REWIND, index, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_rewind);
                }
                if (item != null && audioCacheService.isCached(item.uri)) {
                    menu.add(GROUP_DELETE, index, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_delete);
                }
            }
        }
        if (canShare) {
            menu.add(GROUP_SHARE, index, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int targetIndex = item.getItemId();
        if (targetIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        if (group == GROUP_DETAILS) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(targetIndex);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        switch (group) {
            // Ringtone requests first need write-settings permission and then storage permission;
            // each step records the group and track so the later callbacks can finish the job.
            case GROUP_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUP_RINGTONE, targetIndex);
                    } else {
                        requestWriteSettingsPermission(GROUP_RINGTONE, targetIndex);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUP_NOTIFICATION_SOUND, targetIndex);
                    } else {
                        requestWriteSettingsPermission(GROUP_NOTIFICATION_SOUND, targetIndex);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUP_ALARM_SOUND, targetIndex);
                    } else {
                        requestWriteSettingsPermission(GROUP_ALARM_SOUND, targetIndex);
                    }
                }
                break;
            case GROUP_SHARE:
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(targetIndex);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            String shareText = text.length() == 0
                                    ? getString(com.zenririo.aluthsongslk.R.string.listening_to, AppUtils.getAppName(this, selectedIndex))
                                    : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, com.zenririo.aluthsongslk.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.zenririo.aluthsongslk.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only remote, non-live tracks are downloaded. A fresh request code keeps this
            // PendingIntent distinct from earlier ones, since PendingIntents with equal intents
            // and codes are matched. Without a connected cache service the request goes out as a
            // DOWNLOAD action carrying the same extras.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(targetIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent = createPendingPlayIntent(this, playlist, targetIndex, audioItem.title, requestCode);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.zenririo.aluthsongslk.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same path as download-and-play, without the auto-play intent.
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(targetIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent serviceIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the connected cache service; without it nothing happens.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(targetIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack with the chosen index.
            case GROUP_STREAM:
                playTrack(targetIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PLAY:
                playTrack(targetIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PAUSE:
                // Pause audioService if it's playing this track.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(targetIndex)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case GROUP_STOP:
                // Stop audioService if it's playing this track.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(targetIndex)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the active track the service seeks to 0 and the saved progress is reset; for any
            // other track only the saved progress is reset. The list is redrawn when either
            // happened so progress indicators update.
            case GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(targetIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(targetIndex), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(targetIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion goes straight to the cache service when connected, otherwise as a DELETE
            // action intent.
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(targetIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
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
     * Wraps the play intent in a service PendingIntent with no flags, so a matching pending intent
     * with the same request code would be reused.
     */
    static PendingIntent createPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent carrying the track index, player type, playlist id, the manager's
     * action prefix, the title when non-empty, and a pending load request for the same JSON file
     * the activity saves, each under its own fresh request code.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Podcast37368_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
        }

        Intent loadPlaylistIntent = Podcast37368_PlaylistManager.createLoadIntent(context, "Podcast37368_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0));
        return intent;
    }

    // Context menu actions

    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Recorded before anything else so the dialog and permission callbacks know which group
        // and track to finish.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without storage permission: if a rationale should be shown, a confirm dialog asks first
        // and OK requests the permission with the pending code; otherwise the system request is
        // made directly. Either way onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.zenririo.aluthsongslk.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast37368.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // With permission already granted, the group maps to its ringtone type and the request
        // completes here, then the pending fields are cleared.
        switch (requestCode) {
            case GROUP_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case GROUP_NOTIFICATION_SOUND:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case GROUP_ALARM_SOUND:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by the button value it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need first; OK opens the system screen for this package's write-settings
     * permission, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(com.zenririo.aluthsongslk.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                                startActivityForResult(intent, REQUEST_CODE_SET_WRITE_SETTINGS);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) there is no runtime write-settings permission, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    // Metadata

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clears the lookup state at once, then posts to the main thread: the progress dialog is
        // removed, the fields are filled, the scroll is reset to the top, and the info dialog is
        // shown.
        pendingMetadataLoader = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasStatusChanged(item.uri);
                }
            });
        }
    }

    // Clears the finished lookup, as showTrackInfo does, so the progress dialog's cancel listener
    // and onSaveInstanceState no longer see it.
    void resetTrackInfo() {
        pendingMetadataLoader = null;
        pendingItem = null;
    }

    // New track info is shown from the top.
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    // The track info dialog is built afresh for the new track.
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Fills the fields the info dialog reads. With a result, the title gets the description
     * appended after two line separators, for example "Song" + newline + newline + "Live set", and
     * the server block takes five lines. Without one, the server block is empty and its section is
     * hidden. Artist, album and year are always set empty, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        if (result != null && result != DownloadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            // The second part of the title is the result's song title; an empty song title leaves
            // the item title alone.
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The status line reads online when result.status is non-zero and offline when it is
            // 0.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(result.status != 0 ? com.zenririo.aluthsongslk.R.string.metadata_status_online : com.zenririo.aluthsongslk.R.string.metadata_status_offline))
                    .append(newLine)
                    .append(getString(com.zenririo.aluthsongslk.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
                    .append(newLine)
                    .append(getString(com.zenririo.aluthsongslk.R.string.metadata_peak_listeners, result.peakListeners))
                    .append(newLine)
                    .append(getString(com.zenririo.aluthsongslk.R.string.metadata_max_listeners, result.maxListeners))
                    .append(newLine)
                    .append(getString(com.zenririo.aluthsongslk.R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for null; otherwise true when the uri differs from lastBadHtml. A live stream whose
     * uri equals it skips the network lookup and shows empty info.
     */
    private boolean hasStatusChanged(String status) {
        return (status != null && !status.equals(lastBadHtml));
    }

    // Dialogs

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(com.zenririo.aluthsongslk.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.zenririo.aluthsongslk.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.zenririo.aluthsongslk.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingMetadataLoader != null) {
                            pendingMetadataLoader.cancel(true);
                            pendingMetadataLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    View root = trackInfoView;

                    // Title
                    TextView textView = (TextView) root.findViewById(com.zenririo.aluthsongslk.R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            textView.setText(getString(com.zenririo.aluthsongslk.R.string.track_has_no_title));
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }

                    // Artist
                    View artistHeading = root.findViewById(com.zenririo.aluthsongslk.R.id.artist_heading);
                    View artistLine = root.findViewById(com.zenririo.aluthsongslk.R.id.artist_line);
                    textView = (TextView) root.findViewById(com.zenririo.aluthsongslk.R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Album
                    View albumHeading = root.findViewById(com.zenririo.aluthsongslk.R.id.album_heading);
                    View albumLine = root.findViewById(com.zenririo.aluthsongslk.R.id.album_line);
                    textView = (TextView) root.findViewById(com.zenririo.aluthsongslk.R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Year
                    View yearHeading = root.findViewById(com.zenririo.aluthsongslk.R.id.year_heading);
                    View yearLine = root.findViewById(com.zenririo.aluthsongslk.R.id.year_line);
                    textView = (TextView) root.findViewById(com.zenririo.aluthsongslk.R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Shoutcast
                    View shoutcastHeading = root.findViewById(com.zenririo.aluthsongslk.R.id.shoutcast_heading);
                    View shoutcastLine = root.findViewById(com.zenririo.aluthsongslk.R.id.shoutcast_line);
                    textView = (TextView) root.findViewById(com.zenririo.aluthsongslk.R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Description
                    View descriptionHeading = root.findViewById(com.zenririo.aluthsongslk.R.id.description_heading);
                    View descriptionLine = root.findViewById(com.zenririo.aluthsongslk.R.id.description_line);
                    textView = (TextView) root.findViewById(com.zenririo.aluthsongslk.R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Posted so the scroll happens after the dialog lays out its content;
                            // the offset is 0 for new info and the saved value after recreation,
                            // and it is applied only when a description is shown.
                            final ScrollView scroll = (ScrollView) root.findViewById(com.zenririo.aluthsongslk.R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                {
                    // Starts the lookup for the pending track: live streams use StreamInfoTask
                    // unless hasStatusChanged is false, which shows empty info at once; assets use
                    // AssetInfoTask; anything else uses HttpMetadataTask. With no pending track
                    // the progress dialog is removed in a later post, since this runs inside
                    // showDialog.
                    final AudioItem item = pendingItem;
                    if (item != null) {
                        if (item.type.isLiveStream()) {
                            if (hasStatusChanged(item.uri)) {
                                pendingItem = item;
                                StreamInfoTask.LoadListener streamListener = new StreamInfoTask.LoadListener() {
                                    @Override
                                    public void onLoaded(DownloadResult result) {
                                        showTrackInfo(item, result);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // onLoaded follows with DownloadResult.empty(), which closes the dialog.
                                    }
                                };
                                StreamInfoTask task = new StreamInfoTask(streamListener);
                                pendingMetadataLoader = task;
                                task.execute(new String[]{item.uri});
                                return;
                            }
                            showTrackInfo(item, DownloadResult.empty());
                            return;
                        }
                        pendingItem = item;
                        TrackInfoCallback metadataListener = new Podcast37368TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(metadataListener);
                            pendingMetadataLoader = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                // The asset path joins the playlist folder and the uri, for
                                // example folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a
                                // null or empty folder gives "ep1.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingMetadataLoader = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                                return;
                            }
                        }
                        HttpMetadataTask task = new HttpMetadataTask(metadataListener);
                        pendingMetadataLoader = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    // Receivers

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * STATUS_CHANGE redraws the list; DELETED shows a toast only for a uri in this playlist;
         * LOADED of either cache file name restarts the sync and redraws; ERROR shows a non-empty
         * message as a toast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast37368.this, com.zenririo.aluthsongslk.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FILENAME");
                // These are the two file names handed to the cache service on connection and in
                // onStart.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast37368_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED".equals(action) && "com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast37368.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this playlist. A state change
         * redraws the list, a position update moves the seek bar and time text when the seek bar
         * exists, and an error message goes to the title view through setStatusText, which also
         * keeps it for restore.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                isLoggingEnabled();
                return;
            }

            if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingLoggingEnabled();
                return;
            }

            if (!"com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action) && "com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart so ringtone service results reach this screen while it is started.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Currently, nothing to do here.
            } else if ("com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action)) {
                // Currently, nothing to do here.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED adopt the manager's playlist, set repeat to OFF and the shuffle
         * mode, sync it with the service and rebuild the adapter; LOADED also saves the file, and
         * EXPANDED stops the spinner. NOT_LOADED starts an expansion instead.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes: true only when the service exists
                // and either holds no playlist or holds one that is the same as the old playlist.
                boolean isSamePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast37368_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylistToFile();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isPlaylistLoggingEnabled();
                    isLoggingEnabled();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast37368_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if (!"com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus.
                // Only ERROR_EXPANDING stops the spinner; the other statuses leave the screen as
                // it is.
                String statusName = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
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

    // Hands the playlist to the audio service, keeping the track the service is playing selected.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // With no service or no playlist nothing happens. A service holding a playlist that is
        // neither equal to nor the same as this one keeps it. Otherwise the loaded playlist takes
        // the service's state and current track before the service gets it.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item there is the service's current
                    // item; otherwise that item is searched in the loaded playlist, first as the
                    // same item and then by uri. For example, index -1 with the current item's uri
                    // found at 5 selects 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            trackIndex = loadedPlaylist.indexOf(serviceTrack);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingLoggingEnabled() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    private static boolean isPlaylistLoggingEnabled() {
        return false;
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * The view is looked up once and cached; when the layout has no such view, the text is
     * silently dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.zenririo.aluthsongslk.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The text is stored before the view lookup, so it is saved for restore even when the view is
     * missing.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.zenririo.aluthsongslk.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Each call starts a new task; on API 11 and later AsyncTask.execute runs tasks one after
     * another on a single background thread, so overlapping syncs do not run at the same time.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * With the menu item present, its action view is expanded as the spinner and the flag cleared;
     * without it, the flag records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
            return;
        }
        refreshAnimating = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    // Playlist storage

    private void loadPlaylistFromFile(long maxAgeMillis) {
        // Asks the manager to load the saved JSON file if it is no older than the given age; the
        // reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.action.LOAD", null, this, Podcast37368_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37368_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistToFile() {
        // The playlist is placed in the manager's static slot before the SAVE request, since the
        // manager saves whatever is there.
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37368.PlaylistManager.action.SAVE", null, this, Podcast37368_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37368_playlist.json");
        Podcast37368_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Ringtones

    private String getRingtoneTypeLabel(int type) {
        // Types other than the three RingtoneManager ones throw IllegalArgumentException;
        // setAsRingtone only receives those three.
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(com.zenririo.aluthsongslk.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(com.zenririo.aluthsongslk.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(com.zenririo.aluthsongslk.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * A device without a TelephonyManager is treated as cellular; otherwise any phone type other
     * than NONE counts.
     */
    private boolean isCellularDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid track, not a live stream, and
     * a phone for the ringtone type; each failure shows a toast, and only when all pass does the
     * ringtone service get the item, folder and type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(com.zenririo.aluthsongslk.R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.zenririo.aluthsongslk.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.zenririo.aluthsongslk.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.zenririo.aluthsongslk.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String message = getString(com.zenririo.aluthsongslk.R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Builds the share text inside the listening_to string. With a title, artist, album and year
     * follow in parentheses, for example "Ep 5" with artist "Host" and album "Show" gives "Ep 5
     * (Host, Show) " plus the uri; the year is parsed and shown as an abbreviated date. Without a
     * title only the uri is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        trackTitle += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackTitle += ")";
                }
                // trackTitle is non-empty here, so a space always separates it from the uri.
                nowPlayingText = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
            } else {
                String fileUri = audioItem.uri;
                if (fileUri != null && fileUri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(com.zenririo.aluthsongslk.R.string.listening_to, nowPlayingText);
    }

    // Event handlers

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case com.zenririo.aluthsongslk.R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case com.zenririo.aluthsongslk.R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case com.zenririo.aluthsongslk.R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case com.zenririo.aluthsongslk.R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.zenririo.aluthsongslk.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.zenririo.aluthsongslk.R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.zenririo.aluthsongslk.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case com.zenririo.aluthsongslk.R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                        getString(com.zenririo.aluthsongslk.R.string.audio_shuffle_is_on);
                    } else {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                        getString(com.zenririo.aluthsongslk.R.string.audio_shuffle_is_off);
                    }
                    break;
                case com.zenririo.aluthsongslk.R.id.indicator_repeat:
                    {
                        // A missing playlist or repeat mode counts as OFF; each tap cycles OFF to
                        // ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
                        // mode.
                        Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                        switch (mode) {
                            case OFF:
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.zenririo.aluthsongslk.R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.zenririo.aluthsongslk.R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                setRepeatMode(Playlist.RepeatMode.OFF, getString(com.zenririo.aluthsongslk.R.string.repeat_is_off));
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
