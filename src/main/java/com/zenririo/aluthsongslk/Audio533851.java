/*
 * Runs an audio list screen: a RecyclerView of tracks, transport buttons, a seek bar, shuffle and
 * repeat indicators, and per-row actions for track info, sound setting, sharing and the download
 * cache. It binds to AudioService from onStart to onStop, and the connection callback reconciles
 * currentPlaylist with the service's playlist before any auto-play runs. Expandable playlists are
 * loaded, expanded and saved by Audio533851_PlaylistManager, whose local broadcasts return results
 * to PlaylistManagerReceiver; other playlists are built in onCreate from resource arrays. Shuffle
 * and repeat modes live in shared preferences, and setting a sound carries pendingRequestCode and
 * pendingPosition through the permission steps.
 */
package com.zenririo.aluthsongslk;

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
 * Passed three times as this to PlaylistAdapter in setupPlaylistAdapter, and set as the
 * OnClickListener of every control button found in onCreate, so list and button events all land in
 * methods of this class. Most behaviour hinges on two references that change at runtime:
 * currentPlaylist, replaced when the playlist manager broadcasts a load or expansion, and
 * audioService, which stays null until the playback connection reports in.
 */
public class Audio533851 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {
    /**
     * Set to true in the static block below and shared by every instance.
     */
    private static boolean firstRun;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the "material" parent
     * can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Last swatch colour from onToolbarSwatchReady, painted as the background of the music
     * controls bar.
     */
    private int swatchColor;
    /**
     * Last text handed to setStatusText, kept even when the title view is missing; saved as
     * "StatusText" and compared with the no_track string by refreshPlaybackUi and the service
     * receiver to decide whether it may be overwritten.
     */
    private String statusText;
    /**
     * Service obtained through playbackConnection; null until onServiceConnected and set back to
     * null in onDestroy, which is why nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheServiceBound;
    /**
     * When null, cache actions in onContextItemSelected start AudioCacheService with an explicit
     * intent instead of calling it directly, and PlaylistLoadTask leaves the cache alone.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlaylistLoadTask loadTask;
    /**
     * Layout inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text; saved across recreation, reset to 0 whenever new
     * info is loaded, then applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog; a null or empty value hides that section's heading, divider
     * and text. All six strings are saved and restored through the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; saved as "GettingTrackInfo"
     * so a recreated activity counts as showing track info and onPrepareDialog can pick the item
     * up again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup (stream, asset or HTTP task); cancelled when dialog 3 is cancelled or the
     * activity is destroyed, and cleared by each completion path.
     */
    MetadataTask infoTask;
    /**
     * A uri compared by isNewTrackInfo and saved as "LastBad7Html"; volatile, so a write from any
     * thread is visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true the playlist
     * is loaded, expanded and saved through Audio533851_PlaylistManager; when false onCreate
     * builds it directly from the resource arrays and onStop never saves it.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready; onCreate sets it
     * false, and the connection callback and setupPlaylistAdapter clear it after acting on it.
     */
    private boolean autoPlayRequested;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item whose action view is expanded as a progress indicator; null until
     * onCreateOptionsMenu runs and whenever the refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can expand the action once the item exists; saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be visible; its OK button and cancel clear it,
     * and onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It is replaced by the manager's playlist on load or expansion,
     * and by the service's own instance when the connection finds both are the same playlist, so
     * index and state changes made by the service show up here.
     */
    private Playlist currentPlaylist;
    private AudioCacheListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the theme; passed to AppUtils.getAppName for the fallback share
     * text.
     */
    int toolbarTheme;
    /**
     * Sound request carried across the permission dialogs and system screens: the group (1
     * ringtone, 2 notification, 3 alarm) and the track position. Both are -1 when nothing is
     * pending, and every end of the chain resets them.
     */
    private int pendingRequestCode;
    private int pendingPosition;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queuing another.
     */
    private Toast toast;
    /**
     * Tint for active controls, and below it the tint for idle shuffle and repeat indicators; both
     * replaced by applyToolbarColors.
     */
    private int accentColor;
    private int inactiveColor;
    /**
     * serviceBound is true while connected; bindRequested is set when bindService is called and is
     * cleared together with serviceBound in onStop.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * These four flags gate the matching context menu entries and their handlers; all start true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuVisible;
    /**
     * Visibility phase flipped by each blinkTimer tick.
     */
    private boolean blinkOn;
    /**
     * Created on the constructing thread's looper; the lookup callbacks post their dialog work
     * through it.
     */
    private final Handler handler;
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed at
     * most once by the connection callback or setupPlaylistAdapter.
     */
    private int autoPlayTrack;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressRunnable;

