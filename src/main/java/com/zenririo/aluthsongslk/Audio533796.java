/*
 * Shows a playlist of audio tracks in a RecyclerView above a transport bar (play, pause, previous,
 * next, shuffle, repeat, seek bar) and drives playback through a bound AudioService. The playlist
 * is either built at once from string-array resources or, when those resources make it expandable,
 * loaded, expanded and saved by Audio533796_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. Player changes flow back the same way into
 * AudioServiceReceiver, which updates the controls through refreshControls and the small setter
 * helpers. Binding and receiver registration happen in onStart and are undone in onStop, so
 * service-driven updates arrive only between those two calls. A per-track context menu offers
 * track info (fetched by async tasks into a managed dialog), sharing, cache actions, and setting
 * the track as ringtone, notification or alarm sound after the write-settings and storage
 * permission steps. Shuffle and repeat choices persist in shared preferences.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the row-click and context-menu
 * listener that PlaylistAdapter calls back into. The playlist field, the bound service and the
 * cache service are shared by the UI callbacks, the broadcast receivers and CacheRefreshTask, so
 * any change to how one of them is replaced must keep the others in step.
 */
public class Audio533796 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {

    /**
     * Null until serviceConnection delivers the bound service and cleared again in onDestroy; most
     * uses null-check it because clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * Filled only by cacheConnection; where it is null, the cache context-menu actions fall back
     * to starting AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop so that a background pass over the playlist does not outlive
     * the visible activity.
     */
    private CacheRefreshTask syncTask;
    /**
     * Together with bindingInProgress this keeps onStart from issuing a second bindService while
     * one is already pending or established; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Both colors are replaced by applyColors from the toolbar theme before they are shown;
     * primaryColor marks active controls and secondaryColor marks the shuffle and repeat
     * indicators in their off state.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * These flags decide which entries onCreateContextMenu adds and which actions
     * onContextItemSelected honours; shareMenuEnabled alone decides whether the toolbar share item
     * stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true, shareMenuEnabled = true;
    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view exists; it is saved
     * across recreation and compared with the no_track string to decide whether service text may
     * overwrite it.
     */
    private String statusText;
    private int swatchColor;
    private Playlist playlist;
    /**
     * Flipped on every blinker tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    protected RecyclerView recyclerView;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper;
     * onMetadataLoaded and onPrepareDialog use it to defer dialog work.
     */
    private final Handler handler = new Handler();
    /**
     * autoPlayPending requests playback from track 0 once a playlist and service are both ready;
     * retainingConfig is set in onRetainCustomNonConfigurationInstance and cleared in onPause;
     * playlistExpandable records whether the playlist comes from the PlaylistManager.
     */
    private boolean autoPlayPending, retainingConfig, playlistExpandable;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int lastRotation = -1;
    /**
     * The item whose track info is being fetched; non-null means a lookup is in progress, and it
     * is saved to the bundle so a recreated activity can resume the lookup.
     */
    AudioItem pendingItem;
    private AudioCacheListener cacheListener;
    /**
     * The running metadata task, kept so it can be cancelled from the progress dialog's cancel
     * listener or from onDestroy.
     */
    MetadataTask infoTask;
    /**
     * needRefreshAction decides whether the refresh menu item is kept; startProgressPending
     * remembers a request to show refresh progress that arrived before the options menu existed.
     */
    private boolean needRefreshAction, startProgressPending;
    boolean showingTrackInfo;
    /**
     * Compared against a track URI in hasNewStatus; volatile because it may be read from a thread
     * other than the one that writes it.
     */
    volatile String lastBadHtml;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * -1 means the theme resource has not been resolved yet; onCreate resolves it once and the
     * share fallbacks pass it to AppUtils.getAppName.
     */
    int toolbarThemeRes = -1;
    /**
     * Filled by onMetadataLoaded, read by onPrepareDialog to populate the info dialog, and written
     * to the bundle so the dialog shows the same text after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoDescription,trackInfoShoutcast, trackInfoYear;
    /**
     * Vertical scroll of the info dialog; saved in onSaveInstanceState and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;

    /**
     * Clears the finished lookup, as onMetadataLoaded does, so the progress dialog's cancel
     * listener and onSaveInstanceState no longer see it.
     */
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * New track info is shown from the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The track info dialog is built afresh for the new track.
     */
    void prepareTrackInfoDialog() {
        // Dropping the cached Dialog makes the next showDialog call run onCreateDialog again,
        // which inflates a new trackInfoView.
        removeDialog(TRACK_INFO_DIALOG_ID);
    }
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means no permission flow is in progress; otherwise they hold the menu action and the
     * track index across the asynchronous permission or settings round trip.
     */
    private int permissionRequestType = -1, permissionRequestValue = -1;
    /**
     * These codes double as the action type passed through setAudioWithPermission and as the
     * request code for requestPermissions, so onRequestPermissionsResult can map each result back
     * to the ringtone type.
     */
    private final static int PERMISSIONS_REQUEST_WRITE_EXT_STORAGE_RINGTONE = 1;
    private final static int PERMISSIONS_REQUEST_WRITE_EXT_STORAGE_NOTIFICATION = 2;
    private final static int PERMISSIONS_REQUEST_WRITE_EXT_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult switches on it.
     */
    private final static int WRITE_SETTINGS_REQUEST = 50;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index taken from the launching intent; -1 means none, and it is consumed once by
     * onServiceConnected or refreshList.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Refreshed in onStart from the stored default play mode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean sFirstLaunch = true;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {

		// Delegates to the shared checker with the "material" key and this activity as context.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {

		Resources res = getResources();
		// The class names come from a string-array resource, so the list of parent activities can
		// change without touching this code.
		return res.getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio533796_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected void setContentView() {
        // Supplies the audio_main layout when the base class asks for the content view.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers all three receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio533796_activity_title);

        // With View.NO_ID the inflated controls keep the ID from their own
        // layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // Hides the stub when inflation yields no view, so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Button fields are looked up only while null, the same lazy pattern updatePlayButtons
        // uses.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Each transport button present in the layout routes to onClick; missing buttons are
        // skipped rather than failing.
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The recycler view is expected in every layout, since the calls below and many later
        // methods use it without a null check.
        recyclerView = findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so data updates can
        // skip a full layout pass.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; a value already set is kept.
        if (toolbarThemeRes == -1) {
            toolbarThemeRes = AppUtils.getThemeResId(this);
        }

        // Restore from saved instance state, if there is one
        boolean restoredTrackInfo = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            restoredTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            // Restoring the status text keeps the track title shown across rotation before the
            // service reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        // The auto-play index is read here and used only after the service binds or the playlist
        // arrives.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(INTENT_AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the PlaylistManager is already loading or expanding, a broadcast will deliver the
        // playlist later, so this branch only starts work when the manager is idle.
        if (!Audio533796_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533796_track_types, R.array.Audio533796_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long fileAge = 0;
                if (!showingTrackInfo && !restoredTrackInfo) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, one day, passed as the
                    // maximum age of the saved playlist file.
                    fileAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylistFile(fileAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the same id string expandPlaylist uses, then attached to the list by
                // refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio533796/playlist_51";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                                R.array.Audio533796_track_files,
                                R.array.Audio533796_track_titles,
                                R.array.Audio533796_track_descriptions,
                                R.array.Audio533796_track_types);
                tracks.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                // Modes come from getShuffleMode and getRepeatMode, so a rebuilt playlist keeps
                // the user's stored choices.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // Only on a fresh start; after recreation these flags were already restored from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio533796_track_types, R.array.Audio533796_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While expansion runs, refresh progress is requested; if the menu does not exist yet,
            // showRefreshButton defers it through startProgressPending.
            if (Audio533796_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColors to take the primary color from the toolbar theme.
        applyColors(-1);
    }

    // -1 takes the primary color from the toolbar theme
    private void applyColors(int color)
    {
        if (color == -1) {
            int styleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleResId));
            }
        } else {
            primaryColor = color;
        }
        // The secondary color falls back to the primary one when no toolbar theme is set;
        // otherwise it is derived from the primary color by ThemeUtils.
        secondaryColor = primaryColor;
        int styleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleResId), primaryColor);
        }
        // Play, pause, previous, next, the title and both time labels take the primary color;
        // SRC_IN recolours only the opaque pixels of each icon.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the secondary color; updateShuffleIcon and
        // updateRepeatIcon later switch them to primary when a mode is on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // -1 means no swatch is available, so the control bar background is left unchanged; the
        // colors are still reapplied from toolbarColor, which may itself be -1 and so fall back to
        // the theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyColors(toolbarColor);
    }

	private static String eventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The default play mode is reread on every start, so a change made in settings takes
        // effect when the activity returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The guard keeps one bind at a time; bindingInProgress stays true until onStop resets it
        // after unbinding.
        if(!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with LocalBroadcastManager, so only in-process broadcasts reach
        // them; null fields mean not registered, which lets onStart run again after onStop cleared
        // them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the bind completes, so the controls usually show the no-track state until
        // onServiceConnected calls refreshControls again.
        refreshControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the stopped state, an already expanded playlist is expanded again and a
        // saved one is reloaded with a one-day max age; any other manager status leaves the
        // playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio533796_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000);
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
        // The list position and player state are stored on every pause so restoreListPosition can
        // scroll back to them later.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // A save is skipped while the manager is saving or expanding, since expansion is asked to
        // save its own result.
        if (playlistExpandable && !Audio533796_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding only when bound; resetting bindingInProgress lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // Each receiver is unregistered and nulled so onStart re-registers it.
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
        // Dropping these cached views makes setTrackTitle and refreshControls look them up again,
        // and it ends the progressUpdater loop, which does nothing without a seek bar.
        titleView = null;
        seekBar = null;
        hideRefreshButton();        
    }

    @Override
    public void onDestroy() {
        // Cancelling the lookup here stops it from calling back into a destroyed activity; the
        // blinker is stopped so its runnable no longer touches the time label.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState);
        // The pending item is saved only while a lookup runs; onCreate then treats track info as
        // restored, and the recreated progress dialog restarts the lookup in onPrepareDialog.
        if (pendingItem != null) {
            instanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        instanceState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        instanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, since trackInfoScrollY is
        // only updated here and in onMetadataLoaded.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                instanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }            
        }
        instanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        instanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        instanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        instanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        instanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        instanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        instanceState.putBoolean(START_PROGRESS_KEY, startProgressPending);
        instanceState.putBoolean(REFRESH_ACTION_KEY, needRefreshAction);
        instanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        instanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef,
            // which can yield null, so the code below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshControls();
            // A service already paused on this playlist makes the time label blink at once.
            if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlink();
                }
            }
            if((playlist != null) && (audioService != null)) {
                Playlist playlistOnService = audioService.getPlaylist();
                // If the service has no tracks, it receives this playlist without auto-play; if it
                // already holds the same list, the activity adopts the service's instance so both
                // share one object with one current index and shuffle order, and the adapter is
                // switched to it too.
                if (playlistOnService == null || playlistOnService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(playlistOnService)) {
                        playlist = playlistOnService;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
			                adapter.setPlaylist(playlistOnService);
						}
                    }
                }
                // Auto-play waits until here because playTrackAt needs the service; an explicit
                // index from the intent wins over autoPlayPending, which starts from track 0.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Sets the cache service's current data file name, then merges the activity-specific
            // cache file into it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio533796_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache listener is dropped together with the connection.
            cacheListener = null;
        }
    };

    /**
     * Each tick applies the current phase and then flips it: starting from false, the first tick
     * hides the time label, the second shows it, and so on while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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

    /**
     * Builds an empty playlist shell with this activity's id and modes, publishes it through
     * setCurrentPlaylist, then asks the manager to fill it from the resource arrays and save the
     * result as Audio533796_playlist.json; completion arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533796_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio533796/playlist_51";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The shell is published before startService so the manager finds it when handling the
        // EXPAND action.
        Audio533796_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533796_track_files);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533796_track_titles);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533796_track_descriptions);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533796_track_types);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533796_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Refresh progress stays visible until PLAYLIST_EXPANDED or an expansion error calls
        // hideRefreshButton.
        showRefreshButton();
    }

    private void refreshList() {
    	PlaylistAdapter adapter;
        // Without a recycler view there is nothing to show, and auto-play is left pending.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its listeners; later calls only
        // swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533796);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            boolean samePlaylist;
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist; paused on the same playlist, nothing plays and the index is simply
            // cleared, so returning to the activity does not restart the track.
            if (autoPlayTrackIndex >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing pending: return without touching autoPlayPending, which is already
                // false.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist index first so the list can highlight the track even without a service;
     * playback needs both an adapter item and a service, otherwise it returns early.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
			playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
        AudioItem item = (adapter != null) ? (AudioItem)(adapter.getItem(index)) : null;
        if (item == null || audioService == null) {
            return;
        }
        // The service gets this playlist before the play intent, so TRACK_INDEX refers to the same
        // list the activity shows.
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoPlay(false);
        String action = audioService.getPlayAction();
        Intent intent = new Intent(action, null, this, audioService.getClass());
        intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
        startService(intent);
        // Clearing titleView makes refreshControls take the title from the service instead of
        // keeping the old one.
        titleView = null;
        // If the connection dropped, the same intent is used to rebind and the refresh is left to
        // onServiceConnected.
        if (!serviceBound) {
            bindingInProgress = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshControls();
    }

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    private SharedPreferences getPrefs() {
        // A named preferences file for shuffle and repeat, separate from the per-activity file
        // that holds the list position.
        return getSharedPreferences("com.zenririo.aluthsongslk.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, persists the
     * choice with a synchronous commit, and shows the message only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The local playlist is reshuffled when shuffle is turned on; the service's copy is shuffled
     * only when hasSameOrder reports an order different from the local one, so two lists that
     * already agree are not shuffled a second time. Turning shuffle off only changes the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
			}			
        }
        Playlist playlistOnService = null;
        if (audioService != null) {
            playlistOnService = audioService.getPlaylist();
        }
        if (playlistOnService != null) {
            playlistOnService.shuffleMode = shuffleMode;
			boolean doShuffle = true;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
			    if (playlist != null) {
                    doShuffle = !playlistOnService.hasSameOrder(playlist);
			    }
			    if (doShuffle) {
                    playlistOnService.shuffle();
			    }
			}
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * loadRepeatMode returns OFF when nothing is stored, so the fallback chain below runs only
     * when getPrefs returns null; valueOf throws if the stored text is not a constant name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * As with repeat mode, a fresh install yields SEQUENTIAL from the stored default, and the
     * playlist or service is consulted only when no preferences object is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences file; 0 is used when no position was saved.
        SharedPreferences sharedPreferences= getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
            final int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
		}
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row fits
            // entirely, for example a row taller than the list, and that case is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences= getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    // Player state and current track are stored alongside the scroll position when
                    // a playlist exists.
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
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
        // The refresh item is kept only for expandable playlists; a progress request recorded
        // before the menu existed is replayed now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshButton();
            }            
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle submenu checks off for SEQUENTIAL and on for any other mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int bonItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(bonItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int bonItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // ONE_TRACK checks single, ALL_TRACKS checks all, and any other mode leaves off
                // checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        bonItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        bonItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(bonItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The list position is saved before expansion replaces the playlist.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Repeat items count as handled only when a playlist exists; otherwise the selection
            // falls through to the base class.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            // The shuffle items leave handled false, so the base class also receives the selection
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share: {
                handled = true;
                String shareText = "";
                // The share text starts from the listening_to string with the service's
                // now-playing text, unless that text is empty or equals no_track, then appends a
                // space and the track URI when the item has a shareable URL.
                if ((audioService != null) && audioService.hasTrack()) {
                    String statusText = audioService.getNowPlayingText();
                    if ((statusText != null) && (statusText.length() > 0) && !statusText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, statusText);
                    }
                    AudioItem audioItem;
                    audioItem = audioService.getCurrentItem();
                    String uri;
                    if ((audioItem != null) && audioItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        uri = audioItem.uri;
                        shareText += uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                // If nothing produced text, the share falls back to listening_to with the app
                // name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarThemeRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private boolean isPlayingThisPlaylist() {
        boolean playingThis = false;
        // True only when the service is bound and holds the same list as the activity, as decided
        // by isSameAs.
        if ((audioService != null) && (playlist != null)) {
            playingThis = playlist.isSameAs(audioService.getPlaylist());
        }
        return playingThis;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(InfoMenuGroupId, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RingtoneTypeMenuGroupId, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NotificationTypeMenuGroupId, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(AlarmTypeMenuGroupId, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ShareMenuGroupId, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids identify the action in onContextItemSelected; the item id carries the track index.
     */
    private final static int RingtoneTypeMenuGroupId = 1;
    private final static int NotificationTypeMenuGroupId = 2;
    private final static int AlarmTypeMenuGroupId = 3;
    private final static int ShareMenuGroupId = 4;
    private final static int InfoMenuGroupId = 6;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // -1 is not a track index, so such items go straight to the base class.
        int index = item.getItemId();
        if (index != -1) {
            handled = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                case RingtoneTypeMenuGroupId:
                    if (ringtoneEnabled) {
                        // Without write-settings access, the user is first sent to the settings
                        // screen and the flow continues in onActivityResult.
                        if (canWriteSettings()) {
                            setAudioWithPermission(PERMISSIONS_REQUEST_WRITE_EXT_STORAGE_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXT_STORAGE_RINGTONE, index);
                        }
                    }
                    break;
                case NotificationTypeMenuGroupId:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(PERMISSIONS_REQUEST_WRITE_EXT_STORAGE_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXT_STORAGE_NOTIFICATION, index);
                        }
                    }
                    break;
                case AlarmTypeMenuGroupId:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(PERMISSIONS_REQUEST_WRITE_EXT_STORAGE_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXT_STORAGE_ALARM, index);
                        }
                    }
                    break;
                case ShareMenuGroupId:
                    if (shareEnabled) {
                        // The share intent is built only when the playlist and item exist; each
                        // missing piece shows its own error toast instead.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarThemeRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case InfoMenuGroupId:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The pending item must be set before showDialog, because
                            // onPrepareDialog reads it to start the lookup.
                            pendingItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case 11:
                    // download into the cache, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Download-then-play is offered only for remote tracks that are not live
                        // streams.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Separate request codes from RequestCodes.next keep the play and load
                            // PendingIntents from being matched as one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent names the track index, playlist id and manager
                            // prefix, plus a PendingIntent that reloads the saved playlist JSON,
                            // so the service can start this track once the download finishes.
                            Intent playIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio533796_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio533796_PlaylistManager.createLoadIntent(this,
                                    "Audio533796_playlist.json");
                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null) {
                                // A bound cache service starts the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY and the PendingIntent starts
                                // AudioCacheService to do the same.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, service);
                                } else {
                                    Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // download into the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Plain download, with the same remote and non-live restriction but no
                        // auto-play.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // cancel the download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // play
                    playTrackAt(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // pause
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // restart from the beginning
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        // For the current track the player seeks to 0 and the cached progress is
                        // reset; for any other track only the cached progress is reset, which
                        // needs a bound cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }
                        if (updated) {
                            // The whole list is redrawn so progress shown in the rows updates.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // delete from the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deleting works through the bound service or, without one, through a
                            // DELETE intent to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    private void setAudioWithPermission(int type, int defaultValue) {
        // Type and index are stored first because the rationale dialog and the permission request
        // both finish asynchronously.
        permissionRequestType = type;
        permissionRequestValue = defaultValue;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request is made only after the user
            // confirms; otherwise it is made at once with the type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                ActivityCompat.requestPermissions(Audio533796.this, permissions, permissionRequestType);
                                break;
                            // The default label falls through to the negative case, so any choice
                            // other than OK clears the stored request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestValue = -1;
                    }
                });
            } else {
                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            // With storage permission already granted, the tone is set immediately and the stored
            // request cleared.
            switch (type) {
                case PERMISSIONS_REQUEST_WRITE_EXT_STORAGE_RINGTONE:
                    setRingtone(defaultValue, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_WRITE_EXT_STORAGE_NOTIFICATION:
                    setRingtone(defaultValue, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_WRITE_EXT_STORAGE_ALARM:
                    setRingtone(defaultValue, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionRequestValue = -1;
        }
    }

    private void showConfirmDialog(String message,
    		DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and switches on the button id; the cancel listener
        // covers back and outside touches.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXT_STORAGE_RINGTONE:
                // grantResults can be empty when the request is interrupted, and then nothing is
                // set.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXT_STORAGE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXT_STORAGE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The stored request is cleared after every result, including codes passed to the base
        // class.
        permissionRequestType = -1;
        permissionRequestValue = -1;
    }

    private void requestWriteSettingsPermission(int type, int defaultValue) {
        permissionRequestType = type;
        permissionRequestValue = defaultValue;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user grants write-settings access to
                        // this app's package; the outcome is checked in onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestType = -1;
                        permissionRequestValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestValue = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before Android 6.0 (API 23) this access is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Clears the lookup state right away, then posts the dialog work through the handler. The
     * title gains the song title after two line separators when one exists, for example "Radio"
     * and "Tune" become "Radio", two line breaks, "Tune". A status block lists online or offline
     * state, current, peak and maximum listeners and bitrate, one per line.
     */
    void onMetadataLoaded(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
        	handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup gets
                    // a fresh one.
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    String lineSep = System.getProperty("line.separator");
                    // No result, or the shared empty result, leaves only the item title and an
                    // empty status block.
                    if ((result == null) || (result == DownloadResult.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int statusId;
                        if (result.status != 0) {
                            statusId = R.string.metadata_status_online;
                        } else {
                            statusId = R.string.metadata_status_offline;
                        }
                        String status = getString(statusId);
                        status += lineSep;
                        status += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        status += lineSep;
                        status += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        status += lineSep;
                        status += getString(R.string.metadata_max_listeners, result.maxListeners);
                        status += lineSep;
                        status += getString(R.string.metadata_bitrate, result.bitrate);
                        
                        trackInfoShoutcast = status;
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewStatus(item.uri);
                }
            });
        }
    }

    private boolean hasNewStatus(String itemUrl) {
        // True when the URL is non-null and differs from lastBadHtml; with lastBadHtml null, any
        // non-null URL counts as new.
        boolean found = false;
        if ((itemUrl != null) && !itemUrl.equals(lastBadHtml)) {
            found = true;
        }
        return found;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState; both OK and cancel clear showingTrackInfo.
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dlg = builder.create();
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDlg = new ProgressDialog(this);
                dlg = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);       
                // Cancelling stops the running task, clears the pending item and removes the
                // dialog so the next request builds a new one.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }
            // An empty or null title is shown as the track_has_no_title string.
            TextView trackTitle = trackInfoView.findViewById(R.id.title_text);
            if (trackTitle != null) {
                if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    trackTitle.setText(trackInfoTitle);                    
                } else {
                    String noTitle = getString(R.string.track_has_no_title);
                    trackTitle.setText(noTitle);
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, divider and text only when the text is non-empty, and hides all three
            // otherwise.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
            
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
            
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
            
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout; the scroll restore is tied to
                    // the description section, so without a description none is posted.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        } else if (id == GET_TRACK_INFO_DIALOG_ID) {
            final AudioItem item = pendingItem;
            // No pending item, for example a dialog restored after the lookup ended, means nothing
            // to fetch; removal is posted so it happens after the current prepare call returns.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
                return;
            }
            // Live streams use StreamInfoTask only when hasNewStatus is true; otherwise the dialog
            // opens at once with the empty result.
            if (item.type.isLiveStream()) {
                if (hasNewStatus(item.uri)) {
                    pendingItem = item;
                    StreamInfoTask getStreamInfoTask = new StreamInfoTask(new Audio533796StreamLoadListener(this, item));
                    infoTask = getStreamInfoTask;
                    getStreamInfoTask.execute(new String[]{item.uri});
                    return;
                }
                onMetadataLoaded(item, DownloadResult.empty());
                return;
            }
            pendingItem = item;
            TrackInfoCallback listener = new Audio533796TrackInfoCallback(this, item);
            if (item.isAsset()) {
                AssetInfoTask getAssetTrackInfoTask = new AssetInfoTask(listener);
                infoTask = getAssetTrackInfoTask;
                try {
                    String trackUrl = item.uri;
                    // The asset path is prefixed with the playlist folder when one is set, for
                    // example folder "music" and uri "a.mp3" give "music/a.mp3".
                    String playlistAssetFolder = playlist.folder;
                    if ((playlistAssetFolder != null) && !"".equals(playlistAssetFolder)) {
                        trackUrl = playlistAssetFolder + "/" + trackUrl;
                    }
                    getAssetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackUrl)});
                } catch (IOException ex) {
                    ex.printStackTrace();
                    infoTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                Toast.makeText(Audio533796.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            } else {
                // Any other item has its metadata fetched over HTTP.
                HttpMetadataTask getTrackInfoTask = new HttpMetadataTask(listener);
                infoTask = getTrackInfoTask;
                getTrackInfoTask.execute(new String[]{item.uri});
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                // resultCode is not consulted; write access is checked again, and when granted a
                // stored request continues to the storage permission step.
                if (canWriteSettings()) {
                    if ((permissionRequestType != -1) && (permissionRequestValue != -1)) {
                        setAudioWithPermission(permissionRequestType, permissionRequestValue);
                    }
                } else {
                    permissionRequestType = -1;
                    permissionRequestValue = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // True when the TelephonyManager is unavailable; false only when the device reports
        // PHONE_TYPE_NONE.
        boolean result = true;
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            int telephonyType = telMgr.getPhoneType();
            if (telephonyType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for the ringtone type; only then does SetRingtoneService receive the
     * item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio533796.this, SetRingtoneService.class);
                        intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        final String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types are valid; callers in this activity pass
                // nothing else.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only mount is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With a title, artist "A" and album "B" give "Song (A, B)", then a space and the URI if
     * shareable. Without a title the URI alone is used, and with neither an empty string goes into
     * listening_to.
     */
    private String describeItem(AudioItem item) {
        String describeItem = "";
        if (item != null) {
            String title = item.title;
            String uri = "";
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    uri = item.uri;
                    title += uri;
                }
                describeItem = title;
            } else {
                uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    describeItem = item.uri;
                }
            }
        }
        String message = getString(R.string.listening_to, describeItem);
        return message;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        String action;
        Intent intent;
        if (id == R.id.play) {
            // Play hands the service this playlist and starts at the playlist's current index, or
            // 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                action = audioService.getPlayAction();
                intent = new Intent(action, null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
                intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                action = audioService.getPauseAction();
                intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                action = audioService.getStopAction();
                intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous is forwarded to it; otherwise only
            // the local index moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                action = audioService.getPreviousAction();
                intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                action = audioService.getNextAction();
                intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The indicator toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
            // state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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

    private void showRefreshButton() {
        // If the menu item exists its action view is expanded now; otherwise the request is
        // remembered and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the action view and drops any deferred request.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position once a second; a position of -1 shows 0:00.
            int pos = -1;
            if (audioService != null) {
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // The loop reschedules itself only while playing, so it ends after a pause or
                    // stop, and also once onStop drops the seek bar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    private void refreshControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service, or with the service on another playlist, the controls reset to
            // the no-track state and blinking stops.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used when no title view is cached, no status is
                    // stored, or the stored status is no_track; otherwise a title already shown is
                    // kept.
                    boolean useServiceTitle = (titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track));
                    if (useServiceTitle) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormatter.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progress loop when the track is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the time label follows
                        // the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private void loadPlaylistFile(long fileAgeMillis) {
        // Asks the manager to load the saved JSON if it is younger than the given age; the answer
        // arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.action.LOAD", null, this, Audio533796_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533796_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", fileAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.action.SAVE", null, this, Audio533796_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533796_playlist.json");
        // The playlist is published before the SAVE intent so the manager saves this instance.
        Audio533796_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean isPlaying) {
        boolean _isPlaying = false;
        // Pause shows only when playing and on this playlist; play shows in every other case.
        if (!isPlaying || !isPlayingThisPlaylist()) {
            _isPlaying = false;
        } else {
            _isPlaying = true;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (_isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (_isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
		    switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any
                // other mode reset the drawable and tint it secondary.
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorView = findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The second setColorFilter replaces the first, so the primary SRC_IN tint is the
                // one that applies.
                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			        int accentColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
			        repeatIndicatorView.setColorFilter(accentColor);
                    repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
				default:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
 				    repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		    		break;
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private Toast toast = null;

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is reused, so rapid toggles replace its text rather than queue several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String title) {
        // The status is recorded even when the title view is missing, so later checks still see
        // it.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopBlink() {
        // The label is left visible because the blinker may stop during its hidden phase.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty file name, and a file present at the
        // path the service returns.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the current track selected when possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playlistOnService = audioService.getPlaylist();
            if (playlistOnService != null) {
                Playlist.sync();
                // When the service's playlist differs from the activity's and is not the same list
                // as the new one, nothing is handed over. Otherwise the current track is located
                // in the new list, by identity and then by URI: a track at index 3 before and at
                // index 5 after gets index 5.
                if (!playlistOnService.isEqualTo(playlist)) {
                    if (!playlistOnService.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = playlistOnService.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(playlistOnService.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem oldTrack = audioService.getCurrentItem();
                        if (oldTrack != null) {
                            trackIndex = newPlaylist.indexOf(oldTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(oldTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's player state is copied so the new playlist reports the same state
                // as the one it replaces.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles cache entries with files on disk and with the player; the activity field must be
     * set before execute, and onPostExecute redraws the list when anything changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio533796 activity;

        @Override
        protected final void onPostExecute(final Object obj) {
            Boolean updated = (Boolean)obj;
            // Redraws only when the pass changed something and was not cancelled.
            if(!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist trackList = activity.playlist;
            boolean changed = false;
            if ((trackList != null) && (activity.cacheService != null)) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked every iteration, so cancelling in onStop ends the
                    // pass early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem song = activity.playlist.getItem(i);
                        if (song != null) {
                            String cacheUri = song.uri;
                            boolean isCurrentSong = song.matches(currentItem);
                            if (activity.cacheService.hasEntry(cacheUri)) {
                                CacheItem cacheData = activity.cacheService.getItem(cacheUri);
                                // A pinned entry whose file is gone, or whose cache is disabled,
                                // is unpinned; an unpinned DOWNLOADED entry is pinned when its
                                // file exists, or reset to NONE.
                                if (cacheData.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheData.fileName))) {
                                        activity.cacheService.setPinned(cacheUri, false);
                                        changed = true;
                                    }
                                } else if (cacheData.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheData.fileName)) {
                                        activity.cacheService.setPinned(cacheUri, true);
                                    } else {
                                        activity.cacheService.setStatus(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheData.state;
                                // QUEUED entries start downloading only with auto-download on and
                                // only for remote, non-live tracks; PLAYING or STREAMING entries
                                // that are not the current song become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (song.isRemote() && !song.type.isLiveStream()) {
                                        activity.cacheService.download(song.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentSong)) {
                                    activity.cacheService.setStatus(cacheUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current song's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and no change when stopped.
                            if (isCurrentPlaylist && isCurrentSong) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(cacheUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(cacheUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(cacheUri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin reconciliation runs, and entries that need no
                    // change are skipped with continue.
                    final int trackCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem song = activity.playlist.getItem(i);
                        if (song != null) {
                            String cacheUri = song.uri;
                            if (activity.cacheService.hasEntry(cacheUri)) {
                                CacheItem cacheData = activity.cacheService.getItem(cacheUri);
                                if (cacheData.pinned) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheData.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(cacheUri, false);
                                } else {
                                    if (cacheData.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheData.fileName)) {
                                        activity.cacheService.setPinned(cacheUri, true);
                                    } else {
                                        activity.cacheService.setStatus(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {	}

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {	}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Playing does a full refresh, which also restarts the progress loop; Paused
                    // starts blinking; Stopped resets progress and blanks the title unless it
                    // already reads no_track.
                    case Playing:
                        refreshControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's title and the pause button and resets the
                    // position before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Redrawn so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPos = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTime(formatTime(newPos));
                }
            } else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatus = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped with a real title shown, the new text
                // is blanked instead.
                if ((newStatus == null) || (newStatus.length() == 0)) {
                    newStatus = getString(R.string.no_track);
                } else if ((audioService != null)
                           && (audioService.getState() == AudioService.PlayerState.Stopped)
                           && (statusText != null)
                           && !statusText.equals(getString(R.string.no_track))) {
                    newStatus = "";
                }
                setTrackTitle(newStatus);
            } else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {	}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {	}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSamePlaylist is computed before the playlist is replaced: false without a
                // service or when the service holds another list, true when the service has no
                // playlist.
                boolean isSamePlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                    && !audioService.getPlaylist().isSameAs(playlist))) {
                    isSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist takes the stored modes, is synced to the service, shown, and
                // saved back through the manager.
                Playlist newPlaylist = Audio533796_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    // isSamePlaylist can be true only with a service bound, so audioService is
                    // non-null here.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshControls();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that nothing is saved, since expansion was asked
                // to save its own result, and refresh progress is hidden.
                boolean isSamePlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                    && !audioService.getPlaylist().isSameAs(playlist))) {
                    isSamePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio533796_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshButton();
            } else if ("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.Audio533796.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status string; only expansion errors change
                    // the UI, by hiding refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Intent extra holding the track index to auto-play.
     */
    private static final String INTENT_AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    /**
     * Managed dialog ids passed to showDialog and removeDialog; each must be distinct for
     * onCreateDialog and onPrepareDialog to tell them apart.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;
}
