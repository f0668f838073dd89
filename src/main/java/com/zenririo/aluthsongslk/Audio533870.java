/*
 * Implements a playlist-based audio player screen. It builds or requests a playlist, binds to
 * AudioService for playback, and mirrors the service's state in the seek bar, time labels, title
 * and play/pause buttons. onCreate either builds the playlist straight from resource arrays or
 * asks Audio533870_PlaylistManager to load or expand it. onStart binds the service and registers
 * three local broadcast receivers; onStop undoes both and saves the playlist. Service broadcasts
 * refresh the controls, while playlist-manager broadcasts replace the shared playlist field and
 * pass it to the service through syncServicePlaylist. Context-menu actions set tracks as ringtones
 * through a chain of permission requests, drive the audio cache, or fetch track metadata in
 * background tasks shown in managed dialogs.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This Activity implements a stand-alone audio player.
 */
public class Audio533870 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {

    private static boolean initialized = true;

    /**
     * Bundle keys for the title text and for whether the info dialog was open. onSaveInstanceState
     * writes them and onCreate reads them back, so both sides must keep using the same constants.
     */
    private static final String KEY_STATUS = "StatusText";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Request codes passed to requestPermissions and stored in permissionRequestCode.
     * onRequestPermissionsResult and requestWriteStorage map each one back to a RingtoneManager
     * sound type.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * startActivityForResult code for the system write-settings screen; onActivityResult uses it
     * to resume a pending ringtone request.
     */
    private static final int MANAGE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids passed to showDialog, onCreateDialog, onPrepareDialog and removeDialog. A managed dialog
     * is built once per id and reused until removeDialog discards it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onCreateContextMenu adds each entry with the track position as its
     * item id and one of these as its group id, and onContextItemSelected switches on the group.
     * Groups 11 to 19 are handled there under literal numbers.
     */
    private static final int MENU_ITEM_RINGTONE = 1;
    private static final int MENU_ITEM_NOTIFICATION = 2;
    private static final int MENU_ITEM_ALARM = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_TRACK_INFO = 6;

    /**
     * -1 means the theme has not been resolved yet. onCreate fills it from AppUtils, and the share
     * texts use it to look up the app name.
     */
    int toolbarTheme = -1;
    private int toolbarColor;
    /**
     * Pending ringtone request: the request code and the track position, carried across the
     * rationale dialog, the settings screen and the permission callback. Both fields are -1 when
     * nothing is pending, and every exit path resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionArg = -1;

    /**
     * Replaced in onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    /**
     * A single Toast reused by showToast, so a new message replaces the text of the last one.
     */
    private Toast toast = null;
    /**
     * Fixed start values that tint the controls until applyThemeColors sets them from the theme or
     * from the toolbar swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set only by playbackConnection and cleared in onDestroy. It stays non-null after onStop, so
     * unbound code paths can still see the last service.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * bindingPending stops onStart and playTrack from issuing another bindService while one is in
     * flight. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindingPending = false;
    /**
     * Set by cacheConnection; cacheListener is cleared when the cache service disconnects.
     */
    private AudioCacheListener cacheListener;
    /**
     * Switches that decide which context-menu entries onCreateContextMenu adds and which
     * selections onContextItemSelected acts on; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by each tick of blinkRunnable to alternate the current-time label between shown and
     * hidden.
     */
    private boolean blinkState = false;
    /**
     * Created with the constructing thread's looper. Task callbacks post dialog work through it so
     * it runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with
     * R.string.no_track to decide when the title may be replaced or blanked.
     */
    private String statusText;
    /**
     * The playlist this screen shows. After onServiceConnected or a matching sync, it can be the
     * very object the service plays, so index changes are shared.
     */
    private Playlist playlist;
    private int lastRotation = -1;

