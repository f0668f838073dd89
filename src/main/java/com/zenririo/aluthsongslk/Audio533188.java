/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService. The
 * playlist is either built at once from resource arrays or, when it can be expanded, loaded or
 * expanded by Audio533188_PlaylistManager; results come back as local broadcasts to
 * PlaylistManagerReceiver and are handed to the service when it has no playlist or the same one.
 * The service reports playback through AudioServiceReceiver broadcasts, and a one-second
 * progressUpdater poll keeps the seek bar, times, title and play/pause buttons current. Shuffle
 * and repeat modes are stored in shared preferences and applied to both the local and the service
 * playlist. Long-pressing a row opens actions for ringtone sounds (behind a write-settings then
 * storage permission flow), sharing, track info dialogs and cache downloads, while onStart binds
 * and registers everything that onStop releases.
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

import com.zenririo.aluthsongslk.AudioService.PlayerState;
import com.zenririo.aluthsongslk.CacheItem.CacheState;
import com.zenririo.aluthsongslk.Playlist.AdvanceReason;
import com.zenririo.aluthsongslk.Playlist.PlaylistExpander;
import com.zenririo.aluthsongslk.Playlist.PlaylistOrigin;
import com.zenririo.aluthsongslk.Playlist.RepeatMode;
import com.zenririo.aluthsongslk.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for the PlaylistAdapter, so those events all arrive in onClick,
 * onItemClick and onCreateContextMenu below.
 */
public class Audio533188 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {
    // Instance data
    int themeResId = -1;
    private static boolean enabled = true;
    /**
     * A single checker shared by every instance of this activity; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // Status text, saved between configuration changes
    private String statusText;
    // Services
    private AudioService audioService;
    /**
     * Set only by cacheConnection; while it is null, each cache action below falls back to sending
     * an explicit intent to AudioCacheService instead of calling the service directly.
     */
    private AudioCacheService cacheService;
    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * onStart creates and registers each receiver only while its field is null, and onStop
     * unregisters it and sets the field back to null, so a null field means "not registered".
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    // Asynchronous tasks
    private CacheSyncTask cacheSyncTask;
    // Dialogs

    int trackInfoScrollPosition;
    /**
     * Text for the track info dialog: showTrackInfo fills these, onPrepareDialog copies them into
     * the dialog views, and onSaveInstanceState stores them so a re-created dialog shows the same
     * content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null in saved state tells onCreate that a fetch
     * was in progress, and it is cleared once results are shown or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo sets it back to null when results arrive.
     */
    MetadataTask trackInfoTask;
    private View trackInfoView; // View in track info dialog
    /**
     * Restored from and saved to instance state; isNewHtmlSource compares a stream URI against it
     * to skip a lookup for the same source.
     */
    volatile String lastBadHtml; // Last bad HTML source for metadata lookup
    // Instance data - saved and restored
    private boolean playlistExpandable; // Can playlist be expanded?
    /**
     * Checked in onServiceConnected and updatePlaylistView, and cleared once a track has been
     * started from it.
     */
    private boolean autoPlayPending;
    /**
     * Becomes true in onRetainCustomNonConfigurationInstance and goes back to false at the next
     * onPause.
     */
    private boolean retainingConfiguration; // Retaining configuration changes?
    private boolean blinkVisible; // Flip-flop visibility to blink play time
    private boolean cacheServiceBound;
    // Internal and custom view data
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem; // Refresh options menu item
    /**
     * Records a spinner request that arrived before the options menu existed; onCreateOptionsMenu
     * replays it, and it is kept in instance state so a re-created activity replays it too.
     */
    private boolean startProgressWhenReady; // When refresh menu item is ready, start progress spinner
    private boolean needRefreshAction; // Whether refresh action should be shown
    /**
     * serviceBinding is set as soon as bindService is issued, and serviceBound only when the
     * connection callback arrives; onStart binds only when both are false so two starts before the
     * callback do not bind twice.
     */
    private boolean serviceBound, serviceBinding;
    /**
     * Built on the thread that creates the activity, so every runnable posted to it runs on the UI
     * thread, which the dialog code relies on.
     */
    private final Handler mainHandler = new Handler(); // Handler for UI updates
    // Menu and context menu
    private boolean ringtoneAllowed = true, notificationAllowed = true, alarmAllowed = true, shareAllowed = true;
    private boolean shareActionAllowed = true; // Whether the share action is shown in the options menu
    /**
     * May be replaced by the service's own instance when both describe the same playlist, after
     * which index and state changes made by the service show up in the list directly.
     */
    private Playlist playlist;
    private AudioCacheListener cacheListener;
    // Music controls
    private TextView totalTimeView, currentTimeView, titleView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;

    // RuntimePermissions
    private int pendingPermissionCode = -1;
    private int pendingPermissionItem = -1;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast so rapid taps replace the shown text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    // Track colors from toolbar/swatch for theming
    private int primaryColor = -536870913;   // Toolbar title color (light or dark)
    private int secondaryColor = -536870913;
    private int swatchColor;

    // Display rotation at creation
    private int lastRotation = -1;

    // Auto-play track index from the launching intent
    private int autoPlayTrackIndex = -1;

    // Runs whenever AudioService is connected to this activity.
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread once bindService completes; it stores the service, refreshes the
        // controls, reconciles the local and service playlists, and then performs any pending
        // auto-play.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Get a reference to the AudioService
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // Every later use in this callback checks audioService for null, which covers a binder
            // whose reference yields nothing.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Update the controls for the current service state
            updateMediaControls();

