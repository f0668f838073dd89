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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control-bar buttons and receives row clicks and
 * context-menu creation from PlaylistAdapter, so onClick, onItemClick and onCreateContextMenu are
 * the entry points for every user action on the list and the controls.
 */
@SuppressWarnings({"UnusedReturnValue", "unused"})
public class Audio533804 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback
{
    // Static, so one checker is shared by every instance of this activity and by any recreation
    // after a configuration change.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        // The answer comes entirely from the shared checker, asked about this activity with the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource rather than code, so changing
        // the parent chain needs only a resource edit.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Inherited analytics methods

    @Override
    protected boolean isDetailActivity()
    {
        // Returning false marks this as a list screen, not a detail screen, for the base class's
        // analytics.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // "Audio" is the type label for analytics; getEventName lower-cases the same word and adds
        // EVENT_NAME_SUFFIX, giving "audio_event".
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio533804_activity_title);
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout must contain the music_controls ViewStub, the recycler
        // RecyclerView and the contentAdLayout container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    // Persistence keys
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    // Together with GETTING_TRACK_INFO above, these are the bundle keys that onSaveInstanceState
    // writes and onCreate reads back; GETTING_TRACK_INFO holds the parcelable pendingItem, so a
    // fetch that was running survives recreation.
    private static final String STATUS_TEXT = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    // Stores lastBadHtml, the uri string that isNewTrackInfo compares against, so the comparison
    // carries over a configuration change.
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // getEventName appends this suffix to the lower-cased activity type.
    private static final String EVENT_NAME_SUFFIX = "_event";

    // 24 × 60 × 60 × 1000 = 86,400,000 ms; passed as the maximum age in the LOAD request sent by
    // loadPlaylist.
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;

    // -1 means not yet resolved; onCreate fills it once from AppUtils.getThemeResId, and the share
    // code passes it to AppUtils.getAppName for the fallback text.
    int toolbarTheme = -1;

    // Dialog IDs
    private static final int SHOW_TRACK_INFO = 2;
    // Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog:
    // SHOW_TRACK_INFO is the result dialog, and GETTING_TRACK_INFO_DIALOG is the progress dialog
    // whose onPrepareDialog starts the metadata fetch.
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // Permission request types
    private static final int PERMISSION_SET_RINGTONE_REQ = 1;
    // These request codes go to requestPermissions and are also kept in pendingPermissionRequest;
    // onRequestPermissionsResult switches on them to pick the sound type passed to setAsSound.
    private static final int PERMISSION_SET_NOTIFICATION_REQ = 2;
    private static final int PERMISSION_SET_ALARM_REQ = 3;

    // Sound types passed to the ringtone service
    private static final int SOUND_TYPE_RINGTONE = 1;
    // Sent as the RINGTONE_TYPE extra to SetRingtoneService; getSoundTypeName maps each of these
    // three values to a label and throws for any other value.
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    // Each context-menu entry carries its action in the group id and the row position in the item
    // id, and onContextItemSelected switches on the group id.
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_CACHED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE = 19;

    // Settings permission request
    private static final int SETTINGS_CHANGE_REQ = 50;

    // The permission flow is asynchronous, so the request code and the row index wait here while a
    // rationale dialog, the system permission prompt or the write-settings screen is showing; -1
    // means nothing pending, and the two fields are always set and cleared together.
    private int pendingPermissionRequest = -1;
    private int pendingPermissionExtra = -1;

    // Local broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    // These receivers are non-null only between onStart and onStop; the null checks in onStart
    // stop a second registration and onStop nulls them after unregistering.
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Local broadcasts stay inside this app's process, and both the audio service and the playlist
    // manager report back through this manager.
    private LocalBroadcastManager localBroadcastManager;

    // UI strings
    private String statusText;

    // Dialog data
    String trackInfoTitle;
    // With trackInfoTitle above, these hold the text of the track info dialog: showTrackInfo or
    // the asset-error fallback fills them, onPrepareDialog shows each non-empty one, and the
    // bundle keeps them across recreation.
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Vertical scroll offset of the dialog's scroll view: onSaveInstanceState captures it and
    // onPrepareDialog posts a scrollTo with it; 0 is the top, and every new track info resets it
    // to 0.
    int trackInfoScrollY;

    // Current playlist
    private Playlist playlist;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // Built in onCreate with no null check; most list refreshes in this class go through its
    // adapter.
    protected RecyclerView recyclerView;

    // Found in updateUi and set to null in onStop, so code that runs between onStop and the next
    // updateUi sees null and leaves the bar alone.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;

    // setControlsVisible keeps exactly one of these two visible: pause while this playlist is
    // playing, play otherwise.
    private ImageButton playButton;
    private ImageButton pauseButton;
    // One toast is reused, so quick successive shuffle or repeat messages replace the text instead
    // of queueing separate toasts.
    private Toast toast = null;

    // Track info task
    MetadataTask metadataTask;
    // The item whose info is being fetched; non-null from the context-menu selection until
    // showTrackInfo, cancellation or an asset error clears it. Because it is saved as a
    // parcelable, onCreate treats a restored value as a dialog in progress.
    AudioItem pendingItem;

    // Clears the finished fetch, as showTrackInfo does, so the progress dialog's cancel listener
    // and onSaveInstanceState no longer see it.
    void resetTrackInfo()
    {
        metadataTask = null;
        pendingItem = null;
    }

    // New track info is shown from the top.
    void refreshTrackInfoView()
    {
        trackInfoScrollY = 0;
    }

    // The track info dialog is built afresh for the new track.
    void prepareTrackInfoDialog()
    {
        removeDialog(SHOW_TRACK_INFO);
    }

    // Menu items
    private MenuItem refreshMenuItem;

    private AudioCacheListener cacheListener;

    // startProgressWhenReady records a refresh indicator that was asked for before the options
    // menu existed, and onCreateOptionsMenu honours it once the refresh item is found;
    // needRefreshAction decides whether that menu item is kept at all.
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // Playlist
    private boolean playlistExpandable;
    // Set true in onRetainCustomNonConfigurationInstance, which runs when the activity is torn
    // down for a configuration change, and reset to false in onPause.
    private boolean retainingInstance;

    // Auto play track index (-1 = no override)
    private int autoPlayTrackIndex = -1;

    // Starting colours only; applyToolbarColors replaces them from the theme in onCreate and again
    // when the toolbar swatch arrives.
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    // The inflated content of the track info dialog, kept so onPrepareDialog can fill it and
    // onSaveInstanceState can read its scroll view; each creation of that dialog inflates a new
    // one.
    private View trackInfoView;
    // True from showTrackInfo until the dialog is closed with OK or cancelled; it is saved in the
    // bundle, and onPrepareDialog fills the dialog only while it is true.
    boolean showingTrackInfo;
    // Set from the binder in onServiceConnected and set to null in onDestroy; unbinding in onStop
    // does not clear it, so code must still check serviceBound or the service state before relying
    // on it.
    private AudioService audioService;

