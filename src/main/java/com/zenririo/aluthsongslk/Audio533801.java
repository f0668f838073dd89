/*
 * Drives a screen that lists audio tracks in a RecyclerView and controls their playback through
 * AudioService, which it binds in onStart and unbinds in onStop. The playlist is either built at
 * once from resource arrays or produced by the Audio533801_PlaylistManager service. That service
 * loads, expands or saves it against a JSON file and hands the result back through shared playlist
 * accessors plus a local broadcast. Player state reaches the screen through local broadcasts and
 * the bound service reference, and shuffle and repeat choices persist in shared preferences. A
 * context menu leads to track info dialogs filled by background fetch tasks, to sharing, and to a
 * permission chain for setting ringtones.
 */
package com.zenririo.aluthsongslk;

import android.annotation.TargetApi;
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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenririo.aluthsongslk.AudioService.PlayerState;
import com.zenririo.aluthsongslk.Playlist.AdvanceReason;
import com.zenririo.aluthsongslk.Playlist.RepeatMode;
import com.zenririo.aluthsongslk.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener for the playlist rows. refreshPlaylistView passes the activity itself three times when
 * it creates the adapter.
 */
public class Audio533801 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Single Toast reused by showToast. It is created on the first non-empty message, and
     * afterwards only its text is replaced before it is shown again.
     */
    private Toast toast = null;
    /**
     * Background colour of the media controls, taken from onToolbarSwatchReady when that reports a
     * colour other than -1.
     */
    private int barColor;
    /**
     * Tint for the play, pause, previous and next buttons and for the title and time labels.
     * applyToolbarColors overwrites it, except when it is asked to derive the colour and the theme
     * has no toolbar_theme style; in that case this initial value stays.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyToolbarColors first
     * copies primaryColor into it, then replaces it with the theme's secondary colour when a
     * toolbar_theme style exists.
     */
    private int secondaryColor = -536870913;
    /**
     * Last text given to setTrackTitle. It survives recreation under the StatusText key. Several
     * paths compare it with the no_track string to decide whether the title may be replaced or
     * blanked.
     */
    private String statusText;
    /**
     * Obtained in onCreate. onStart registers the three receivers with it, and the onStop helpers
     * unregister them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Service reference taken from the binder in onServiceConnected. It stays set after the unbind
     * in onStop and is cleared only in onDestroy, so a non-null value does not by itself mean the
     * binding is live; serviceBound tracks that.
     */
    private AudioService audioService;
    /**
     * Cache service reference set by cacheConnection. Where it is null, the context menu actions
     * fall back to starting AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private AudioCacheService audioCacheService;
    private int displayRotation = -1;
    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getThemeResId, and both share
     * paths pass it to AppUtils.getAppName for their fallback text.
     */
    int toolbarTheme = -1;
    private Playlist playlist;
    /**
     * Ringtone request waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm. These
     * match the context menu group and also serve as the permission request code. -1 means nothing
     * is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row for the pending ringtone request, or -1. It is cleared together with
     * permissionRequestCode once the request completes or is dismissed.
     */
    private int permissionRequestValue = -1;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService, so onStart does not bind a second time while a connection is
     * still pending. Only handleStopAudioService clears it.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Replaced in onStart by PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Visibility phase of the current-time label while paused; blinkTask flips it on every tick.
     */
    private boolean blinkState = false;
    /**
     * No-argument Handler, bound to the looper of the main thread that constructs the activity, so
     * runnables posted by loadTrackInfo and onPrepareDialog run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener cacheListener;
    /**
     * Background reconciliation of cache entries with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills
     * it, and onSaveInstanceState reads the ScrollView offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the track info ScrollView. It is saved only while the dialog shows and
     * restored in onCreate with a default of 0; onPrepareDialog applies it.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track info dialog. loadTrackInfo fills them and onSaveInstanceState
     * keeps them across recreation. onPrepareDialog hides any section whose string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved under GettingTrackInfo, so a recreated
     * activity sees that a fetch was underway and onCreate treats the info dialog as showing.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch. The progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask metadataTask;

    /**
     * Clears the finished fetch, as loadTrackInfo does, so the progress dialog's cancel listener
     * and onSaveInstanceState no longer see it.
     */
    void resetTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * New track info is shown from the top.
     */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * The track info dialog is built afresh for the new track.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }
    /**
     * Uri compared by hasNewStatus; a live stream whose uri equals it is not fetched again.
     * Declared volatile, so a read on any thread sees the latest write.
     */
    volatile String lastBadHtml;
    /**
     * True from when loadTrackInfo shows the info dialog until its OK button or a cancel clears
     * it. It is saved across recreation, and onCreate also reads it to force a fresh playlist
     * load.
     */
    boolean showingTrackInfo;

    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. Whichever of
     * refreshPlaylistView and onServiceConnected first holds both a playlist and a service plays
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 once playlist and service are both ready. onCreate clears it, and
     * both auto-play paths clear it after use.
     */
    private boolean autoPlayPending = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig = false;
    /**
     * Whether the track arrays must be expanded by the playlist manager. It selects the load,
     * save, restart and refresh paths, and it is saved across recreation.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item whose expanded action view serves as the progress indicator. It is null until
     * onCreateOptionsMenu keeps the item, and null whenever the menu drops it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was requested before the menu existed; onCreateOptionsMenu then
     * shows it. showRefreshAction and hideRefreshAction clear it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Each tick toggles the current-time label between visible and invisible. The Paused state
     * starts it, and showTimeCurrent and onDestroy stop it. The tick interval is set inside
     * BlinkTimer.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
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
        return getString(com.zenririo.aluthsongslk.R.string.Audio533801_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(com.zenririo.aluthsongslk.R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates the controls and wires their listeners, then restores the saved dialog and playlist
     * flags. It gets a playlist in one of three ways: wait for a load or expansion the manager is
     * already running, ask the manager to load the saved JSON, or build the playlist at once from
     * resource arrays. Theme colours are applied last, after every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here, before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        int activityTitleId = com.zenririo.aluthsongslk.R.string.Audio533801_activity_title;
        setToolbarTitle(activityTitleId);

        // The controls stub is swapped for the music_controls layout; if inflation yields no view,
        // the stub is hidden.
        ViewStub mediaStub = findViewById(com.zenririo.aluthsongslk.R.id.music_controls);
        if (mediaStub != null) {
            int layoutId = com.zenririo.aluthsongslk.R.layout.music_controls;
            mediaStub.setLayoutResource(layoutId);
            // With View.NO_ID the inflated layout keeps its own root id instead of taking the
            // stub's.
            mediaStub.setInflatedId(View.NO_ID);
            View inflated = mediaStub.inflate();
            if (inflated == null) {
                mediaStub.setVisibility(View.GONE);
            }
        }

        // These fields are still null on a fresh instance. updatePlayButtons also looks them up
        // lazily if they remain null here.
        if (playButton == null) {
            playButton = findViewById(com.zenririo.aluthsongslk.R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(com.zenririo.aluthsongslk.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(com.zenririo.aluthsongslk.R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(com.zenririo.aluthsongslk.R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(com.zenririo.aluthsongslk.R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(com.zenririo.aluthsongslk.R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(com.zenririo.aluthsongslk.R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView skip
        // re-measuring itself when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarTheme == -1) {
            toolbarTheme = AppUtils.getThemeResId(this);
        }

        boolean showingTrackInfoDialog = false;

        // Every key here matches one written by onSaveInstanceState. A restored pendingItem means
        // a track info fetch was interrupted, and that counts as the info dialog showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                showingTrackInfoDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            int defaultY = 0;
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", defaultY);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the last title back before the service connects; refreshPlaybackUi may replace
            // it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // AutoPlayTrack defaults to -1, meaning no track is played on arrival.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        boolean isLoading = false;

        autoPlayPending = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no second request is made.
        isLoading = Audio533801_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this, com.zenririo.aluthsongslk.R.array.Audio533801_track_types, com.zenririo.aluthsongslk.R.array.Audio533801_track_files);

            // Expandable arrays go through the manager. The refresh action is enabled, and the
            // saved JSON is loaded subject to a maximum age.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L;  // 86400000L = 1 day

                // With the info dialog showing or its fetch interrupted, the saved file is not
                // accepted at any age.
                if (showingTrackInfo || showingTrackInfoDialog) {
                    maxAge = 0L;  // 0L = always expired
                }

                loadPlaylist(maxAge);
            } else {
                // Arrays that need no expansion become the playlist at once, with the same id,
                // modes and owner that expandPlaylist uses, and the list is drawn immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio533801/playlist_69";
                expander = expander.addTracks(
                        this,
                        com.zenririo.aluthsongslk.R.array.Audio533801_track_files,
                        com.zenririo.aluthsongslk.R.array.Audio533801_track_titles,
                        com.zenririo.aluthsongslk.R.array.Audio533801_track_descriptions,
                        com.zenririo.aluthsongslk.R.array.Audio533801_track_types);
                expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the values restored
            // from the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.zenririo.aluthsongslk.R.array.Audio533801_track_types, com.zenririo.aluthsongslk.R.array.Audio533801_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show the refresh progress while an expansion is still running.
            if (Audio533801_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad loads the banner into this layout again.
        LinearLayout contentAdLayout = findViewById(com.zenririo.aluthsongslk.R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the primary colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Resolves the primary colour: -1 means derive it from the toolbar_theme style, and any other
     * value is used as given. It then derives the secondary colour from the theme, using the
     * primary as its base. Transport buttons and text get the primary tint through SRC_IN, and the
     * shuffle and repeat indicators get the secondary. Views are looked up fresh each call, so it
     * works whether or not the field caches are filled, and a missing view is skipped.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            Context context = this;
            int styleId = ThemeUtils.getThemeResId(context, com.zenririo.aluthsongslk.R.attr.toolbar_theme);

            if (styleId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(context, styleId));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // The secondary colour stays equal to the primary when no toolbar_theme style exists.
        this.secondaryColor = this.primaryColor;
        Context themeContext = this;
        int styleId = ThemeUtils.getThemeResId(themeContext, com.zenririo.aluthsongslk.R.attr.toolbar_theme);

        if (styleId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(themeContext, styleId), this.primaryColor);
        }

        ImageView playButton = findViewById(com.zenririo.aluthsongslk.R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(com.zenririo.aluthsongslk.R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = findViewById(com.zenririo.aluthsongslk.R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }

        TextView timeCurrentView = findViewById(com.zenririo.aluthsongslk.R.id.time_current);

        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.primaryColor);
        }

        ImageView prevButton = findViewById(com.zenririo.aluthsongslk.R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(com.zenririo.aluthsongslk.R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(com.zenririo.aluthsongslk.R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(com.zenririo.aluthsongslk.R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = findViewById(com.zenririo.aluthsongslk.R.id.time_total);

        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.primaryColor);
        }
    }

    /**
     * A background of -1 leaves the controls' background unchanged. The primary colour is passed
     * on as given, so a -1 primary sends applyToolbarColors back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int primaryColor) {
        if (bgColor != -1) {
            barColor = bgColor;
            LinearLayout mediaControls = findViewById(com.zenririo.aluthsongslk.R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(barColor);
            }
        }

        applyToolbarColors(primaryColor);
    }

    /**
     * Yields "audio_event" from the fixed type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service and registers the three local receivers. Each step is guarded, so a
     * repeated onStart does not bind or register twice. onStop undoes all of it and nulls the
     * receivers, which lets the next onStart register fresh ones.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // BIND_AUTO_CREATE creates the service if it is not running; the START action and player
        // type 0 travel with the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");

            // A filter with the default category also matches broadcasts that carry that category,
            // while broadcasts without categories still match.
            String category = Intent.CATEGORY_DEFAULT;
            intentFilter.addCategory(category);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");

            String category = Intent.CATEGORY_DEFAULT;
            intentFilter.addCategory(category);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error, all handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.Audio533801.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533801.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533801.PlaylistManager.broadcast.ERROR");

            String category = Intent.CATEGORY_DEFAULT;
            intentFilter.addCategory(category);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Draws the controls from whatever service reference is already held; onServiceConnected
        // draws them again once the binding completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        handleRestart();
    }

    /**
     * Returning to a stopped screen with an expandable playlist re-syncs from the manager's last
     * status. EXPANDED triggers a fresh expansion, SAVED triggers a reload of the file, and any
     * other status does nothing.
     */
    private void handleRestart() {
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio533801_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;  // 86400000L = 1 day
                loadPlaylist(maxAge);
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
     * Persists the list scroll position and playlist state each time the screen loses the
     * foreground, and ends the retained-configuration window.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Loads the content banner into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(com.zenririo.aluthsongslk.R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Saves the playlist first, while it is still held, then cancels background work, unbinds and
     * unregisters. Nulling trackTitleView and seekBar makes the next refreshPlaybackUi look them
     * up again. The missing title view also lets that call rewrite the title from the service, and
     * the null seekbar ends the progress updater's cycle.
     */
    @Override
    public void onStop() {
        super.onStop();

        handleStopPlaylistManager();
        handleStopAudioCacheSyncTask();
        handleStopAudioService();
        handleStopAudioServiceReceiver();
        handleStopRingtoneReceiver();
        handleStopPlaylistReceiver();

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    private void handleStopAudioCacheSyncTask() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
    }

    /**
     * Only a completed binding is undone. Clearing serviceBinding lets the next onStart bind
     * again.
     */
    private void handleStopAudioService() {
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
    }

    private void handleStopAudioServiceReceiver() {
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
    }

    private void handleStopRingtoneReceiver() {
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
    }

    private void handleStopPlaylistReceiver() {
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    /**
     * Skipped while the manager is already saving or expanding, so a save does not start on top of
     * a running job.
     */
    private void handleStopPlaylistManager() {
        if (playlistExpandable && !Audio533801_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
    }

    /**
     * Cancels any running fetch and stops the blink timer before the activity is torn down. The
     * service reference is dropped here rather than at unbind.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;
        blinkTask.stop();
        super.onDestroy();
    }

    /**
     * Marks that a configuration change is retaining state; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is measured from the live dialog
     * only while it shows; otherwise the key is not written and onCreate falls back to 0.
     * GettingTrackInfo is written only while a fetch is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            int id = com.zenririo.aluthsongslk.R.id.scrollview;
            View scrollView = trackInfoView.findViewById(id);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                String key = "TrackInfoScrollY";
                savedInstanceState.putInt(key, trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to build the playlist from the four resource arrays. A playlist
     * built with the id, modes and owner but no tracks added is handed over first through
     * setSharedPlaylist. The array ids and JSON file name travel as extras, and
     * SAVE_AFTER_EXPANDING asks the manager to write the file afterwards. The result comes back as
     * PLAYLIST_EXPANDED, and the refresh progress shows until then.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533801.PlaylistManager.action.EXPAND", null, context, Audio533801_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio533801/playlist_69";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Audio533801_PlaylistManager.setSharedPlaylist(playlist);

        String key = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID";
        int value = com.zenririo.aluthsongslk.R.array.Audio533801_track_files;

        intent.putExtra(key, value);

        key = "com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID";
        value = com.zenririo.aluthsongslk.R.array.Audio533801_track_titles;

        intent.putExtra(key, value);

        key = "com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        value = com.zenririo.aluthsongslk.R.array.Audio533801_track_descriptions;

        intent.putExtra(key, value);

        key = "com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        value = com.zenririo.aluthsongslk.R.array.Audio533801_track_types;

        intent.putExtra(key, value);

        String filename = "Audio533801_playlist.json";

        key = "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME";
        intent.putExtra(key, filename);

        String saveKey = "com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        intent.putExtra(saveKey, true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, then restores the saved
     * scroll position and runs any pending auto-play. It returns early when there is no list view,
     * or when service and playlist exist but nothing is waiting to play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            int listRowLayout = com.zenririo.aluthsongslk.R.layout.audio_list_row_audio533801;
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, listRowLayout);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Auto-play needs both a playlist and a service reference; otherwise the request waits for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean playlistMatches = false;

            // An explicit auto-play track plays only when the service is stopped or is
            // paused on another playlist. It is consumed either way.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                playlistMatches = playlist.isSameAs(servicePlaylist);
                boolean playable = audioService.isPaused() && !playlistMatches;

                if (audioService.isStopped() || playable) {
                    playTrack(autoPlayTrack);
                }

                // Example: AutoPlayTrack 2 with the service stopped plays track 2. With the
                // service already playing this playlist, isStopped and the paused test both fail,
                // so nothing starts, yet the index is still reset to -1.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                // A pending request plays the first track under the same condition as an explicit
                // index.
                Playlist servicePlaylist = audioService.getPlaylist();
                playlistMatches = playlist.isSameAs(servicePlaylist);
                boolean playable = audioService.isPaused() && !playlistMatches;

                if (audioService.isStopped() || playable) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as the list's no-position value, are ignored; any other row starts
     * playing at once.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service, and sends it a play intent
     * with the track index. The item comes from the adapter, so a position the adapter cannot
     * resolve sends nothing, although the cursor has already moved. Without a service reference
     * nothing is sent either.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem playingItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        playingItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if (playingItem != null && audioService != null) {
            // The service receives this playlist before the play intent, so the index refers to
            // the same track list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            String playAction = audioService.getPlayAction();
            Context context = this;

            Intent playIntent = new Intent(playAction, null, context, audioService.getClass());
            String trackIndexKey = "com.zenririo.aluthsongslk.extra.TRACK_INDEX";

            playIntent.putExtra(trackIndexKey, position);
            startService(playIntent);

            // A null title view makes refreshPlaybackUi rewrite the title from the service's
            // now-playing text.
            trackTitleView = null;

            // If the binding has dropped, rebinding with the play intent lets onServiceConnected
            // bring the UI up to date.
            if (serviceBound) {
                refreshPlaybackUi();
            } else {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Each entry's item id is the row position, and its group id names the action: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm, 4 share. The ringtone entry needs telephony. The
     * info entry needs a non-null item, although the other entries are still offered without one.
     * Invalid positions get no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);

            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                int groupId = 6;

                menu.add(groupId, position, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.zenririo.aluthsongslk.R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row position from the item id and dispatches on the group id. Any group listed
     * here counts as handled, even when a null check stops the action. Unknown groups and an id of
     * -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Setting a sound needs two grants in turn: writing system settings, then writing
                // external storage. Without the first, the settings screen is offered; with it,
                // the storage check follows.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }

                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }

                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }

                    break;
                // Shares a text line built by describeTrack. A missing playlist or item shows an
                // error toast instead, and nothing is shared.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String listeningText = describeTrack(audioItem);
                                String shareText = listeningText;

                                if (shareText.length() == 0) {
                                    shareText = getString(com.zenririo.aluthsongslk.R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                String type = "text/plain";
                                intent.setType(type);
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, com.zenririo.aluthsongslk.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.zenririo.aluthsongslk.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                // Track info: the item is parked in pendingItem, and showDialog(3) shows the
                // progress dialog, whose onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);

                        if (playlistItem != null) {
                            pendingItem = playlistItem;
                            showDialog(3);
                        }
                    }

                    break;
                // Downloads a remote track that is not a live stream and plays it when done. The
                // play request is wrapped in a PendingIntent handed to the cache service, and that
                // request carries a second PendingIntent that reloads the playlist file.
                // PendingIntent identity ignores extras but includes the request code, so the
                // fresh codes from RequestCodes.next() keep these from matching earlier ones with
                // the same action and component.
                case 11:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);

                        if (playlistItem != null && playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = playlistItem.title;

                            Intent playIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", playlist.id);
                            }

                            String prefix = Audio533801_PlaylistManager.getActionPrefix();

                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            boolean hasTrackTitle = trackTitle != null && !trackTitle.isEmpty();

                            if (hasTrackTitle) {
                                playIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", trackTitle);
                            }

                            String filename = "Audio533801_playlist.json";
                            Intent loadIntent = Audio533801_PlaylistManager.createLoadIntent(this, filename);
                            int loadFlags = 0;

                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, loadFlags);

                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            int intentFlags = 0;
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, intentFlags);

                            if (pendingIntent != null) {
                                // A bound cache service starts the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(playlistItem.uri, false, true, pendingIntent);
                                } else {
                                    Context appContext = getApplicationContext();

                                    Intent cacheIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);

                                    cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", playlistItem.uri);
                                    cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, com.zenririo.aluthsongslk.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                // Queues a download with no playback afterwards, again only for remote tracks that
                // are not live streams.
                case 12:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);

                        if (playlistItem != null && playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(playlistItem.uri, false);
                            } else {
                                Context appContext = getApplicationContext();

                                Intent cacheIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);

                                cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", playlistItem.uri);
                                cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;
                // Cancelling needs the bound cache service; this action has no intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playlistItem = playlist.getItem(position);

                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }

                    break;
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, stop and restart act only when this playlist is the service's playlist
                // and the row is its current track.
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playable = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position);

                        if (playable) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            String pauseAction = audioService.getPauseAction();
                            Context appContext = this;

                            Intent pauseIntent = new Intent(pauseAction, null, appContext, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }

                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playable = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position);

                        if (playable) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            String stopAction = audioService.getStopAction();
                            Context appContext = this;

                            Intent stopIntent = new Intent(stopAction, null, appContext, audioService.getClass());
                            startService(stopIntent);
                        }
                    }

                    break;
                // Restart: the current track seeks to 0 and its saved cache progress is reset. For
                // any other row only the saved progress is reset, and only with a bound cache
                // service. The list is redrawn when either of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playable = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position);

                        if (playable) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            playable = true;

                            if (audioCacheService != null) {
                                String uri = playlist.getUri(position);
                                audioCacheService.setProgress(uri, 0);
                            }
                        } else if (audioCacheService != null) {
                            String uri = playlist.getUri(position);
                            audioCacheService.setProgress(uri, 0);
                            playable = true;
                        }

                        if (playable) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // Deletes the cached file through the bound service, or by a DELETE intent when
                // none is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);

                        if (playlistItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(playlistItem.uri);
                            } else {
                                Context appContext = getApplicationContext();
                                Intent deleteIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, appContext, AudioCacheService.class);

                                deleteIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", playlistItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }

                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Records the request, then checks that external storage may be written. If it may, the sound
     * is set at once and the request cleared. If not, permission is requested with the ringtone
     * type as request code, and onRequestPermissionsResult finishes the work.
     */
    private void requestRingtonePermission(int ringtoneType, int position) {
        permissionRequestCode = ringtoneType;
        permissionRequestValue = position;

        Context context = this;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permissionGranted = ContextCompat.checkSelfPermission(context, permission);

        if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
            // True when the system wants an explanation shown before asking, so the confirm dialog
            // asks first and only its OK button makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                int permissionMessage = com.zenririo.aluthsongslk.R.string.file_save_permission_request;
                String message = getString(permissionMessage);

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio533801.this.permissionRequestCode = -1;
                                Audio533801.this.permissionRequestValue = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                                String[] permissions = new String[]{permission};

                                // The request code is the pending type, so
                                // onRequestPermissionsResult knows which sound to set.
                                ActivityCompat.requestPermissions(Audio533801.this, permissions, Audio533801.this.permissionRequestCode);
                                break;
                            default:
                                Audio533801.this.permissionRequestCode = -1;
                                Audio533801.this.permissionRequestValue = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio533801.this.permissionRequestCode = -1;
                        Audio533801.this.permissionRequestValue = -1;
                    }
                };

                showConfirmDialog(message, okListener, cancelListener);
                return;
            } else {
                String[] permissions = new String[]{permission};

                ActivityCompat.requestPermissions(this, permissions, ringtoneType);
            }

            return;
        }

        // Example: group 2 on row 4 with the grant already held calls setRingtone(4,
        // TYPE_NOTIFICATION).
        switch (ringtoneType) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        permissionRequestCode = -1;
        permissionRequestValue = -1;
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button id.
     * Cancelling the dialog by other means, such as back, reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        Context context = this;

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder = builder.setMessage(message);
        builder = builder.setPositiveButton(android.R.string.ok, okListener);
        builder = builder.setNegativeButton(android.R.string.cancel, okListener);
        builder = builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Codes 1 to 3 are the ringtone types set in requestRingtonePermission. A denial, or an empty
     * result array as when the request is interrupted, sets nothing. The pending request is
     * cleared in every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestValue, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestValue, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestValue = -1;
    }

    /**
     * Explains the need, then on OK opens the system screen where the user lets this package
     * modify system settings, expecting a result with code 50. The pending type and row stay
     * stored for onActivityResult. Cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        permissionRequestCode = ringtoneType;
        permissionRequestValue = position;

        int permissionMessage = com.zenririo.aluthsongslk.R.string.write_settings_permission_request;
        String message = getString(permissionMessage);

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio533801.this.permissionRequestCode = -1;
                        Audio533801.this.permissionRequestValue = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        int requestWriteSettingsOnActivityResult = 50;
                        String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        Intent intent = new Intent(action);
                        Uri data = Uri.parse("package:com.zenririo.aluthsongslk");

                        intent.setData(data);
                        Audio533801.this.startActivityForResult(intent, requestWriteSettingsOnActivityResult);
                        break;
                    default:
                        Audio533801.this.permissionRequestCode = -1;
                        Audio533801.this.permissionRequestValue = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio533801.this.permissionRequestCode = -1;
                Audio533801.this.permissionRequestValue = -1;
            }
        };

        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Before API 23 there is no separate grant, so the answer is true; from API 23
     * Settings.System.canWrite decides.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        boolean couldWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            couldWrite = Settings.System.canWrite(this);
        }

        return couldWrite;
    }

    /**
     * Receives a fetch result, clears the fetch state, and posts the dialog work to the handler's
     * thread. There the progress dialog is removed, the info fields are rebuilt from the item and
     * result, and the info dialog is shown with its scroll reset.
     */
    void loadTrackInfo(final AudioItem item, final DownloadResult result) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int id = 3;
                    Audio533801.this.removeDialog(id);

                    String title;

                    // A result that is null or is the DownloadResult.empty() object gets only the
                    // title and description; any other result adds the server status block.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: item title "Radio" with song title "Tune" gives "Radio", two
                        // line separators, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            title = item.title;
                            Audio533801.this.trackInfoTitle = title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            Audio533801.this.trackInfoTitle = item.title;
                        }

                        // A non-zero status picks the online text, and zero picks the offline
                        // text.
                        id = result.status != 0 ? com.zenririo.aluthsongslk.R.string.metadata_status_online : com.zenririo.aluthsongslk.R.string.metadata_status_offline;

                        String status = getString(id);
                        id = com.zenririo.aluthsongslk.R.string.metadata_current_listeners;
                        Integer currentListeners = Integer.valueOf(result.currentListeners);
                        Integer totalListeners = Integer.valueOf(result.uniqueListeners);
                        Object[] args = new Object[]{currentListeners, totalListeners};
                        String currentListenersText = getString(id, args);

                        id = com.zenririo.aluthsongslk.R.string.metadata_peak_listeners;
                        Integer peakListeners = Integer.valueOf(result.peakListeners);
                        Object[] peakArgs = new Object[]{peakListeners};
                        String peakListenersText = getString(id, peakArgs);

                        id = com.zenririo.aluthsongslk.R.string.metadata_max_listeners;
                        Integer maxListeners = Integer.valueOf(result.maxListeners);

                        Object[] maxArgs = new Object[]{maxListeners};
                        String maxListenersText = getString(id, maxArgs);

                        id = com.zenririo.aluthsongslk.R.string.metadata_bitrate;
                        Integer bitrate = Integer.valueOf(result.bitrate);

                        Object[] bitrateArgs = new Object[]{bitrate};
                        String bitrateText = getString(id, bitrateArgs);
                        // The status block has one line each for status, current and unique
                        // listeners, peak, maximum and bitrate.
                        StringBuilder builder = new StringBuilder();

                        builder.append(status);
                        builder.append(lineSeparator);
                        builder.append(currentListenersText);
                        builder.append(lineSeparator);
                        builder.append(peakListenersText);
                        builder.append(lineSeparator);
                        builder.append(maxListenersText);
                        builder.append(lineSeparator);
                        builder.append(bitrateText);

                        Audio533801.this.trackInfoShoutcast = builder.toString();
                    } else {
                        Audio533801.this.trackInfoTitle = item.title;
                        Audio533801.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides their sections.
                    Audio533801.this.trackInfoArtist = "";
                    Audio533801.this.trackInfoAlbum = "";
                    Audio533801.this.trackInfoYear = "";
                    Audio533801.this.trackInfoDescription = item.description;
                    Audio533801.this.trackInfoScrollY = 0;
                    Audio533801.this.showingTrackInfo = true;

                    id = 2;
                    Audio533801.this.showDialog(id);

                    String uri = item.uri;
                    hasNewStatus(uri);
                }
            });
        }
    }

    /**
     * True when uri is non-null and differs from lastBadHtml. With lastBadHtml null, any non-null
     * uri counts as new.
     */
    private boolean hasNewStatus(String uri) {
        boolean hasNew = uri != null && !uri.equals(lastBadHtml);
        return hasNew;
    }

    /**
     * Managed dialogs: each id is built once and reused until removeDialog, while onPrepareDialog
     * runs before every showing. Id 2 is the track info dialog and id 3 the fetch progress dialog;
     * other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                Context context = this;
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                int dialogLayoutId = com.zenririo.aluthsongslk.R.layout.audio_track_info;
                // No parent at inflate time; the view reaches the dialog through setView.
                ViewGroup viewRoot = null;
                trackInfoView = layoutInflater.inflate(dialogLayoutId, viewRoot);

                int dialogTitleId = com.zenririo.aluthsongslk.R.string.track_info_dialog_title;
                View view = trackInfoView;
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(dialogTitleId).setView(view);

                // Both closing paths clear showingTrackInfo, so recreation does not bring the
                // dialog back.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio533801.this.showingTrackInfo = false;
                    }
                };
                builder = builder.setPositiveButton(android.R.string.ok, onClickListener);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio533801.this.showingTrackInfo = false;
                    }
                };
                dialog = builder.setOnCancelListener(onCancelListener).create();
                break;
            case 3:
                context = this;
                dialog = new ProgressDialog(context);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                int messageId = com.zenririo.aluthsongslk.R.string.getting_track_info;
                String message = getString(messageId);

                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one. With no fetch running, the cancel has no
                // further effect.
                onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio533801.this.metadataTask != null) {
                            Audio533801.this.metadataTask.cancel(true);
                            Audio533801.this.metadataTask = null;
                            Audio533801.this.pendingItem = null;
                            Audio533801.this.removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For id 2 it copies the saved strings into the info view. For id 3 it starts the fetch for
     * pendingItem, so a fetch begins each time the progress dialog is prepared, including when a
     * recreated activity restores that dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                int titleId = com.zenririo.aluthsongslk.R.id.title_text;
                TextView textView = trackInfoView.findViewById(titleId);

                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        titleId = com.zenririo.aluthsongslk.R.string.track_has_no_title;
                        String title = getString(titleId);
                        textView.setText(title);
                    }
                }

                titleId = com.zenririo.aluthsongslk.R.id.artist_heading;

                View heading = trackInfoView.findViewById(titleId);
                titleId = com.zenririo.aluthsongslk.R.id.artist_line;

                View line = trackInfoView.findViewById(titleId);
                titleId = com.zenririo.aluthsongslk.R.id.artist_text;

                TextView textViewArtist = trackInfoView.findViewById(titleId);

                // Each optional section has a heading, a separator line and a text view. All three
                // show when the string is non-empty and are gone otherwise; missing views are
                // skipped.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textViewArtist != null) {
                        textViewArtist.setText(trackInfoArtist);
                        textViewArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textViewArtist != null) {
                        textViewArtist.setVisibility(View.GONE);
                    }
                }

                titleId = com.zenririo.aluthsongslk.R.id.album_heading;
                heading = trackInfoView.findViewById(titleId);
                titleId = com.zenririo.aluthsongslk.R.id.album_line;
                line = trackInfoView.findViewById(titleId);
                titleId = com.zenririo.aluthsongslk.R.id.album_text;

                TextView textViewAlbum = trackInfoView.findViewById(titleId);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textViewAlbum != null) {
                        textViewAlbum.setText(trackInfoAlbum);
                        textViewAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textViewAlbum != null) {
                        textViewAlbum.setVisibility(View.GONE);
                    }
                }

                titleId = com.zenririo.aluthsongslk.R.id.year_heading;
                heading = trackInfoView.findViewById(titleId);
                titleId = com.zenririo.aluthsongslk.R.id.year_line;
                line = trackInfoView.findViewById(titleId);
                titleId = com.zenririo.aluthsongslk.R.id.year_text;

                TextView textViewYear = trackInfoView.findViewById(titleId);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textViewYear != null) {
                        textViewYear.setText(trackInfoYear);
                        textViewYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textViewYear != null) {
                        textViewYear.setVisibility(View.GONE);
                    }
                }

                titleId = com.zenririo.aluthsongslk.R.id.shoutcast_heading;
                heading = trackInfoView.findViewById(titleId);
                titleId = com.zenririo.aluthsongslk.R.id.shoutcast_line;
                line = trackInfoView.findViewById(titleId);
                titleId = com.zenririo.aluthsongslk.R.id.shoutcast_text;

                TextView textViewShoutcast = trackInfoView.findViewById(titleId);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textViewShoutcast != null) {
                        textViewShoutcast.setText(trackInfoShoutcast);
                        textViewShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textViewShoutcast != null) {
                        textViewShoutcast.setVisibility(View.GONE);
                    }
                }

                titleId = com.zenririo.aluthsongslk.R.id.description_heading;
                heading = trackInfoView.findViewById(titleId);
                titleId = com.zenririo.aluthsongslk.R.id.description_line;
                line = trackInfoView.findViewById(titleId);
                titleId = com.zenririo.aluthsongslk.R.id.description_text;

                TextView textViewDescription = trackInfoView.findViewById(titleId);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textViewDescription != null) {
                        textViewDescription.setText(trackInfoDescription);
                        textViewDescription.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after preparation, once the dialog content is in place. Without a
                        // description the offset is not applied.
                        titleId = com.zenririo.aluthsongslk.R.id.scrollview;
                        final ScrollView scrollView = trackInfoView.findViewById(titleId);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio533801.this.trackInfoScrollY);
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

                    if (textViewDescription != null) {
                        textViewDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Copied into a final local, so the posted fallback below can still use it after
            // pendingItem is cleared.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams are fetched only if their uri differs from lastBadHtml. A fetch
                // whose status page cannot be read as one stores its uri there, so reopening the dialog for that stream
                // shows the empty result without another fetch.
                if (item.type.isLiveStream()) {
                    String uri = item.uri;
                    boolean hasNewStatus = hasNewStatus(uri);

                    if (hasNewStatus) {
                        pendingItem = item;
                        StreamInfoTask.LoadListener listener = new Audio533801StreamLoadListener(Audio533801.this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        // Stored so that cancelling the progress dialog or destroying the activity
                        // can stop it.
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        DownloadResult result = DownloadResult.empty();
                        loadTrackInfo(item, result);
                    }
                } else {
                    // Non-stream items are fetched by kind: assets through a file descriptor,
                    // anything else over HTTP from the item's uri.
                    pendingItem = item;
                    TrackInfoCallback listener = new Audio533801TrackInfoCallback(Audio533801.this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        String uri = null;
                        String folder = null;

                        try {
                            uri = item.uri;
                            folder = playlist.folder;
                            String assetFile = uri;

                            // The asset path is the uri, prefixed by the playlist folder and a
                            // slash unless the folder is null or empty. Example: folder "music"
                            // and uri "a.mp3" open "music/a.mp3".
                            if (folder != null) {
                                boolean isBlankFolder = "".equals(folder);

                                if (!isBlankFolder) {
                                    assetFile = folder.concat("/").concat(uri);
                                }
                            }

                            AssetManager assetManager = getAssets();
                            AssetFileDescriptor descriptor = assetManager.openFd(assetFile);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        HttpMetadataTask task = new HttpMetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio533801.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Code 50 is the write-settings screen. The result code is not used; the grant is checked
     * directly. If it is granted and a request is pending, the flow moves on to the storage
     * permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        int requestWriteSettingsOnActivityResult = 50;

        if (requestCode == requestWriteSettingsOnActivityResult) {
            boolean canWriteSettings = canWriteSettings();

            if (canWriteSettings) {
                if (permissionRequestCode != -1 && permissionRequestValue != -1) {
                    requestRingtonePermission(permissionRequestCode, permissionRequestValue);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports telephony unless the phone type is 0, the value of TelephonyManager.PHONE_TYPE_NONE.
     * With no telephony service at all it reports true.
     */
    private boolean hasTelephony() {
        String phoneService = "phone";
        Object service = getSystemService(phoneService);
        TelephonyManager telephonyManager = (TelephonyManager) service;
        boolean hasTelephony = true;

        if (telephonyManager != null) {
            int telephonyPhoneType = 0;
            int phoneType = telephonyManager.getPhoneType();
            hasTelephony = phoneType != telephonyPhoneType;
        }

        return hasTelephony;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and either the device has telephony or the type is not a
     * ringtone. If all pass, SetRingtoneService gets the item, the playlist folder and the type;
     * otherwise a long toast names the first failure.
     */
    private void setRingtone(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Example: on a device without telephony a notification or alarm sound is
                        // still set, while a ringtone shows the unable_to_set_ringtone_on_wifi
                        // message.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Context context = this;
                            Intent intent = new Intent(context, SetRingtoneService.class);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            int toastMessage = com.zenririo.aluthsongslk.R.string.unable_to_set_ringtone_on_wifi;
                            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int toastMessage = com.zenririo.aluthsongslk.R.string.unable_to_set_live_stream;
                        String ringtoneTypeLabel = getRingtoneTypeLabel(type);
                        String toastText = getString(toastMessage, ringtoneTypeLabel);
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
                } else {
                    int toastMessage = com.zenririo.aluthsongslk.R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                int toastMessage = com.zenririo.aluthsongslk.R.string.error_no_playlist;
                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeLabel = getRingtoneTypeLabel(type);
            int toastMessage = com.zenririo.aluthsongslk.R.string.unable_to_set_no_external_storage;
            String toastText = getString(toastMessage, ringtoneTypeLabel);
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels. Any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        int label = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = com.zenririo.aluthsongslk.R.string.ringtone;
                return getString(label);
            case RingtoneManager.TYPE_NOTIFICATION:
                label = com.zenririo.aluthsongslk.R.string.notification_sound;
                return getString(label);
            case RingtoneManager.TYPE_ALARM:
                label = com.zenririo.aluthsongslk.R.string.alarm_sound;
                return getString(label);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
    }

    /**
     * Compares with "mounted", the value of Environment.MEDIA_MOUNTED, so read-only media do not
     * count.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Builds the share line. It takes the title, adds album, artist and year in parentheses for
     * those present, then adds the uri when the item has a shareable url, and wraps the whole in
     * the listening_to format. Without a title the uri stands alone. Example: title "Song", album
     * "Live", artist "Band" gives "Song (Live, Band)".
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;

            if (title != null) {
                boolean hasTitle = title.length() > 0;

                if (hasTitle) {
                    boolean hasAlbum = false;
                    boolean hasArtist = false;
                    boolean hasYear = false;

                    String album = item.album;

                    hasAlbum = album != null && album.length() > 0;

                    String artist = item.artist;

                    hasArtist = artist != null && artist.length() > 0;

                    String year = item.year;

                    hasYear = year != null && year.length() > 0;

                    // Parts are joined with ", ". With no album the artist opens the parentheses,
                    // and with neither of them the year does.
                    if (hasAlbum || hasArtist || hasYear) {
                        description = title + " (";

                        if (hasAlbum) {
                            description += album;

                            if (hasArtist) {
                                description += ", " + artist;
                            }

                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else if (hasArtist) {
                            description += artist;

                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else if (hasYear) {
                            description += year;
                        }

                        description += ")";
                    } else {
                        description = title;
                    }

                    if (item.hasShareableUrl()) {
                        if (description.length() > 0) {
                            String suffix = " ";
                            description += suffix;
                        }

                        String uri = item.uri;
                        description += uri;
                    }
                } else {
                    // An empty title falls back to the uri, or to an empty string when the uri is
                    // also empty.
                    String uri = item.uri;
                    description = uri != null && uri.length() > 0 ? item.uri : description;
                }
            } else {
                String uri = item.uri;
                description = uri != null && uri.length() > 0 ? item.uri : description;
            }
        }

        return getString(com.zenririo.aluthsongslk.R.string.listening_to, description);
    }

    /**
     * Dispatches on the view id. Play sends the service this playlist and its current index, or 0
     * when there is no playlist. Previous and next go through the service only when it plays this
     * playlist; otherwise they just move the local cursor and redraw the list. Shuffle toggles,
     * and repeat cycles through its modes with a toast each time.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == com.zenririo.aluthsongslk.R.id.play) {
                // Nothing happens while no service reference is held.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    String playAction = audioService.getPlayAction();
                    Context context = this;

                    Intent playIntent = new Intent(playAction, null, context, audioService.getClass());
                    int currentIndex = 0;

                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.zenririo.aluthsongslk.R.id.pause) {
                if (audioService != null) {
                    String pauseAction = audioService.getPauseAction();
                    Intent pauseIntent = new Intent(pauseAction, null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            } else if (id == com.zenririo.aluthsongslk.R.id.stop) {
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());

                    startService(stopIntent);
                }
            } else if (id == com.zenririo.aluthsongslk.R.id.prev) {
                // Without this playlist in the service, previous only moves the local cursor;
                // nothing plays.
                if (isPlaylistActive()) {
                    String prevAction = audioService.getPreviousAction();
                    Context context = this;
                    Intent prevIntent = new Intent(prevAction, null, context, audioService.getClass());

                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int toastMessage = com.zenririo.aluthsongslk.R.string.error_no_playlist;
                    Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.zenririo.aluthsongslk.R.id.next) {
                if (isPlaylistActive()) {
                    String nextAction = audioService.getNextAction();
                    Context context = this;
                    Intent nextIntent = new Intent(nextAction, null, context, audioService.getClass());

                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int toastMessage = com.zenririo.aluthsongslk.R.string.error_no_playlist;
                    Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.zenririo.aluthsongslk.R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();

                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        shuffleMode = ShuffleMode.SHUFFLE;
                        int offMessage = com.zenririo.aluthsongslk.R.string.audio_shuffle_is_on;
                        String onMessage = getString(offMessage);
                        setShuffleMode(shuffleMode, onMessage);
                        break;
                    case SHUFFLE:
                    default:
                        shuffleMode = ShuffleMode.SEQUENTIAL;
                        offMessage = com.zenririo.aluthsongslk.R.string.audio_shuffle_is_off;
                        onMessage = getString(offMessage);
                        setShuffleMode(shuffleMode, onMessage);
                        break;
                }
            } else if (id == com.zenririo.aluthsongslk.R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();

                // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF; other values do nothing.
                switch (repeatMode) {
                    case OFF:
                        int onTrackMessage = com.zenririo.aluthsongslk.R.string.repeating_current_song;
                        repeatMode = RepeatMode.ONE_TRACK;
                        String onTrackText = getString(onTrackMessage);
                        setRepeatMode(repeatMode, onTrackText);
                        break;
                    case ONE_TRACK:
                        onTrackMessage = com.zenririo.aluthsongslk.R.string.repeating_all_songs;
                        repeatMode = RepeatMode.ALL_TRACKS;
                        onTrackText = getString(onTrackMessage);
                        setRepeatMode(repeatMode, onTrackText);
                        break;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        int offMessage = com.zenririo.aluthsongslk.R.string.repeat_is_off;
                        String offMessageText = getString(offMessage);
                        setRepeatMode(repeatMode, offMessageText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expanding the refresh item's action view serves as the progress display. Before the menu
     * exists, the request is remembered in startProgressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress and always drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Redraws seekbar, times, title and play buttons from the service. When the service plays this
     * playlist and has a track, the seekbar spans the duration and shows the position, and a
     * one-second updater starts if it is playing. Otherwise everything reads 0:00 and no_track,
     * the seekbar is disabled, and blinking stops. Nothing is done when the seekbar is not in the
     * layout.
     */
    private void refreshPlaybackUi() {
        int seekbarId = com.zenririo.aluthsongslk.R.id.seekbar;

        seekBar = findViewById(seekbarId);

        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int maxValue = audioService.getDuration();

                    seekBar.setMax(maxValue);

                    // The title is taken from the service only when no title view is cached, no
                    // status is known, or the status is the no_track text, so other text such as
                    // an error message stays.
                    boolean setText = trackTitleView == null || statusText == null || statusText.equals(getString(com.zenririo.aluthsongslk.R.string.no_track));

                    if (setText) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int currentValue = audioService.getPosition();
                    int progress = 0;

                    // -1 means the service has no position: the bar goes to 0 and the label to
                    // 0:00. The duration below is handled the same way.
                    if (currentValue != -1) {
                        progress = currentValue;
                        seekBar.setProgress(progress);
                        String currentTime = TimeFormatter.format(currentValue);
                        setCurrentTimeText(currentTime);
                    } else {
                        seekBar.setProgress(progress);
                        String defaultTime = "0:00";
                        setCurrentTimeText(defaultTime);
                    }

                    currentValue = audioService.getDuration();

                    if (currentValue != -1) {
                        String totalTime = TimeFormatter.format(currentValue);
                        setTotalTimeText(totalTime);
                    } else {
                        String timeValue = "0:00";
                        setTotalTimeText(timeValue);
                    }

                    boolean isPlaying = audioService.isPlaying();

                    if (isPlaying) {
                        long delayMillis = 1000L;

                        seekBar.postDelayed(progressUpdater, delayMillis);
                    }
                } else {
                    int progress = 0;

                    seekBar.setProgress(progress);
                }

                // Only user drags act. They seek the service when it plays this playlist and
                // always move the time label.
                SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean playlistActive = isPlaylistActive();

                            if (playlistActive) {
                                audioService.seekTo(progress);
                            }

                            String currentTime = TimeFormatter.format(progress);
                            setCurrentTimeText(currentTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

                // Button state follows the service even when it has no track.
                boolean isPlaying = audioService.isPlaying();

                updatePlayButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);

                int progress = 0;

                seekBar.setProgress(progress);
                updatePlayButtons(false);

                String defaultTime = "0:00";

                setCurrentTimeText(defaultTime);
                setTotalTimeText(defaultTime);

                String defaultTitle = getString(com.zenririo.aluthsongslk.R.string.no_track);
                setTrackTitle(defaultTitle);

                showTimeCurrent();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAgeMillis. The reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to a fresh expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Context context = this;
        Intent loadIntent = new Intent("com.zenririo.aluthsongslk.Audio533801.PlaylistManager.action.LOAD", null, context, Audio533801_PlaylistManager.class);
        String filename = "Audio533801_playlist.json";

        loadIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
        String maxAgeKey = "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS";

        loadIntent.putExtra(maxAgeKey, maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The manager gets the playlist through setSharedPlaylist, called here before the SAVE intent
     * is sent; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Context context = this;
        Intent saveIntent = new Intent("com.zenririo.aluthsongslk.Audio533801.PlaylistManager.action.SAVE", null, context, Audio533801_PlaylistManager.class);
        String filename = "Audio533801_playlist.json";

        saveIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
        Audio533801_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows pause only when the service is playing this playlist and shows play otherwise, so one
     * of the two found buttons is visible. Example: playing while the service holds another
     * playlist still shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = findViewById(com.zenririo.aluthsongslk.R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(com.zenririo.aluthsongslk.R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when a service reference and a playlist exist and Playlist.isSameAs reports the
     * service's playlist as this one. Receivers and controls use it to ignore playback of other
     * playlists.
     */
    private boolean isPlaylistActive() {
        boolean playlistActive = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return playlistActive;
    }

    /**
     * Shuffle on keeps the current image and tints it primary; off sets the plain shuffle image
     * and tints it secondary.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        int shuffleButtonId = com.zenririo.aluthsongslk.R.id.indicator_shuffle;
        ImageButton shuffleButton = findViewById(shuffleButtonId);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    Resources resources = getResources();
                    int shuffleOffId = com.zenririo.aluthsongslk.R.drawable.ic_shuffle_black_24dp;
                    Drawable shuffleOff = resources.getDrawable(shuffleOffId);

                    shuffleButton.setImageDrawable(shuffleOff);
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off and unknown modes use the repeat image in the secondary tint. One track uses the
     * repeat-one image and all tracks the repeat image, both in the primary tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        int repeatButtonId = com.zenririo.aluthsongslk.R.id.indicator_repeat;
        ImageView repeatButton = findViewById(repeatButtonId);

        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    Resources resources = getResources();
                    int repeatOnId = com.zenririo.aluthsongslk.R.drawable.ic_repeat_black_24dp;
                    Drawable repeatOn = resources.getDrawable(repeatOnId);

                    repeatButton.setImageDrawable(repeatOn);
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    resources = getResources();
                    repeatOnId = com.zenririo.aluthsongslk.R.drawable.ic_repeat_one_black_24dp;
                    repeatOn = resources.getDrawable(repeatOnId);

                    repeatButton.setImageDrawable(repeatOn);
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    resources = getResources();
                    repeatOnId = com.zenririo.aluthsongslk.R.drawable.ic_repeat_black_24dp;
                    repeatOn = resources.getDrawable(repeatOnId);

                    repeatButton.setImageDrawable(repeatOn);

                    int colorAttr = com.zenririo.aluthsongslk.R.attr.colorPrimary;
                    int colorPrimary = ThemeUtils.getAttrColor(this, colorAttr);

                    repeatButton.setColorFilter(colorPrimary);
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    resources = getResources();
                    repeatOnId = com.zenririo.aluthsongslk.R.drawable.ic_repeat_black_24dp;
                    repeatOn = resources.getDrawable(repeatOnId);

                    repeatButton.setImageDrawable(repeatOn);
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ignores null or empty text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                String messageText = "";
                int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, messageText, duration);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Stops blinking and forces the label visible, since the timer may have left it hidden
     * mid-blink.
     */
    private void showTimeCurrent() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the label up lazily and skips the update when the layout lacks it; setTotalTimeText
     * follows the same pattern.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            int currentTimeViewId = com.zenririo.aluthsongslk.R.id.time_current;
            timeCurrentView = findViewById(currentTimeViewId);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            int totalTimeViewId = com.zenririo.aluthsongslk.R.id.time_total;
            timeTotalView = findViewById(totalTimeViewId);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Applies the mode to service, playlist and icon, then stores it under REPEAT_MODE with a
     * synchronous commit. getRepeatMode reads that stored value first, so it wins over the
     * playlist's own mode. A null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null) {
                String repeatModeName = repeatMode.name();
                preferencesEditor.putString("REPEAT_MODE", repeatModeName);
                preferencesEditor.commit();
            }
        }

        boolean hasMessage = message != null && message.length() > 0;

        if (hasMessage) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling the local one
     * when the mode is SHUFFLE. The service's playlist is reshuffled only when hasSameOrder
     * reports a different order from the local one. The mode is stored under PLAYLIST_MODE with a
     * synchronous commit.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean orderMatches = playlist != null && servicePlaylist.hasSameOrder(playlist);

                if (!orderMatches) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            if (preferencesEditor != null) {
                String shuffleModeName = shuffleMode.name();
                preferencesEditor.putString("PLAYLIST_MODE", shuffleModeName);
                preferencesEditor.commit();
            }
        }

        boolean hasMessage = message != null && message.length() > 0;

        if (hasMessage) {
            showToast(message);
        }
    }

    /**
     * The stored preference comes first. The playlist's mode, then the service's mode, then OFF
     * are used only when loadSavedRepeatMode returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode loadedRepeatMode = loadSavedRepeatMode();

        if (loadedRepeatMode == null) {
            if (playlist != null) {
                loadedRepeatMode = playlist.repeatMode;

            } else if (audioService != null) {
                loadedRepeatMode = audioService.getRepeatMode();

            } else {
                loadedRepeatMode = RepeatMode.OFF;
            }
        }

        return loadedRepeatMode;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode loadedShuffleMode = loadSavedShuffleMode();

        if (loadedShuffleMode == null) {
            if (playlist != null) {
                loadedShuffleMode = playlist.shuffleMode;

            } else if (audioService != null) {
                loadedShuffleMode = audioService.getShuffleMode();

            } else {
                loadedShuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return loadedShuffleMode;
    }

    /**
     * An unset key yields OFF. A stored string that is not a RepeatMode name makes valueOf throw
     * IllegalArgumentException.
     */
    private RepeatMode loadSavedRepeatMode() {
        RepeatMode loadedRepeatMode = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            String key = "REPEAT_MODE";
            String defaultValue = RepeatMode.OFF.name();
            String savedRepeatMode = preferences.getString(key, defaultValue);

            loadedRepeatMode = RepeatMode.valueOf(savedRepeatMode);
        }

        return loadedRepeatMode;
    }

    /**
     * Same rules as loadSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode loadedShuffleMode = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            String key = "PLAYLIST_MODE";
            String defaultValue = ShuffleMode.SEQUENTIAL.name();
            String savedShuffleMode = preferences.getString(key, defaultValue);

            loadedShuffleMode = ShuffleMode.valueOf(savedShuffleMode);
        }

        return loadedShuffleMode;
    }

    /**
     * A named preferences file, unlike the per-activity file from getPreferences that holds the
     * list position and player state.
     */
    private SharedPreferences getPrefs() {
        String preferencesName = "com.zenririo.aluthsongslk.AudioActivity";
        int preferencesMode = MODE_PRIVATE;
        SharedPreferences preferences = getSharedPreferences(preferencesName, preferencesMode);

        return preferences;
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            int trackTitleViewId = com.zenririo.aluthsongslk.R.id.track_title;
            trackTitleView = findViewById(trackTitleViewId);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Scrolls to the listIndex saved by saveListState, or to the top when none is saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            String key = "listIndex";
            int defaultValue = 0;
            int index = preferences.getInt(key, defaultValue);
            boolean hasLayout = layoutManager != null;

            if (hasLayout) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible. It also stores the
     * playlist's player state name and current index, all in this activity's own preferences with
     * a synchronous commit.
     */
    private void saveListState() {
        int scrollIndex = 0;
        boolean hasLayout = layoutManager != null;

        if (hasLayout) {
            scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            boolean notBound = scrollIndex == RecyclerView.NO_POSITION;

            if (notBound) {
                scrollIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();

                if (preferencesEditor != null) {
                    String listIndexKey = "listIndex";

                    preferencesEditor.putInt(listIndexKey, scrollIndex);

                    if (playlist != null) {
                        String playerStateKey = "playerState";
                        String playerState = playlist.playerState.name();

                        preferencesEditor.putString(playerStateKey, playerState);

                        String currentTrackKey = "currentTrack";
                        int currentTrack = playlist.getCurrentIndex();

                        preferencesEditor.putInt(currentTrackKey, currentTrack);
                    }

                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Keeps the share item as an always-shown action when sharing is enabled and removes it
     * otherwise. The refresh item stays only when needRefreshAction is set, and a progress request
     * made before the menu existed is honoured here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        int menuId = com.zenririo.aluthsongslk.R.menu.audio_list_options_menu;

        menuInflater.inflate(menuId, menu);

        MenuItem menuItem;

        if (shareActionEnabled) {
            int shareId = com.zenririo.aluthsongslk.R.id.share;
            menuItem = menu.findItem(shareId);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int menuIcon = com.zenririo.aluthsongslk.R.drawable.ic_share_black_24dp;
                    menuItem.setIcon(menuIcon);
                }
            }
        } else {
            int shareId = com.zenririo.aluthsongslk.R.id.share;
            menu.removeItem(shareId);
        }

        if (needRefreshAction) {
            int refreshId = com.zenririo.aluthsongslk.R.id.refresh;
            refreshMenuItem = menu.findItem(refreshId);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            int refreshId = com.zenririo.aluthsongslk.R.id.refresh;
            menu.removeItem(refreshId);
        }

        boolean success = super.onCreateOptionsMenu(menuInflater, menu, true);
        return success;
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat submenu entries that match the
     * stored modes. Repeat falls back to the off entry for modes other than one track and all
     * tracks.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int shuffleModeId = com.zenririo.aluthsongslk.R.id.shuffle_mode;
        MenuItem item = menu.findItem(shuffleModeId);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                boolean isSequential = shuffleMode == ShuffleMode.SEQUENTIAL;
                int shuffleModeItemId = com.zenririo.aluthsongslk.R.id.shuffle_mode_off;

                if (!isSequential) {
                    shuffleModeItemId = com.zenririo.aluthsongslk.R.id.shuffle_mode_on;
                }

                MenuItem shuffleModeItem = subMenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        int repeatModeId = com.zenririo.aluthsongslk.R.id.repeat_mode;
        item = menu.findItem(repeatModeId);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = com.zenririo.aluthsongslk.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = com.zenririo.aluthsongslk.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.zenririo.aluthsongslk.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatModeItem = subMenu.findItem(checkedId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        boolean returnValue = super.onPrepareOptionsMenu(menu);
        return returnValue;
    }

    /**
     * Refresh saves the scroll position and starts a new expansion. Share prefers the service's
     * now-playing text, unless it is the no_track text, plus the current item's shareable uri.
     * Without a service track it describes the playlist's current item, and the app name is the
     * last fallback. The shuffle items leave handled false, so the superclass result is returned
     * for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        String stopAction;

        switch (itemId) {
            case com.zenririo.aluthsongslk.R.id.stop:
                if (audioService != null) {
                    stopAction = audioService.getStopAction();
                    Context context = this;
                    Intent stopIntent = new Intent(stopAction, null, context, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case com.zenririo.aluthsongslk.R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.zenririo.aluthsongslk.R.id.share:
                String currentTrackText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null) {
                        boolean hasText = nowPlayingText.length() > 0;

                        if (hasText) {
                            int emptyTextId = com.zenririo.aluthsongslk.R.string.no_track;
                            String emptyText = getString(emptyTextId);
                            boolean hasActive = nowPlayingText.equals(emptyText);

                            if (!hasActive) {
                                int listeningId = com.zenririo.aluthsongslk.R.string.listening_to;
                                currentTrackText = getString(listeningId, nowPlayingText);
                            }
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        boolean hasText = currentTrackText.length() > 0;

                        if (hasText) {
                            String spaceText = " ";
                            currentTrackText += spaceText;
                        }

                        String uri = currentItem.uri;
                        currentTrackText += uri;
                    }
                } else if (playlist != null) {
                    // -1 means the playlist has no current track, which leaves the text empty.
                    int index = playlist.getCurrentIndex();
                    boolean hasCurrent = index != -1;

                    if (hasCurrent) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        currentTrackText = describeTrack(currentItem);
                    }
                }

                String shareText = currentTrackText;

                if (shareText.length() == 0) {
                    shareText = getString(com.zenririo.aluthsongslk.R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                String type = "text/plain";
                intent.setType(type);
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case com.zenririo.aluthsongslk.R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case com.zenririo.aluthsongslk.R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case com.zenririo.aluthsongslk.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.zenririo.aluthsongslk.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.zenririo.aluthsongslk.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Always answers with the no_current_track toast.
            case com.zenririo.aluthsongslk.R.id.goto_current_track:
                int toastMessage = com.zenririo.aluthsongslk.R.string.no_current_track;
                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service gives for that name.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getFilePath(filename)).exists();
    }

    // Hands the freshly loaded playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the playlist field before calling, so the comparisons below are against
        // newPlaylist itself. If the service holds a playlist that is neither equal to nor the
        // same as the new one, the method returns and the service is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.sync();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service playlist's cursor is trusted only if it points at the item the
                    // service is actually on. Otherwise that item is looked up in the new list,
                    // first by item and then by uri. Example: if the service's item now sits at
                    // index 2 of the new list, indexOf returns 2 and the cursor moves there. An
                    // index that stays -1 leaves the cursor alone.
                    int current = servicePlaylist.getCurrentIndex();

                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            current = newPlaylist.indexOf(serviceItem);

                            if (current == -1) {
                                current = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }

                // The new playlist takes over the service's player state whenever the service
                // already had a playlist.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Mirrors service broadcasts into the controls, and ignores all of them while the service
     * plays a different playlist. After a state change every row of the list is redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                // valueOf requires the extra to name a PlayerState constant.
                PlayerState playerState = PlayerState.valueOf(playerStateString);

                switch (playerState) {
                    // Stopped: bar and time reset, the play button shows, and blinking stops. The
                    // title is blanked unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            int seekBarId = com.zenririo.aluthsongslk.R.id.seekbar;
                            seekBar = findViewById(seekBarId);
                        }

                        if (seekBar != null) {
                            int progress = 0;
                            seekBar.setProgress(progress);
                        }

                        String currentTime = "0:00";
                        setCurrentTimeText(currentTime);

                        boolean isPlaying = false;
                        updatePlayButtons(isPlaying);

                        showTimeCurrent();

                        if (statusText != null) {
                            int noTrackStringId = com.zenririo.aluthsongslk.R.string.no_track;
                            String noTrackString = getString(noTrackStringId);
                            boolean equals = statusText.equals(noTrackString);

                            if (!equals) {
                                setTrackTitle("");
                            }
                        }

                        break;
                    // Preparing already shows the pause button, with the new title and a zeroed
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }

                        isPlaying = true;

                        updatePlayButtons(isPlaying);
                        showTimeCurrent();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    // Paused starts the time label blinking; showTimeCurrent stops it when
                    // Stopped, Preparing or Playing follows.
                    case Paused:
                        isPlaying = false;

                        updatePlayButtons(isPlaying);

                        if (blinkTask != null) {
                            blinkTask.start();
                        }

                        break;
                    // Playing redraws everything, which restarts the one-second updater through
                    // refreshPlaybackUi.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        showTimeCurrent();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in the SEEK_POSITION extra, with 0 if it is absent. The
                // broadcast is ignored until the seekbar has been looked up.
                if (seekBar != null) {
                    int positionExtraDefaultValue = 0;
                    int position = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", positionExtraDefaultValue);

                    seekBar.setProgress(position);

                    String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                }
            } else {
                boolean hasStatus = false;

                // Empty or missing text shows no_track. Non-empty text is shown unless the service
                // is stopped and the current status is something other than no_track; in that case
                // the title is blanked.
                if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");
                    hasStatus = nowPlayingText != null && nowPlayingText.length() != 0;

                    if (hasStatus) {
                        hasStatus = audioService != null && audioService.getState() == PlayerState.Stopped;

                        if (hasStatus) {
                            hasStatus = statusText != null;

                            if (hasStatus) {
                                int noTrackStringId = com.zenririo.aluthsongslk.R.string.no_track;
                                String noTrackText = getString(noTrackStringId);
                                hasStatus = !statusText.equals(noTrackText);
                            }
                        }

                        if (hasStatus) {
                            nowPlayingText = "";
                        }
                    } else {
                        int noTrackTextId = com.zenririo.aluthsongslk.R.string.no_track;
                        nowPlayingText = getString(noTrackTextId);
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                    // An error replaces the title, and refreshPlaybackUi keeps it while the title
                    // view is cached.
                    String error = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");

                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes results from the playlist manager. Loaded and expanded playlists are read through
     * getSharedPlaylist and given the stored modes. They are then reconciled with the service,
     * drawn, and handed to the service when it had none or had this screen's previous playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;
            Playlist newPlaylist;
            RepeatMode repeatMode;
            ShuffleMode shuffleMode;
            boolean updateService;

            if ("com.zenririo.aluthsongslk.Audio533801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, because the check compares the
                // service's playlist with the one this screen held until now.
                if (audioService == null) {
                    updateService = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateService = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // A null result leaves the current playlist and the UI as they were.
                newPlaylist = Audio533801_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back at once. The expanded branch below does
                    // not save, since expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlaybackUi();

                    // A service paused on this playlist sets the time label blinking again.
                    boolean paused = audioService != null && isPlaylistActive() && audioService.getState() == PlayerState.Paused;
                    if (paused && blinkTask != null) {
                        blinkTask.start();
                    }
                }
            } else if ("com.zenririo.aluthsongslk.Audio533801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the arrays are expanded afresh.
                expandPlaylist();
            } else if ("com.zenririo.aluthsongslk.Audio533801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null) {
                    updateService = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateService = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audio533801_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The progress stops once the expansion result arrives, even when no playlist came
                // with it.
                hideRefreshAction();
            } else if ("com.zenririo.aluthsongslk.Audio533801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.Audio533801.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);

                    // Only an expansion error needs UI work: the refresh progress is collapsed.
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs in the background and brings the cache entries for the playlist's tracks in line with
     * the cache settings and current playback. Everything is read through the activity field. When
     * anything changed, the list is redrawn afterwards.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio533801 activity;

        @Override
        protected final void onPostExecute(Object returnObject) {
            Boolean playlistChanged = (Boolean) returnObject;

            // A cancelled task does not touch the list.
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentList = activity.playlist;
            boolean dataChanged = false;

            if (currentList != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentPlaying = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int items = activity.playlist.size();
                    dataChanged = false;

                    // The loop checks isCancelled between items, so the cancel(true) in onStop
                    // stops it after the current item.
                    for (int position = 0; position < items && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);

                        if (item != null) {
                            String trackUri = item.uri;
                            boolean trackPlaying = item.matches(currentPlaying);

                            if (activity.audioCacheService.hasEntry(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);

                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists. An unpinned DOWNLOADED entry becomes pinned
                                // under the same test, or otherwise drops back to NONE.
                                if (cacheItem.pinned) {
                                    boolean retainPin = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

                                    if (!retainPin) {
                                        activity.audioCacheService.setPinned(trackUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean retainPin = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

                                    if (retainPin) {
                                        activity.audioCacheService.setPinned(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, QUEUED remote tracks that are not live
                                // streams start downloading. PLAYING or STREAMING marks on tracks
                                // the service is not currently playing from this playlist become
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !trackPlaying)) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // The track the service is on gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; both count as a change.
                            if (currentPlaylist && trackPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }

                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin reconciliation runs.
                    int items = activity.playlist.size();
                    dataChanged = false;

                    for (int position = 0; position < items && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);

                        if (item != null) {
                            String trackUri = item.uri;

                            if (activity.audioCacheService.hasEntry(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                boolean retainPin;

                                if (cacheItem.pinned) {
                                    retainPin = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

                                    if (!retainPin) {
                                        activity.audioCacheService.setPinned(trackUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    retainPin = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);

                                    if (retainPin) {
                                        activity.audioCacheService.setPinned(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }

                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * On connection, takes the service from the binder, redraws, and makes service and screen
     * share one playlist. A non-empty service playlist that isSameAs this one replaces the local
     * object, while an empty or missing one is replaced by the local list. A non-empty but
     * different service playlist is left alone. Pending auto-play then runs, and the mode icons
     * are refreshed.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A service already paused on this playlist resumes blinking the time label.
            if (audioService != null && isPlaylistActive() && audioService.getState() == PlayerState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            Playlist servicePlaylist = null;

            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    int position = 0;
                    playTrack(position);
                    autoPlayPending = false;
                }
            }

            ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);

            RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        // Only the flag changes; the service reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, its current file is set to audio_cache.dat, and
     * loadAndMerge is then called with this screen's Audio533801_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            String filename = "Audio533801_cache.dat";
            audioCacheService.loadAndMerge(filename);
        }

        // Disconnection clears the bound flag and the listener; the service reference is kept.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Copies the service position to the seekbar and time label, and a position of -1 shows 0:00.
     * It does nothing once the service or seekbar reference is null, which ends the cycle.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    final int pos = position;
                    seekBar.setProgress(pos);
                    String currentTime = TimeFormatter.format(pos);
                    setCurrentTimeText(currentTime);
                }

                else {
                    seekBar.setProgress(position);
                    String currentTime = "0:00";
                    setCurrentTimeText(currentTime);
                }

                // Keep updating the seekbar while playback continues.
                if (audioService.isPlaying()) {
                    final int postDelay = 1000;
                    seekBar.postDelayed(progressUpdater, postDelay);
                }
            }
        }
    };
}