            // A service paused on our playlist should show a steady current time, so any blink
            // started earlier is stopped.
            if (audioService != null && isPlayingThisPlaylist()) {
                // Service is paused on this playlist
                if (audioService.getState() == PlayerState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.stop();
                    }
                }
            }

            // Both playlists are needed to reconcile; without the service or a local list there is
            // nothing to hand over or adopt.
            if (playlist != null && audioService != null) {
                Playlist servicePl = audioService.getPlaylist();

                // With a non-empty service playlist that is the same as ours, we adopt its
                // instance; with a null or empty one, ours is handed to the service; a different
                // non-empty playlist is left alone so another activity's playback is not replaced.
                if (servicePl != null && servicePl.size() != 0) {
                    if (playlist.isSameAs(servicePl)) {
                        // Service already has the same playlist - update our reference to the instance
                        // that AudioService has
                        playlist = servicePl;

                        // Disable auto-start
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        // Update the adapter with AudioService's playlist instance
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePl);
                        }
                    }
                } else {
                    // Service has an empty playlist, hand over ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // If we have an auto-play track index, play that track
                if (autoPlayTrackIndex >= 0) {
                    // Example: a launch with AutoPlayTrack 3 calls playTrack(3), then resets the
                    // index to -1 so a later reconnect does not restart the track.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                // Otherwise, if auto-play was requested, start from the beginning
                else if (autoPlayPending) {
                    // Only reached when no explicit index was given; the playlist starts from its
                    // first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy, so code
        // that checks audioService for null may still reach the old instance.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @SuppressWarnings("unused")
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Gives this activity direct access to the cache service, which the context menu cache
        // actions prefer over intents.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Get a reference to the AudioCacheService
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            // The save file is set before the activity-specific cache file is loaded and merged,
            // in that order.
            cacheService.setCurrentFile("audio_cache.dat"); // File where cache entries will be saved
            cacheService.loadAndMerge("Audio533188_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The cache listener is dropped together with the binding, since it belongs to that
            // connection.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    // Handler for flashing text
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time view between visible and invisible; tick timing is up
        // to BlinkTimer.
        @Override
        public final void run() {
            // Until the current-time view has been looked up, ticks do nothing and the flip-flop
            // flag is not toggled.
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

    // Handler for keeping seekbar time synchronized
    private Runnable progressUpdater = new Runnable() {
        // Polls the service position and re-posts itself one second later only while the service
        // is playing, so the chain ends by itself on pause or stop, and also once onStop clears
        // seekBar.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the time text then shows
                    // 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // postDelayed on the seek bar runs on the UI thread, so the next tick can
                    // update views directly.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent can be reached from this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array, so they can change without code changes.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533188_activity_title);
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Overrides the hook without calling super, so whatever the base activity does when the user
     * leaves is skipped here.
     */
    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty
    }

    /**
     * Order matters: super sets up preferences, title and layout before any findViewById below;
     * controls are wired, saved state is restored, the launching intent is read, and only then is
     * the playlist loaded or built, followed by the ad banner, display rotation and initial
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call superclass to load shared preferences, activity title and layout
        super.onCreate(savedInstanceState);

        // Register for local broadcast notifications
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533188_activity_title);

        // Reference layout elements
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

        // The stub is replaced by the music_controls layout; with NO_ID the inflated root keeps
        // the id from that layout, which onToolbarSwatchReady looks up later to color the
        // container.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);

            View inflatedView = controlStub.inflate();
            if (inflatedView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Save references to existing player control buttons, if any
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

        // Previous, next, shuffle and repeat buttons all route to onClick; any that a layout lacks
        // are skipped, so the controls layout may omit some.
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The RecyclerView is used without a null check, so the layout must contain R.id.recycler;
        // many methods below read its adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on adapter content, which lets RecyclerView skip
        // relayouts when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get theme so we can check for light or dark theme
        if (themeResId == -1) {
            // Resolved once per instance; later code, such as the share fallback, uses this cached
            // value.
            themeResId = AppUtils.getThemeResId(this);
        }

        // Whether track info was being shown or fetched before re-creation
        boolean gettingTrackInfo;

        // gettingTrackInfo ends up true if the info dialog was showing or an item's info was being
        // fetched when the old instance was destroyed, and false on a fresh start.
        if (savedInstanceState == null) {
            gettingTrackInfo = false;
        } else {
            // Restore instance data
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys read here must match those written in onSaveInstanceState, or the
            // values silently come back as defaults.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved item means a fetch was interrupted, so the playlist is reloaded right away
            // below, just as when the dialog was showing.
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to the top of the dialog's scroll view when no value was saved.
            trackInfoScrollPosition = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restoring the text also pushes it into the title view at once, so the old title
            // appears before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three restore the refresh-button and spinner state and whether the playlist
            // can be expanded.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent dataIntent = getIntent();

        // Auto-play track index from the launching intent
        if (dataIntent != null) {
            // -1 when the extra is absent, which leaves auto-play of a specific track off.
            autoPlayTrackIndex = dataIntent.getIntExtra("AutoPlayTrack", -1);
            dataIntent.getBooleanExtra("fromNotification", false); // extracted but not stored
        }

        // Cleared on every creation; only an explicit request sets up auto-play from the first
        // track.
        autoPlayPending = false;

        // Set or reset instance data only if we're not trying to re-create or re-attach
        if (!Audio533188_PlaylistManager.isLoadingOrExpanding(this)) {
            // We're not currently loading or expanding the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533188_track_types, R.array.Audio533188_track_files);

            // Expandable playlists are loaded through the manager service; the result arrives
            // later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            if (playlistExpandable) {
                // Load the playlist and indicate we can refresh its contents
                needRefreshAction = true;

                // If we were not previously showing track info, reload the playlist
                // if it is one day old, otherwise do it right away
                long expirationMillis = 24 * 60 * 60 * 1000; // Default: load playlist if one day old

                // Example: the default age is 24*60*60*1000 = 86,400,000 ms, so a saved playlist
                // up to one day old is reused; a showing or interrupted track info dialog sets it
                // to 0, which forces an immediate reload.
                if (showingTrackInfo || gettingTrackInfo) {
                    expirationMillis = 0;
                }

                loadPlaylist(expirationMillis);
            } else {
                // Create the playlist now
                PlaylistExpander expander = new PlaylistExpander(this);
                // The same id is used in expandPlaylist, so a playlist built here and one expanded
                // by the manager carry one identity.
                expander.id = "Audio533188/playlist_7";
                expander = expander.addTracks(this, R.array.Audio533188_track_files,
                        R.array.Audio533188_track_titles, R.array.Audio533188_track_descriptions, R.array.Audio533188_track_types);
                // The shuffle and repeat modes come from getShuffleMode and getRepeatMode, which
                // prefer the saved preferences.
                expander.origin = PlaylistOrigin.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName(); // Allows for multiple playlists on multiple activities
                // Built synchronously, so the list can be filled at once without waiting for a
                // broadcast.
                playlist = expander.build();
                // audioService is usually still null here, so any auto-play is deferred to
                // onServiceConnected.
                updatePlaylistView();
            }
        } else {
            // The playlist manager is still loading or expanding the playlist
            if (savedInstanceState == null) {
                // Only on a fresh start; after re-creation both values came from the saved bundle
                // instead.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio533188_track_types, R.array.Audio533188_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows progress immediately when a re-created activity finds an expand still running.
            if (Audio533188_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Set volume control stream so we can control our audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show an ad
        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into the content ad holder; onDelayedAdLoad repeats the same call later.
        AdManager.loadBanner(this, adHolder);

        // Capture initial display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // getDefaultDisplay may return null, in which case lastRotation stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply initial theme colors (will be updated when toolbar swatch is ready)
        applyThemeColors(-1);
    }

    /**
     * Applies theme colors to the music controls. With -1 the primary color is taken from
     * the toolbar theme, otherwise the given color is used.
     */
    private void applyThemeColors(int bgColor) {
        // -1 means "take the primary color from the toolbar theme"; any other value is used as
        // given. Because opaque white is also -1 as an int (0xFFFFFFFF), passing white is read as
        // that request too.
        if (bgColor == -1) {
            int toolbarTextColorResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            // When the toolbar theme attribute resolves to 0, primaryColor keeps its previous
            // value.
            if (toolbarTextColorResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTextColorResId));
            }
        } else {
            // onToolbarSwatchReady supplies this color when the toolbar controls color is known.
            primaryColor = bgColor;
        }

        // Secondary color is derived from the toolbar theme and the primary color
        secondaryColor = primaryColor;

        // Secondary starts equal to primary and is derived from it only when the toolbar theme
        // resolves; otherwise both colors are the same.
        int toolbarTextColorResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTextColorResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTextColorResId), primaryColor);
        }

        // Apply to play/pause buttons
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        // Play and pause share the primary tint; SRC_IN replaces the icon color while keeping its
        // shape.
        if (playButtonView != null) {
            playButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply toolbar title colors for track text and timers
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply secondary tint to shuffle/repeat
        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the secondary tint; updateShuffleIndicator and
        // updateRepeatIndicator switch to primary when a mode is active.
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply title color for track timer
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Called when the toolbar swatch is ready.
     * Records the new color and applies themed colors to all views.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int toolbarControlsColor) {
        // -1 means no swatch color, which leaves the controls background unchanged while the tints
        // are still reapplied.
        if (color != -1) {
            swatchColor = color;

            // Set the background color of the music controls
            LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(swatchColor);
            }
        }

        // A toolbarControlsColor of -1 falls back to the theme-derived primary color inside
        // applyThemeColors.
        applyThemeColors(toolbarControlsColor);
    }

    /**
     * Gets an analytics event name
     *
     * @return The name of the event for the current activity
     */
    private static String getEventName() {
        // Always returns "audio_event": "Audio" lower-cased, then "_event" appended.
        String activityName = "Audio";
        return activityName.toLowerCase() + "_event";
    }

    /**
     * Binds the audio service and registers the three receivers, each only if not already done,
     * then refreshes the controls; on the first start audioService is still null, so the controls
     * show the idle "no track" state until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on every start so a preference changed while stopped takes effect.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service if not bound or binding already
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so that another onStart before the connection callback does
            // not bind again.
            serviceBinding = true;
            // The START action and a player type of 0 go to the service; BIND_AUTO_CREATE creates
            // the service if it is not running.
            final Intent audioIntent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register the broadcast receiver if it hasn't been done already
        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this app process; the
            // five actions cover state, now-playing text, position, track change and errors.
            final IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            // The category is added to each filter, so broadcasts must match it as well as one of
            // the actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create and register the ringtone receiver if it hasn't been done already
        if (ringtoneReceiver == null) {
            // Ringtone results come from SetRingtoneService as RINGTONE_SET or ERROR.
            final IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create and register the playlistReceiver if it hasn't been done already
        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded or error, all handled
            // in PlaylistManagerReceiver.
            final IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.Audio533188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533188.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the media controls
        updateMediaControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists need refreshing when the activity comes back from stopped; an
        // EXPANDED status triggers another expand, SAVED reloads a list older than one day, and
        // other statuses do nothing.
        if (playlistExpandable) {
            // Expand or re-load the playlist depending on the playlist manager's status
            AdManager.refresh();
            // The status lets the activity choose between expanding and reloading without waiting
            // for a broadcast.
            PlaylistStatus status = Audio533188_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Refresh after one day
                loadPlaylist(24 * 60 * 60 * 1000);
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
        // Saving on every pause keeps the scroll position and current track even if the process is
        // killed later.
        saveListState();
        // Any retained-instance request only counts until the next pause.
        retainingConfiguration = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adHolder);
    }

    /**
     * Mirrors onStart: saves the playlist, cancels the cache sync, unbinds, unregisters the
     * receivers and forgets the views, so broadcasts that arrive while stopped no longer touch the
     * UI.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save the current playlist state if we can
        if (playlistExpandable) {
            // No save is requested while the manager reports a save or expand in flight.
            if (!Audio533188_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Release the cacheSyncTask
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background thread; the task checks isCancelled
            // between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            // Only a completed connection is unbound; serviceBinding is cleared with serviceBound
            // so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the broadcast receiver, if it exists
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone broadcast receiver, if it exists
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlistReceiver, if it exists
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forget about the controls
        titleView = null;
        // With seekBar null, progressUpdater stops re-posting itself, and updateMediaControls
        // looks both views up again on the next call.
        seekBar = null;
        // Collapses the refresh item and clears any pending spinner request.
        stopRefreshSpinner();
    }

    /**
     * Runs cleanup before super.onDestroy so the metadata task and blink timer cannot call back
     * into a destroyed activity.
     */
    @Override
    public void onDestroy() {
        // Do final cleanup
        if (trackInfoTask != null) {
            // A cancelled task is dropped so its listener's results are not applied.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        // Dropping the reference ends any further service calls from leftover callbacks.
        audioService = null;
        if (blinkHelper != null) {
            // Stops the blink runnable that would otherwise keep toggling currentTimeView.
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    /**
     * Marks that the activity is being re-created for a configuration change, then returns
     * whatever the superclass retains.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back; the item being fetched is stored only when
     * present, so its absence restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save instance data
        if (trackInfoItem != null) {
            // AudioItem is stored as a Parcelable, so it must be parcelable for the fetch to
            // survive re-creation.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read only while the dialog is showing; otherwise the value
        // restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollPosition = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollPosition);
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

    /**
     * All restoring happens in onCreate from the same bundle; this override adds nothing.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Uses PlaylistManager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        // The intent uses the application context and names the manager class directly, so it
        // reaches that service regardless of this activity's state.
        final Intent serviceIntent = new Intent("com.zenririo.aluthsongslk.Audio533188.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio533188_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio533188/playlist_7";
        expander.origin = PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName(); // Allows for multiple playlists on multiple activities
        // An empty playlist with the id, origin, modes and owner class is built and registered as
        // the manager's current playlist before the service starts, so the manager fills that
        // instance.
        Playlist currentPlaylist = expander.build();
        Audio533188_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        // The manager receives the resource ids of the four track arrays and reads the arrays
        // itself instead of receiving their contents.
        serviceIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533188_track_files);
        serviceIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533188_track_titles);
        serviceIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533188_track_descriptions);
        serviceIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533188_track_types);
        // The same file name is used by loadPlaylist and savePlaylist, so an expanded list saved
        // here is what later loads read.
        serviceIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533188_playlist.json");
        // Tell the playlist manager to save the playlist after it is expanded
        serviceIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop
        // the spinner started next.
        startService(serviceIntent);
        // If the menu is not created yet, the request is recorded and replayed in
        // onCreateOptionsMenu.
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list, scrolls to the saved position, and, once the service
     * is bound, performs any pending auto-play.
     */
    private void updatePlaylistView() {
        // Do nothing if the media list hasn't been created
        if (recyclerView == null) return;

        // Use the PlaylistAdapter to feed the list
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter; later calls only swap its playlist, keeping the
            // adapter and its listeners.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533188));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Assumes the adapter was created as a PlaylistAdapter by the branch above.
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to last position the user viewed in the playlist
        restoreListPosition();

        // Auto-play needs both a playlist and a bound service; without them, pending auto-play
        // waits for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        // Handle auto-play for a specific track
        if (autoPlayTrackIndex >= 0) {
            // Compared with the service's playlist, so a paused session of this same playlist is
            // not restarted.
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Auto-play happens only while the service is stopped, or is paused on a different
            // playlist, so nothing else that is playing gets interrupted. The index is consumed
            // either way.
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        }
        // Handle auto-play for new playlist (start from beginning)
        else {
            // With no index and no pending request, auto-play is off and the flag needs no reset.
            if (!autoPlayPending) {
                return;
            }

            // Same rule as above: start track 0 only if the service is stopped, or paused on some
            // other playlist.
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        }
        // Cleared whichever branch ran, so pending auto-play fires at most once.
        autoPlayPending = false;
    }

    /**
     * Row taps start that track; the index comes straight from the adapter.
     */
    @Override
    public final void onItemClick(int selectedIndex) {
        // Negative indices, such as RecyclerView's -1 for "no position", are ignored.
        if (selectedIndex < 0) return;

        playTrack(selectedIndex);
        getEventName(); // Analytics event
        getActivityTitleForAnalytics(); // Analytics activity title
    }

    /**
     * Marks the index as current first, so the list reflects the choice even if playback cannot
     * start, then hands the playlist to the service and starts the track through a service intent.
     */
    private void playTrack(int selectedIndex) {
        if (playlist != null) {
            // Sets the local current index even when the adapter or service is missing below.
            playlist.setCurrentIndex(selectedIndex);
        }

        // recyclerView must exist here; the adapter supplies the item to check that the index is
        // valid.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A null item, or no bound service, means nothing can be played, and the method returns
        // after only moving the index.
        AudioItem nextItem = adapter != null ? (AudioItem) adapter.getItem(selectedIndex) : null;

        if (nextItem == null || audioService == null) {
            return;
        }

        // Hand the playlist to the service
        audioService.setPlaylist(playlist);
        // A player type of 0 and no auto-play keep the service from resuming a previous position
        // on its own.
        audioService.playerType = 0;
        audioService.setAutoPlay(false);

        // The play action and class both come from the service instance, so the intent always
        // targets that service.
        final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // The track index travels as an extra, and the service reads it when handling the play
        // action.
        serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", selectedIndex);
        startService(serviceIntent);

        // Clearing the cached title view makes the next updateMediaControls refresh the title from
        // the service.
        titleView = null;

        // If the service is not bound yet, the same intent is used to bind, and the controls are
        // refreshed in onServiceConnected.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        updateMediaControls();
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from getPreferences,
     * which holds the activity's list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.zenririo.aluthsongslk.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and stores it;
     * a null or empty toastMessage shows nothing, which is how menu selections stay silent.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        // Set repeat mode on service
        if (audioService != null) {
            // Without a bound service, only the playlist and preferences change; the service picks
            // up the mode later from the playlist or preferences.
            audioService.setRepeatMode(repeatMode);
        }

        // Set repeat mode on playlist if it exists, even if playback is not occurring
        if (playlist != null) {
            // Set even while nothing plays, so the next playTrack hands over a playlist that
            // already has the mode.
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save repeat mode
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is stored before the next read by
                // getRepeatMode.
                editor.commit();
            }
        }

        // Only the button path passes a message; menu paths pass null.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the local and service playlists, reshuffling on SHUFFLE, then updates the
     * indicator and stores the choice; choosing SEQUENTIAL sets the mode but does not reorder
     * anything here.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        // Set shuffle mode on playlist if it exists, even if playback is not occuring
        if (playlist != null) {
            // The local playlist is shuffled first so the service list can be compared with the
            // new order.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set shuffle mode on the service's playlist if it exists
        Playlist serviceplaylist = null;
        // Without a bound service there is no second playlist to update.
        if (audioService != null) {
            serviceplaylist = audioService.getPlaylist();
        }

        // The service's playlist gets the same mode even when it differs from ours.
        if (serviceplaylist != null) {
            serviceplaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is shuffled only when its order differs from ours, or
                    // when we have no playlist.
                    if (serviceplaylist.hasSameOrder(playlist)) {
                        // Same order, don't shuffle again
                    } else {
                        // Reshuffles only when its order differs from ours, which covers the case
                        // where both fields refer to one instance shuffled just above.
                        serviceplaylist.shuffle();
                    }
                } else {
                    // With no local playlist there is nothing to compare, so the service list is
                    // shuffled directly.
                    serviceplaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save shuffle mode
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // Stored under PLAYLIST_MODE as the enum name, which loadSavedShuffleMode turns
                // back with valueOf.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Because loadSavedRepeatMode defaults to OFF when nothing is stored, the playlist, service
     * and OFF fallbacks apply only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        // Use the following order of preference to initialize repeatMode:
        // 1. Saved repeat mode
        // 2. Playlist's repeat mode
        // 3. Player's repeat mode
        // 4. Default is repeat off
        RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same preference order as getRepeatMode; the saved lookup defaults to SEQUENTIAL, so the
     * fallbacks apply only without a preferences object.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadSavedShuffleMode();

        // Use the following order of preference to initialize shuffleMode:
        // 1. Saved shuffle mode
        // 2. Playlist's shuffle mode
        // 3. Player's shuffle mode
        // 4. Default is sequential
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Returns null only when no preferences object is returned; otherwise the stored name or OFF.
     */
    private RepeatMode loadSavedRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name, so
            // renaming a RepeatMode constant makes earlier saved values fail to load.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Same rule as loadSavedRepeatMode: the stored enum name, SEQUENTIAL when absent, or null
     * without preferences.
     */
    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            // A stored name that no longer matches a ShuffleMode constant makes valueOf throw.
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListState, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        // Restore previous list index
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // getPreferences is private to this activity, so other activities keep their own list
            // positions.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                // scrollToPosition brings the row into view without animation.
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its player state and current
     * track, all in one commit.
     */
    private void saveListState() {
        // Save the list index and player state in preferences
        if (layoutManager != null) {
            // Returns -1 when no row is completely visible, for example with an empty list or a
            // single row taller than the screen.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Example: -1 from an empty list is stored as 0, so restoring scrolls to the top.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor;
                editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The player state is stored by enum name, and the current track as the
                        // playlist's current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit blocks until written; saveListState runs on pause and refresh, so the
                    // values are on disk before the next restore.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the menu, then keeps or removes the share and refresh items based on the flags, and
     * passes the rest to the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is allowed, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed from the menu entirely.
        if (shareActionAllowed) {
            MenuItem item;
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Not sharing button, so don't show it
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; its reference lets the spinner
        // methods expand and collapse it.
        if (needRefreshAction) {
            // Save a reference to the refresh item so we can show/hide progress indicator
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays a spinner request that arrived before the menu existed.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            // Clearing the reference keeps the spinner methods from touching a removed item.
            refreshMenuItem = null;
            // Can't refresh the playlist, so don't show a refresh button
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant also receives the inflater and a flag, and its result decides
        // whether the menu is shown.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time the menu opens, so the checked radio items always match the current shuffle
     * and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int resId = R.id.shuffle_mode_off;
                ShuffleMode shuffleMode = getShuffleMode();

                // Anything other than SEQUENTIAL is shown as "shuffle on".
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                } else {
                    resId = R.id.shuffle_mode_on;
                }

                MenuItem radioItem;
                radioItem = submenu.findItem(resId);

                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int resId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();

                // OFF and any unlisted mode keep the default "repeat off" item checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default: break;
                }

                MenuItem radioItem;
                radioItem = submenu.findItem(resId);

                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that leave result false are passed to the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // The shuffle items below leave result false, so after changing the mode they also reach
        // the superclass handler.
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // This item always shows the "no current track" message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        case R.id.stop:
            // Stopping goes through a service intent; without a bound service nothing is sent.
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            result = true;
            break;
        // Share text is chosen in this order: the service's now-playing text plus a shareable URI,
        // else the current playlist item's text, else the app name.
        case R.id.share: {
            String nowPlayingText = "";
            Intent shareTextIntent; String shareText;
            // The service is preferred because its now-playing text can carry runtime information.
            if (audioService != null && audioService.hasTrack()) {
                // Build a shareText based on the runtime title information from the service
                String title = audioService.getNowPlayingText();
                // The "no track" placeholder is excluded so it is never shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }
                // Append stream URI
                AudioItem currentItem = audioService.getCurrentItem();
                // The URI is appended only for items with a shareable URL, as in
                // buildNowPlayingText.
                if (currentItem != null && currentItem.hasShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " "; // Add space before URI
                    }
                    // Example: now-playing "Song" with a shareable URI gives the listening_to text
                    // for "Song", a space, then the URI.
                    nowPlayingText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // If no track is currently playing, use the current playlist item instead
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            // If there is no currently playing or current item, use the app title
            if (nowPlayingText.length() == 0) {
                // Used only when nothing above produced text.
                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeResId));
            } else {
                shareText = nowPlayingText;
            }
            shareTextIntent = new Intent(Intent.ACTION_SEND);
            shareTextIntent.setType("text/plain"); // Type (MIME type) must be set
            shareTextIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareTextIntent);
            result = true;
            break;
        }
        // The scroll position is saved first so the list returns to it after the expanded playlist
        // is shown.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventName(); // Analytics event
            getActivityTitleForAnalytics(); // Analytics activity title
            result = true;
            break;
        // Shuffle items pass a null message, so no toast is shown.
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        // Repeat items act only with a playlist; without one result stays false and the superclass
        // handles the item.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }

            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }

            break;
        case R.id.repeat_mode_all:
            if (playlist != null)  {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }

            break;
        }

        // Unhandled items fall through to the superclass.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * True only when the service is bound and holds the same playlist as this activity; most
     * control updates check it so another activity's playback is not shown or controlled here.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
        return playing;
    }

    /**
     * The group id of each added item encodes the action (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 track info) and the item id carries the row index, which onContextItemSelected
     * reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int listId) {
        // With no playlist or an invalid index, no items are added.
        if (playlist == null || !playlist.isValidIndex(listId)) {
            // Do nothing if there is no playlist or an invalid list ID
        } else {
            AudioItem item = playlist.getItem(listId);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists.
                menu.add(6, listId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Determine whether to show ringtone option
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(1, listId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            // Determine whether to show notification sound option
            if (notificationAllowed) {
                // Notification and alarm sounds need no phone, so they depend only on their flags.
                menu.add(2, listId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            // Determine whether to show alarm sound option
            if (alarmAllowed) {
                menu.add(3, listId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            // Determine whether to show share option
            if (shareAllowed) {
                menu.add(4, listId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id chooses the action and the item id is the playlist index; handled groups return
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listId = item.getItemId();

        // -1 carries no list index, so the superclass handles it.
        if (listId == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 download or cancel, 14
        // and 15 play, 16 to 18 pause, stop or reset progress, and 19 deletes the cached file.
        switch (item.getGroupId()) {
        case 1:
            if (ringtoneAllowed) {
                // Write-settings access is checked first; requestWriteSettingsPermission opens the
                // system screen, and onActivityResult continues into setSoundWithPermission once
                // it is granted.
                if (canWriteSettings()) {
                    setSoundWithPermission(1, listId);
                } else {
                    requestWriteSettingsPermission(1, listId);
                }
            }
            break;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setSoundWithPermission(2, listId);
                } else {
                    requestWriteSettingsPermission(2, listId);
                }
            }
            break;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setSoundWithPermission(3, listId);
                } else {
                    requestWriteSettingsPermission(3, listId);
                }
            }
            break;
        case 4:
            if (shareAllowed) {
                // Stays null when the item or playlist is missing, so a toast appears and nothing
                // is started.
                Intent shareTextIntent = null;

                if (playlist != null) {
                    // Build a shareText based on AudioItem information from the Playlist
                    AudioItem nextItem = playlist.getItem(listId);

                    // Share text for a row comes from buildNowPlayingText for that item, not from
                    // what is currently playing.
                    if (nextItem != null) {
                        String nowPlayingText = buildNowPlayingText(nextItem);
                        String shareText = nowPlayingText;

                        // If there is no text for the item, use the app title
                        if (shareText.length() == 0) {
                            // Falls back to the app name only if the built text is empty.
                            shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeResId));
                        }

                        shareTextIntent = new Intent(Intent.ACTION_SEND);
                        shareTextIntent.setType("text/plain"); // Type (MIME type) must be set
                        shareTextIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareTextIntent != null) {
                    startActivity(shareTextIntent);
                }
            }
            break;
        // Sets the item and shows the progress dialog; onPrepareDialog for dialog 3 then starts
        // the metadata fetch.
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(listId);
                if (audioItem != null) {
                    // trackInfoItem is what onPrepareDialog reads, so it must be set before
                    // showDialog.
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }

            break;
        // Downloads a remote, non-live track and starts it once downloaded: a PendingIntent for
        // the service's PLAY action, carrying the index, playlist id and a playlist-load
        // PendingIntent, is given to the cache service.
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(listId);

                // Local files and live streams cannot be downloaded, so they are skipped.
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    PendingIntent playServiceIntent;
                    Intent serviceIntent;
                    // Each PendingIntent gets its own request code; PendingIntents that differ
                    // only in extras would otherwise be matched as one, and the second would reuse
                    // the first one's extras.
                    int unique = RequestCodes.next();
                    Playlist pl = playlist;
                    String title = audioItem.title;
                    serviceIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, this, AudioService.class);
                    serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", listId);
                    serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);

                    if (pl != null) {
                        serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", pl.id);
                    }

                    // The manager's action prefix goes along with the play intent.
                    serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Audio533188_PlaylistManager.getActionPrefix());

                    // Provide title in case the track download fails
                    if (title != null && !title.isEmpty()) {
                        // The title is added only when non-empty.
                        serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
                    }

                    // Intent for the service to load the playlist through the PlaylistManager
                    Intent managerLoadIntent = Audio533188_PlaylistManager.createLoadIntent(this, "Audio533188_playlist.json");
                    // Lets the audio service load this playlist through the manager, since it may
                    // need the playlist when it starts later.
                    PendingIntent managerLoadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), managerLoadIntent, 0);
                    serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", managerLoadPendingIntent);
                    // Flags 0 means an existing matching PendingIntent is reused as is; distinct
                    // request codes keep this one separate.
                    playServiceIntent = PendingIntent.getService(this, unique, serviceIntent, 0);

                    // getService can return null, in which case an error toast is shown.
                    if (playServiceIntent != null) {
                        if (cacheService != null) {
                            // A bound cache service starts the download directly with the
                            // PendingIntent as the follow-up.
                            cacheService.startDownload(audioItem.uri, false, true, playServiceIntent);
                        } else {
                            Intent cacheIntent;
                            // Without a bound cache service, the same request goes through an
                            // explicit DOWNLOAD intent with AUTOPLAY true and the PendingIntent.
                            cacheIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", playServiceIntent);
                            startService(cacheIntent);
                        }

                        getEventName(); // Analytics event
                        getActivityTitleForAnalytics(); // Analytics activity title
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }

            break;
        // Queues a download without auto-play, for remote non-live items only.
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(listId);

                // Same filter as group 11: local files and live streams are not downloaded.
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    // Put in queue and download after other items
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri, false);
                    } else {
                        Intent cacheIntent;
                        cacheIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }

            break;
        case 13:
            // Cancelling needs the bound cache service; without it the selection does nothing.
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(listId);

                if (audioItem != null) {
                    // Cancel download for this item specifically
                    cacheService.cancelDownload(audioItem.uri);
                }
            }

            break;
        // Groups 14 and 15 both just start the selected track.
        case 14:
            playTrack(listId);
            getEventName(); // Analytics event
            getActivityTitleForAnalytics(); // Analytics activity title
            break;
        case 15:
            playTrack(listId);
            getEventName(); // Analytics event
            getActivityTitleForAnalytics(); // Analytics activity title
            break;
        // Pauses only when the service's current track is this row in this playlist, so other rows
        // or playlists are not affected.
        case 16:
            if (audioService != null && playlist != null) {
                // Both the playlist identity and the current index must match.
                boolean playingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listId);
                if (playingThisTrack) {
                    audioService.playerType = 0; // Don't continue at current position
                    audioService.setAutoPlay(false); // Don't continue playing upon reconnection
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }

            break;
        // Stops on the same condition as pause: this row must be the service's current track.
        case 17:
            if (audioService != null && playlist != null) {
                boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listId);
                if (currentTrack) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }

            break;
        // Resets the saved progress of a row to zero; the current track also seeks to the start,
        // while other rows are reset only through the cache service.
        case 18:
            boolean progressChanged = false;
            if (audioService != null && playlist != null) {
                boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listId);
                if (currentTrack) {
                    // Reset current track to zero position and update cache service
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    // Moves the playing track back to its beginning before its stored progress is
                    // cleared.
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(listId), 0);
                    }
                    progressChanged = true;
                } else if (cacheService != null) {
                    // Reset progress of item not currently playing in the cache service
                    cacheService.setProgress(playlist.getUri(listId), 0);
                    progressChanged = true;
                }

                // The list is redrawn only if some progress was actually changed.
                if (progressChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            break;
        // Deletes the cached file for the row, directly through a bound cache service or else with
        // a DELETE intent.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(listId);
                // Delete file for this item specifically
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteFile(audioItem.uri);
                    } else {
                        Intent cacheIntent;
                        cacheIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    }
                }

            }

            break;
        // Unknown groups go to the superclass, which decides the return value.
        default:
            return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed, even when its action did nothing.
        return true;
    }

    /**
     * Needs write-settings access already; checks external storage write permission and either
     * sets the sound at once or asks for permission, with soundToSet also used as the request code
     * so onRequestPermissionsResult can map it back.
     */
    private void setSoundWithPermission(int soundToSet, int listId) {
        // Records the pending sound and row for the permission callbacks.
        pendingPermissionCode = soundToSet;
        pendingPermissionItem = listId;

        // Check if the necessary permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted, ask the user to grant
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When Android says a rationale should be shown, a dialog explains first and asks
            // again only on OK.
            if (shouldShowRationale) {
                // Explain the permission is required, then request again
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingPermissionCode as the request code, which
                                        // holds soundToSet at this point.
                                        ActivityCompat.requestPermissions(Audio533188.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, drops the pending request.
                                        pendingPermissionCode = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionCode = -1;
                                pendingPermissionItem = -1;
                            }
                        });
                return;
            }

            // Permission not granted and a rationale is not appropriate to show
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundToSet);
            // Returns without clearing the pending values; onRequestPermissionsResult uses and
            // then clears them.
            return;
        }

        // Permission is granted
        switch (soundToSet) {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
            // nothing.
            case 1:
                setRingtone(listId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(listId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(listId, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The request is complete, so the pending values go back to -1.
        pendingPermissionCode = -1;
        pendingPermissionItem = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the button id; the cancel listener
     * covers back presses and taps outside.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission; with the first result granted, the
     * sound is set for the recorded row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Example: code 2 granted calls setRingtone(pendingPermissionItem, TYPE_NOTIFICATION); a
        // denied or empty result sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, continue with the operation
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, continue with the operation
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, continue with the operation
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
        }

        // Cleared for every request code, granted or not.
        pendingPermissionCode = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Records the pending request and asks the user to allow settings changes; OK opens the system
     * screen for this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int requestCode, int listItem) {
        pendingPermissionCode = requestCode;
        pendingPermissionItem = listItem;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent;
                                // ACTION_MANAGE_WRITE_SETTINGS with a package URI opens this app's
                                // own write-settings page.
                                settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Before Android M there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * True while the track info dialog is shown; OK or cancel clears it, and it is saved so a
     * re-created activity shows the dialog again.
     */
    boolean showingTrackInfo;

    /**
     * Builds the track info text from the item and an optional metadata result, then shows the
     * info dialog; all view work is posted to mainHandler so it runs on the UI thread whichever
     * thread calls this.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult downloadResult) {
        // Clearing these first means a state save after this point no longer records a fetch in
        // progress.
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog appears.
                    removeDialog(3);

                    // A null or empty result leaves only the item's own title and no stream
                    // statistics.
                    if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // Full metadata lookup result
                        if (downloadResult.getSongTitle().length() > 0) {
                            // Build title, which is item title plus source description
                            trackInfoTitle = item.title + newLine + newLine + downloadResult.getSongTitle();
                        } else {
                            // No description to add to title, so use item title
                            trackInfoTitle = item.title;
                        }

                        // Build text to hold shoutcast metadata
                        trackInfoShoutcast = getString(
                                downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Each statistic goes on its own line, in the order status, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, downloadResult.peakListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, downloadResult.maxListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    } else {
                        // Just the title from the audio item
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Clear other track info items for now
                    trackInfoArtist = "";
                    // Artist, album and year are blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the metadata result.
                    trackInfoDescription = item.description;
                    // Reset the saved scroll position for the scroll view in the dialog
                    trackInfoScrollPosition = 0;
                    // Set flag to indicate we are showing track info, then try to show it
                    showingTrackInfo = true;
                    // The dialog is shown after all fields are set, since onPrepareDialog copies
                    // them into the views.
                    showDialog(2);
                    isNewHtmlSource(item.uri);
                }
            });
        }
    }

    // Whether the URI differs from the last bad HTML source
    private boolean isNewHtmlSource(String currentUri) {
        // False for a null URI, and also when the URI equals the last bad HTML source; otherwise
        // true.
        boolean newSource = false;
        // Example: lastBadHtml null and a URI present gives true; the same URI as lastBadHtml
        // gives false.
        if (currentUri != null)
            newSource = !currentUri.equals(lastBadHtml);
        return newSource;
    }

    /**
     * Managed dialogs (deprecated API): id 2 is the track info dialog and id 3 the progress dialog
     * shown while info is fetched; the activity re-creates them after a configuration change,
     * which is why the state is saved separately.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track info dialog
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // find its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                // Both closing paths clear the flag so the dialog is not shown
                                // again after re-creation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // Progress dialog
                // Indeterminate, as the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and forgets the item, so no results appear
                        // after the user backs out.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            // Removing the dialog drops the managed instance, so the next fetch
                            // shows a new one.
                            trackInfoItem = null;
                            // Remove the dialog after it has been canceled
                            Audio533188.this.removeDialog(3);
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

    /**
     * Runs every time a managed dialog is shown: for id 2 it fills and shows or hides the info
     * sections, and for id 3 it starts the right metadata fetch for trackInfoItem.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The views are filled only while showingTrackInfo is set and the custom view exists.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Get views in the custom view we'll be using in the dialog
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                // An empty title shows the "no title" string instead of a blank line.
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Hide or show the artist
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // Each section's heading, divider line and text are shown or hidden together,
                    // based on whether its text is non-empty.
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                // Hide or show the album
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                // Hide or show the year
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                // Hide or show shoutcast stream info
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                // Hide or show the description
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the scroll view in the dialog
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Scroll position is restored only when a description is shown, since only
                        // then does the view have content to scroll.
                        if (scroll != null) {
                            // Posted so it runs after layout, when the scroll view knows its
                            // content height; scrolling before layout would not reach the saved
                            // offset.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollPosition);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Copied into a final local so the posted runnables can use it after trackInfoItem is
            // cleared.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // Live streams use the stream info task; other items use an asset or an HTTP
                // metadata task.
                if (item.type.isLiveStream()) {
                    // A stream whose URI matches the last bad source skips the network lookup and
                    // shows title-only info at once.
                    if (!isNewHtmlSource(item.uri)) {
                        // Returns early so no task is created.
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }
                    // Kept set while the task runs, so the fetch survives re-creation through
                    // saved state.
                    trackInfoItem = item;
                    StreamInfoTask.LoadListener listener;
                    listener = new TrackInfoResultListener(this, item);
                    StreamInfoTask streamInfoTask;
                    streamInfoTask = new StreamInfoTask(listener);
                    trackInfoTask = streamInfoTask;
                    // The stream URI is the task's only argument; results reach
                    // TrackInfoResultListener.
                    streamInfoTask.execute(item.uri);
                } else {
                    // For non-stream items, both asset and HTTP paths report to the same
                    // TrackInfoLoadedCallback.
                    trackInfoItem = item;
                    TrackInfoCallback listener;
                    listener = new TrackInfoLoadedCallback(this, item);
                    // Assets are read from the APK through a file descriptor instead of a URL.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask;
                        assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        AssetFileDescriptor assetDescriptor;
                        try {
                            String fileName = item.uri;

                            // Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; a null
                            // or empty folder opens the URI as is.
                            String assetPath = playlist.folder;
                            if (assetPath != null && !"".equals(assetPath)) {
                                // The file is in a subfolder, so add it to the path
                                fileName = assetPath + "/" + fileName;
                            }

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which the catch turns into title-only info.
                            assetDescriptor = getAssets().openFd(fileName);
                            assetInfoTask.execute(assetDescriptor);
                        } catch (IOException e) {
                            // On failure the task and item are cleared, then the progress dialog
                            // is replaced with title-only info on the UI thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }

                        }
                    } else {
                        // Remote non-stream items have their metadata read over HTTP from the item
                        // URI.
                        HttpMetadataTask httpMetadataTask;
                        httpMetadataTask = new HttpMetadataTask(listener);
                        trackInfoTask = httpMetadataTask;
                        httpMetadataTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, for example after re-creation once the fetch state was
                // cleared, the progress dialog is just removed.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Request code 50 returns from the write-settings screen; if access is now allowed and a
     * request is pending, setSoundWithPermission continues with the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: // Write settings request
                if (canWriteSettings()) {
                    // Both pending values must be set, as a cancelled dialog leaves them at -1.
                    if (pendingPermissionCode != -1 &&
                            pendingPermissionItem != -1) {
                        // Permission was granted, so continue with operation
                        setSoundWithPermission(pendingPermissionCode, pendingPermissionItem);
                    }
                } else {
                    // User did not allow writing settings, so abort
                    pendingPermissionCode = -1;
                    // Denial drops the pending request, so a later grant does not set a sound
                    // unexpectedly.
                    pendingPermissionItem = -1;
                }
                break;
            default:
                break;
        }
        // super is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Return true if this device supports making phone calls.
     *
     * @return Whether the device supports making phone calls.
     */
    private boolean isPhoneDevice() {
        // Defaults to true, so a missing TelephonyManager counts as a phone.
        boolean phoneDevice = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            // PHONE_TYPE_NONE marks devices without telephony, such as Wi-Fi-only tablets.
            phoneDevice = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return phoneDevice;
    }

    /**
     * Sets the selected playlist item as ringtone, notification or alarm sound.
     *
     * @param selectedIndex The position inside the playlist of the item to set.
     * @param ringtoneType  The RingtoneManager type of sound to set.
     */
    private void setRingtone(int selectedIndex, int ringtoneType) {
        // Checks run in order: external storage, playlist, valid index, not a live stream, then a
        // phone for ringtones; each failure shows a toast naming the sound type and stops.
        if (!isExternalStorageMounted()) {
            // Warn the user if they do not have external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else {
                // An invalid index yields null, which the next check reports as "could not get
                // selected item".
                AudioItem audioItem = (playlist.isValidIndex(selectedIndex)) ? playlist.getItem(selectedIndex) : null;

                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    // Live streams have no fixed file to use as a sound.
                    if (audioItem.type.isLiveStream()) {
                        // Do not attempt to set a live stream
                        String error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                boolean okToContinue = true;

                // Only ringtones need a phone; notification and alarm sounds are allowed anywhere.
                if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    okToContinue = false;
                }

                if (okToContinue) {
                    // The item, the playlist folder and the RingtoneManager type go to
                    // SetRingtoneService, which does the work and reports through RINGTONE_SET or
                    // ERROR broadcasts.
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                }
            }
        }
    }

    /**
     * Returns the display name for a type of ringtone.
     *
     * @return The name for the specified type of ringtone.
     * @throws IllegalArgumentException If the ringtoneType does not have a corresponding name.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types have names; callers here pass only those.
        String returnValue = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                returnValue = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                returnValue = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                returnValue = getString(R.string.ringtone);
                break;
            default:
                // Any other type throws, which keeps a bad type from producing a message with an
                // empty name.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return returnValue;
    }

    private static boolean isExternalStorageMounted() {
        boolean isMounted;

        // Only MEDIA_MOUNTED counts; read-only storage reports a different state and is treated as
        // unavailable.
        isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        return isMounted;
    }

    /**
     * Builds the "listening to" text from the item's title, album, artist and year
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Returns the listening_to string filled with the item text, so a null item or one with no
        // title and no URI still gives that string with empty text.
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            // The title comes first; without one, the URI alone is used and no metadata is added.
            if (title != null && title.length() > 0) {
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Build more detailed title based on track metadata
                if (hasAlbum || hasArtist || hasYear) {
                    // Example: album "Live", artist "Band", no year gives "Song (Live, Band)";
                    // artist only gives "Song (Band)"; year only gives "Song (Y)".
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                // Append stream URI
                if (audioItem.hasShareableUrl()) {
                    // The URI is added only when the item has a shareable URL, with a space before
                    // it.
                    if (title.length() > 0) {
                        title += " "; // Add space before URI
                    }
                    title += audioItem.uri;
                }
                nowPlayingText = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // If there is no title, use the URI
                nowPlayingText = audioItem.uri;
            }
        }

        // Every return path goes through the listening_to format, so callers get the wrapped text.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Handles the control buttons: play, pause and stop go to the service; previous and next go to
     * the service only when it plays this playlist, otherwise they move the local index; shuffle
     * toggles and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands over the playlist first so the service plays this list and not
                // whichever one it held before.
                if (audioService != null) {
                    // Explicitly set playlist before playing
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the playlist's current index, or 0 when there is no playlist.
                    serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName(); // Analytics event
                    getActivityTitleForAnalytics(); // Analytics activity title
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // The service changes tracks only when it plays this playlist; otherwise the local
                // index moves and the list redraws.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Moves only the local index; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same rule as previous; a manual advance is marked with AdvanceReason.MANUAL.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // The reason is passed so the playlist can tell a user step from an automatic
                    // one.
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    String toastMessage = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(ShuffleMode.SHUFFLE, toastMessage);
                } else {
                    String toastMessage = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(ShuffleMode.SEQUENTIAL, toastMessage);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        String toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK, toastMessage);
                        break;
                    }
                    case ONE_TRACK: {
                        String toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, toastMessage);
                        break;
                    }
                    case ALL_TRACKS: {
                        String toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, toastMessage);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress; without the item, it records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // The request has been carried out, so it must not be replayed.
            startProgressWhenReady = false;
        } else {
            // We got a start request before the options menu was created, so mark the progress for when it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view when the item exists and always clears any pending
     * request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even without a menu item, so a later menu creation does not start the spinner.
        startProgressWhenReady = false;
    }

    // Updates the seekbar, times, title and play/pause buttons from the service state
    private void updateMediaControls() {
        // Looked up on every call, since onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only the service's state for this playlist drives the controls; any other state
            // shows the idle layout below.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The bar's maximum is the track duration, so its progress values are
                    // positions in the same units the service reports.
                    seekBar.setMax(duration);
                    // The title is refreshed from the service when no view is cached, no status is
                    // stored, or the status is the "no track" placeholder, so newer text such as
                    // an error is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 means no position; the bar and time reset to zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-per-second poll only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is attached anew on each call with the connected service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by the poll or by broadcasts reports
                        // fromUser false and does not seek again.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // The time text follows the drag even if the service is not
                                // playing this playlist.
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Play or pause is shown based on whether the service is currently playing.
                boolean playing = audioService.isPlaying();
                setPlayPauseVisibility(playing);
            } else {
                // Idle layout: disabled bar, zero times, the "no track" title and a blinking time.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // The list redraws so no row still appears active.
                startBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Uses PlaylistManager to load the playlist.
     *
     * @param maxAgeMilliseconds Maximum age of the saved playlist
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The manager broadcasts PLAYLIST_LOADED with the list, or PLAYLIST_NOT_LOADED, which
        // makes the receiver expand the playlist.
        final Intent serviceIntent = new Intent("com.zenririo.aluthsongslk.Audio533188.PlaylistManager.action.LOAD", null, this, Audio533188_PlaylistManager.class);
        serviceIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533188_playlist.json");
        // Example: 86,400,000 reuses a save up to one day old; onCreate passes 0 to force an
        // immediate reload.
        serviceIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        // startService returns at once; the load runs in the manager service.
        startService(serviceIntent);
    }

    /**
     * Uses PlaylistManager to save the playlist's current state.
     */
    private void savePlaylist() {
        // Saves to the same file that loadPlaylist and expandPlaylist use.
        final Intent serviceIntent = new Intent("com.zenririo.aluthsongslk.Audio533188.PlaylistManager.action.SAVE", null, this, Audio533188_PlaylistManager.class);
        serviceIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533188_playlist.json");
        // The manager saves its current playlist, so it is set before the service starts.
        Audio533188_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Hands the given playlist to the service, carrying over the current track and player state
     * when the service is playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service; when the service holds a different but matching
        // instance, the current track and player state carry over first so playback position is
        // kept.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service playlist equals the old local one, no index needs carrying
                // over; only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // If the service plays an unrelated playlist, it is left alone and nothing is
                    // handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's own current index.
                    int index = servicePlaylist.getCurrentIndex();
                    // If that index is -1 or no longer points at the playing item, the playing
                    // item is searched for in the new list instead.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the playing item was at index 4 but sits at 6 in the
                            // reloaded list, so index becomes 6; if not found by identity, its URI
                            // is tried.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index still -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so the new instance reports the service's playing, paused or stopped
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached both after the carry-over and when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Exactly one of the two buttons is visible; pause only when playing and the service holds
     * this playlist.
     */
    private void setPlayPauseVisibility(boolean playing) {
        boolean showPause = false;
        // Playback of another playlist still shows the play button here.
        if (playing && isPlayingThisPlaylist()) {
            showPause = true;
        }

        // Looked up lazily, since onCreate may not have found the buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * SHUFFLE keeps the current icon with the primary tint to look active; SEQUENTIAL and other
     * modes reset the icon and use the secondary tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)  findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Changing the colors later means both indicator methods need calling again, which the
            // playlist receiver and connection callback do.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * primary; OFF and other modes use the plain icon with the secondary tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)  findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Shows the message in a single reused Toast instance
     */
    private void showToast(String message) {
        // Null and empty messages are ignored.
        if (message != null) {
            if (message.length() > 0) {
                // Created once with empty text and reused for all later messages.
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

    /**
     * Looks the view up once and keeps it; a missing view leaves the time unshown.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * currentTimeView is also the view that the blink timer toggles, so it must be found before
     * startBlink does anything.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so it is saved and restored with
        // instance state.
        this.statusText = title;
        // Set the track title unconditionally
        if (titleView == null) {
            // A null cached view, such as after playTrack or onStop, is looked up again here.
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts blinking only when the current-time view exists, and makes it visible at once so the
     * cycle begins from a shown state.
     */
    private void startBlink() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.start();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service plays this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action chooses between state, position, now-playing text, track change and error
            // handling.
            final String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so another activity's playback does
            // not alter these controls.
            if (isPlayingThisPlaylist() == false) {
                // Playlist doesn't match, so do nothing
                return;
            }

            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                // The state travels as an enum name string.
                final String stateString = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown name, so the service must always send a
                // valid PlayerState name.
                PlayerState state = PlayerState.valueOf(stateString);

                switch (state) {
                // Preparing shows the title, the pause button and a blinking 0:00 while the track
                // loads.
                case Preparing: {
                    if (audioService != null) {
                        // Set the text
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    setPlayPauseVisibility(true);
                    startBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    break;
                }
                // Playing refreshes all controls, which also starts the position poll.
                case Playing:
                    updateMediaControls();
                    setPlayPauseVisibility(true);

                    startBlink();
                    break;
                // Paused shows play and stops blinking, so the time stays visible.
                case Paused:
                    // Re-enable the play button
                    setPlayPauseVisibility(false);
                    if (blinkHelper != null) {
                        blinkHelper.stop();
                    }

                    break;
                // Stopped resets the bar and time to zero, shows play and blinks.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    setPlayPauseVisibility(false);
                    startBlink();

                    // A real title is cleared to empty, while the "no track" placeholder is kept.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;
                default:
                    break;
                }

                // Every state change redraws the list so row indicators follow the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                // Receive position update
                if (seekBar != null) {
                    // Set seekbar thumb and time
                    final int position = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    // The position extra defaults to 0 when absent.
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set the track title text unless we're stopped, which has its own title
                final String title = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");
                // An empty title shows "no track"; while stopped, any title other than the
                // placeholder is shown as empty, matching the Stopped case above.
                String text;

                if (title == null || title.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    text = title;
                    if (audioService != null) {
                        if (audioService.getState() == PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                // setTrackTitle also stores the text as statusText.
                setTrackTitle(text);
            } else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                final String error = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the local one and is
     * synced with the service, a failed load starts an expand, and an expand error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded list is applied, synced with the service, written back with the current
            // modes, and the controls are refreshed.
            if ("com.zenririo.aluthsongslk.Audio533188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it has none or already has ours
                boolean handOverPlaylist = true;

                // Decided before the local playlist is replaced below, so it compares the
                // service's list with the old local one.
                if (audioService == null) {
                    handOverPlaylist = false;
                } else {
                    Playlist serviceplaylist = audioService.getPlaylist();

                    if (serviceplaylist != null && !serviceplaylist.isSameAs(playlist)) {
                        handOverPlaylist = false;
                    }
                }

                // Get the loaded playlist and update the adapter
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager holds the loaded instance; a null one leaves everything unchanged.
                Playlist playlistManagerPlaylist = Audio533188_PlaylistManager.getCurrentPlaylist();

                if (playlistManagerPlaylist != null) {
                    // Repeat and shuffle come from preferences, not from the saved file.
                    playlist = playlistManagerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the view update so the current index it
                    // carries over shows in the list.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved right after loading, so the stored copy carries the current modes.
                    savePlaylist();
                    // Hands over only when the service had no playlist or one the same as the old
                    // local list.
                    if (handOverPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateMediaControls();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == PlayerState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.stop();
                            }
                        }
                    }
                }
            } else if ("com.zenririo.aluthsongslk.Audio533188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not loaded from disk, so expand it
                expandPlaylist();
            } else if ("com.zenririo.aluthsongslk.Audio533188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the new playlist to the service only if it has none or already has ours
                boolean handOverPlaylist = true;

                // Same hand-over rule as for a loaded playlist.
                if (audioService == null) {
                    handOverPlaylist = false;
                } else {
                    Playlist svcPlaylist = audioService.getPlaylist();

                    if (svcPlaylist != null && !svcPlaylist.isSameAs(playlist)) {
                        handOverPlaylist = false;
                    }
                }

                // Load the expanded playlist from the PlaylistManager into our local copy
                // and set it as the adapter item source for the list
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistManagerPlaylist = Audio533188_PlaylistManager.getCurrentPlaylist();

                if (playlistManagerPlaylist != null) {
                    // Same steps as for a loaded list, except that the explicit save is skipped,
                    // since expandPlaylist already asked the manager to save after expanding.
                    playlist = playlistManagerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // audioService is non-null whenever handOverPlaylist is true.
                    if (handOverPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The expand is finished, so the spinner stops even if no playlist came back.
                stopRefreshSpinner();
            } else if ("com.zenririo.aluthsongslk.Audio533188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Playlist saved, nothing to do
            } else if ("com.zenririo.aluthsongslk.Audio533188.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus name.
                String statusExtra = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");

                if (statusExtra != null) {
                    // valueOf throws for an unknown name, so the manager must send a valid status.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

                    // Only an expand error needs UI work, stopping the spinner; load and save
                    // errors are ignored here.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist items with the cache service
     * and the playback state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * doInBackground reads the activity's playlist and both services through this reference.
         */
        Audio533188 activity;

        /**
         * Cancellation needs no cleanup; onPostExecute is not called for a cancelled task.
         */
        @Override
        protected final void onCancelled() {
            // Do nothing
        }

        /**
         * Runs off the UI thread and makes cache entries agree with the files on disk and the
         * audio service's playback; the result tells onPostExecute whether the list needs a
         * redraw.
         */
        @Override
        protected final Boolean doInBackground(Object[] params) {
            // Becomes true whenever a cache entry changes so the adapter is refreshed.
            Boolean cacheUpdated = false; // Whether the adapter needs to be updated
            Playlist localPlaylist = activity.playlist; // Playlist instance used by activity

            // Needs both a playlist and a bound cache service; otherwise nothing is changed.
            if (localPlaylist == null || activity.cacheService == null) {
                return cacheUpdated;
            }

            // With the cache disabled, every file check below is false, so pinned entries get
            // unpinned and downloaded ones reset to NONE.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            // With a bound audio service, playback state is merged in as well; otherwise only file
            // state is checked.
            if (activity.audioService != null) {
                // Update item states based on the cache and on what the audio service is playing
                boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem playlistCurrentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                // isCancelled is checked before each item so cancel(true) from onStop ends the
                // loop early.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    // Null items are skipped.
                    if (item != null) {
                        String uri = item.uri;
                        // matches tells whether this row is the item the service is currently
                        // playing.
                        boolean matches = item.matches(playlistCurrentItem);
                        boolean foundEntry = activity.cacheService.hasEntry(uri);
                        // Rows without a cache entry skip the file checks but can still get
                        // playback state below.
                        if (foundEntry) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // Let pinned state, if in effect, lead the way
                            if (cacheItem.pinned) {
                                // A file counts as present only with the cache on, a non-empty
                                // file name and an existing file at the service's path.
                                boolean fileExists = (cacheEnabled && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                // A pinned entry without its file is unpinned.
                                if (!fileExists) {
                                    // Should not be pinned - file no longer exists
                                    activity.cacheService.setPinned(uri, false);
                                    cacheUpdated = true;
                                }
                            } else {
                                // Item is not pinned
                                if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A downloaded, unpinned entry is pinned if its file exists,
                                    // or reset to NONE if not; both change the entry.
                                    boolean fileExists = (cacheEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        // File was downloaded - make it pinned
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        // Reset the item status, since there is no longer a file
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    // Set in both branches, as each one changed the entry.
                                    cacheUpdated = true; // Enable caller to update adapter
                                }
                            }

                            CacheState state = cacheItem.state;
                            // With auto-download on, queued remote non-live items are asked to
                            // download again.
                            if (autoDownload && state == CacheState.QUEUED) {
                                // Restart download process
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    // Download the track again
                                    activity.cacheService.download(item.uri, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)) {
                                // Item is not playing in this playlist
                                if (!isCurrentPlaylist || !matches) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item here is marked STOPPED.
                                    activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                    cacheUpdated = true; // Enable caller to update adapter
                                }
                            }

                        }

                        // For the service's current item, the cache status follows playback:
                        // STREAMING or PLAYING while playing, PAUSED while paused.
                        if (isCurrentPlaylist && matches) {
                            // Update item status as reported by audioService
                            if (activity.audioService.isPlaying()) {
                                // Streaming and playing from a file get different statuses.
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                // Indicate the playing cache icon is paused
                                activity.cacheService.setStatus(uri, CacheState.PAUSED);
                            } else {
                                // When the service is neither playing nor paused the status is
                                // left as is and the flag is not set.
                                continue; // Don't set cache updated
                            }
                            // The status was rewritten, so the list needs a redraw.
                            cacheUpdated = true; // Enable caller to update adapter
                        }
                    }
                }
            } else {
                // Update item states based on the cache contents only
                int size = activity.playlist.size();
                // Without an audio service only file state is checked, with the same cancellation
                // check per item.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean foundEntry = activity.cacheService.hasEntry(uri);
                        if (foundEntry) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // Let pinned state, if in effect, lead the way
                            if (cacheItem.pinned) {
                                // Check that the file actually exists for this item
                                boolean fileExists = (cacheEnabled && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                // An existing file keeps the pin and skips the flag, since nothing
                                // changed.
                                if (fileExists) {
                                    // File was downloaded - keep item pinned
                                    continue;
                                } else {
                                    // Should not be pinned - file no longer exists
                                    activity.cacheService.setPinned(uri, false);
                                }
                            } else {
                                // Item is not pinned
                                if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = (cacheEnabled && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                    // Same pin-or-reset rule as in the branch with a service.
                                    if (fileExists) {
                                        // File was downloaded - make it pinned
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        // Reset the item status, since there is no longer a file
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                } else {
                                    // Nothing to update
                                    continue;
                                }
                            }
                            // Reached only when an entry was unpinned, pinned or reset.
                            cacheUpdated = true; // Enable caller to update adapter
                        }
                    }
                }
            }

            // False when nothing changed, for example with no playlist or no cache service.
            return cacheUpdated;
        }

        /**
         * Runs on the UI thread after doInBackground and redraws the whole list only when needed.
         */
        @Override
        protected final void onPostExecute(Boolean cacheUpdated) {
            // Skipped for a cancelled task, for no changes, or when the list view is gone.
            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    // Ask adapter to replace all views in list
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