    /**
     * The metadata task that is running, if any. It is cancelled in onDestroy and when the
     * progress dialog is cancelled, and cleared by showTrackInfo once results arrive.
     */
    MetadataTask infoTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 when absent. It is
     * consumed once, by refreshPlaylistView or by onServiceConnected, whichever first has both
     * playlist and service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is pending, playback starts at track 0 once the playlist and
     * service are both available.
     */
    private boolean startPlayback;
    /**
     * Set when the activity hands over a non-configuration instance, and reset in onPause.
     */
    private boolean retainedInstance;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Records that a refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when it finds this flag set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. It is set for playlists that the manager expands and
     * is saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True when Playlist.isExpandable reports that the track resources need the manager service to
     * expand them; such playlists are loaded, refreshed and saved through the manager.
     */
    private boolean playlistExpandable;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Volatile so that reads from other threads see the latest value. It is saved and restored
     * across recreation, and isNewStatus compares a stream uri against it.
     */
    volatile String lastBadHtml;

    /**
     * The item whose info is being fetched. It is non-null from the context-menu choice until
     * showTrackInfo or a failure clears it, and it is saved so a recreated activity reopens the
     * lookup.
     */
    AudioItem trackInfoItem;
    /**
     * Text and scroll offset shown by the track info dialog. They are filled by showTrackInfo,
     * pushed into the views by onPrepareDialog, and saved across recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // timeCurrentView is looked up lazily by setCurrentTimeText, so ticks that arrive
            // before that lookup do nothing.
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // The flip comes after the visibility change. Starting from false, the first tick
                // hides the label and the second shows it again.
                blinkState = !blinkState;
            }
        }
    });


    @Override
    protected boolean isParentReachable() {
        // Delegates the reachability check to the shared static checker, passing this activity and
        // the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names listed in the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533870_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty override: the superclass implementation is not called when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533870_activity_title);

        // The player controls live in a ViewStub inflated with the music_controls layout. Setting
        // NO_ID keeps the id of the inflated root instead of overriding it; if inflation yields no
        // view, the stub is hidden.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            final View inflatedView = controlsStub.inflate();

            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields so that updatePlayPauseButtons can
        // toggle them. Every control registers this activity as its click listener, and onClick
        // tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list has no null check and must exist in audio_main. layoutManager is kept so the
        // scroll position can be saved and restored.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value already set is kept.
        if (toolbarTheme == -1) {
            toolbarTheme = AppUtils.getThemeResId(this);
        }

        final Bundle bundle = savedInstanceState;
        boolean showingInfo = false;

        // Restore path. A restored trackInfoItem means a metadata lookup was in progress, so
        // showingInfo becomes true, which changes the maximum age passed to loadPlaylist below.
        if (bundle != null) {
            showingInfo = bundle.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;
            // Read under the same key string that onSaveInstanceState writes.
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString(KEY_STATUS);

            // Shows the restored title at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = this.getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlayback = false;

        // While the manager is not busy loading or expanding, this either requests the saved
        // playlist (expandable case) or builds it directly from the four resource arrays. While
        // the manager is busy, it only recomputes the flags on a fresh start and shows the spinner
        // if an expansion is running.
        if (!Audio533870_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533870_track_types, R.array.Audio533870_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // On a normal launch the maximum age is 86400000 ms, which is 24 hours. When a
                // track-info dialog or lookup is being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string that expandPlaylist uses, so both ways of building the
                // playlist produce the same identity.
                expander.id = "Audio533870/playlist_65";
                final Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio533870_track_files,
                        R.array.Audio533870_track_titles, R.array.Audio533870_track_descriptions,
                        R.array.Audio533870_track_types);
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                // getPlaylistMode and getRepeatMode read the saved preferences. The playlist field
                // is still null at this point, so only preferences or the service can supply the
                // modes.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // With a saved state, the restored flags are kept; only a fresh start recomputes them
            // from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio533870_track_types, R.array.Audio533870_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio533870_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch color, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Resolves the primary color and then the secondary color. When toolbar is -1, the primary
     * comes from the toolbar_theme attribute and is left unchanged if that attribute is missing;
     * otherwise the passed color is used. The secondary starts equal to the primary and is
     * replaced by the theme's secondary derived from it. Play, pause, previous, next and the text
     * labels take the primary color; the shuffle and repeat indicators take the secondary. Each
     * lookup may return null when the controls were not inflated.
     */
    private void applyThemeColors(final int toolbar) {
        if (toolbar == -1) {
            final int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeRes != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            primaryColor = toolbar;
        }

        secondaryColor = primaryColor;
        final int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }

