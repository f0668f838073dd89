/*
 * Shows one fixed set of tracks as a list with a transport bar (play, pause, previous, next,
 * shuffle, repeat and a seek bar), and drives a bound AudioService that does the playback. The
 * playlist is built in one of two ways. It is built directly from resource arrays, or, when the
 * arrays mark it expandable, it is loaded or expanded by Audio533410_PlaylistManager, which
 * returns its result as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns
 * player broadcasts into UI updates. onStart binds the player and registers the receivers, and
 * onStop unbinds and unregisters them, so service-driven UI updates arrive only between those two
 * calls. Shuffle and repeat modes are stored in shared preferences and pushed to both the local
 * playlist and the service's playlist. Context-menu actions set sounds through a permission chain
 * ending in SetRingtoneService, or show track information through managed dialogs filled by
 * background metadata tasks.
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
 * The activity listens for its own transport-button clicks. It is also the item-click and
 * context-menu listener for the playlist rows, which is why refreshPlaylistView passes this
 * activity to the PlaylistAdapter constructor three times.
 */
public class Audio533410 extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener,
            PlaylistAdapter2.AdLoadListener,
            PlaylistAdapter2.AdCallback {
    private static boolean initialFlag = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarSwatchColor;
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared only in onDestroy. Almost every method
     * checks it for null before use, because callbacks and clicks can arrive before the bind
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Assigned only through cacheConnection. The context-menu download, delete and auto-play paths
     * fall back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop, so a reconciliation pass never outlives
     * the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and kept so that onPrepareDialog can fill its fields
     * and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is written to the bundle only while the dialog is
     * showing, and otherwise restored as 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content, filled by showTrackInfo and saved to and
     * restored from the instance-state bundle, so the dialog can be rebuilt after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. It is non-null while the progress dialog 3 is meant
     * to be up, and it is saved under "GettingTrackInfo" so a recreated activity reopens the
     * track-info flow.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask pendingTask;
    /**
     * Compared against a track URI in isNewTrack, where a match skips the stream-info fetch. It is
     * volatile so a write on one thread is seen by readers on another, and it survives recreation
     * under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once the playlist and service are both ready. onCreate resets
     * it, and refreshPlaylistView and onServiceConnected clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while the framework asks for retained state during a configuration change, and cleared
     * again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only when the options menu was built with needRefreshAction on. When it is null,
     * showRefreshAction records the request in progressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the menu existed.
     * onCreateOptionsMenu replays it, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Controls whether the refresh menu entry is kept. It is true whenever the playlist is
     * expandable, and it is restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is logically open. Its OK button and cancel listener clear
     * it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The value -1 means the theme resource has not been resolved yet. onCreate replaces it
     * through AppUtils.getThemeResId, and the share fallback uses it to look up the app name.
     */
    int toolbarTheme = -1;
    /**
     * Together with the next field, this remembers a sound request across the permission dialogs
     * and screens. The request is 1 for ringtone, 2 for notification or 3 for alarm, and the
     * action is the playlist index; -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionAction = -1;
    /**
     * Overwritten in every onStart from PodcastPreferences.getDefaultPlayMode. The intents built
     * here send player type 0 regardless.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Kept as is only when no toolbar theme attribute resolves in applyToolbarColors; otherwise it
     * is replaced by the theme's primary color or by an extracted swatch color.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound follows the binding. bindingInProgress stops onStart from calling bindService a
     * second time while the first bind is still pending, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * These four flags are only read here. Each one gates both the context-menu entry it adds and
     * the handler that acts on it.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on every blinker tick, so the current-time label alternates between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * showTrackInfo or from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. It
     * is played once and then reset to -1 by whichever of refreshPlaylistView or
     * onServiceConnected gets to it first.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding callbacks for AudioService. On connect, the local and service playlists are
     * reconciled and any pending auto-play request is carried out.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference to the service, so the result can be null; later steps
            // guard against that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first, so the seek bar, title and buttons reflect the service
            // before the playlist is touched.
            refreshPlaybackUi();
            // A paused player on this activity's playlist is shown by blinking the current-time
            // label.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks is given this activity's playlist. A service holding
                // the same playlist has its instance adopted here, so the current index and state
                // are shared, and the adapter is switched to it. A service holding a different
                // playlist is left as it is.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launch intent takes precedence over the generic
                // request to play track 0. Both flags are cleared after playing, so the request is
                // not repeated by refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            applyPlaylistIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService is deliberately left set; only the bound flag changes here.
            serviceBound = false;
        }
    };
    /**
     * Binding callbacks for AudioCacheService. On connect, the service is pointed at the shared
     * cache file and then merges this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio533410_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cache listener is dropped with the binding, since it belongs to the connected
            // service.
            cacheListener = null;
        }
    };
    /**
     * Each run flips the current-time label's visibility, so two runs make one on/off cycle.
     * stopBlinking stops the timer and forces the label visible.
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
     * Keeps the seek bar and elapsed time in step with playback. It reposts itself every 1000 ms
     * while the service reports playing, and stops on its own once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            // The position -1 means the service has no position yet; the label then shows "0:00"
            // instead of a formatted time.
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected boolean isParentReachable() {

        // Asks the shared checker whether a parent activity of the "material" kind can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Class names of possible parents, read from a resource array for the base activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio533410_activity_title);
    }

    @Override
    protected void setContentView() {

        // The layout holds the music_controls stub, the recycler view and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle instanceState) {

        super.onCreate(instanceState);
        // Obtained before onStart runs, because onStart and onStop register and unregister all
        // three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio533410_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is inflated once here. After that, the R.id.music_controls
            // lookups in applyToolbarColors and onToolbarSwatchReady find the inflated root.
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id declared in its own layout,
            // instead of overriding it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If nothing was inflated, the stub is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields. setPlayPauseVisibility looks them up
        // again if the fields are still null.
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
        // Each control is optional in the layout; any that is missing is simply left without a
        // listener.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list itself, so the RecyclerView can skip re-measuring
        // itself when the adapter is notified.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (toolbarTheme == -1) {
            toolbarTheme = AppUtils.getThemeResId(this);
        }
        // The flag is also forced true when an info fetch was in progress. This makes the playlist
        // load below use a maximum age of 0.
        boolean wasShowingTrackInfo = false;
        if (instanceState != null) {
            wasShowingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            // Each key read here must match the key written in onSaveInstanceState, or the value
            // is lost on recreation.
            lastBadHtml = instanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) instanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = instanceState.getString("TrackInfoTitle");
            trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
            trackInfoArtist = instanceState.getString("TrackInfoArtist");
            trackInfoYear = instanceState.getString("TrackInfoYear");
            trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = instanceState.getString("TrackInfoDescription");
            trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);
            statusText = instanceState.getString("StatusText");
            // A restored status line is put back into the title view and into statusText at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = instanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = instanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 when the extra is absent, so no auto-play happens.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // While the manager is busy, no new load is started; its result arrives later through
        // PlaylistManagerReceiver.
        if (!Audio533410_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533410_track_types, R.array.Audio533410_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The manager receives this as the maximum age in milliseconds: 0 when the info
                // dialog was showing or loading, otherwise 86400000, which is one day.
                long maxAge = (showingTrackInfo || wasShowingTrackInfo) ? 0 : 86400000;
                loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built synchronously from four parallel
                // resource arrays, so it is ready without waiting for any broadcast. The id string
                // is the same one expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio533410/playlist_31";
                expander = expander.addTracks(this, R.array.Audio533410_track_files, R.array.Audio533410_track_titles, R.array.Audio533410_track_descriptions, R.array.Audio533410_track_types);
                expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flags are computed here. After recreation they come
            // from the bundle instead.
            if (instanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio533410_track_types, R.array.Audio533410_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running keeps the refresh spinner showing on the recreated
            // activity.
            if (Audio533410_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // STREAM_MUSIC makes the hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // The value -1 asks applyToolbarColors to take its colors from the toolbar theme instead
        // of an extracted swatch.
        applyToolbarColors(-1);
    }

    private void applyToolbarColors(int color) {

        // The value -1 means no swatch color was supplied. The accent then falls back to the
        // toolbar theme's primary color, and stays at its previous value if no toolbar theme
        // attribute exists.
        boolean extracted = color != -1;
        if (extracted) {
            accentColor = color;
        } else {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                accentColor = ThemeUtils.getPrimaryColor(themeContext);
            }
        }
        tintColor = accentColor;
        // The tint is derived after the accent because the accent is passed in as the fallback.
        // For example, with accent A and a toolbar theme present, tint = getSecondaryColor(theme,
        // A); with no theme, tint stays A.
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            tintColor = ThemeUtils.getSecondaryColor(themeContext, accentColor);
        }
        // Transport icons and the time and title text use the accent; only the shuffle and repeat
        // indicators use the tint.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {

        // A real swatch color becomes the background of the controls bar. The tint argument is
        // then used as the accent for the icons.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(tintColor);
    }

    private static String getAnalyticsEvent() {

        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {

        super.onStart();
        // The default play mode is re-read on every start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound) {
            // BIND_AUTO_CREATE creates the service if it is not running. The guard keeps a second
            // onStart from stacking a second bind before the first one connects.
            if (!bindingInProgress) {
                bindingInProgress = true;
                Intent startIntent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so repeated start/stop cycles never register a receiver twice.
        if (audioServiceReceiver == null) {
            // These player broadcasts are handled by AudioServiceReceiver, which ignores them
            // unless the service is playing this activity's playlist.
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // The manager's load, save, expand and error results, all for this activity's prefix,
            // are handled in PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.Audio533410.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533410.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533410.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Before the bind completes, this shows the idle state unless audioService is still held
        // from an earlier binding.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        // On return to an expandable playlist, the ad is refreshed and the manager's saved status
        // decides the next step: EXPANDED expands again, SAVED reloads with a one-day maximum age,
        // and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio533410_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        // The list position is saved on every pause, so restoreListScroll can return to it later.
        saveListState();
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
        // The playlist is saved only when the manager is idle, so a save never overlaps a load or
        // expansion still in progress.
        if (playlistExpandable) {
            if (!Audio533410_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The service is unbound only if it is bound. bindingInProgress is reset so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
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
        // Dropping these references makes the next refreshPlaybackUi look them up again and
        // rewrite the title.
        titleView = null;
        seekBar = null;
        // The spinner is collapsed and progressPending cleared, so a stopped activity does not
        // come back with a stale spinner.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {

        // The background metadata task is cancelled before teardown, so it does not call back into
        // a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blinker is stopped so it does not keep toggling a view of a destroyed activity.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the instance is being retained for a configuration change, then defers to the
        // base behavior.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // The pending item is stored only when a fetch is in progress; onCreate treats its
        // presence as "info dialog was active".
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {

        // Starts an asynchronous expansion by the manager service. The result comes back as
        // PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("com.zenririo.aluthsongslk.Audio533410.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533410_PlaylistManager.class);
        // The shell playlist carries only the id, modes and owner. Its tracks come from the
        // resource ids put on the intent below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio533410/playlist_31";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The shell is placed in the manager's static slot before startService, so it is there
        // when the intent is handled.
        Audio533410_PlaylistManager.setSharedPlaylist(expander.build());
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533410_track_files);
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533410_track_titles);
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533410_track_descriptions);
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533410_track_types);
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533410_playlist.json");
        // The manager is told to save the expanded playlist to the JSON file afterward, so later
        // loadPlaylist calls can find it.
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh spinner is shown now, or deferred if the menu is not built yet.
        showRefreshAction();
    }

    private void refreshPlaylistView() {

        if (recyclerView == null)
            return;
        // The adapter is created on first use with the row layout; after that, only its playlist
        // is swapped.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533410));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is restored after the data changes.
        restoreListScroll();
        if (playlist == null)
            return;
        if (audioService == null)
            return;
        // An explicit track is played only when the service is stopped, or when it is paused on a
        // different playlist; && binds tighter than ||. For example, a service paused on this same
        // playlist is left paused. The request is cleared either way.
        if (autoPlayTrack >= 0) {
            boolean servicePlayingMatchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !servicePlayingMatchingPlaylist) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            pendingAutoPlay = false;
        } else {
            // With no explicit track, track 0 is played under the same condition, but only if
            // pendingAutoPlay was set.
            if (!pendingAutoPlay) return;
            boolean servicePlayingMatchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !servicePlayingMatchingPlaylist) {
                playTrackAt(0);
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as a row that has no adapter position, are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    private void playTrackAt(int index) {

        if (playlist != null) {
            // The local current index moves even if the service is not available yet, so the list
            // shows the selection.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter lookup also checks the index. A null item, or a missing service, means
        // nothing is sent.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service gets this playlist before the play intent arrives, so the intent's
            // TRACK_INDEX refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
            startService(startIntent);
            // The cached title view is dropped so refreshPlaybackUi writes the new track title.
            titleView = null;
            // audioService can outlive the binding after onServiceDisconnected, so the bind is
            // redone here.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {

        // Shuffle and repeat are kept here, apart from the
        // per-activity list position.
        return getSharedPreferences("com.zenririo.aluthsongslk.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the local playlist, the indicator
     * icon and the "REPEAT_MODE" preference, stored as the enum name. commit writes synchronously,
     * so a following getRepeatMode sees the new value. A non-empty status text is also shown as a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String statusText) {

        // Entering SHUFFLE reshuffles the local playlist; SEQUENTIAL only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when its order differs from the local
                // one, or when there is no local playlist. When the service adopted the local
                // instance, the order already matches, so the list is not shuffled a second time.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {

        // The stored preference wins. The playlist, service and OFF fallbacks are reached only if
        // getAudioPreferences returns null, because getStoredRepeatMode otherwise defaults to
        // "OFF".
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // Same order as getRepeatMode: the preference first, then the playlist, then the service,
        // then SEQUENTIAL.
        Playlist.ShuffleMode playlistMode = getStoredShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // A missing key yields "OFF". Enum valueOf throws IllegalArgumentException for any
            // stored text that is not a RepeatMode constant name.
            String prefMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(prefMode);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {

        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // A missing key yields "SEQUENTIAL".
            String prefMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same rule as the repeat mode: the stored string must be a ShuffleMode constant
            // name.
            playlistMode = Playlist.ShuffleMode.valueOf(prefMode);
        }
        return playlistMode;
    }

    private void restoreListScroll() {

        // getPreferences uses a file private to this activity, apart from the shared shuffle and
        // repeat file. A missing "listIndex" scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {

        if (layoutManager != null) {
            // The first fully visible row is recorded. -1, for example when no row is fully
            // visible, is stored as 0.
            int mostVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (mostVisibleItem == -1) {
                mostVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", mostVisibleItem);
                    // The player state name and current index are saved along with the scroll
                    // position when a playlist exists.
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
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is pinned to the action bar with its icon, or removed when sharing is
        // turned off.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for expandable playlists. A spinner requested before the
        // menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base overload receives the inflater and the built menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                // The radio entries are re-checked each time the menu opens. Any shuffle mode
                // other than SEQUENTIAL checks "on".
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleItem = subMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // OFF keeps the default repeat_mode_off entry.
                switch (repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                case OFF:
                    break;
                }
                MenuItem repeatItem = subMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.share:
            // The share text is built in order of preference: the service's now-playing text plus
            // a remote URI, then the local current track, then the app name.
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0) {
                    // The now-playing text is skipped when it is the "no track" placeholder. For a
                    // remote item, the URI is appended after a single space.
                    if (!nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + currentItem.uri;
                }
            } else {
                // With no track in the service, the playlist's current item is described instead,
                // but only if an item is selected.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
            }
            // An empty result falls back to "listening to" plus the app name.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
            }
            String text = shareText;
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            handled = true;
            break;
        case R.id.refresh:
            // The list position is saved before the reload, so the expanded list can scroll back
            // to it.
            saveListState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The shuffle cases leave handled false, so the item is also passed on to
        // super.onOptionsItemSelected.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat changes apply only when a playlist exists. Without one, the selection falls
            // through to the base class.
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
        case R.id.stop:
            if (audioService != null) {
                // Stop is sent as an intent, so the service handles it the same way as its other
                // commands.
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
            break;
        default:
            break;
        }

        // Anything not handled here goes to the base activity.
        if ((!handled) && super.onOptionsItemSelected(item)) {
            handled = true;
        }

        return handled;
    }

    private boolean isCurrentPlaylistPlaying() {

        // True whenever the service holds the same playlist as this activity, whatever the player
        // state. It is false when either side is missing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {

        // The group id carries the action and the item id carries the playlist index, which
        // onContextItemSelected decodes. The groups are 6 for info, 1 for ringtone, 2 for
        // notification, 3 for alarm and 4 for share.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem playlistItem = playlist.getItem(index);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires phone hardware, the same check setRingtone repeats.
            if (ringtoneAllowed && isSmartphone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the playlist index; -1 is handed straight to the base class.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        boolean handled = false;
        AudioItem playItem = null;
        Intent broadcastIntent = null;
        switch (item.getGroupId()) {
        // Group 12 downloads a remote, non-live track without playing it, through the bound cache
        // service or through a DOWNLOAD intent.
        case 12:
            if (playlist != null) {
                playItem = playlist.getItem(index);
                if (playItem != null && playItem.isRemote() && !playItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(playItem.uri, false);
                    } else {
                        Intent cacheIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", playItem.uri);
                        cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            handled = true;
            break;
        // Group 11 downloads the track and then plays it. The play intent is wrapped in a
        // PendingIntent for the cache service to fire after the download, together with a second
        // PendingIntent that reloads this activity's playlist file.
        case 11:
            if (playlist != null) {
                playItem = playlist.getItem(index);
                if (playItem != null && playItem.isRemote() && !playItem.type.isLiveStream()) {
                    // Separate request codes from RequestCodes.next() keep the load and play
                    // PendingIntents distinct, since PendingIntents that differ only in extras but
                    // share a request code would match.
                    int requestCode = RequestCodes.next();
                    Playlist previousPlaylist = playlist;
                    String itemTitle = playItem.title;
                    Intent playIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                    if (previousPlaylist != null) {
                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", previousPlaylist.id);
                    }
                    playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Audio533410_PlaylistManager.getActionPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", itemTitle);
                    }
                    Intent autoPlayIntent = Audio533410_PlaylistManager.createLoadIntent(this, "Audio533410_playlist.json");
                    playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), autoPlayIntent, 0));
                    PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoPlay != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(playItem.uri, false, true, autoPlay);
                        } else {
                            Intent cacheIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", playItem.uri);
                            cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", autoPlay);
                            startService(cacheIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            handled = true;
            break;
        // Group 19 deletes the cached copy of the track, through the bound service or through a
        // DELETE intent.
        case 19:
            if (playlist != null) {
                playItem = playlist.getItem(index);
                if (playItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFile(playItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", playItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            handled = true;
            break;
        // Group 13 cancels a download, but only through a bound cache service; there is no intent
        // fallback.
        case 13:
            if (playlist != null && audioCacheService != null) {
                playItem = playlist.getItem(index);
                if (playItem != null) {
                    audioCacheService.cancelDownload(playItem.uri);
                }
            }
            handled = true;
            break;
        // Group 14 plays the selected row, the same as a tap.
        case 14:
            playTrackAt(index);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // Group 16 pauses, but only when the service is on this playlist and this row is its
        // current track.
        case 16:
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            handled = true;
            break;
        // Group 17 stops playback under the same condition as pause.
        case 17:
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            handled = true;
            break;
        case 15:
            playTrackAt(index);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // Group 18 rewinds. On the playing track it seeks to 0 and resets the cached progress; on
        // any other track it only resets the cached progress, and only with a bound cache service.
        // The rows are redrawn when anything was reset.
        case 18:
            if (audioService != null && playlist != null) {
                boolean positionReset = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    }
                    positionReset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(index), 0);
                    positionReset = true;
                }
                if (positionReset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            handled = true;
            break;
        // Group 3 sets the alarm sound. With write-settings access it goes straight to the storage
        // permission step; otherwise it first sends the user to the write-settings screen, and
        // onActivityResult continues from there.
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            handled = true;
            break;
        // Group 6 shows track info. The item is stored and the progress dialog opened; the fetch
        // itself starts in onPrepareDialog.
        case 6:
            if (playlist != null) {
                playItem = playlist.getItem(index);
                if (playItem != null) {
                    pendingItem = playItem;
                    showDialog(3);
                }
            }
            handled = true;
            break;
        // Groups 1 and 2 follow the same permission chain as the alarm, for the ringtone and the
        // notification sound.
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            handled = true;
            break;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            handled = true;
            break;
        // Group 4 shares the selected track's description through ACTION_SEND. An unreadable item
        // or a missing playlist produces a toast instead.
        case 4:
            if (shareAllowed) {
                if (playlist != null) {
                    playItem = playlist.getItem(index);
                    if (playItem == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        String shareText = describeTrack(playItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                        }
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        broadcastIntent = sendIntent;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (broadcastIntent != null) {
                    startActivity(broadcastIntent);
                }
            }
            handled = true;
            break;
        default:
            break;
        }

        if ((!handled) && super.onContextItemSelected(item)) {
            handled = true;
        }

        return handled;
    }

    private void requestStoragePermission(int requestCode, int action) {

        // The request is stored before any dialog, because the result arrives later in a separate
        // callback.
        pendingPermissionRequest = requestCode;
        pendingPermissionAction = action;
        // If storage access is already granted, the sound is set at once and the pending pair
        // cleared. Otherwise a rationale dialog or the system prompt comes first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The field is read at click time, and its value equals requestCode
                            // unless another request replaced it meanwhile.
                            ActivityCompat.requestPermissions(Audio533410.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingPermissionAction = -1;
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionAction = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                    }
                });
            } else {
                // The request code (1, 2 or 3) comes back to onRequestPermissionsResult, which
                // maps it to a RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
            // code does nothing.
            switch (requestCode) {
            case 1:
                setRingtone(action, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(action, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(action, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionAction = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancel) {

        // Both buttons share the positive listener, whose switch on "which" separates them;
        // back-press dismissal goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positive).setNegativeButton(android.R.string.cancel, positive).setOnCancelListener(cancel).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty grantResults, as happens when the request is interrupted, sets nothing. The
        // pending pair is cleared after every result, including codes handled by the base class.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
    }


    private void requestWriteSettingsPermission(int requestCode, int action) {

        // The pair is recorded first, so onActivityResult can resume the request once the user
        // returns from settings.
        pendingPermissionRequest = requestCode;
        pendingPermissionAction = action;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens this app's own write-settings page. The result comes
                    // back under request code 50.
                    intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingPermissionAction = -1;
                    break;
                default:
                    pendingPermissionRequest = -1;
                    pendingPermissionAction = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }
        });
    }

    private boolean canWriteSettings() {

        // Before API level 23, write-settings access comes with install, so the check is skipped.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {

        // Clearing both fields first marks the fetch as done, so later cancels or saves do not see
        // a finished task.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // May be reached from task callbacks, so the UI work is posted to the main-thread
            // handler.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // DownloadResult.empty() is compared by reference, so this branch matches only
                    // the same object empty() returns, or null.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The song title goes below the item title after a blank line. For
                        // example, item title "A" and song "B" give "A", separator, separator,
                        // "B".
                        String eol = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status picks the online string. Listener counts and bitrate
                        // each take one line, joined by the line separator.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol + getString(R.string.metadata_peak_listeners, result.peakListeners) + eol + getString(R.string.metadata_max_listeners, result.maxListeners) + eol + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are cleared, so those sections are hidden by
                    // onPrepareDialog; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result always opens at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrack(item.uri);
                }
            });
        }
    }

    /**
     * Returns false for null, so a null URI never starts a stream fetch.
     */
    private boolean isNewTrack(String url) {

        // False for the URL last recorded as bad, so it is not queried again.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
        case 2 /* Track info dialog */:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in a field, so onPrepareDialog can fill it each time the
            // managed dialog is shown again.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // The OK button and cancel both clear the flag, so a recreated activity does
                    // not reopen the dialog.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case 3 /* Getting track info dialog */:
            // Indeterminate because the metadata tasks report no progress.
            ProgressDialog progressDialog = new ProgressDialog(this);
            String message = getString(R.string.getting_track_info);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancel stops the task, forgets the item and removes the managed dialog, so
                    // the next showDialog(3) builds a new one.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3 /* Getting track info dialog */);
                    }
                }
            });
            dialog = progressDialog;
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
        case 2 /* Track info dialog */:
            // Each section's heading, divider line and text are hidden together when its value is
            // null or empty, and shown together otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the "no title" string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text is laid out. The saved
                        // offset is restored only when there is a description to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;
        case 3 /* Getting track info dialog */:
            // Preparing the progress dialog is what starts the fetch for the pending item.
            if (pendingItem != null) {
                // A final copy is captured, because pendingItem can be cleared by showTrackInfo or
                // by a cancel before the posted runnables run.
                final AudioItem pendingItemCopy = pendingItem;
                if (pendingItemCopy.type.isLiveStream()) {
                    // A live stream whose URI matches lastBadHtml skips the network and shows info
                    // with an empty result right away.
                    if (isNewTrack(pendingItemCopy.uri)) {
                        pendingItem = pendingItemCopy;
                        StreamInfoTask task = new StreamInfoTask(new Audio533410StreamLoadListener(this, pendingItemCopy));
                        pendingTask = task;
                        String[] params = new String[] {pendingItemCopy.uri};
                        task.execute(params);
                    } else {
                        showTrackInfo(pendingItemCopy, DownloadResult.empty());
                    }
                    // Live streams end their handling here, so none of the later asset or HTTP
                    // paths apply.
                    return;
                }
                pendingItem = pendingItemCopy;
                // Non-live items report through the same callback type, whether the source is an
                // asset or a URL.
                TrackInfoCallback infoListener = new Audio533410TrackInfoCallback(this, pendingItemCopy);
                if (pendingItemCopy.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(infoListener);
                    pendingTask = task;
                    try {
                        String trackName = pendingItemCopy.uri;
                        String folder = playlist.folder;
                        // Asset paths are relative to the playlist folder when one is set. For
                        // example, folder "songs" and URI "a.mp3" open "songs/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(folder).append("/").append(trackName);
                            trackName = stringBuilder.toString();
                        }
                        // openFd throws IOException when the asset is missing or compressed. The
                        // catch below then shows info with a null result, which showTrackInfo
                        // treats like an empty one.
                        AssetFileDescriptor afd = getAssets().openFd(trackName);
                        AssetFileDescriptor[] paramsAFD = new AssetFileDescriptor[] {afd};
                        task.execute(paramsAFD);
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(pendingItemCopy, null);
                                }
                            });
                        }
                    }
                } else {
                    // Any other item is a URL, and its metadata is fetched over HTTP.
                    HttpMetadataTask task = new HttpMetadataTask(infoListener);
                    pendingTask = task;
                    task.execute(new String[] {pendingItemCopy.uri});
                }
            } else if (handler != null) {
                // With nothing pending, the dialog is removed through a post rather than during
                // its own preparation.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
            break;
        }
        return;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 50 is the return from the write-settings screen. If access is now granted
        // and a request is still pending, the storage step runs; otherwise the pending pair is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionAction != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionAction);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * PHONE_TYPE_NONE means no phone radio. A missing TelephonyManager is treated as a phone.
     */
    private boolean isSmartphone() {

        // For example, a tablet reporting PHONE_TYPE_NONE returns false and loses the ringtone
        // entry.
        boolean smartphone = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            smartphone = true;
        } else {
            smartphone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ? true : false;
        }
        return smartphone;
    }

    private void setRingtone(int index, int ringtoneType) {

        // The checks run in order: external storage mounted, a playlist exists, the index is
        // valid, the track is not a live stream, and a ringtone needs phone hardware. Each failure
        // shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    String typeString = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
                } else {
                    if (!isSmartphone()) {
                        // On a device without a phone radio, only the ringtone type is refused;
                        // notification and alarm still go through.
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // SetRingtoneService receives the item, the playlist folder for locating
                    // assets, and the type. Its outcome is broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {

        String name;
        // Only the three RingtoneManager types have names, and any other value throws. The callers
        // here pass only those three.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return name;
    }

    private static boolean isExternalStorageMounted() {

        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private String describeTrack(AudioItem item) {

        // Builds "title (artist, album, year)" with only the parts present, then adds the URI for
        // remote items. For example, title "T", artist "A" and year "Y" give "T (A, Y)". With no
        // title, the URI alone is used, and the result is always passed through the listening_to
        // string.
        String shareText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                shareText = itemTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses appear only if at least one of artist, album or year is
                // non-empty, and commas go only between the parts present.
                if (haveArtist || haveAlbum || haveYear) {
                    shareText = shareText + " (";
                    if (haveArtist) {
                        shareText = shareText + artist;
                        if (haveAlbum) {
                            shareText = shareText + ", " + album;
                            if (haveYear) {
                                shareText = shareText + ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                shareText = shareText + ", " + year;
                            }
                        }
                    } else {
                        if (haveAlbum) {
                            shareText = shareText + album;
                            if (haveYear) {
                                shareText = shareText + ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                shareText = shareText + year;
                            }
                        }
                    }
                    shareText = shareText + ")";
                }
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + item.uri;
                }
            } else {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    @Override
    public void onClick(View view) {

        Intent intent = null;
        Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
        // Clicks with no view are ignored.
        if (view == null) return;
        switch (view.getId()) {
        case R.id.prev:
            // When the service is on this playlist, previous and next are sent to it. Otherwise
            // only the local cursor moves and the rows are redrawn.
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            break;
        case R.id.pause:
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.play:
            if (audioService != null) {
                // Play hands the service this playlist and starts at its current index, or at 0
                // with no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.indicator_repeat:
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            // Each tap on the repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to
            // OFF, with a toast naming the new mode.
            switch (currentRepeatMode) {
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
            break;
        case R.id.indicator_shuffle:
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.next:
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(advanceReason);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        }
    }

    private void showRefreshAction() {

        // The spinner is shown as the expanded action view of the refresh entry. Without the menu
        // item, the request is remembered in progressPending for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {

        // Always clears the deferred request, even when there is no menu item to collapse.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private void refreshPlaybackUi() {

        // The seek bar is looked up again on each call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are enabled only when the service is on this playlist; otherwise everything
            // is reset to the idle "no track" state.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten when the view was not cached, nothing has been shown
                    // yet, or the placeholder is showing.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The progress loop starts only while playing; progressUpdater stops itself
                    // once playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. Only user drags seek the service, and
                // only while it plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {

                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // The play or pause button is chosen from the service's playing state.
                setPlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Blinking stops in the idle state, so the elapsed time is left visible.
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {

        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist.
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533410.PlaylistManager.action.LOAD", null, this, Audio533410_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533410_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {

        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533410.PlaylistManager.action.SAVE", null, this, Audio533410_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533410_playlist.json");
        // The playlist is placed in the manager's static slot before the SAVE intent is sent, like
        // the handoff in expandPlaylist.
        Audio533410_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisibility(boolean isPlaying) {

        // Pause shows only while playing and on this playlist, and exactly one of the two buttons
        // is visible at a time.
        boolean showPauseIcon = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseIcon) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseIcon) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current icon and tints it with the accent; any other mode resets
            // to the shuffle icon with the tint color.
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and ONE_TRACK use the accent
            // tint, and OFF uses the secondary tint.
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void applyPlaylistIndicators() {

        // Refreshes both indicators from the stored modes, after a playlist change or a service
        // connection.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hands the playlist to the service, keeping the service's current track selected in it.
    private void attachPlaylistToService(Playlist newPlaylist) {

        // Nothing happens without a service or a playlist. When the service already holds an
        // unrelated playlist, the method returns early and leaves the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's index does not point at the item it is playing, the item is
                    // looked up in the new playlist by identity first and then by URI; -1 means
                    // not found, and the index is left unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's player state before it is handed over, so
                // its rows show the right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private void resetSeekBar() {

        // The seek bar is looked up again when onStop has cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid mode changes replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {

        // The time labels are looked up lazily, so calls made before the controls exist do
        // nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {

        // statusText is kept even when the view is missing, because it is saved to the bundle and
        // tested in refreshPlaybackUi.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }

    }

    private void stopBlinking() {

        if (blinker != null) {
            // Acts only once the time label has been found, and leaves it visible after stopping.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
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

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Reconciles each playlist item's cache entry with the cache settings, the files on disk and
     * the player state, on a background thread. The activity field must be assigned before
     * execute, and the result tells onPostExecute whether to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio533410 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean isChanged = false;
            if (activity.playlist == null) {
                // No playlist.
            } else if (activity.audioCacheService == null) {
                // Cache service not connected.
            } else {
                // When cacheEnabled is on and a file name is recorded, an entry stays
                // flagged cached only if its file still exists. With the preference off, or with
                // no file name, the flag is cleared.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                // Auto-download only affects entries already in the QUEUED state.
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean servicePlayingMatchingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared against
                    // AudioItem.empty() rather than the service's current item.
                    AudioItem currentItem = servicePlayingMatchingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        // A cancelled task stops between items and returns what it has changed so
                        // far.
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean itemMatch = item.matches(currentItem);
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A pinned entry stays pinned only while caching is on, a file name is
                            // recorded and that file exists.
                            if (cacheItem.pinned) {
                                if (!(cacheEnabled && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
                                    activity.audioCacheService.setPinned(uri, false);
                                    isChanged = true;
                                } else {
                                    String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    File cacheFile = new File(path);
                                    if (!cacheFile.exists()) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        isChanged = true;
                                    }
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    File cacheFile = new File(path);
                                    if (cacheFile.exists()) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                isChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued remote, non-live item is sent for download while
                            // auto-download is on.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!servicePlayingMatchingPlaylist || !itemMatch) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }
                        }
                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // live player state, and an idle player leaves it unchanged.
                        if (servicePlayingMatchingPlaylist) {
                            if (itemMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    isChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the pin and file reconciliation runs; play
                    // states are not touched.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (cacheEnabled && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    File cacheFile = new File(path);
                                    if (cacheFile.exists()) {
                                        // A pinned entry whose file still exists is skipped
                                        // without counting as a change.
                                        continue;
                                    }
                                }
                                activity.audioCacheService.setPinned(uri, false);
                            } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            } else if (cacheEnabled && activity.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                File cacheFile = new File(path);
                                if (cacheFile.exists()) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            isChanged = true;
                        }
                    }
                }
            }
            return isChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {

            // onPostExecute runs on the main thread; a cancelled task skips the redraw.
            if (isCancelled())
                return;
            // The rows are redrawn only when at least one cache entry changed.
            boolean isChanged = ((Boolean) result).booleanValue();
            if (isChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {}

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Turns player broadcasts into UI changes, but ignores all of them unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!Audio533410.this.isCurrentPlaylistPlaying()) return;
            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send a
                // PlayerState constant name.
                AudioService.PlayerState playbackState = AudioService.PlayerState.valueOf(state);
                switch (playbackState) {
                // Preparing already shows the pause button and a zeroed seek bar, so the UI reacts
                // before audio starts.
                case Preparing:
                    if (Audio533410.this.audioService != null) {
                        Audio533410.this.setTrackTitle(Audio533410.this.audioService.getNowPlayingText());
                    }
                    Audio533410.this.setPlayPauseVisibility(true);
                    Audio533410.this.stopBlinking();
                    if (Audio533410.this.seekBar != null) {
                        Audio533410.this.seekBar.setProgress(0);
                    }
                    Audio533410.this.setCurrentTimeText("0:00");
                    break;
                case Playing:
                    // Playing refreshes the whole bar, which also restarts the progress loop.
                    Audio533410.this.refreshPlaybackUi();
                    Audio533410.this.setPlayPauseVisibility(true);
                    Audio533410.this.stopBlinking();
                    break;
                // Paused shows the play button and starts the blinking elapsed time.
                case Paused:
                    Audio533410.this.setPlayPauseVisibility(false);
                    if (Audio533410.this.blinker != null) {
                        Audio533410.this.blinker.start();
                    }
                    break;
                case Stopped:
                    Audio533410.this.resetSeekBar();
                    Audio533410.this.setPlayPauseVisibility(false);
                    Audio533410.this.stopBlinking();
                    // Stopped blanks the title unless it already shows the placeholder.
                    if (Audio533410.this.statusText != null && !Audio533410.this.statusText.equals(Audio533410.this.getString(R.string.no_track))) {
                        Audio533410.this.setTrackTitle("");
                    }
                    break;
                }
                // Every state change redraws the rows, so the per-row play indicators follow the
                // player.
                RecyclerView.Adapter adapter = Audio533410.this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio533410.this.seekBar != null) {
                    // A missing position extra is treated as 0.
                    int position = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    Audio533410.this.seekBar.setProgress(position);
                    Audio533410.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. A stopped player with a real title showing
                // blanks it instead. For example, text "X" while stopped with title "Y" shown
                // gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio533410.this.getString(R.string.no_track);
                } else if (Audio533410.this.audioService != null && Audio533410.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio533410.this.statusText != null && !Audio533410.this.statusText.equals(Audio533410.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio533410.this.setTrackTitle(nowPlayingText);
            } else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                // A player error message replaces the track title; a null message leaves the title
                // alone.
                String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio533410.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. Loaded or expanded playlists replace the local one, a missing
     * saved file triggers expansion, and errors may hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.Audio533410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, because it compares against the
                // old one; a service with no playlist also counts as using it.
                boolean playerUsingPlaylist = Audio533410.this.audioService != null && (Audio533410.this.audioService.getPlaylist() == null || Audio533410.this.audioService.getPlaylist().isSameAs(Audio533410.this.playlist));
                Playlist.RepeatMode repeatMode = Audio533410.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio533410.this.getShuffleMode();
                // The manager hands the playlist over through its static slot, and a null there
                // leaves everything unchanged.
                Playlist playlist = Audio533410_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    Audio533410.this.playlist = playlist;
                    // The stored shuffle and repeat modes, read above, override whatever the
                    // loaded file carried.
                    Audio533410.this.playlist.repeatMode = repeatMode;
                    Audio533410.this.playlist.shuffleMode = shuffleMode;
                    Audio533410.this.attachPlaylistToService(Audio533410.this.playlist);
                    Audio533410.this.refreshPlaylistView();
                    Audio533410.this.applyPlaylistIndicators();
                    // The loaded playlist is written back through the same handoff, with the modes
                    // just applied.
                    Audio533410.this.savePlaylist();
                    if (playerUsingPlaylist) {
                        Audio533410.this.audioService.setPlaylist(Audio533410.this.playlist);
                        Audio533410.this.audioService.playerType = 0;
                    }
                    Audio533410.this.refreshPlaybackUi();
                    // The blink is restarted if the player is paused on the new playlist.
                    if (Audio533410.this.audioService != null && Audio533410.this.isCurrentPlaylistPlaying() && Audio533410.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Audio533410.this.blinker != null) {
                            Audio533410.this.blinker.start();
                        }
                    }
                }
            } else if ("com.zenririo.aluthsongslk.Audio533410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was loaded, so the playlist is rebuilt from the resources.
                Audio533410.this.expandPlaylist();
            } else if ("com.zenririo.aluthsongslk.Audio533410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerUsingPlaylist = Audio533410.this.audioService != null && (Audio533410.this.audioService.getPlaylist() == null || Audio533410.this.audioService.getPlaylist().isSameAs(Audio533410.this.playlist));
                Playlist.RepeatMode repeatMode = Audio533410.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio533410.this.getShuffleMode();
                Playlist playlist = Audio533410_PlaylistManager.getSharedPlaylist();
                if (playlist != null) {
                    Audio533410.this.playlist = playlist;
                    Audio533410.this.playlist.repeatMode = repeatMode;
                    Audio533410.this.playlist.shuffleMode = shuffleMode;
                    Audio533410.this.attachPlaylistToService(Audio533410.this.playlist);
                    Audio533410.this.refreshPlaylistView();
                    Audio533410.this.applyPlaylistIndicators();
                    if (playerUsingPlaylist) {
                        Audio533410.this.audioService.setPlaylist(Audio533410.this.playlist);
                        Audio533410.this.audioService.playerType = 0;
                    }
                }
                // The spinner is hidden after an expansion even when no playlist was handed over.
                Audio533410.this.hideRefreshAction();
            } else if ("com.zenririo.aluthsongslk.Audio533410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.Audio533410.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING has an
                    // effect here: it hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        Audio533410.this.hideRefreshAction();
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
}