    // Marked volatile so a value written by one thread is seen by another; it is compared in
    // isNewTrackInfo and kept in the bundle under LAST_BAD_7_HTML.
    volatile String lastBadHtml;

    // Binding is the only way this activity reaches the service; everything that needs
    // audioService, including auto-play requests from the launch intent, waits for this callback.
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder; the service object is read through its
            // serviceRef field and may come back null, so the code below checks it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh the controls first, so the seek bar, times and title show what the service
            // is already doing.
            updateUi();

            // A paused service on this same playlist makes the current-time text blink, the same
            // signal the Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Hands the playlist over in one direction or the other: a non-empty service playlist
            // that isSameAs ours replaces the activity's copy, so both share one object and one
            // current index; an empty or missing service playlist receives ours instead. A
            // non-empty playlist from another screen is left in place.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // 0 is the same player type this activity puts in PLAYER_TYPE extras, and
                        // auto-play is turned off each time the playlist is handed over.
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // Handle auto-play from notification
                if (autoPlayTrackIndex >= 0)
                {
                    // The track index from the launch intent wins over a pending generic
                    // auto-play, and both flags are cleared, so the request runs at most once per
                    // launch.
                    playItemAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playItemAt(0);
                    autoPlayPending = false;
                }
            }

            // The mode getters read the preferences first, so the buttons show the stored modes
            // rather than the service's.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    // A request to start at track 0 once the service and playlist are both ready; onCreate sets it
    // to false and refreshAdapter and onServiceConnected consume it.
    private boolean autoPlayPending;

    private boolean serviceBound = false;
    // bindPending is set as soon as bindService is called, so onStart does not bind a second time
    // before onServiceConnected sets serviceBound; onStop clears both.
    private boolean bindPending = false;

    // These flags decide which entries onCreateContextMenu adds and which branches of
    // onContextItemSelected act.
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;

    private boolean shareEnabled = true;
    // shareVisible decides whether onCreateOptionsMenu keeps the toolbar share action.
    private boolean shareVisible = true;

    // Flipped on each blinker tick, so the current time alternates between shown and hidden.
    private boolean blinkVisible = false;
    // Created while the activity is constructed on the main thread, so runnables posted to it from
    // task callbacks run on the main thread, where dialogs can be shown.
    private final Handler handler = new Handler();

    // Connection for the audio cache service; once connected, the download and delete context
    // actions call the service directly instead of sending intents.
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The service is first pointed at the shared cache file, then this screen's own cache
            // file is merged into it; merging before setCurrentFile would merge into whichever
            // file was current before.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio533804_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // cacheListener is dropped together with the connection.
            cacheServiceBound = false;
            // The cache service reference is kept but marked unbound.
            cacheListener = null;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    // Each tick applies the current blinkVisible value and then flips it; from false the sequence
    // is hidden, shown, hidden, until hideBlinker stops it and forces the text visible.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        // Runs on UI thread
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    // Polls the service for the playback position and reposts itself on the seek bar every 1000 ms
    // while the service is playing; once playback stops the chain ends, and updateUi starts a new
    // one.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        // Runs on UI thread
        public void run()
        {
            int seekPosition;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // getPosition returns -1 when there is no position, and the text then falls
                    // back to "0:00".
                    seekPosition = audioService.getPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                    }

                    if (seekPosition != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posting through the seek bar ties the next tick to that view's message
                        // queue.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    protected LinearLayoutManager layoutManager;

    private int toolbarSwatchColor;

    // The display rotation at creation, from Surface rotation constants; -1 until onCreate reads
    // it.
    private int lastRotation = -1;

    // The order matters: views and the RecyclerView are set up before the bundle is read, the
    // playlist is then built or requested, and theming comes last so the inflated music controls
    // exist when they are tinted.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // This local shadows the field: it becomes true when the bundle had the dialog open or a
        // fetch pending, while the field takes only the saved flag; either being true makes
        // loadPlaylist ask for a maximum age of 0.
        boolean showingTrackInfo = false;

        super.onCreate(savedInstanceState);

        // Must be set before onStart, which uses it to register the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533804_activity_title);

        // Inflate the music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // The stub is replaced by the music_controls layout; View.NO_ID keeps the id from that
            // layout, which onToolbarSwatchReady later finds as R.id.music_controls.
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in the music_controls
            // layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();

            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set up listeners for button presses
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);

        if (previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // audio_main must contain a RecyclerView with id recycler; there is no null check here and
        // later code calls it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes then do not resize the RecyclerView itself, only its rows.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarTheme == -1)
        {
            toolbarTheme = AppUtils.getThemeResId(this);
        }

        if (savedInstanceState != null)
        {
            // The field takes the saved flag; the local keeps it too and is widened below when a
            // fetch was pending.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            // A non-null item means the progress dialog was showing; onPrepareDialog uses it to
            // start the fetch again.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            if (pendingItem != null)
            {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restoring the title straight away keeps an error or now-playing text on screen
            // across rotation, before the service reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // An AutoPlayTrack index of -1, or no extra, means no track was asked for; a value of
            // 0 or more is played once the service connects or the adapter is refreshed.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing in onCreate asks for generic auto-play, so only an explicit AutoPlayTrack index
        // starts playback from the launch intent.
        autoPlayPending = false;

        // When the manager is idle this screen decides how to get the playlist; when it is busy,
        // the result arrives later through PlaylistManagerReceiver.
        if (!Audio533804_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decided from the track types and files arrays; an expandable playlist cannot be
            // built here and is loaded from the saved JSON or expanded by the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533804_track_types, R.array.Audio533804_track_files);

            if (playlistExpandable)
            {
                // Keeps the refresh item in the options menu. A restored screen with a dialog open
                // asks for age 0, a fresh screen accepts a saved playlist up to one day old.
                needRefreshAction = true;
                loadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0L : ONE_DAY_IN_MILLISECS);
            }
            else
            {
                // A fixed playlist is built on the spot from the four parallel resource arrays;
                // expandPlaylist uses the same id for the expandable case.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio533804/playlist_25";

                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio533804_track_files,
                        R.array.Audio533804_track_titles,
                        R.array.Audio533804_track_descriptions,
                        R.array.Audio533804_track_types);
                trackExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                // The class name recorded here marks this activity as the playlist's owner.
                trackExpander.ownerClassName = getClass().getName();

                // refreshAdapter below shows the playlist and may consume a pending auto-play.
                playlist = trackExpander.build();

                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes the flags here, because a restored bundle already
                // carried both; the two flags start out equal.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio533804_track_types, R.array.Audio533804_track_files);
            }

            // While an expansion runs, the refresh indicator is shown or deferred until the menu
            // exists.
            if (Audio533804_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Set volume to use the music channel
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up banner ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set last rotation to current rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay can return null, and lastRotation then stays -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 means use the toolbar theme's primary colour.
        applyToolbarColors(-1);
    }

    // With -1, primaryColor comes from the toolbar_theme attribute through a themed context and is
    // left unchanged when that attribute is unset; any other value, passed from
    // onToolbarSwatchReady, is used directly. Because opaque white is also -1 as an ARGB int,
    // passing it selects the theme colour instead. secondaryColor equals primaryColor unless the
    // theme supplies one derived from it. Play, pause, previous, next and both time texts and the
    // title take the primary colour and the shuffle and repeat indicators the secondary colour;
    // SRC_IN keeps each icon's shape and replaces its colour. updateShuffleButton and
    // updateRepeatButton later reapply one of the two colours by mode.
    private void applyToolbarColors(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            primaryColor = toolbarColor;
        }

        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    // A swatch of -1 means none was found, and the music controls keep their background; the text
    // colour still passes through, and -1 there also falls back to the theme.
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;
            View item = findViewById(R.id.music_controls);

            if (item != null)
            {
                item.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(textColor);
    }

    // Gives "audio_event" from the "Audio" type label and EVENT_NAME_SUFFIX.
    private static String getEventName()
    {
        return "Audio".toLowerCase() + EVENT_NAME_SUFFIX;
    }

    // Runs on every return to the foreground: reads the default play mode, binds the service once,
    // registers the three local receivers and refreshes the controls. onStop undoes each step.
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and a
            // player type of 0 travel with the bind intent.
            Intent audioServiceIntent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (audioServiceReceiver == null)
        {
            // Every service broadcast this screen reacts to must be listed here;
            // AudioServiceReceiver ignores all of them unless the service is playing this
            // activity's playlist.
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // Ringtone results from SetRingtoneService arrive on these two actions.
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // The action prefix is specific to Audio533804, so broadcasts from other screens'
            // playlist managers do not match this filter.
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.Audio533804.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533804.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533804.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the service has connected on the first start, so it shows the no-track state
        // until onServiceConnected refreshes again.
        updateUi();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Only when returning from a stopped state: an expandable playlist re-reads the manager's
    // status, re-expands when it last finished expanding, reloads with a one-day limit when it
    // last finished saving, and leaves other statuses alone.
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio533804_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(ONE_DAY_IN_MILLISECS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        // Saving the scroll position here means the next refreshAdapter, even in a new instance,
        // scrolls back to the same row.
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The banner is loaded again after a delay.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop()
    {
        // Teardown order: save the playlist while nothing else is writing it, cancel the cache
        // sync, unbind the service, unregister the receivers, drop cached views and collapse the
        // refresh indicator.
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so two writes are
        // never started together from here.
        if (playlistExpandable && !Audio533804_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // Unbinding ends this screen's tie to the service; playback that the service is
            // running on its own is not stopped here.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view makes the next updateUi take the title from the service
        // again, since it treats a null view as needing a refresh.
        trackTitleView = null;

        seekBar = null;

        // Collapses the refresh indicator and clears startProgressWhenReady, so a restart does not
        // show a stale indicator.
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // A running fetch is cancelled so its callback cannot post dialog work to a destroyed
        // activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        // Stops the repeating blink before the activity goes away.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change; onPause clears the flag again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The superclass saves managed dialogs; these fields hold the data their contents are
        // rebuilt from.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // statusText may be an error message or an empty string; onCreate shows any non-null value
        // again.
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Hands the manager an empty playlist with the same id and the stored modes, plus the resource
    // ids of the four track arrays, and asks it to expand, then save to the JSON file. The result
    // arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and the refresh indicator
    // runs until then.
    private void expandPlaylist()
    {
        Intent intent = null;

        // The application context is used, so the request does not depend on this activity's
        // lifetime.
        intent = new Intent("com.zenririo.aluthsongslk.Audio533804.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533804_PlaylistManager.class);

        // Create a playlist to expand
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio533804/playlist_25";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The manager reads this static current playlist when it handles the intent, so it must be
        // set before startService.
        Audio533804_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533804_track_files);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533804_track_titles);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533804_track_descriptions);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533804_track_types);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533804_playlist.json");
        // Save after expanding, so the next loadPlaylist finds the expanded list on disk.
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    // Shows the current playlist, creating the adapter on first use and swapping the playlist
    // afterwards, then scrolls back to the saved row. It also consumes a pending auto-play, but
    // only when the service is stopped or is paused on a different playlist. For example,
    // AutoPlayTrack 3 with the service paused on this same playlist does not restart playback; the
    // request is still cleared.
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity passes itself three times, as context, row-click listener and
            // context-menu listener.
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533804);

            recyclerView.setAdapter(playlistAdapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after the adapter has its data, so the saved row index exists to scroll to.
        restoreListScroll();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsAreTheSame = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreTheSame))
                {
                    playItemAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsAreTheSame = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreTheSame))
                {
                    playItemAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    // Negative ids mean no row and are ignored; any other id is treated as a playlist position.
    @Override
    public final void onItemClick(int id)
    {
        if (id < 0)
        {
            return;
        }

        playItemAt(id);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Sets the playlist's current index, then plays only if the adapter returns an item for that
    // position and the service is known. The whole playlist is handed to the service before the
    // play intent carries TRACK_INDEX, so the index refers to this playlist.
    private void playItemAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // The adapter is read as a PlaylistAdapter, and its items must be AudioItem objects.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", position);
                startService(intent);

                // Forces updateUi, or the next bind, to take the title from the service for the
                // new track.
                trackTitleView = null;

                if (!serviceBound)
                {
                    bindPending = true;
                    // The play intent itself is used for binding, so the extras reach the service
                    // together with the bind.
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // This is a named private file (mode 0) holding REPEAT_MODE and PLAYLIST_MODE. It is
        // separate from getPreferences(MODE_PRIVATE), which holds the list state.
        return getSharedPreferences("com.zenririo.aluthsongslk.AudioActivity", MODE_PRIVATE);
    }

    // Applies the mode everywhere it is kept: the service, the activity's playlist, the button,
    // and the preferences file through a synchronous commit. A null or empty message shows no
    // toast, which is how the menu path applies it quietly.
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    // Sets the mode on the activity's playlist and shuffles it when the mode is SHUFFLE, then does
    // the same for the service's playlist. The service copy is shuffled only when hasSameOrder
    // reports that its order differs from the activity's, so a shared or already matching list is
    // not shuffled a second time. Switching back to SEQUENTIAL only changes the mode field here.
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // A null activity playlist counts as no match.
            boolean playlistQueriesMatch = (playlist != null && servicePlaylist.hasSameOrder(playlist));

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !playlistQueriesMatch)
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleButton(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    // The preference file wins; readSavedRepeatMode returns OFF as a default when the key is
    // missing and null only when getPrefs returns null, so the playlist or service fallbacks below
    // run only in that case.
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();

        if (repeatMode == null)
        {
            // The repeat mode may not be set,
            // Use the playlist repeat mode if available
            // If no playlist exists, use the audioService
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // As with repeat, the stored value wins; SEQUENTIAL is the default for a missing key, and only
    // a null preferences object reaches the fallbacks.
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();

        if (shuffleMode == null)
        {
            // The shuffle mode may not be set,
            // Use the playlist shuffle mode if available
            // If no playlist exists, use the audioService
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException when the stored text is not a RepeatMode
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException when the stored text is not a ShuffleMode
            // constant name.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    // Reads the row saved by saveListState from the activity's private preferences; 0, the first
    // row, is used when nothing was saved.
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int itemIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    // Stores the first completely visible row, plus the playlist's player state and current index
    // when a playlist exists, in one synchronous commit.
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example an empty list or a row taller than the
            // screen; storing 0 keeps restoreListScroll on a valid position.
            if (itemIndex == -1)
            {
                itemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", itemIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When visible, the share action always sits on the toolbar with its own icon; otherwise
        // it is removed from the menu.
        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;

                item.setShowAsAction(showAsAction);

                if (item != null)
                {
                    item.setShowAsAction(showAsAction);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; keeping the reference lets
        // showRefreshAction and hideRefreshAction expand and collapse it, and an indicator
        // requested earlier is applied now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This overload takes the inflater and a flag as well as the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Runs before each display of the menu, so the ticks follow the latest stored modes.
    // SEQUENTIAL ticks "off" and any other shuffle mode ticks "on"; repeat defaults to the "off"
    // item for OFF or any unlisted mode.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Show the current shuffle mode as a tick next to the shuffle settings
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();

            if (shuffleModeSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemID = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subMenuitem = shuffleModeSubMenu.findItem(itemID);

                if (subMenuitem != null)
                {
                    subMenuitem.setChecked(true);
                }
            }
        }

        // Show the current repeat mode as a tick next to the repeat settings
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();

            if (repeatModeSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemID = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem subMenuitem = repeatModeSubMenu.findItem(itemID);

                if (subMenuitem != null)
                {
                    subMenuitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // This always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat items act only when a playlist exists; otherwise they are left to the
            // superclass.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share:
            {
                // The text is chosen in order: the service's now-playing text, unless it equals
                // the no_track string, plus the item's address when it may be shared; otherwise
                // the activity playlist's current item; and finally the app name. For example,
                // now-playing "Song A" with a shareable uri gives the listening_to text for "Song
                // A", a space, then the uri.
                String text = "";

                if (audioService != null && audioService.hasTrack())
                {
                    // Get any now playing information from the service
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        // listening_to is a format string that takes one argument, the now-playing
                        // text.
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    // Append the address of the current item when it may be shared
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildListeningToText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    String simpleTitle = AppUtils.getAppName(this, toolbarTheme);
                    text = getString(R.string.listening_to, simpleTitle);
                }

                Intent textIntent = new Intent(android.content.Intent.ACTION_SEND);
                textIntent.setType("text/plain");
                textIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                // ACTION_SEND with a text/plain type lets the user pick any app that accepts
                // shared text.
                startActivity(textIntent);

                handled = true;

                break;
            }

            case R.id.refresh:
            {
                // The scroll row is saved first, so the new playlist reopens at the same place
                // when refreshAdapter runs after expansion.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.stop:
            {
                // Stop goes to the service by intent; it is sent whatever playlist the service is
                // playing.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            default:
                break;
        }

        if (handled)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // False when either side is missing; otherwise Playlist.isSameAs decides whether the service's
    // playlist is this screen's.
    private boolean isPlayingThisPlaylist()
    {
        boolean isPlayingThisPlaylist = false;

        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlayingThisPlaylist = playlist.isSameAs(servicePlaylist);
        }

        return isPlayingThisPlaylist;
    }

    // Builds the long-press menu only for valid positions. The track info entry appears only when
    // the row has an item, and the header then shows its title; the ringtone entry also needs
    // telephony. Every entry stores the row position as its item id for onContextItemSelected.
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, final int groupPosition)
    {
        if (playlist != null && playlist.isValidIndex(groupPosition))
        {
            AudioItem audioItem = playlist.getItem(groupPosition);
            if (audioItem != null)
            {
                String title = audioItem.title;

                contextMenu.setHeaderTitle(title);

                contextMenu.add(MENU_GROUP_TRACK_INFO, groupPosition, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhone())
            {
                contextMenu.add(MENU_GROUP_RINGTONE, groupPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled)
            {
                contextMenu.add(MENU_GROUP_NOTIFICATION_SOUND, groupPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled)
            {
                contextMenu.add(MENU_GROUP_ALARM_SOUND, groupPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                contextMenu.add(MENU_GROUP_SHARE, groupPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateContextMenu; -1 means it is not one of
        // this menu's entries.
        final int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // The item is stored before showDialog because onPrepareDialog for the
                        // progress dialog reads it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    // On API 23 and later, writing system sounds needs the write-settings grant
                    // first; once that is held the flow moves on to the storage permission, and
                    // the settings screen path comes back through onActivityResult.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(PERMISSION_SET_RINGTONE_REQ, index);
                    }
                    else
                    {
                        requestSettingsPermission(PERMISSION_SET_RINGTONE_REQ, index);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(PERMISSION_SET_NOTIFICATION_REQ, index);
                    }
                    else
                    {
                        requestSettingsPermission(PERMISSION_SET_NOTIFICATION_REQ, index);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(PERMISSION_SET_ALARM_REQ, index);
                    }
                    else
                    {
                        requestSettingsPermission(PERMISSION_SET_ALARM_REQ, index);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                // Shares a single row's text using the same format as the toolbar share, falling
                // back to the app name; a missing item or playlist shows an error toast instead.
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            String text = buildListeningToText(audioItem);

                            if (text.length() == 0)
                            {
                                String simpleTitle = AppUtils.getAppName(this, toolbarTheme);
                                text = getString(R.string.listening_to, simpleTitle);
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download-and-play applies only to remote, non-live items; live streams
                    // cannot be downloaded.
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (!audioItem.type.isLiveStream())
                        {
                            // Use a pending intent to start playback when the download completes
                            int pendingIntentId = RequestCodes.next();

                            // Create intent
                            Playlist currentPlaylist = playlist;
                            // The play intent is wrapped in a PendingIntent and handed to the
                            // cache service, which fires it when the download finishes, so
                            // playback starts later without this activity.
                            String audioTitle = audioItem.title;
                            Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
                            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                            {
                                intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // The playlist id, the manager's action prefix and a pending LOAD
                            // intent let the service rebuild this playlist from its saved file if
                            // it is no longer in memory when the download completes.
                            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Audio533804_PlaylistManager.getActionPrefix());

                            if (audioTitle != null && !audioTitle.isEmpty())
                            {
                                intent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", audioTitle);
                            }

                            Intent loadPlaylistIntent = Audio533804_PlaylistManager.createLoadIntent(this, "Audio533804_playlist.json");
                            // A separate request code from RequestCodes.next keeps this
                            // PendingIntent distinct from the play PendingIntent; PendingIntents
                            // for the same component with the same request code and equal intents
                            // would be treated as one.
                            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                            // Flags of 0 create a new PendingIntent or return the matching
                            // existing one.
                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
                            if (pendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // Download the file, then start the stream using the pending intent
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    // Start the download and then start the stream when download completes
                                    Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    // Without a bound cache service the same request goes by
                                    // intent, with AUTOPLAY true and the play PendingIntent as
                                    // AUTOPLAY_INTENT.
                                    downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote())
                    {
                        // A plain download applies to the same items as download-and-play, remote
                        // and not live, but without an auto-play intent.
                        if (!audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_CACHED:
            {
                playItemAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case MENU_GROUP_PAUSE:
            {
                // Pause and stop act only on the service's current track, and only when the
                // service is playing this playlist.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case MENU_GROUP_STOP:
            {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Resets saved progress to 0. When the row is the service's current track the player
            // also seeks to 0; the cache entry is reset whenever the cache service is bound. The
            // list refreshes only if something changed.
            case MENU_GROUP_RESET_PROGRESS:
            {
                if (audioService != null && playlist != null)
                {
                    boolean updateUi = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            String fromUri = playlist.getUri(index);

                            audioCacheService.setProgress(fromUri, 0);
                        }

                        updateUi = true;
                    }
                    else if (audioCacheService != null)
                    {
                        String fromUri = playlist.getUri(index);

                        audioCacheService.setProgress(fromUri, 0);
                        updateUi = true;
                    }

                    if (updateUi)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Each group handled above reports the event as consumed, even when its conditions stopped
        // it from acting.
        return true;
    }

    // Called before we get permission
    private void requestStoragePermission(int permissionRequest, int contextItem)
    {
        // Stored before any dialog or prompt so the later callbacks know which sound and row the
        // request was for. When storage is already granted the sound is set at once and the
        // pending state is cleared; otherwise a rationale dialog or the system prompt decides what
        // happens next.
        pendingPermissionRequest = permissionRequest;
        pendingPermissionExtra = contextItem;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // true when the user denied the permission before without choosing not to be asked
            // again; the explanation dialog is shown first in that case.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String headerText = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code becomes the permission request code, so
                                // onRequestPermissionsResult sees the same value.
                                ActivityCompat.requestPermissions(Audio533804.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // User clicked No
                                pendingPermissionRequest = -1;
                                pendingPermissionExtra = -1;
                                break;

                            default:
                                // User dismissed
                                pendingPermissionRequest = -1;
                                pendingPermissionExtra = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                    }
                };

                showPermissionDialog(headerText, clickListener, cancelListener);
            }
            else
            {
                // Without a rationale the system prompt appears directly, and its result arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
        }
        else
        {
            // Permission previously granted
            switch (permissionRequest)
            {
                case PERMISSION_SET_RINGTONE_REQ:
                    setAsSound(contextItem, SOUND_TYPE_RINGTONE);
                    break;

                case PERMISSION_SET_NOTIFICATION_REQ:
                    setAsSound(contextItem, SOUND_TYPE_NOTIFICATION);
                    break;

                case PERMISSION_SET_ALARM_REQ:
                    setAsSound(contextItem, SOUND_TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionExtra = -1;
        }
    }

    // One click listener serves both buttons and tells them apart by the which value; the cancel
    // listener covers back presses and taps outside, which clear the pending request.
    private void showPermissionDialog(String headerText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(headerText);

        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();

        dialog.show();
    }

    // Normally called after requesting permission
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The row comes from pendingPermissionExtra, not from the result, and is used only when
        // the first permission was granted. The pending pair is cleared afterwards for every
        // request code, including ones passed to the superclass.
        switch (requestCode)
        {
            case PERMISSION_SET_RINGTONE_REQ:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAsSound(pendingPermissionExtra, SOUND_TYPE_RINGTONE);
                }
                break;

            case PERMISSION_SET_NOTIFICATION_REQ:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAsSound(pendingPermissionExtra, SOUND_TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_SET_ALARM_REQ:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAsSound(pendingPermissionExtra, SOUND_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionExtra = -1;
    }

    // Shows an explanation and, on OK, opens the system write-settings screen for this package
    // with SETTINGS_CHANGE_REQ; onActivityResult then checks the grant again and continues with
    // the storage permission. The pending pair must stay set while that screen is open.
    private void requestSettingsPermission(int permissionRequest, int contextItem)
    {
        pendingPermissionRequest = permissionRequest;
        pendingPermissionExtra = contextItem;

        String headerText = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" scheme with the application id makes the settings screen
                        // open at this app's own entry.
                        intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                        startActivityForResult(intent, SETTINGS_CHANGE_REQ);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                        // User clicked No
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                        break;

                    default:
                        // User dismissed
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
            }
        };

        showPermissionDialog(headerText, clickListener, cancelListener);
    }

    // Settings.System.canWrite exists only from API 23; below that the grant is taken from the
    // manifest and true is returned.
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    // Called by the fetch paths with the item and its result. The fetch state is cleared at once,
    // and the dialog work is posted to the main-thread handler because the caller may be a
    // background callback. A result equal by reference to DownloadResult.empty() is treated like
    // null: the title stays the item's title and the stream status is left empty.
    void showTrackInfo(AudioItem item, DownloadResult result)
    {
        metadataTask = null;
        pendingItem = null;

        final AudioItem audioItem = item;
        final DownloadResult metaData = result;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not dismissed, so the next request creates a
                    // new one and its onPrepareDialog runs the fetch again.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    if (metaData != null && metaData != DownloadResult.empty())
                    {
                        String separator = System.getProperty("line.separator");

                        if (metaData.getSongTitle().length() > 0)
                        {
                            // The stream's current song follows the item title after a blank line;
                            // for example "Station" and "Song" give "Station", an empty line, then
                            // "Song".
                            trackInfoTitle = audioItem.title + separator + separator + metaData.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // Five lines, joined with the system line separator: online or offline
                        // from a non-zero status, current and unique listeners, peak listeners,
                        // the maximum and the bitrate.
                        trackInfoShoutcast = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(metaData.currentListeners), Integer.valueOf(metaData.uniqueListeners)) + separator
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(metaData.peakListeners)) + separator
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(metaData.maxListeners)) + separator
                                + getString(R.string.metadata_bitrate, Integer.valueOf(metaData.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog reuses a created dialog and runs onPrepareDialog, which fills it
                    // from the fields set above.
                    showDialog(SHOW_TRACK_INFO);

                    isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    // Returns false for a null uri and for the uri equal to lastBadHtml, true for any other. For
    // example, with lastBadHtml holding uri U, asking about U gives false and the live-stream
    // branch shows the item without fetching.
    private boolean isNewTrackInfo(String html)
    {
        boolean isNewTrackInfo = false;

        if (html != null)
        {
            isNewTrackInfo = true;

            if (html.equals(lastBadHtml))
            {
                isNewTrackInfo = false;
            }
        }

        return isNewTrackInfo;
    }

    // Managed dialogs are created once per id and cached until removeDialog; onPrepareDialog fills
    // or starts them on each showDialog. Each creation of SHOW_TRACK_INFO inflates a new
    // trackInfoView, and its OK and cancel paths clear showingTrackInfo.
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // Indeterminate because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog; with no task running it only closes.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    // For SHOW_TRACK_INFO this fills the dialog from the trackInfo fields, showing each heading,
    // line and text only when its text is non-empty. For GETTING_TRACK_INFO_DIALOG it starts the
    // fetch for pendingItem: live streams use StreamInfoTask unless isNewTrackInfo rejects the
    // uri, assets use AssetInfoTask, and other items use HttpMetadataTask.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View label;
        View line;

        switch (id)
        {
            case SHOW_TRACK_INFO:
                // Both must hold; after the dialog is closed it is not refilled until
                // showTrackInfo sets the flag again.
                if (showingTrackInfo && trackInfoView != null)
                {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            // An empty or null title shows the track_has_no_title string instead
                            // of a blank line.
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    label = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.VISIBLE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the description has been
                                // laid out; before layout the view has no height to scroll.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (label != null)
                        {
                            label.setVisibility(View.GONE);
                        }

                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // Copied to a final local so the anonymous callbacks below can use it after
                // pendingItem is cleared.
                final AudioItem item = pendingItem;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewTrackInfo(item.uri))
                        {
                            // For shoutcast streams, get any data from the SHOUTCAST server
                            pendingItem = item;
                            StreamInfoTask.LoadListener listener = new Audio533804StreamLoadListener(this, item);

                            StreamInfoTask shoutcastInfoTask = new StreamInfoTask(listener);
                            // The task is stored before execute, so cancelling the progress dialog
                            // can reach it.
                            metadataTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        // For non-live items the tags read are ignored, and only the title
                        // and description are shown.
                        TrackInfoCallback listener = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                showTrackInfo(item, DownloadResult.empty());
                            }
                        };

                        if (item.isAsset())
                        {
                            // Handle asset files
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            metadataTask = assetInfoTask;

                            try
                            {
                                String trackFilename = item.uri;
                                // A playlist folder is put in front of the asset name; for example
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null
                                // or empty folder opens the uri as is.
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder))
                                {
                                    trackFilename = folder + "/" + trackFilename;
                                }

                                // openFd throws FileNotFoundException, an IOException, for assets
                                // stored compressed in the package, and that leads to the catch
                                // below.
                                AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(trackFilename);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                // Without a task the fallback builds the dialog text itself from
                                // the title and description and posts the swap from progress
                                // dialog to track info dialog.
                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);

                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;

                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;

                                            showDialog(SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Handle HTTP URLs
                            HttpMetadataTask httpMetadataTask = new HttpMetadataTask(listener);
                            metadataTask = httpMetadataTask;
                            httpMetadataTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // No item means nothing to fetch, so the progress dialog is removed; the
                    // removal is posted to run after the current showDialog call finishes.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen gives no useful result code, so the grant is checked again; with it
        // and a complete pending pair, the flow continues to the storage permission, and without
        // it the pending pair is dropped.
        if (requestCode == SETTINGS_CHANGE_REQ)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionExtra != -1)
                {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionExtra);
                }
            }
            else
            {
                // No permission granted
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Defaults to true, so a missing telephony service counts as a phone; only PHONE_TYPE_NONE
    // reports no telephony.
    private boolean isPhone()
    {
        boolean isPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            isPhone = false;
        }

        return isPhone;
    }

    // Checks in order: external storage mounted, playlist present, row valid, not a live stream,
    // and for ringtones a phone. Each failure shows its own toast; success hands the item, the
    // playlist folder and the type to SetRingtoneService, and its result comes back through
    // SetRingtoneReceiver.
    private void setAsSound(int contextItem, int ringtoneType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(contextItem))
                {
                    audioItem = playlist.getItem(contextItem);
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // Live streams cannot be used as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!isPhone() && ringtoneType == SOUND_TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // Only the three SOUND_TYPE values have a label; any other value throws
    // IllegalArgumentException.
    private String getSoundTypeName(int ringtoneType)
    {
        String soundTypeName;

        switch (ringtoneType)
        {
            case SOUND_TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case SOUND_TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case SOUND_TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return soundTypeName;
    }

    // Only MEDIA_MOUNTED counts, so read-only or removed storage is treated as unavailable.
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Builds the share text for one item: the title followed by whichever of artist, album and
    // year are non-empty, in brackets separated by commas, then the uri when it may be shared.
    // With no title only the uri is used. For example, title T, artist A, no album and year Y give
    // "T (A, Y)". The result is always passed through the listening_to format, even when the text
    // is empty.
    private String buildListeningToText(AudioItem currentItem)
    {
        String text = "";

        if (currentItem != null)
        {
            String extra = "";

            String nowPlayingTitle = currentItem.title;

            if (nowPlayingTitle != null && nowPlayingTitle.length() > 0)
            {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    extra = " (";

                    if (hasArtist)
                    {
                        extra += artist;

                        if (hasAlbum)
                        {
                            extra += ", " + album;
                        }

                        if (hasYear)
                        {
                            extra += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        extra += album;

                        if (hasYear)
                        {
                            extra += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        extra += year;
                    }

                    extra += ")";
                }

                nowPlayingTitle += extra;

                if (currentItem.hasShareableUrl())
                {
                    if (nowPlayingTitle.length() > 0)
                    {
                        nowPlayingTitle += " ";
                    }

                    nowPlayingTitle += currentItem.uri;
                }

                // Do not encode text as it is not used in HTML
                text = nowPlayingTitle;
            }
            else
            {
                String trackUrl = currentItem.uri;

                if (trackUrl != null && trackUrl.length() > 0)
                {
                    text = currentItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    // Reacts to the service's local broadcasts only while the service is playing this playlist, so
    // another screen's playback never changes these controls. STATE_CHANGED drives the buttons,
    // blink and title; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set
    // the title.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String stateText;

            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                // Ignore broadcasts for other playlists
                return;
            }

            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action))
            {
                String serviceStateText = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");

                intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the STATE extra is missing or does not name a
                // PlayerState.
                switch (AudioService.PlayerState.valueOf(serviceStateText))
                {
                    // A new track is starting: the title is taken from the service, the blink
                    // stops, and the position is reset to 0 before playback begins.
                    case Preparing:
                        if (audioService != null)
                        {
                            stateText = audioService.getNowPlayingText();
                            setTrackTitle(stateText);
                        }

                        setControlsVisible(true);

                        hideBlinker();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // updateUi sets the duration, position and title and restarts the progress
                    // polling.
                    case Playing:
                        updateUi();

                        setControlsVisible(true);

                        hideBlinker();
                        break;

                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being reset; a shown title is cleared unless it is already the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        setControlsVisible(false);

                        hideBlinker();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows the play button, and the time text starts blinking until
                    // another state calls hideBlinker.
                    case Paused:
                        setControlsVisible(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-item play state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action))
            {
                // Ignored while no seek bar is cached, between onStop and the next updateUi.
                if (seekBar != null)
                {
                    int newPosition = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            }
            else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                stateText = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; while the service is stopped, a real title already
                // showing is cleared instead of updated.
                if (stateText == null || stateText.length() == 0)
                {
                    stateText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            stateText = "";
                        }
                    }
                }

                setTrackTitle(stateText);
            }
            else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    // Errors replace the title line; a missing message leaves it alone.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // LOADED and EXPANDED both replace the activity's playlist with the manager's, reapply the
    // stored modes and line up the current track with the service; NOT_LOADED falls back to
    // expansion, and ERROR collapses the refresh indicator only for expansion errors.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zenririo.aluthsongslk.Audio533804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service is bound and has
                // no playlist, or has one that isSameAs the old activity playlist.
                boolean queriesEqual = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio533804_PlaylistManager.getCurrentPlaylist();

                // A null playlist from the manager leaves the old one in place and does nothing
                // else.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            // Update play state of the playlist if the playing items match the playlist
                            Playlist.sync();

                            // A different list that isSameAs this one keeps its playback position:
                            // the service playlist's index is used when its item is the service's
                            // current item, otherwise the current item is looked up in the new
                            // list by item, then by uri. For example, with a service index of -1
                            // and the playing uri at row 4 of the loaded list, the current index
                            // becomes 4; an invalid result leaves the index alone.
                            if (!servicePlaylist.isEqualTo(playlist))
                            {
                                if (!servicePlaylist.isSameAs(playlist))
                                {
                                    // The service is playing another playlist, so handling stops
                                    // here without refreshing the list, saving or updating the
                                    // controls.
                                    return;
                                }

                                int servicePlaylistCurrentId = servicePlaylist.getCurrentIndex();

                                if (servicePlaylistCurrentId == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistCurrentId), audioService.getCurrentItem()))
                                {
                                    servicePlaylistCurrentId = -1;
                                    AudioItem serviceItem = audioService.getCurrentItem();

                                    if (serviceItem != null)
                                    {
                                        servicePlaylistCurrentId = playlist.indexOf(serviceItem);

                                        if (servicePlaylistCurrentId == -1)
                                        {
                                            servicePlaylistCurrentId = playlist.indexOfUri(serviceItem.uri);
                                        }
                                    }
                                }

                                if (playlist.isValidIndex(servicePlaylistCurrentId))
                                {
                                    playlist.setCurrentIndex(servicePlaylistCurrentId);
                                }
                            }

                            // The play state is copied so rows show the service's state straight
                            // away.
                            playlist.playerState = audioService.getState();
                        }

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshAdapter();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // Loading is followed by a save, so the manager writes the loaded list, with
                    // its current index and modes, back to the JSON file.
                    savePlaylist();

                    if (queriesEqual)
                    {
                        // queriesEqual can only be true with a non-null service, so audioService
                        // is safe to call here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateUi();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.zenririo.aluthsongslk.Audio533804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // There is no saved playlist to load, so it is built from the resource arrays.
                expandPlaylist();
            }
            else if ("com.zenririo.aluthsongslk.Audio533804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as PLAYLIST_LOADED, without the save, since the expand request
                // already asked the manager to save.
                boolean queriesEqual = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio533804_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            // Update play state of the playlist if the playing items match the playlist
                            Playlist.sync();

                            if (!servicePlaylist.isEqualTo(playlist))
                            {
                                if (!servicePlaylist.isSameAs(playlist))
                                {
                                    return;
                                }

                                int servicePlaylistCurrentId = servicePlaylist.getCurrentIndex();

                                if (servicePlaylistCurrentId == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistCurrentId), audioService.getCurrentItem()))
                                {
                                    servicePlaylistCurrentId = -1;
                                    AudioItem serviceItem = audioService.getCurrentItem();

                                    if (serviceItem != null)
                                    {
                                        servicePlaylistCurrentId = playlist.indexOf(serviceItem);

                                        if (servicePlaylistCurrentId == -1)
                                        {
                                            servicePlaylistCurrentId = playlist.indexOfUri(serviceItem.uri);
                                        }
                                    }
                                }

                                if (playlist.isValidIndex(servicePlaylistCurrentId))
                                {
                                    playlist.setCurrentIndex(servicePlaylistCurrentId);
                                }
                            }

                            playlist.playerState = audioService.getState();
                        }

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshAdapter();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (queriesEqual)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Reached whenever the early return above is not taken, including when the manager
                // returned no playlist.
                hideRefreshAction();
            }
            else if ("com.zenririo.aluthsongslk.Audio533804.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.zenririo.aluthsongslk.Audio533804.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stateString = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (stateString != null)
                {
                    // valueOf throws IllegalArgumentException when the STATUS text is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Synchronises the cache state of the playlist items in the background
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; every read of the playlist and the two services in
         * doInBackground goes through it, from a background thread.
         */
        Audio533804 activity;

        /**
         * Returns false when the playlist or the cache service is missing; otherwise walks every
         * item, brings the cache entries in line with files on disk and the service's playback,
         * and returns true when any entry changed. The loop stops early once the task is
         * cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] aobj)
        {
            int count;
            int index;
            boolean cacheEnabled;
            boolean playingThisPlaylist;
            String from;
            boolean fileExists;
            boolean autoDownload;
            boolean needToUpdate = false;
            boolean matchesCurrentTrack;

            if (activity.playlist == null || activity.audioCacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.audioCacheService;
                }

                return false;
            }

            // With caching disabled no file counts as existing, so pinned entries are unpinned and
            // downloaded entries are reset to NONE.
            cacheEnabled = CacheSettings.isCacheEnabled();
            autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
                playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                // When another playlist is playing, the current track is AudioItem.empty(), so
                // items are compared against that value rather than against null.
                AudioItem currentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                count = activity.playlist.size();

                for (index = 0; index < count && !isCancelled(); index++)
                {
                    AudioItem audioItem = activity.playlist.getItem(index);
                    if (audioItem == null)
                    {
                        continue;
                    }

                    from = audioItem.uri;
                    matchesCurrentTrack = audioItem.matches(currentTrack);

                    if (activity.audioCacheService.hasEntry(from))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getItem(from);
                        // A pinned entry stays pinned only while its file exists; for example, a
                        // pinned entry whose file was deleted is unpinned and marks the list for a
                        // redraw.
                        if (cacheItem.pinned)
                        {
                            // Check that the local file still exists
                            fileExists = false;

                            if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                            {
                                String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                File file = new File(filename);
                                if (file.exists())
                                {
                                    fileExists = true;
                                }
                            }

                            if (!fileExists)
                            {
                                activity.audioCacheService.setPinned(from, false);
                                needToUpdate = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // Check that the file still exists
                            fileExists = false;

                            if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                            {
                                String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                File file = new File(filename);
                                if (file.exists())
                                {
                                    fileExists = true;
                                }
                            }

                            if (fileExists)
                            {
                                activity.audioCacheService.setPinned(from, true);
                            }
                            else
                            {
                                activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                            }

                            needToUpdate = true;
                        }

                        // Check if we need to modify the item cache state
                        CacheItem.CacheState cacheState = cacheItem.state;

                        // A queued download starts here only with auto-download on and only for
                        // remote, non-live items.
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                        {
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                            {
                                // Start the queued download of a non-live stream
                                activity.audioCacheService.download(audioItem.uri, false);
                            }
                        }
                        else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                        {
                            if (!playingThisPlaylist || !matchesCurrentTrack)
                            {
                                activity.audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
                                needToUpdate = true;
                            }
                        }
                    }

                    // The current track's entry follows the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused; a stopped service changes nothing here.
                    if (playingThisPlaylist && matchesCurrentTrack)
                    {
                        // If it is playing and matches the current track, update the cache state
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                activity.audioCacheService.setStatus(from, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                activity.audioCacheService.setStatus(from, CacheItem.CacheState.PLAYING);
                            }

                            needToUpdate = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setStatus(from, CacheItem.CacheState.PAUSED);
                            needToUpdate = true;
                        }
                    }
                }
            }
            else
            {
                // Without the service only the file checks run: a pinned entry with its file is
                // skipped, one without is unpinned; an unpinned entry is touched only when
                // DOWNLOADED, pinned if its file exists and reset to NONE otherwise.
                count = activity.playlist.size();

                for (index = 0; index < count && !isCancelled(); index++)
                {
                    AudioItem audioItem = activity.playlist.getItem(index);
                    if (audioItem == null)
                    {
                        continue;
                    }

                    from = audioItem.uri;

                    if (activity.audioCacheService.hasEntry(from))
                    {
                        CacheItem cacheItem = activity.audioCacheService.getItem(from);

                        fileExists = false;

                        if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                        {
                            String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
                            File file = new File(filename);
                            if (file.exists())
                            {
                                fileExists = true;
                            }
                        }

                        if (cacheItem.pinned)
                        {
                            if (fileExists)
                            {
                                continue;
                            }

                            activity.audioCacheService.setPinned(from, false);
                        }
                        else
                        {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                            {
                                continue;
                            }

                            if (fileExists)
                            {
                                activity.audioCacheService.setPinned(from, true);
                            }
                            else
                            {
                                activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                            }
                        }

                        needToUpdate = true;
                    }
                }
            }

            return needToUpdate;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a Boolean on every path, so this cast and the unboxing below
            // rely on that.
            Boolean needToUpdate = (Boolean)result;

            // A cancelled task skips the redraw even when it changed entries.
            if (!isCancelled() && needToUpdate)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
            // Do nothing
        }
    }

    // The view is looked up on first use and cached.
    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so the title survives into
        // onSaveInstanceState and later updateUi checks.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void hideBlinker()
    {
        // Stopping may leave the text hidden mid-blink, so it is made visible again; nothing
        // happens while currentTimeView has not been found yet.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Play sends the playlist's current index, or 0 without a playlist; previous and next go to
    // the service when it plays this playlist, and otherwise only move this playlist's current
    // row. Shuffle toggles between the two modes, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS
    // and back to OFF, each with a toast.
    @Override
    public void onClick(View sender)
    {
        if (sender != null)
        {
            int id = sender.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service's playlist is replaced with this screen's before play, so the
                    // TRACK_INDEX extra refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    // isPlayingThisPlaylist returning true guarantees audioService is non-null
                    // here.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // With nothing playing from this list, previous and next only move the
                    // highlighted row.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // Expands the refresh item's action view when the menu exists; otherwise records the request
    // so onCreateOptionsMenu can apply it.
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    // Also clears startProgressWhenReady, so a request deferred before the menu was built is
    // dropped.
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    // Brings the controls in line with the service. When the service plays this playlist it sets
    // the maximum, position, times and title and attaches the seek listener; otherwise it disables
    // the bar, resets the times, shows no_track and redraws the list. The seek bar is looked up
    // again on each call because onStop drops it.
    private void updateUi()
    {
        int seekPosition;
        int totalDuration;

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The duration is the bar's maximum, so progress values are in the same units
                    // as getPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the view was dropped, no title
                    // was set, or no_track is showing, so an error message or restored text is
                    // kept otherwise.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    totalDuration = audioService.getDuration();
                    if (totalDuration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Starts the polling that progressUpdater continues every second while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call; only user drags on this
                // playlist seek the player, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The pause button shows while the service plays, the play button otherwise.
                setControlsVisible(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setControlsVisible(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // The no_track text here is what the other title checks compare against.
                String nowPlayingText = getString(R.string.no_track);
                setTrackTitle(nowPlayingText);

                hideBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Asks the manager to read the saved JSON, accepting it only within the given age; the answer
    // comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
    private void loadPlaylist(long maxAgeInMillis)
    {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533804.PlaylistManager.action.LOAD", null, this, Audio533804_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533804_playlist.json");

        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    // The manager reads its static current playlist when it saves, so that is set before the
    // intent is sent.
    private void savePlaylist()
    {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533804.PlaylistManager.action.SAVE", null, this, Audio533804_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533804_playlist.json");
        Audio533804_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Pause shows only when visible is true and the service is playing this playlist; for example,
    // visible true while the service plays another playlist still shows play.
    private void setControlsVisible(boolean visible)
    {
        boolean isPlayingPlaylist = visible && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlayingPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlayingPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // SHUFFLE keeps the current icon and takes the primary colour; SEQUENTIAL and any other mode
    // reset the icon and take the secondary colour.
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    // ONE_TRACK switches to the single-track repeat icon; ALL_TRACKS keeps the normal icon; both
    // end in the primary colour. OFF and any other mode reset to the normal icon in the secondary
    // colour.
    private void updateRepeatButton(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This filter is replaced by the primary-colour filter on the next line.
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    // Null or empty messages show nothing; other messages reuse the single toast, which is created
    // on first use.
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