    static {
        Audio533851.firstRun = true;
        Audio533851.parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * -1 marks "not set" for toolbarTheme, the pending permission request, the rotation and the
     * auto-play track.
     */
    public Audio533851() {
        this.toolbarTheme = -1;
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both tints start from the same fixed value and are replaced by applyToolbarColors at the
        // end of onCreate.
        this.accentColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // Runs when bindService from onStart or playTrack completes. It stores the service,
        // refreshes the controls, then reconciles playlists: an empty service receives ours, and a
        // service already holding the same playlist lends us its instance. Only after that does a
        // pending auto-play fire, so playTrack works on the final playlist.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is a ServiceBinder and serviceRef.get() yields the service; the
                // result is checked for null below before use.
                Audio533851.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio533851.this.serviceBound = true;
                Audio533851.this.refreshPlaybackUi();
                // Restarts the blinking time display when the service is paused on this screen's
                // playlist.
                if (Audio533851.this.audioService != null && Audio533851.this.isCurrentPlaylistPlaying() && Audio533851.this.audioService.getState() == AudioService.PlayerState.Paused && Audio533851.this.blinkTimer != null) {
                    Audio533851.this.blinkTimer.start();
                }
                if (Audio533851.this.currentPlaylist != null && Audio533851.this.audioService != null) {
                    final Playlist servicePlaylist = Audio533851.this.audioService.getPlaylist();
                    // An empty or missing service playlist gets ours with auto-play off, so the
                    // service is ready when the user presses play.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio533851.this.audioService.setPlaylist(Audio533851.this.currentPlaylist);
                        Audio533851.this.audioService.playerType = 0;
                        Audio533851.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio533851.this.currentPlaylist.isSameAs(servicePlaylist)) {
                        Audio533851.this.currentPlaylist = servicePlaylist;
                        Audio533851.this.audioService.playerType = 0;
                        Audio533851.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio533851.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A track index from the intent takes precedence over a plain auto-play
                    // request, and both are cleared so the start happens once. Example:
                    // AutoPlayTrack 2 starts the third track and resets autoPlayTrack to -1.
                    if (Audio533851.this.autoPlayTrack >= 0) {
                        Audio533851.this.playTrack(Audio533851.this.autoPlayTrack);
                        Audio533851.this.autoPlayTrack = -1;
                        Audio533851.this.autoPlayRequested = false;
                    }
                    else if (Audio533851.this.autoPlayRequested) {
                        Audio533851.this.playTrack(0);
                        Audio533851.this.autoPlayRequested = false;
                    }
                }
                // Repaints both indicators from the stored modes now that the service is known.
                Audio533851.this.updateShuffleIndicator(Audio533851.this.getShuffleMode());
                Audio533851.this.updateRepeatIndicator(Audio533851.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only serviceBound is cleared; audioService keeps its reference and bindRequested
                // keeps its value.
                Audio533851.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Stores the cache service, selects its current cache file and merges this
                // screen's own cache file into it.
                Audio533851.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio533851.this.cacheServiceBound = true;
                Audio533851.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Audio533851.this.audioCacheService.loadAndMerge("Audio533851_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Clears the bound flag and drops the cache listener.
                Audio533851.this.cacheServiceBound = false;
                Audio533851.this.cacheListener = null;
            }
        };
        // Each tick flips the current-time label between visible and invisible, so a paused track
        // shows a blinking time. start() is called on pause, and showCurrentTimeIndicator stops it
        // and leaves the label visible.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio533851.this.currentTimeView != null) {
                    if (Audio533851.this.blinkOn) {
                        Audio533851.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio533851.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio533851.this.blinkOn = !Audio533851.this.blinkOn;
                }
            }
        });
        // Moves the seek bar and time label to the service's position, then reposts itself 1000 ms
        // later only while the service is playing. The chain ends by itself when playback stops or
        // when onStop sets seekBar to null.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Audio533851.this.audioService != null) {
                    if (Audio533851.this.seekBar != null) {
                        final int position = Audio533851.this.audioService.getPosition();
                        // -1 means no position is known: the bar gets -1, which setProgress clamps
                        // to 0, and the label shows 0:00.
                        if (position != -1) {
                            Audio533851.this.seekBar.setProgress(position);
                            Audio533851.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Audio533851.this.seekBar.setProgress(position);
                            Audio533851.this.setCurrentTimeText("0:00");
                        }
                        if (Audio533851.this.audioService.isPlaying()) {
                            Audio533851.this.seekBar.postDelayed(Audio533851.this.progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected boolean isParentReachable() {
        return Audio533851.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes that count as parents, read from the activity_000_classes array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio533851_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Obtained first because onStart registers every receiver on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio533851_activity_title);
        // The controls are inflated into a stub. View.NO_ID for the inflated id keeps the id
        // the inflated layout declares.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not already cached; each one found gets this activity as
        // click listener, and a missing one is skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // Fixed size tells RecyclerView that adapter content changes do not alter its own size.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The theme is resolved once; -1 marks it as not yet resolved.
        if (this.toolbarTheme == -1) {
            this.toolbarTheme = AppUtils.getThemeResId(this);
        }
        // The local flag is also set when a lookup was in progress (pendingItem restored), while
        // the field keeps only the saved dialog state; either one makes the playlist load below
        // use a maximum age of 0.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys match those written in onSaveInstanceState, including the "LastBad7Html"
            // spelling.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // A restored status text is pushed back into the title view at once.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayRequested = false;
        // While the manager is already loading or expanding no new request is sent; its broadcast
        // will deliver the playlist. Only a fresh start recomputes the expandable flag, since a
        // restored bundle already holds it, and the spinner is shown if an expansion is running.
        if (Audio533851_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio533851_track_types, R.array.Audio533851_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            if (Audio533851_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        else {
            // Expandable playlists come from the saved JSON through the manager, and the result
            // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio533851_track_types, R.array.Audio533851_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // 86400000 is 24 hours in milliseconds; a maximum age of 0 is passed instead when
                // track info was showing or being fetched before recreation.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxAge = 86400000L;
                }
                else {
                    maxAge = 0L;
                }
                this.loadPlaylistWithMaxAge(maxAge);
            }
            else {
                // Otherwise the playlist is built synchronously from the resource arrays, with the
                // stored shuffle and repeat modes and the same id expandPlaylist uses, then bound
                // to the list at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio533851/playlist_21";
                final Playlist.PlaylistExpander expander = playlistExpander.addTracks(this, R.array.Audio533851_track_files, R.array.Audio533851_track_titles, R.array.Audio533851_track_descriptions, R.array.Audio533851_track_types);
                expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.currentPlaylist = expander.build();
                this.setupPlaylistAdapter();
            }
        }
        // STREAM_MUSIC makes the hardware volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Records the display rotation; "window" is the window manager service name.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 takes the accent colour from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Sets accentColor and inactiveColor, tints the transport buttons, title and time labels with
     * the accent and the shuffle and repeat indicators with the inactive colour. A colour of -1
     * derives the accent from the toolbar theme's primary colour; if that theme attribute resolves
     * to 0 the previous accent stays. The inactive colour starts equal to the accent and becomes
     * the theme's secondary colour when a theme exists. updateShuffleIndicator and
     * updateRepeatIndicator later recolour the indicators by mode.
     */
    private void applyToolbarColors(final int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            this.accentColor = color;
        }
        this.inactiveColor = this.accentColor;
        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
        }
        final ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        final ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyToolbarColors(textColor);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The default play mode is reread on every start.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // bindRequested covers the gap between bindService and onServiceConnected, so a second
        // onStart in that window does not bind twice. BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START action with player type 0 binds the service, creating it if needed;
            // playbackConnection receives the result.
            final Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls all three, keeping registration balanced across start and stop.
        // All go through LocalBroadcastManager, so only broadcasts sent inside this app arrive.
        if (this.audioServiceReceiver == null) {
            // Playback events from the service: state, now-playing text, position, track change
            // and error.
            final IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = this.new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = this.new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            final IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Paints the idle state at once if the service is not connected yet; the connection
        // callback repaints later.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are revisited. A manager status of EXPANDED triggers a fresh
        // expansion and SAVED reloads the saved file with the 24-hour maximum age; any other
        // status leaves the playlist as it is.
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio533851_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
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
        // Stores the scroll position and current track before the screen may go away, and clears
        // the retained-instance mark.
        super.onPause();
        this.saveListPosition();
        this.retainedInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding; an
        // expansion started by expandPlaylist saves by itself because it sets
        // SAVE_AFTER_EXPANDING.
        if (this.playlistIsExpandable && !Audio533851_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        // Unbinds and resets both flags so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the cached views makes setStatusText and refreshPlaybackUi look them up again,
        // and a null seekBar stops progressRunnable from reposting itself.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels any lookup and drops the pending item and service reference before the base
        // class tears down; the blink timer is stopped so it no longer touches the label.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is written only while a lookup runs, so its absence on restore means
        // none was running.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while it is showing;
        // otherwise no value is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A skeleton playlist
     * carrying the id, origin, stored modes and owner class is handed to the manager statically
     * before the EXPAND intent, which names the arrays by resource id, the JSON file, and
     * SAVE_AFTER_EXPANDING true. The result comes back as a PLAYLIST_EXPANDED broadcast, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio533851_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio533851/playlist_21";
        playlistExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio533851_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533851_track_files);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533851_track_titles);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533851_track_descriptions);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533851_track_types);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533851_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Binds currentPlaylist to the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the saved position. Auto-play waits until both playlist
     * and service exist, and starts a track only when the service is stopped or paused on a
     * different playlist, so a track paused on this playlist is left alone. Example: autoPlayTrack
     * 3 with the service paused on this playlist plays nothing, yet autoPlayTrack still becomes
     * -1.
     */
    private void setupPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio533851));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.currentPlaylist);
            }
        }
        this.restoreListPosition();
        if (this.currentPlaylist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            final boolean samePlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else if (this.autoPlayRequested) {
            final boolean samePlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrack(0);
            }
        }
        else {
            return;
        }
        // Reached only from the two auto-play branches; the request is cleared whether or not a
        // track started.
        this.autoPlayRequested = false;
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Marks position as current in our playlist and reads the row's item from the adapter. Only
     * when the item and the service both exist is the whole playlist handed to the service and the
     * service started with its play action and TRACK_INDEX; startService keeps the service running
     * beyond the binding.
     */
    private void playTrack(final int position) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(position);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.playerType = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", position);
            this.startService(intent);
            // With the cached title view dropped, refreshPlaybackUi replaces the status text with
            // the service's now-playing text.
            this.trackTitleView = null;
            // If the connection has dropped, the play intent itself is used to bind again;
            // otherwise the controls are refreshed at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position goes to the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.zenririo.aluthsongslk.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, our playlist and the indicator, stores its name with
     * a synchronous commit, and shows a toast only for a non-empty message; the options menu
     * passes null, the indicator button passes text.
     */
    private void setRepeatModeWithMessage(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on our playlist, shuffling it when switching to SHUFFLE, then on the
     * service's playlist. The service list is shuffled only when hasSameOrder says its order
     * differs from ours, so an order already shared is not shuffled a second time. The mode is
     * stored under PLAYLIST_MODE.
     */
    private void setShuffleModeWithMessage(final Playlist.ShuffleMode playlistMode, final String message) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist == null || !servicePlaylist.hasSameOrder(this.currentPlaylist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(playlistMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Stored preference first. Because getSavedRepeatMode returns OFF whenever the key is absent,
     * the fallbacks to the playlist, the service and OFF are reached only when no preferences
     * object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.currentPlaylist != null) {
                repeatMode = this.currentPlaylist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = this.getSavedShuffleMode();
        if (playlistMode == null) {
            if (this.currentPlaylist != null) {
                playlistMode = this.currentPlaylist.shuffleMode;
            }
            else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stored enum name, defaulting to OFF; valueOf throws IllegalArgumentException when the stored
     * string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode valueOf;
        if (prefs != null) {
            valueOf = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            valueOf = null;
        }
        return valueOf;
    }

    /**
     * Stored name under PLAYLIST_MODE, defaulting to SEQUENTIAL; a string that is not a
     * ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode valueOf;
        if (prefs != null) {
            valueOf = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            valueOf = null;
        }
        return valueOf;
    }

    /**
     * Scrolls to the stored index, or to the top when none has been saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, storing 0 when there is none (-1, as in an empty list),
     * plus the playlist's player state name and current index. Nothing is saved when the layout
     * manager is missing.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.currentPlaylist != null) {
                        edit.putString("playerState", this.currentPlaylist.playerState.name());
                        edit.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu. The share item is forced onto the toolbar with its icon when
     * shareMenuVisible and removed otherwise; the refresh item is kept and remembered only when
     * needRefreshAction, and a spinner requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Checks the submenu entries matching the stored modes: any shuffle mode other than SEQUENTIAL
     * checks the on entry, and any repeat mode other than ONE_TRACK or ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }
                else {
                    checkedId = R.id.shuffle_mode_on;
                }
                final MenuItem item2 = subMenu.findItem(checkedId);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId2 = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId2 = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId2 = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem item4 = subMenu2.findItem(checkedId2);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled return true; the rest, including the two shuffle items, are also
     * passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleModeWithMessage(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleModeWithMessage(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes need a playlist; without one the item falls through to the base
                // class.
                if (this.currentPlaylist != null) {
                    this.setRepeatModeWithMessage(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.currentPlaylist != null) {
                    this.setRepeatModeWithMessage(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.currentPlaylist != null) {
                    this.setRepeatModeWithMessage(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // Always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position before the expansion rebuilds the list.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text: the now-playing text unless empty or equal to no_track, with a
                // remote item's uri appended after a space; without a track, the playlist's
                // current item through listeningToText; as a last resort the app name in the
                // listening_to format.
                String s = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                }
                else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    s = this.listeningToText(this.currentPlaylist.getCurrentItem());
                }
                String listeningToText = s;
                if (s.length() == 0) {
                    listeningToText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.toolbarTheme));
                }
                // Plain-text ACTION_SEND with the sentence as EXTRA_TEXT, so the user picks the
                // receiving app.
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningToText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True when the service exists and holds the same playlist as this screen, per isSameAs,
     * whatever its playing state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Builds the row menu: the group id names the action and the item id carries the row position,
     * which onContextItemSelected reads back. Track info (group 6) needs an item, ringtone (1)
     * also needs telephony, and notification (2), alarm (3) and share (4) follow their enable
     * flags; an invalid position adds nothing.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position)) {
            final AudioItem item = this.currentPlaylist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a row action by group id, using the item id as row position; an item id of -1
     * goes to the base class. Groups 1 to 3 start the sound chain, 4 shares, 6 opens track info,
     * and 11 to 19 drive playback and the download cache; any other group reaches the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    case 1: {
                        if (this.ringtoneEnabled) {
                            // With settings already writable the storage step follows; otherwise
                            // the write-settings dialog comes first and the chain resumes in
                            // onActivityResult.
                            if (this.canWriteSettings()) {
                                this.requestStorageAndSet(1, itemId);
                                break;
                            }
                            this.requestWriteSettings(1, itemId);
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStorageAndSet(2, itemId);
                                break;
                            }
                            this.requestWriteSettings(2, itemId);
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStorageAndSet(3, itemId);
                                break;
                            }
                            this.requestWriteSettings(3, itemId);
                        }
                        break;
                    }
                    case 4: {
                        if (this.shareEnabled) {
                            if (this.currentPlaylist != null) {
                                // Shares the selected row's sentence, falling back to the app name
                                // when it is empty; a missing item or playlist shows an error
                                // instead.
                                final AudioItem item = this.currentPlaylist.getItem(itemId);
                                if (item != null) {
                                    final String listeningToText = this.listeningToText(item);
                                    String shareText = listeningToText;
                                    if (listeningToText.length() == 0) {
                                        shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.toolbarTheme));
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            // Download then play: builds a PLAY intent for this track and
                            // playlist, wraps it and a load intent for the saved playlist file in
                            // PendingIntents, and passes the play one to the download so playback
                            // can start when it ends. Live streams and non-remote items are
                            // skipped.
                            case 11: {
                                if (this.currentPlaylist != null) {
                                    final AudioItem item = this.currentPlaylist.getItem(itemId);
                                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // RequestCodes.next.
                                        final int requestCode = RequestCodes.next();
                                        final Playlist playlist = this.currentPlaylist;
                                        final String title = item.title;
                                        // TRACK_INDEX, player type 0, the playlist id, the
                                        // manager's action prefix and, when non-empty, the title
                                        // go into the play intent.
                                        final Intent playIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", playlist.id);
                                        }
                                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Audio533851_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
                                        }
                                        final Intent loadIntent = Audio533851_PlaylistManager.createLoadIntent(this, "Audio533851_playlist.json");
                                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // The bound cache service is called directly; without
                                            // it the same request travels as a DOWNLOAD intent
                                            // with AUTOPLAY true and the play PendingIntent.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.startDownload(item.uri, false, true, service);
                                            }
                                            else {
                                                final Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", item.uri);
                                                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", service);
                                                this.startService(downloadIntent);
                                            }
                                            getEventName();
                                            this.getActivityTitleForAnalytics();
                                        }
                                        else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            }
                            // Download only, with autoplay off, for remote non-live items.
                            case 12: {
                                if (this.currentPlaylist != null) {
                                    final AudioItem item = this.currentPlaylist.getItem(itemId);
                                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(item.uri, false);
                                        }
                                        else {
                                            final Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                                            this.startService(downloadIntent);
                                        }
                                    }
                                }
                                break;
                            }
                            // Cancelling needs the bound cache service; there is no intent route
                            // here.
                            case 13: {
                                if (this.currentPlaylist != null && this.audioCacheService != null) {
                                    final AudioItem item = this.currentPlaylist.getItem(itemId);
                                    if (item != null) {
                                        this.audioCacheService.cancelDownload(item.uri);
                                    }
                                }
                                break;
                            }
                            // Both this group and the next start the row's track.
                            case 14: {
                                this.playTrack(itemId);
                                getEventName();
                                this.getActivityTitleForAnalytics();
                                break;
                            }
                            case 15: {
                                this.playTrack(itemId);
                                getEventName();
                                this.getActivityTitleForAnalytics();
                                break;
                            }
                            // Pause here and stop below act only when the row is the current track
                            // of the playlist the service holds.
                            case 16: {
                                if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                }
                                break;
                            }
                            case 17: {
                                if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                }
                                break;
                            }
                            // Restart from the beginning: for the service's current track it seeks
                            // to 0 and zeroes the stored progress; for any other row only the
                            // stored progress is zeroed, which needs the cache service. Rows are
                            // redrawn only when something changed.
                            case 18: {
                                if (this.audioService != null && this.currentPlaylist != null) {
                                    boolean changed = false;
                                    if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.currentPlaylist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    }
                                    else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.currentPlaylist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            }
                            // Deletes the row's cached file, directly or through a DELETE intent.
                            case 19: {
                                if (this.currentPlaylist != null) {
                                    final AudioItem item = this.currentPlaylist.getItem(itemId);
                                    if (item != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteFile(item.uri);
                                        }
                                        else {
                                            final Intent deleteIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", item.uri);
                                            this.startService(deleteIntent);
                                        }
                                    }
                                }
                                break;
                            }
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        break;
                    }
                }
            }
            else if (this.currentPlaylist != null) {
                // Track info: the item is kept as pendingItem and progress dialog 3 opens; its
                // onPrepareDialog starts the lookup.
                final AudioItem item = this.currentPlaylist.getItem(itemId);
                if (item != null) {
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Second step of setting a sound. The request is stored so the permission callback can finish
     * it. Groups 1, 2 and 3 double as permission request
     * codes and map to RingtoneManager's TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4.
     */
    private void requestStorageAndSet(final int pendingRequestCode, final int pendingPosition) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingPosition = pendingPosition;
        // Without the storage permission, either explain first, when the system says a rationale
        // should be shown, or request straight away; the answer arrives in
        // onRequestPermissionsResult under the same request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // which is -1 for the positive button and -2 for the negative one
                        // (DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE); anything but
                        // positive drops the pending request.
                        switch (which) {
                            case -2: {
                                Audio533851.this.pendingRequestCode = -1;
                                Audio533851.this.pendingPosition = -1;
                                break;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio533851.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio533851.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio533851.this.pendingRequestCode = -1;
                                Audio533851.this.pendingPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio533851.this.pendingRequestCode = -1;
                        Audio533851.this.pendingPosition = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // Permission already held: the sound is set now and the pending request cleared.
            // Example: group 2 at position 5 sets track 5 as the notification sound.
            switch (pendingRequestCode) {
                case 1: {
                    this.setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * back presses and outside taps.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 come from requestStorageAndSet. An empty grantResults, as when the
     * request is interrupted, counts as denial. The pending request is cleared after every result,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Stores the request and asks the user to allow writing system settings; OK opens the system
     * screen for this package with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettings(final int pendingRequestCode, final int pendingPosition) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingPosition = pendingPosition;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Audio533851.this.pendingRequestCode = -1;
                        Audio533851.this.pendingPosition = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                        Audio533851.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio533851.this.pendingRequestCode = -1;
                        Audio533851.this.pendingPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio533851.this.pendingRequestCode = -1;
                Audio533851.this.pendingPosition = -1;
            }
        });
    }

    /**
     * Below API level M the permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Finishes a stream lookup. The task fields are cleared at once, and the dialog work is posted
     * to handler so it runs on the handler's thread whichever thread calls. Example: item title
     * "Radio" with song title "Live Set" gives "Radio", two line separators, then "Live Set"; an
     * empty song title leaves just "Radio". The stream lines are built from the result's status,
     * listener counts and bitrate.
     */
    void onTrackInfoLoaded(final AudioItem audioItem, final DownloadResult trackResult) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio533851.this.removeDialog(3);
                    // Compared by identity with the empty() sentinel; a skipped or failed lookup
                    // shows only the item's title. A status of 0 shows offline and anything else
                    // online.
                    if (trackResult == null || trackResult == DownloadResult.empty()) {
                        Audio533851.this.trackInfoTitle = audioItem.title;
                        Audio533851.this.trackInfoShoutcast = "";
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (trackResult.getSongTitle().length() > 0) {
                            Audio533851.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
                        }
                        else {
                            Audio533851.this.trackInfoTitle = audioItem.title;
                        }
                        Audio533851.this.trackInfoShoutcast = Audio533851.this.getString((trackResult.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio533851.this.getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + lineSeparator + Audio533851.this.getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineSeparator + Audio533851.this.getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineSeparator + Audio533851.this.getString(R.string.metadata_bitrate, trackResult.bitrate);
                    }
                    // Artist, album and year are blanked, so those sections stay hidden for
                    // streams.
                    Audio533851.this.trackInfoArtist = "";
                    Audio533851.this.trackInfoAlbum = "";
                    Audio533851.this.trackInfoYear = "";
                    Audio533851.this.trackInfoDescription = audioItem.description;
                    Audio533851.this.trackInfoScrollY = 0;
                    Audio533851.this.showingTrackInfo = true;
                    Audio533851.this.showDialog(2);
                    Audio533851.this.isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or for the uri kept in lastBadHtml, a value saved across recreation.
     * Such items skip the stream lookup.
     */
    // Clears the finished lookup, as onTrackInfoLoaded does, so onSaveInstanceState no longer
    // saves it.
    void resetTrackInfo() {
        this.infoTask = null;
        this.pendingItem = null;
    }

    // New track info is shown from the top.
    void refreshTrackInfoView() {
        this.trackInfoScrollY = 0;
    }

    // The track info dialog is built afresh for the new track.
    void prepareTrackInfoDialog() {
        this.removeDialog(2);
    }

    private boolean isNewTrackInfo(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Creates the two managed dialogs, each once until removeDialog. Dialog 2 wraps the inflated
     * track info layout, kept in trackInfoView for later filling; dialog 3 is an indeterminate
     * progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio533851.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio533851.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio533851.this.infoTask != null) {
                            Audio533851.this.infoTask.cancel(true);
                            // Removing the dialog makes the next showDialog(3) create it anew.
                            Audio533851.this.infoTask = null;
                            Audio533851.this.pendingItem = null;
                            Audio533851.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For 2 it fills the track info layout from the stored strings; for
     * 3 it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the five optional sections (artist, album, year, stream status, description)
            // is shown only when its string is non-empty and hidden with GONE otherwise; an empty
            // title shows track_has_no_title instead.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it applies after the new text has been laid out;
                        // the offset is the restored or reset trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio533851.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            // Three lookup routes: live streams use StreamInfoTask unless isNewTrackInfo rejects
            // the uri, in which case the empty result is reported at once; assets use
            // AssetInfoTask on a file descriptor; everything else uses HttpMetadataTask. Each task
            // started is recorded in infoTask so cancelling dialog 3 can stop it.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (this.isNewTrackInfo(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final StreamInfoTask.LoadListener callback = new Audio533851StreamLoadListener(this, pendingItem);
                        final StreamInfoTask fetcher = new StreamInfoTask(callback);
                        this.infoTask = fetcher;
                        fetcher.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    this.onTrackInfoLoaded(pendingItem, DownloadResult.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                // Shared callback for the asset and HTTP routes: a null result shows the item's
                // own title with blank artist, album and year, otherwise the tags are shown. The
                // description always comes from the item.
                final TrackInfoCallback metadataCallback = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo metadataResult) {
                        Audio533851.this.infoTask = null;
                        Audio533851.this.pendingItem = null;
                        if (Audio533851.this.handler != null) {
                            Audio533851.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio533851.this.removeDialog(3);
                                    if (metadataResult == null) {
                                        Audio533851.this.trackInfoTitle = pendingItem.title;
                                        Audio533851.this.trackInfoAlbum = "";
                                        Audio533851.this.trackInfoArtist = "";
                                        Audio533851.this.trackInfoYear = "";
                                    }
                                    else {
                                        Audio533851.this.trackInfoTitle = metadataResult.title;
                                        Audio533851.this.trackInfoAlbum = metadataResult.album;
                                        Audio533851.this.trackInfoArtist = metadataResult.artist;
                                        Audio533851.this.trackInfoYear = metadataResult.year;
                                    }
                                    Audio533851.this.trackInfoShoutcast = "";
                                    Audio533851.this.trackInfoDescription = pendingItem.description;
                                    Audio533851.this.trackInfoScrollY = 0;
                                    Audio533851.this.showingTrackInfo = true;
                                    Audio533851.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (pendingItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                    this.infoTask = assetInfoTask;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = this.currentPlaylist.folder;
                        // Assets are opened relative to the playlist folder: folder "music" and
                        // uri "a.mp3" open "music/a.mp3", while a null or empty folder opens
                        // "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        // An asset that cannot be opened still produces a dialog, showing the
                        // item's own title and description.
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio533851.this.removeDialog(3);
                                    Audio533851.this.trackInfoTitle = pendingItem.title;
                                    Audio533851.this.trackInfoAlbum = "";
                                    Audio533851.this.trackInfoArtist = "";
                                    Audio533851.this.trackInfoYear = "";
                                    Audio533851.this.trackInfoShoutcast = "";
                                    Audio533851.this.trackInfoDescription = pendingItem.description;
                                    Audio533851.this.trackInfoScrollY = 0;
                                    Audio533851.this.showingTrackInfo = true;
                                    Audio533851.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                final HttpMetadataTask task = new HttpMetadataTask(metadataCallback);
                this.infoTask = task;
                task.execute(new String[] { pendingItem.uri });
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed in
            // a posted step that runs after showDialog has returned.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio533851.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen from requestWriteSettings. If writing is now
     * allowed and the request is still pending (a cancelled dialog resets the fields to -1), the
     * storage step runs; if not, the request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                    this.requestStorageAndSet(this.pendingRequestCode, this.pendingPosition);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing manager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row with an item, not a
     * live stream, and telephony for the ringtone type. Only when all pass is SetRingtoneService
     * started with the item, the playlist folder and the RingtoneManager type; each failure shows
     * its own message.
     */
    private void setRingtone(final int position, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (this.currentPlaylist != null) {
            AudioItem item;
            if (this.currentPlaylist.isValidIndex(position)) {
                item = this.currentPlaylist.getItem(position);
            }
            else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                    intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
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

    /**
     * Only the three RingtoneManager types used by setRingtone have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        String name;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                name = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = this.getString(R.string.alarm_sound);
                break;
            }
        }
        return name;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share sentence: the title with artist, album and year in parentheses, skipping
     * empty parts, then a remote item's uri after a space; with no title, the uri alone. Example:
     * title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)". The result
     * always passes through the listening_to format, even when nothing was found.
     */
    private String listeningToText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String string = title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    string = title + " (";
                    if (hasArtist) {
                        string += artist;
                        if (hasAlbum) {
                            string = string + ", " + album;
                        }
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        string += album;
                        if (hasYear) {
                            string = string + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        string += year;
                    }
                    string += ")";
                }
                s = string;
                if (audioItem.isRemote()) {
                    if (string.length() > 0) {
                        string += " ";
                    }
                    s = string + audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                s = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, s);
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands our playlist to the service and starts the playlist's current index, or 0
        // without a playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.currentPlaylist);
                this.audioService.playerType = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", (this.currentPlaylist != null) ? this.currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service when it holds this playlist; otherwise only our
            // playlist's selection moves and the rows redraw.
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.currentPlaylist != null) {
                this.currentPlaylist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.currentPlaylist != null) {
                this.currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms the change
            // with a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleModeWithMessage(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleModeWithMessage(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // Cycles off -> one track -> all tracks -> off
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatModeWithMessage(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatModeWithMessage(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatModeWithMessage(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator or, while the menu is not
     * built yet, records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenActionReady = false;
        }
        else {
            this.startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the indicator if the item exists and drops any request still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Repaints the transport area from the service. The seek bar is looked up on each call since
     * onStop drops it, and without it nothing is done. When the service does not hold this
     * playlist the controls show an idle state: disabled bar, play button, 0:00 times and
     * no_track. Otherwise the bar is scaled to the duration, the status text is replaced only if
     * absent, still no_track or the title view was dropped, and progressRunnable starts when
     * playing.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null || !this.isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.setPlayPauseVisible(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setStatusText(this.getString(R.string.no_track));
            this.showCurrentTimeIndicator();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setStatusText(this.audioService.getNowPlayingText());
            }
            final int position = this.audioService.getPosition();
            if (position != -1) {
                this.seekBar.setProgress(position);
                this.setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                this.seekBar.setProgress(0);
                this.setCurrentTimeText("0:00");
            }
            final int duration = this.audioService.getDuration();
            if (duration != -1) {
                this.setTotalTimeText(TimeFormatter.format(duration));
            }
            else {
                this.setTotalTimeText("0:00");
            }
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressRunnable, 1000L);
            }
        }
        else {
            this.seekBar.setProgress(0);
        }
        // User drags seek the service only for this playlist, but the time label follows the thumb
        // either way; programmatic progress changes are ignored.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                if (fromUser && Audio533851.this.audioService != null) {
                    if (Audio533851.this.isCurrentPlaylistPlaying()) {
                        Audio533851.this.audioService.seekTo(progress);
                    }
                    Audio533851.this.setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
        // The play/pause pair follows the service's playing state.
        this.setPlayPauseVisible(this.audioService.isPlaying());
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAgeMillis; the answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
        final Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.action.LOAD", null, this, Audio533851_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533851_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * The playlist to save is handed to the manager statically before the SAVE intent, which names
     * only the file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.action.SAVE", null, this, Audio533851_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533851_playlist.json");
        Audio533851_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    /**
     * Pause is shown only when playing is true and the service holds this playlist, so playback of
     * another playlist leaves the play button visible; whenever both buttons exist they show
     * opposite states.
     */
    private void setPlayPauseVisible(final boolean playing) {
        boolean showPause;
        if (playing && this.isCurrentPlaylistPlaying()) {
            showPause = true;
        }
        else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the inactive tint; SHUFFLE only
     * recolours the icon already set.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode playlistMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon with the accent tint, ALL_TRACKS uses the plain
     * repeat icon in the accent, and OFF or unknown modes use the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The time labels and the title view are looked up lazily and cached; a missing view makes the
     * call a no-op.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * The text is stored even when the view is missing, so the bundle and the no_track comparisons
     * still see it.
     */
    private void setStatusText(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Ends blinking and leaves the time label visible; nothing happens until the label has been
     * looked up.
     */
    private void showCurrentTimeIndicator() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a cache service, a non-empty file name, and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected when it still belongs to it.
    private void syncServicePlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Index matching is needed only when the service's playlist differs from this
                // screen's; if it is not even the same playlist as the new one, the service keeps
                // its own and nothing is handed over.
                if (!servicePlaylist.isEqualTo(this.currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the item the
                    // service is playing; otherwise that item is searched in the new playlist,
                    // first as an item and then by uri. Example: the playing item sits at index 4
                    // in the old list and index 2 in the new one, so index 2 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state before it is handed over.
                playlist.playerState = this.audioService.getState();
            }
            // Reached also when the service had no playlist, which then receives this one
            // directly.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 0;
        }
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
     * Replaces the inherited handler with one that does nothing.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for SetRingtoneService's result and error broadcasts and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. A load or expansion adopts the manager's current playlist,
     * reapplies the stored modes, syncs it into the service, rebinds the list and repaints the
     * indicators. NOT_LOADED falls back to expanding from the resource arrays, and an error stops
     * the spinner only when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean updateService = true;
            if ("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated only when it exists and either has no playlist or holds
                // the same one as before this broadcast; the check runs before currentPlaylist is
                // replaced.
                if (Audio533851.this.audioService == null || Audio533851.this.audioService.getPlaylist() != null && !Audio533851.this.audioService.getPlaylist().isSameAs(Audio533851.this.currentPlaylist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio533851.this.getRepeatMode();
                final Playlist.ShuffleMode playlistMode = Audio533851.this.getShuffleMode();
                final Playlist playlist = Audio533851_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio533851.this.currentPlaylist = playlist;
                    Audio533851.this.currentPlaylist.repeatMode = repeatMode;
                    Audio533851.this.currentPlaylist.shuffleMode = playlistMode;
                    Audio533851.this.syncServicePlaylist(Audio533851.this.currentPlaylist);
                    Audio533851.this.setupPlaylistAdapter();
                    Audio533851.this.updateShuffleIndicator(Audio533851.this.getShuffleMode());
                    Audio533851.this.updateRepeatIndicator(Audio533851.this.getRepeatMode());
                    // A loaded playlist is saved straight back, carrying the modes just applied.
                    Audio533851.this.savePlaylist();
                    if (updateService) {
                        Audio533851.this.audioService.setPlaylist(Audio533851.this.currentPlaylist);
                        Audio533851.this.audioService.playerType = 0;
                    }
                    Audio533851.this.refreshPlaybackUi();
                    if (Audio533851.this.audioService != null && Audio533851.this.isCurrentPlaylistPlaying() && Audio533851.this.audioService.getState() == AudioService.PlayerState.Paused && Audio533851.this.blinkTimer != null) {
                        Audio533851.this.blinkTimer.start();
                    }
                }
                return;
            }
            // A playlist the manager could not load leads to a full expansion from the resource
            // arrays.
            if ("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio533851.this.expandPlaylist();
                return;
            }
            // Expansion saves by itself, so there is no save here; the spinner stops even when the
            // manager has no playlist.
            if ("com.zenririo.aluthsongslk.Audio533851.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio533851.this.audioService == null || Audio533851.this.audioService.getPlaylist() != null && !Audio533851.this.audioService.getPlaylist().isSameAs(Audio533851.this.currentPlaylist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio533851.this.getRepeatMode();
                final Playlist.ShuffleMode playlistMode = Audio533851.this.getShuffleMode();
                final Playlist playlist = Audio533851_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio533851.this.currentPlaylist = playlist;
                    Audio533851.this.currentPlaylist.repeatMode = repeatMode;
                    Audio533851.this.currentPlaylist.shuffleMode = playlistMode;
                    Audio533851.this.syncServicePlaylist(Audio533851.this.currentPlaylist);
                    Audio533851.this.setupPlaylistAdapter();
                    Audio533851.this.updateShuffleIndicator(Audio533851.this.getShuffleMode());
                    Audio533851.this.updateRepeatIndicator(Audio533851.this.getRepeatMode());
                    if (updateService) {
                        Audio533851.this.audioService.setPlaylist(Audio533851.this.currentPlaylist);
                        Audio533851.this.audioService.playerType = 0;
                    }
                }
                Audio533851.this.hideRefreshAction();
                return;
            }
            // PlaylistStatus.valueOf throws for a status name it does not know.
            if (!"com.zenririo.aluthsongslk.Audio533851.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.zenririo.aluthsongslk.Audio533851.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringExtra);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio533851.this.hideRefreshAction();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts in the controls, ignoring every one of them while the service
     * holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio533851.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlayerState name.
                switch (AudioService.PlayerState.valueOf(stringExtra)) {
                    // Preparing shows the pause button and resets the position to 0:00 while the
                    // new track loads.
                    case Preparing: {
                        if (Audio533851.this.audioService != null) {
                            Audio533851.this.setStatusText(Audio533851.this.audioService.getNowPlayingText());
                        }
                        Audio533851.this.setPlayPauseVisible(true);
                        Audio533851.this.showCurrentTimeIndicator();
                        if (Audio533851.this.seekBar != null) {
                            Audio533851.this.seekBar.setProgress(0);
                        }
                        Audio533851.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the bar and shows play; a status other than no_track is
                    // blanked.
                    case Stopped: {
                        if (Audio533851.this.seekBar == null) {
                            Audio533851.this.seekBar = (SeekBar) Audio533851.this.findViewById(R.id.seekbar);
                        }
                        if (Audio533851.this.seekBar != null) {
                            Audio533851.this.seekBar.setProgress(0);
                        }
                        Audio533851.this.setCurrentTimeText("0:00");
                        Audio533851.this.setPlayPauseVisible(false);
                        Audio533851.this.showCurrentTimeIndicator();
                        if (Audio533851.this.statusText != null && !Audio533851.this.statusText.equals(Audio533851.this.getString(R.string.no_track))) {
                            Audio533851.this.setStatusText("");
                        }
                        break;
                    }
                    // Playing repaints everything, which also restarts progressRunnable, and stops
                    // any blinking.
                    case Playing: {
                        Audio533851.this.refreshPlaybackUi();
                        Audio533851.this.setPlayPauseVisible(true);
                        Audio533851.this.showCurrentTimeIndicator();
                        break;
                    }
                    // Paused shows play and starts the blinking time.
                    case Paused: {
                        Audio533851.this.setPlayPauseVisible(false);
                        if (Audio533851.this.blinkTimer != null) {
                            Audio533851.this.blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the list can mark the playing row.
                final RecyclerView.Adapter adapter = Audio533851.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio533851.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    final int intExtra = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    Audio533851.this.seekBar.setProgress(intExtra);
                    Audio533851.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
            }
            else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; a non-empty text is blanked when the service is
                // stopped and the status already shows something other than no_track.
                String s = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = Audio533851.this.getString(R.string.no_track);
                }
                else if (Audio533851.this.audioService != null) {
                    if (Audio533851.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio533851.this.statusText != null && !Audio533851.this.statusText.equals(Audio533851.this.getString(R.string.no_track))) {
                        s = "";
                    }
                }
                Audio533851.this.setStatusText(s);
            }
            else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio533851.this.setStatusText(message);
                }
            }
        }
    }

    /**
     * Brings the cache entry of every playlist item in line with the cache settings and the
     * service's state on a background thread, then redraws the rows on the main thread if anything
     * changed. It reads the activity through its activity field. Pinned entries are unpinned when
     * caching is off or the file is gone; downloaded unpinned entries are pinned when the file
     * exists and reset to NONE otherwise. Cancellation is checked before each item.
     */
    final class PlaylistLoadTask extends AsyncTask
    {
        Audio533851 activity;

        @Override
        protected final void onPostExecute(final Object o) {
            // The Boolean from doInBackground; a cancelled task or a missing list redraws nothing.
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service, queued downloads are also started, stale PLAYING or STREAMING
                // states set to STOPPED, and the item the service is on marked STREAMING, PLAYING
                // or PAUSED.
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.currentPlaylist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // against each item instead of the service's current item.
                    final AudioItem playingItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isPlayingItem = item.matches(playingItem);
                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only with auto download on, and
                                // only for remote, non-live items.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    // When the service is neither playing nor paused, the current
                                    // item's state is left as it is and nothing is counted.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pin and download states are reconciled, and each
                    // entry touched counts as a change.
                    final int size = this.activity.currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setPinned(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.currentPlaylist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