        final ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        final ImageView prevImage = (ImageView) findViewById(R.id.prev);

        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextImage = (ImageView) findViewById(R.id.next);

        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbar, final int accent) {
        // -1 means the swatch has no toolbar color, and the controls background is then left as it
        // is.
        if (toolbar != -1) {
            toolbarColor = toolbar;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The accent always replaces the primary color. An accent of -1 sends applyThemeColors
        // back to the theme colors.
        applyThemeColors(accent);
    }

    /**
     * Lower-cases the fixed prefix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start, so a preference changed elsewhere takes effect when the user
        // returns.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // BIND_AUTO_CREATE creates the service if needed. onServiceConnected later sets
        // audioService asynchronously, so code below it may still see the field unset.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            final Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field back to null, so repeated start/stop cycles register each receiver once.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.Audio533870.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533870.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533870.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not connected yet, the controls show the stopped "no track" state
        // until onServiceConnected calls this again.
        updatePlayerControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-expanded playlists react to a restart. An EXPANDED status starts another
        // expansion, and SAVED reloads the file with a maximum age of 24 hours; any other status
        // changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio533870_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Saving here, before onStop, keeps the scroll position even if the activity is destroyed
        // afterwards.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio533870_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only when the connection has been established; audioService itself is
        // kept until onDestroy.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so that the next update looks them up again;
        // AudioServiceReceiver skips position updates while seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancelling stops a running lookup from calling showTrackInfo on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        blinkRunnable.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only while a lookup is running. onCreate treats its presence as a
        // lookup to restart.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is captured from the live dialog only while it is showing. Otherwise
        // the key is omitted and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(KEY_STATUS, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Builds a playlist with the id, modes and owner but no tracks added here, makes it the
     * manager's current playlist, and asks the manager service to expand it from the four resource
     * arrays and save the result to Audio533870_playlist.json. The manager answers with
     * PLAYLIST_EXPANDED or ERROR, and PlaylistManagerReceiver then stops the spinner started here.
     */
    private void expandPlaylist() {
        // Uses the application context so the request does not hold on to this activity.
        final Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533870.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio533870_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio533870/playlist_65";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio533870_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533870_track_files);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533870_track_titles);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533870_track_descriptions);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533870_track_types);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533870_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter, with this activity as item-click, context-menu and third
     * listener; later calls only swap the playlist in. Auto-play then needs both playlist and
     * service. If either is missing, the pending flags survive for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533870));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

            // && binds tighter than ||, so playback starts when the service is stopped, or when it
            // is paused on another playlist. Anything playing, or paused on this playlist, is left
            // alone.
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                playTrack(autoPlayTrack);
            }

            // Cleared even when the condition above did not play, so an intent's track plays at
            // most once.
            autoPlayTrack = -1;
        } else if (startPlayback) {
            final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                playTrack(0);
            }
        } else {
            return;
        }

        startPlayback = false;
    }

    /**
     * Negative positions, such as a click with no adapter position, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the activity playlist's index first, then looks up the item through the adapter, so
     * adapter positions must match playlist indices. Without an item or a connected service it
     * returns, but the index has already moved. Otherwise it gives the service this playlist and
     * sends the play action with the index. If the connection was lost, it binds again with the
     * same intent, and onServiceConnected refreshes the controls.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoPlay(false);

        final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
        startService(serviceIntent);
        // Dropping the cached title view makes the next setTrackTitle look it up again.
        trackTitleView = null;

        if (!serviceBound) {
            bindingPending = true;
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerControls();
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName cn, final IBinder binder) {
            // The later null checks allow audioService to still be null after this.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();

            // Resumes blinking if the service is paused on this screen's playlist, matching what
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }
            }

            // Reconciles the two playlists. A service with an empty or null playlist takes this
            // one. A matching service playlist replaces the activity's object, so index and state
            // are shared and the list shows it. A different playlist that is playing is left
            // alone.
            if (playlist != null && audioService != null) {
                final Playlist playbackPlaylist = audioService.getPlaylist();

                if (playbackPlaylist == null || playbackPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(playbackPlaylist)) {
                    playlist = playbackPlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(playbackPlaylist);
                    }
                }

                // Handles the auto-play that refreshPlaylistView could not start because the
                // service was not yet connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    playTrack(0);
                    startPlayback = false;
                }
            }

            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName cn, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio533870_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Mirrors AudioService broadcasts in the controls. Every broadcast is ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the state name is null or not a PlayerState constant.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed position before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped may arrive after onStop dropped seekBar, so the view is looked
                        // up again before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Blanks the title after a stop unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list, so per-row playing indicators follow the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is not cached, for example between
                // onStop and the next updatePlayerControls.
                if (seekBar != null) {
                    final int value = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
            } else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no-track message. While stopped, a real title is
                // replaced with a blank one, matching the Stopped case.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
            } else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title slot; a missing message leaves the title
                // unchanged.
                final String message = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the current track when both playlists match
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist. A service with no
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            final Playlist playbackPlaylist = audioService.getPlaylist();

            if (playbackPlaylist != null) {
                // Runs the static Playlist.sync before the comparisons below.
                Playlist.sync();

                // If the service's playlist is neither equal to this screen's playlist nor the
                // same as the new one, the service is left untouched so that other playback
                // continues.
                if (!playbackPlaylist.isEqualTo(playlist)) {
                    if (!playbackPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only while it still points at the service's
                    // current item. Otherwise the item is searched in the new playlist, first as
                    // an item and then by uri. Example: the service is at index 3 but its item 3
                    // is no longer the playing item, and the playing item sits at 5 in the new
                    // list, so the new playlist's index becomes 5.
                    int currentIndex = playbackPlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(playbackPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // own index as it is.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copies the live player state so the new playlist reports the same playing or
                // paused state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist,
     * NOT_LOADED falls back to an expansion, and ERROR stops the spinner for failed expansions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.zenririo.aluthsongslk.Audio533870.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentPlaybackPlaylist = false;

                // Decided before the playlist field is replaced. A service with no playlist counts
                // as current. With no service the flag stays false, so the audioService calls
                // below cannot be reached with a null service.
                if (audioService != null) {
                    final Playlist audioPlaylist = audioService.getPlaylist();

                    if (audioPlaylist == null || audioPlaylist.isSameAs(playlist)) {
                        isCurrentPlaybackPlaylist = true;
                    }
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                final Playlist newPlaylist = Audio533870_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // The saved repeat and shuffle preferences override the modes stored with the
                    // loaded playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist straight back through the manager with the modes
                    // just applied.
                    savePlaylistFile();

                    if (isCurrentPlaybackPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                        }
                    }
                }
            } else if ("com.zenririo.aluthsongslk.Audio533870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not supply a playlist from the file, so it is rebuilt by
                // expansion, which also saves it.
                expandPlaylist();
            } else if ("com.zenririo.aluthsongslk.Audio533870.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaybackPlaylist = false;

                if (audioService != null) {
                    final Playlist audioPlaylist = audioService.getPlaylist();

                    if (audioPlaylist == null || audioPlaylist.isSameAs(playlist)) {
                        isCurrentPlaybackPlaylist = true;
                    }
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                final Playlist newPlaylist = Audio533870_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // No save follows here, because expandPlaylist already asks the manager to
                    // save after expanding.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaybackPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the spinner never outlives
                // the expansion.
                stopRefreshAnimation();
            } else if ("com.zenririo.aluthsongslk.Audio533870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.Audio533870.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // Enum.valueOf throws if the status name is not a PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio533870.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A named preferences file, separate from the activity-private file that getPreferences uses
     * for the list position.
     */
    private SharedPreferences getAppPreferences() {
        // REPEAT_MODE and PLAYLIST_MODE are stored here.
        return getSharedPreferences("com.zenririo.aluthsongslk.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the activity playlist, redraws the indicator, and
     * persists the mode name with a synchronous commit. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Applies the shuffle mode to both playlists, and reshuffles when the mode is SHUFFLE. The
     * local variable declared below shadows the field, so this.playlist still refers to the
     * activity's playlist.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist playlist = audioService != null ? audioService.getPlaylist() : null;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            // The service's playlist is reshuffled only when the activity has no playlist or the
            // two orders differ. If both fields hold the same object, the shuffle above already
            // applied to it.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        final SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * loadRepeatModePref returns null only when getAppPreferences returns null; otherwise it
     * yields the stored mode or OFF. The playlist and service fallbacks therefore apply only
     * without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode: stored preference (default SEQUENTIAL), then playlist,
     * then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = loadPlaylistModePref();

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

    private Playlist.RepeatMode loadRepeatModePref() {
        final SharedPreferences prefs = getAppPreferences();
        // valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
        // constant; the same holds for ShuffleMode below.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadPlaylistModePref() {
        final SharedPreferences prefs = getAppPreferences();
        // The stored value is the enum name written by setPlaylistMode, which is what valueOf
        // expects.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the saved first visible row from the activity's private preferences, or to row 0
     * when nothing is saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and 0 is saved instead.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            firstItem = firstItem != -1 ? firstItem : 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    // Also records the playlist's player state and current index. playerState must
                    // be non-null here, because name() is called on it.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share entry is forced into the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for manager-expanded playlists. A spinner requested before
        // the menu existed is started now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the radio entry that matches the current modes each time the menu opens.
        // SEQUENTIAL maps to the off entry and any other shuffle mode to on; repeat defaults to
        // off unless ONE_TRACK or ALL_TRACKS is set.
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            final SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                MenuItem shuffleRadioButton;
                shuffleRadioButton = shuffleSubMenu.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleRadioButton != null) {
                    shuffleRadioButton.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            final SubMenu repeatMenu = repeatMenuItem.getSubMenu();

            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                final MenuItem repeatRadioButton = repeatMenu.findItem(id);

                if (repeatRadioButton != null) {
                    repeatRadioButton.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items left with handled false, including the shuffle entries, are also passed to the
        // superclass in the return statement.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat choices are applied only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Builds the share text from the service's current track when it has one: "listening
            // to" with the title, then a space and the uri for remote items. Otherwise it
            // describes the playlist's current item. If still empty, it names the app.
            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // Saves the scroll position before rebuilding, because refreshPlaylistView
                // restores it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the playlist exist and Playlist.isSameAs matches the
     * service's playlist; most control updates depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean matchesCurrentPlaylist = false;

        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            matchesCurrentPlaylist = playlist.isSameAs(servicePlaylist);
        }

        return matchesCurrentPlaylist;
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position) {
        // Every entry carries the track position as its item id and a MENU_ITEM group, and
        // onContextItemSelected decodes both. Positions outside the playlist add no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_ITEM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, because a plain ringtone needs a phone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_ITEM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_ITEM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id holds the track position. -1 is not a track, so the item goes to the
        // superclass.
        final int trackPosition = item.getItemId();

        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        Intent intent = null;

        switch (groupId) {
            // The sound-setting choices first require write-settings access and then storage
            // permission. Example on API 23 and up without write-settings: requestWriteSettings,
            // the settings screen, onActivityResult, requestWriteStorage, and finally
            // setAsRingtone.
            case MENU_ITEM_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStorage(REQUEST_PERMISSION_RINGTONE, trackPosition);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSION_RINGTONE, trackPosition);
                    }
                }
                break;
            case MENU_ITEM_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStorage(REQUEST_PERMISSION_NOTIFICATION, trackPosition);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSION_NOTIFICATION, trackPosition);
                    }
                }
                break;
            case MENU_ITEM_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStorage(REQUEST_PERMISSION_ALARM, trackPosition);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSION_ALARM, trackPosition);
                    }
                }
                break;
            case MENU_ITEM_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackPosition);

                        if (audioItem != null) {
                            String message = describeTrack(audioItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            case MENU_ITEM_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackPosition);

                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Only remote items that are not live streams can be downloaded. The play intent names
            // the track, playlist id and manager prefix, plus a pending intent that reloads
            // Audio533870_playlist.json, so the service can rebuild the playlist when the download
            // finishes.
            case 11:
                // Download the track into the cache and play it when done
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackPosition);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps it from replacing
                        // another pending download's intent.
                        final int requestId = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", trackPosition);
                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Audio533870_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
                        }

                        final Intent loadIntent = Audio533870_PlaylistManager.createLoadIntent(this, "Audio533870_playlist.json");
                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (pendingPlayIntent != null) {
                            // The bound cache service is called directly; without a binding, the
                            // same download is sent as a DOWNLOAD intent with the auto-play
                            // pending intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track into the cache
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackPosition);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Downloads without auto-play, either through the bound cache service or
                        // through a DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            final Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(trackPosition);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrack(trackPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(trackPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when this track is the service's current track on this
                // playlist; otherwise the selection is ignored.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Start the track over from the beginning
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;

                    // For the playing track, the service seeks to 0 and the cached progress is
                    // reset. For any other track, only the cached progress is reset, which needs
                    // the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
                        }

                        positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Remove the track from the cache
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackPosition);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its conditions stopped it from doing
        // anything.
        return true;
    }

    /**
     * Records the pending request, then checks storage permission. If it is missing, it either
     * explains the need in a dialog or asks directly, and onRequestPermissionsResult finishes the
     * work. If it is granted, the sound is set at once and the pending fields are cleared.
     */
    private void requestWriteStorage(final int requestCode, final int arg) {
        permissionRequestCode = requestCode;
        permissionArg = arg;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            final boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldShow) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored permissionRequestCode, which was set on
                                        // entry to this method.
                                        ActivityCompat.requestPermissions(Audio533870.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionArg = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setAsRingtone(arg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionArg = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * outside-touch goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The callback does not carry the track position, so permissionArg supplies it. An empty
     * grantResults array, as when the request is interrupted, sets nothing. The pending fields are
     * cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int grantResults[]) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionArg = -1;
    }

    /**
     * Records the pending request and asks the user to open the system write-settings screen for
     * this app's package uri. The result returns through onActivityResult with
     * MANAGE_WRITE_SETTINGS_PERMISSION.
     */
    private void requestWriteSettings(final int requestCode, final int arg) {
        permissionRequestCode = requestCode;
        permissionArg = arg;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                                startActivityForResult(permissionIntent, MANAGE_WRITE_SETTINGS_PERMISSION);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionArg = -1;
                    }
                }

        );
    }

    /**
     * Below API 23 write-settings is not a runtime permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the lookup state at once, then posts the dialog work through handler. A null or empty
     * result shows the item title alone; otherwise the song title follows after a blank line, for
     * example "Radio", a blank line, then "Tune". It then builds the status block from the result:
     * online or offline (status non-zero means online), listener counts, peak, maximum and
     * bitrate.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // DownloadResult.empty() is compared by reference here.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String newline = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast =
                                getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio533870.DIALOG_TRACK_INFO);
                    isNewStatus(item.uri);
                }
            });
        }
    }


    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri is never new.
     */
    // Clears the finished lookup, as showTrackInfo does, so onSaveInstanceState no longer saves
    // it.
    void resetTrackInfo() {
        // Clears the lookup state only; any dialog still showing is left alone.
        infoTask = null;
        trackInfoItem = null;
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
     * onPrepareDialog uses this to decide whether a live stream's status must be fetched again or
     * can be shown from an empty result.
     */
    private boolean isNewStatus(final String html) {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * DIALOG_TRACK_INFO inflates and keeps trackInfoView; its OK button and cancel both clear
     * showingTrackInfo. DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel
     * stops the task and discards the dialog so that it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(Audio533870.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Called before the dialog is shown so you can modify the dialog content.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before each showing. Every section has a heading, a line and a text, shown only
        // when its value is non-empty and hidden otherwise, so a dialog reused for another track
        // drops the old sections.
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // A null or empty title falls back to the track_has_no_title text.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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

                final View descHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }

                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }

                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {

                            // The scroll is posted so it runs after the new text has been laid
                            // out; the saved offset is restored only when a description is
                            // present.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }

                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }

                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Showing the progress dialog starts the lookup, so each showing begins a new one.
            // Live streams use StreamInfoTask, assets use AssetInfoTask on an opened file
            // descriptor, and every other item uses HttpMetadataTask. Each task reports back
            // through a listener that ends in showTrackInfo.
            final AudioItem item = this.trackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri is not new skips the network lookup and shows the info
                    // with an empty result.
                    if (!isNewStatus(item.uri)) {
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }

                    trackInfoItem = item;

                    final StreamInfoTask.LoadListener callback = new Audio533870StreamLoadListener(this, item);
                    final StreamInfoTask task = new StreamInfoTask(callback);
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    trackInfoItem = item;
                    final TrackInfoCallback listener = new Audio533870TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            String assetFile = item.uri;
                            // Asset paths are relative to the playlist folder. With folder "music"
                            // and uri "a.mp3", this opens "music/a.mp3".
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder)) {
                                assetFile = folder + "/" + assetFile;
                            }

                            final AssetFileDescriptor afd = getAssets().openFd(assetFile);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (final IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and the
                            // dialog is closed with an error toast, both posted through handler.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio533870.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        final HttpMetadataTask task = new HttpMetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Without an item there is nothing to look up, so the progress dialog is removed
                // again with an error message.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio533870.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Back from the settings screen. If writing is now allowed and a request is pending, it
        // continues with the storage permission; otherwise the pending request is dropped.
        if (requestCode == MANAGE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionArg != -1) {
                    requestWriteStorage(permissionRequestCode, permissionArg);
                }
            } else {
                permissionRequestCode = -1;
                permissionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on devices
     * without a phone, returns false.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires mounted external storage, a playlist, a valid index and an item that is not a live
     * stream. A plain ringtone also needs telephony, while notification and alarm sounds do not.
     * Each failure shows its own toast; otherwise SetRingtoneService gets the item, the playlist
     * folder and the type.
     */
    private void setAsRingtone(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used on this screen have names; any other type throws.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present. For example, title
     * "Song" with album "Al" and year "1999" but no artist gives "Song (Al, 1999)". Remote items
     * get a space and their uri appended. With no title, the uri alone is used. The result is
     * always formatted into the listening_to string.
     */
    private String describeTrack(final AudioItem audioItem) {
        String message = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";

                    if (hasAlbum) {
                        title = title + album;

                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + audioItem.uri;
                }

                message = title;
            } else {
                final String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }

        message = getString(R.string.listening_to, message);
        return message;
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();

            // Play hands this playlist to the service and plays from its current index, or from 0
            // when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, Audio533870.this, audioService.getClass());
                    intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, Audio533870.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio533870.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service.
                // Otherwise only the playlist's selection moves and the list is redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, Audio533870.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, Audio533870.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio533870.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // describing the new mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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

    /**
     * Expands the refresh item's action view as a spinner. Before the menu exists, it only sets
     * startProgressWhenReady so that onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also cancels a spinner that was requested before the menu was created.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call. When the service plays this playlist, it is enabled
     * with its maximum set to the duration, the position and times are shown (-1 from the service
     * shows 0:00), and the one-second progress updater starts if playing. Otherwise everything
     * resets to the stopped no-track state.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            final boolean isLoadedPlaylist = audioService != null && isPlayingCurrentPlaylist();

            if (isLoadedPlaylist) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    final int length = audioService.getDuration();
                    seekBar.setMax(length);

                    // The title is replaced only when no title view is cached or the title still
                    // shows the no-track text, so a title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int value = audioService.getPosition();

                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    value = audioService.getDuration();

                    if (value != -1) {
                        setTotalTimeText(TimeFormatter.format(value));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call. Dragging seeks the service only while
                // it plays this playlist, but the time label always follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seek,
                                          final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seek) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seek) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio533870_playlist.json, passing expiryMilliseconds as its
     * maximum age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long expiryMilliseconds) {
        final Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533870.PlaylistManager.action.LOAD", null, this, Audio533870_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533870_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMilliseconds);
        startService(intent);
    }

    private void savePlaylistFile() {
        final Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533870.PlaylistManager.action.SAVE", null, this, Audio533870_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533870_playlist.json");
        // The manager saves its static current playlist, so that playlist has to be set before the
        // service is started.
        Audio533870_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Repeats every second while the service is playing and stops reposting once it is not. It
     * also stops when seekBar was dropped in onStop or the service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int ms = audioService.getPosition();

                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTimeText(TimeFormatter.format(ms));
                    } else {
                        seekBar.setProgress(ms);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Exactly one of the two buttons is shown. Pause appears only while playing and only when the
     * service is on this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color. SEQUENTIAL, or any
     * other mode, restores the shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            final Resources resources = getResources();

            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            final Resources resources = getResources();

            // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the repeat icon,
            // tinted primary for ALL_TRACKS and secondary for OFF.
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored. The single toast is created lazily and then reused with
     * new text.
     */
    private void showToast(final String message) {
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
     * The label view is looked up lazily and cached. Calls made before the controls exist are
     * silently dropped.
     */
    private void setTotalTimeText(final String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is recorded even when no view is found, so saved state and later comparisons
        // see the latest title.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Forces the label visible so that stopping does not leave it hidden in the middle of a blink.
     * Nothing happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkRunnable != null && timeCurrentView != null) {
            blinkRunnable.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background reconciliation of each track's cache entry with its file on disk and with the
     * playback state; it returns whether anything changed. The activity field must be set before
     * execute, because no constructor sets it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio533870 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean isDirty = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                final boolean isCurrentPlaylist;

                AudioItem currentItem;

                if (activity.audioService != null) {
                    isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = activity.playlist.size();
                    isDirty = false;

                    // The loop checks isCancelled on every item, so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;
                            CacheItem cacheItem;
                            final boolean isCurrentTrack = item.matches(currentItem);
                            boolean localAvailable;

                            if (activity.audioCacheService.hasEntry(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);

                                // A pinned entry is unpinned when caching is off or its file is
                                // missing. A DOWNLOADED entry is pinned if the file exists and
                                // reset to NONE otherwise; both count as a change.
                                if (cacheItem.pinned) {
                                    localAvailable = cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!localAvailable) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        isDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    localAvailable = cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (localAvailable) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    isDirty = true;
                                }

                                final CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, a QUEUED remote track that is not a live
                                // stream starts downloading. Otherwise a PLAYING or STREAMING
                                // entry that is not the service's current track is marked STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else {
                                    if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrentPlaylist || !isCurrentTrack) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            isDirty = true;
                                        }
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; any other state leaves the entry unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    isDirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin and file checks run; playback states are
                    // left unchanged.
                    final int count = activity.playlist.size();
                    isDirty = false;

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;

                            if (activity.audioCacheService.hasEntry(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    final boolean isAvailable = cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!isAvailable) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        isDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean isAvailable = cacheEnabled &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (isAvailable) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(isDirty);
        }

        @Override
        protected final void onCancelled() {
            // intentionally don't do anything here
        }

        @Override
        protected final void onPostExecute(final Object result) {
            boolean isDirty = ((Boolean) result).booleanValue();

            // Redraws the list only when the task finished uncancelled, something changed, and the
            // list still exists.
            if (!isCancelled() && isDirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
