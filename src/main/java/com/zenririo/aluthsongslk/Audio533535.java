/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService by sending it intents
 * for play, pause, stop, previous, next and seek, while reading its state back through the binder
 * and local broadcasts. The playlist is either built directly from resource arrays or, when it is
 * expandable, loaded, expanded and saved by a background PlaylistManager service that hands
 * results back through a static shared playlist and a PlaylistManagerReceiver. Binding and the
 * three receivers are set up in onStart and torn down in onStop, and the service connection
 * reconciles this activity's playlist with the service's copy. Context menu actions lead to
 * ringtone setting (after a write-settings step and a storage-permission step), sharing, cache
 * downloads and a track info dialog filled by background metadata tasks. Shuffle and repeat modes
 * persist in SharedPreferences and are mirrored onto both playlists and the indicator buttons.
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
 * Acts as the click listener for its own control buttons, as the row click and context menu
 * listener for PlaylistAdapter, and as the ad load and ad callback target for PlaylistAdapter2.
 */
public class Audio533535 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {

    private static boolean initialFlag = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarSwatchColor;
    private String statusText;
    /**
     * Set only by audioServiceConnection and cleared in onDestroy, so it stays null until the
     * first bind completes; every caller checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Written by cacheServiceConnection: true after connect, false after an unexpected disconnect.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop; its onPostExecute skips the adapter refresh once cancelled.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the inflated track info layout, created in onCreateDialog(2); onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info ScrollView; saved in the bundle and replayed by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the track info dialog's contents; showTrackInfo fills them, and they
     * go into and out of the instance-state bundle so a recreated activity shows the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is saved as a Parcelable, and its presence after
     * recreation makes onCreate treat a lookup as still running.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it.
     */
    MetadataTask pendingInfoTask;

    /**
     * Clears the finished lookup, as showTrackInfo does, so the progress dialog's cancel listener
     * and onSaveInstanceState no longer see it.
     */
    void clearTrackInfo() {
        pendingInfoTask = null;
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
    void resetTrackInfoState() {
        removeDialog(2);
    }
    /**
     * Compared against a track URI by isNewTrack to decide whether a live stream is queried again;
     * it is saved and restored across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need PlaylistManager expansion; it gates loading and expanding in
     * onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist view refresh plays track 0; both paths
     * reset it after acting.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * True while the track info dialog should be showing; the dialog's OK and cancel listeners
     * clear it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * -1 marks "not yet resolved"; onCreate replaces it with the theme resource id, which later
     * feeds AppUtils.getAppName for share text.
     */
    int toolbarTheme = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * Null before the options menu is built and whenever the refresh action was removed, which is
     * why the spinner methods check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when the spinner is requested while refreshMenuItem is still null, so
     * onCreateOptionsMenu can start it once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private AudioCacheListener cacheListener;
    /**
     * Looked up again by updatePlaybackUi and nulled in onStop, so the progress runnable stops
     * reposting itself after the activity stops.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Holds the sound kind (1 ringtone, 2 notification, 3 alarm) of a permission flow in progress,
     * and pendingRequestType holds the playlist index; both are -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint values until applyThemeColors replaces them from the theme or from a supplied
     * color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound and bindingPending together keep onStart from calling bindService twice; onStop
     * resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;

    /**
     * These feature switches gate both the context menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Chooses between pinning the share item to the action bar and removing it in
     * onCreateOptionsMenu.
     */
    private boolean shareMenuVisible = true;

    protected RecyclerView recyclerView;

    /**
     * Flipped on every blink tick, so the current time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean indicatorVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it touch views on
     * that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra; -1 means none, and it is reset
     * to -1 once acted on so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs after bindService succeeds: stores the service, refreshes controls, reconciles the
     * playlist with the service's copy, then handles any requested autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // bind to local service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set before updatePlaybackUi so the UI and later onStop see the bound state.
            serviceBound = true;

            // update controls
            updatePlaybackUi();

            // blink the current time while this playlist is paused
            if (audioService != null && isServicePlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // see if the service player has a copy of the playlist; if so, use it
            if (playlist != null && audioService != null) {
                // When the service already holds an equivalent non-empty playlist, this activity
                // adopts that object so both sides share one current index and player state;
                // otherwise the service is given this activity's playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 0 and autoplay off are pushed each time this activity hands
                        // over or adopts a playlist.
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service doesn't have a copy of the playlist, so assign it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index from the intent wins over autoPlayPending; either way
                // both markers are cleared so a later reconnect doesn't replay it.
                if (autoPlayTrack >= 0) {
                    // play the track index that was requested by the starting intent
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    int currentTrack = 0;
                    playTrackAt(currentTrack);
                    autoPlayPending = false;
                }
            }

            // Refreshed after the playlist may have been swapped, since getShuffleMode and
            // getRepeatMode fall back to the playlist or service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // done with local service
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it points the service at one cache file and
     * then merges entries from a second, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // bind to local service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio533535_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // done with local service
            cacheBound = false;
            // Dropping the listener on disconnect keeps it from referring to a service that is
            // gone.
            cacheListener = null;
        }
    };

    private AudioCacheService audioCacheService;

    /**
     * Each tick toggles the current time view; it is started when playback pauses, and
     * stopBlinking stops it and leaves the view visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (indicatorVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                indicatorVisible = !indicatorVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing; the chain ends when playback stops,
     * the service is gone or seekBar is null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                // change progress bar
                int position = audioService.getPosition();
                // The service reports -1 when it has no position, and the text then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // loop while the player is playing
                if (audioService.isPlaying()) {
                    // Reposting only while isPlaying is true keeps the loop from running during
                    // pause or stop.
                    seekBar.postDelayed(progressRunnable, 1000); // 1 second
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    // AndromoActivity overrides

    @Override
    public String[] getParentClassNamesArray() {
        // Class names the superclass treats as parent activities, taken from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533535_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to the superclass's analytics hooks.
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts carry the service, ringtone and playlist manager messages registered in
        // onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533535_activity_title);

        // inflate the media controls into their stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            // A null inflate result hides the stub so no empty control area remains.
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached by setPlayPauseVisibility, so they are looked up only
        // when still null.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        // set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the "not yet resolved" marker for toolbarTheme.
        if (toolbarTheme == -1) {
            toolbarTheme = AppUtils.getThemeResId(this);
        }

        // Local flag for "a lookup was running when the activity was destroyed", used only to pick
        // the playlist age limit below.
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {

            // restore the dialog box with the metadata details, if it was showing and has been saved
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here mirror those written in onSaveInstanceState; a missing key yields null,
            // false or the given default.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // track info was still being retrieved when the activity was destroyed
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // most recent info message
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Putting the last status back restores the title text after recreation, before
                // the service reconnects.
                setTrackTitle(statusText);
            }

            // These three flags keep a spinner request, the refresh action and the expandable
            // state across recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // see if we have been called with instruction to play a particular track
        final Intent intent = getIntent();
        if (intent != null) {
            // Consumed once on connection or view refresh; -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is busy, starting another load could race it, so only flags and the
        // spinner are restored and the manager's broadcast supplies the playlist.
        if (!Audio533535_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist is not currently being loaded or expanded.
            // Check if the playlist can be expanded from a file in assets
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533535_track_types,
                    R.array.Audio533535_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // load the saved playlist, limited to one day old unless track info is pending
                long maxage = (showingTrackInfo || showTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxage);
            } else {
                // build the playlist directly from the track resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio533535/playlist_9";
                Playlist.PlaylistExpander partial;
                partial = builder.addTracks(this, R.array.Audio533535_track_files,
                        R.array.Audio533535_track_titles, R.array.Audio533535_track_descriptions,
                        R.array.Audio533535_track_types);
                partial.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                partial.shuffleMode = getShuffleMode();
                partial.repeatMode = getRepeatMode();
                partial.ownerClassName = getClass().getName();
                playlist = partial.build();

                // populate the RecyclerView with AudioItem objects
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags have no saved values, so they are computed from the track
            // arrays; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio533535_track_types, R.array.Audio533535_track_files);
            }
            // A running expansion keeps the refresh spinner going; the PLAYLIST_EXPANDED or error
            // broadcast stops it.
            if (Audio533535_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // init volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);

        // init display orientation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The current rotation is recorded for later comparison.
            displayRotation = display.getRotation();
        }

        int useColor = -1;

        // -1 asks applyThemeColors to take the active color from the toolbar theme.
        applyThemeColors(useColor);
    }

    /**
     * With -1 the active color comes from the toolbar theme's primary color (left unchanged if the
     * theme attribute is missing), otherwise from the argument; the inactive color is the theme's
     * secondary derivation of it, and only shuffle and repeat start inactive.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int progressColor) {
        // -1 means no swatch; only then is the control background left alone, but the colors are
        // applied either way.
        if (color != -1) {
            toolbarSwatchColor = color;

            // set a solid color as the background behind the control buttons
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }

        }

        applyThemeColors(progressColor);
    }

    private static String getEventTag() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service. This will start it if appropriate,
        // and also allow us access to all the public methods in the service
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent playIntent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is the value every call in this activity sends or sets on the service.
            playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // register Audio Service receiver
        if (audioReceiver == null) {
            // Service broadcasts for state, now playing text, position, track and error;
            // AudioServiceReceiver dispatches on the action name.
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

        // register ringtone receiver
        if (ringtoneReceiver == null) {
            // Ringtone service results; the receiver's branches for both currently take no action.
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // register playlist manager receiver
        if (playlistManagerReceiver == null) {
            // Playlist manager results for load, not loaded, save, expand and error, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.Audio533535.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533535.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533535.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the connection completes this shows the idle "no track" state unless a service
        // reference is still held.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio533535_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload the saved playlist if it is no older than one day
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
        // remember scroll position and other state
        savePlaylistState();
        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again when the superclass signals a delayed ad load.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
    }

    @Override // Activity
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so a save is not stacked on its own
        // work.
        if (playlistExpandable) {
            if (!Audio533535_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToDisk();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // serviceBound and bindingPending are reset together so the next onStart binds again.
            unbindService(audioServiceConnection);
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

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the cached views makes setTrackTitle and updatePlaybackUi look them up again,
        // and the null seekBar ends the progress loop.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady so a stale spinner request isn't replayed.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // cancel the track info task in case it's still running
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Stopped so no blink tick runs after destruction.
        blinkTask.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the destruction as a configuration change; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a lookup runs, since onCreate reads its presence as "lookup
        // interrupted".
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // save scroll position in dialog box, if it's showing
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Asks PlaylistManager to expand the track arrays in the background and save the result; the
     * PLAYLIST_EXPANDED broadcast then delivers the new playlist.
     */
    private void expandPlaylist() {

        // Use the PlaylistManager service to expand the playlist in the background
        Intent expandIntent = new Intent("com.zenririo.aluthsongslk.Audio533535.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio533535_PlaylistManager.class);

        // hand the PlaylistManager a playlist with the current shuffle order and repeat mode
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio533535/playlist_9";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The shell playlist with current modes is stored through the manager's static setter
        // before startService runs.
        Audio533535_PlaylistManager.setSharedPlaylist(builder.build());

        // instruct PlaylistManager which arrays to use
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio533535_track_files);
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio533535_track_titles);
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio533535_track_descriptions);
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio533535_track_types);

        // give the PlaylistManager the filename the playlist is stored under
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533535_playlist.json");

        // tell the PlaylistManager to save the expanded list
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // start the PlaylistManager to run in background
        startService(expandIntent);

        // start the refresh action spinner
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the scroll position, then
     * handles a pending autoplay if the service is connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio533535));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore row position
        restoreListPosition();

        // if the Audio Service is active, start playing a requested track
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean matchingList = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped or paused on a different list;
                // e.g. autoPlayTrack 3 with the service paused on this same list does not restart,
                // but the marker is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !matchingList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean matchingList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchingList)) {
                    int currentTrack = 0;
                    playTrackAt(currentTrack);
                }
            } else {
                // Nothing was requested, so the reset below is skipped.
                return;
            }
            autoPlayPending = false;
        }
    }

    // playlist row was tapped
    @Override
    public final void onItemClick(int row) {

        // Negative rows carry no track and are ignored.
        if (row < 0) {
            return;
        }

        // Rows map one to one onto playlist indexes.
        int trackIndex = row;

        // start playing this track
        playTrackAt(trackIndex);

        final String tag = getEventTag();
        final String type = getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index first, then, when the adapter has an item there and the
     * service is connected, hands the playlist to the service and starts it with the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Nulling titleView makes updatePlaybackUi replace the title with the service's now
            // playing text.
            titleView = null;
            // If not bound, binding is requested and the UI refresh is left to onServiceConnected.
            if (!serviceBound) {
                bindingPending = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Named preferences holding the shuffle and repeat modes; the list position lives separately
     * in getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zenririo.aluthsongslk.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator, persists
     * it with commit and shows the message if it is non-empty.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the local playlist when SHUFFLE is chosen, then shuffles the service's copy only
     * when its order differs from the local one; if both are the same object, as after
     * onServiceConnected adopts it, the list is shuffled once.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved preference wins; the playlist, service and OFF fallbacks apply only when getPrefs
     * returns null, since loadSavedRepeatMode otherwise returns a value.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // get the repeat mode
        Playlist.RepeatMode repeat = loadSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same precedence as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // get the shuffle mode
        Playlist.ShuffleMode shuffle = loadSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives "OFF"; a stored string that matches no constant makes valueOf
            // throw IllegalArgumentException.
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeat;
    }


    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives "SEQUENTIAL", with the same valueOf rule for unknown strings.
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffle;
    }

    /**
     * Reads the row index saved by savePlaylistState from the activity-private preferences,
     * defaulting to 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int curIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // moves the item at the saved position into view
                layoutManager.scrollToPosition(curIndex);
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }

        // save index of the first visible row
        int curIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (curIndex == -1) {
            curIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            // save playlist state
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                // save list position
                editor.putInt("listIndex", curIndex);

                // save player state and current track
                if (playlist != null) {
                    // Player state and current track are stored only when a playlist exists.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before the activity can
                // be killed.
                editor.commit();

            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // show the share menu item in the ActionBar
        if (shareMenuVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // start the spinner if it was requested before the menu existed
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the superclass overload, which builds the final result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // check the menu item for the current shuffle mode
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                mi = sm.findItem((shuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        // check the menu item for the current repeat mode
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // OFF is the starting choice, so a mode missing from the switch checks "off".
                int id = R.id.repeat_mode_off;
                switch (repeat) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                // check the active repeat mode menu item
                mi = sm.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retval = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(playIntent);
                }
                retval = true;
                break;

            case R.id.refresh:
                // remember current list position and other state
                savePlaylistState();

                // reload the playlist in case it changed
                expandPlaylist();

                final String tag = getEventTag();
                final String type = getActivityTitleForAnalytics();
                retval = true;
                break;

            case R.id.shuffle_mode_off: // now doing sequential
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on: // now doing shuffle
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off: // now not repeating
                // Repeat changes apply only once a playlist exists; otherwise the item falls
                // through to the superclass.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_single: // now repeating one track
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_all: // now repeating all tracks
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;

            case R.id.share:
                // figure out text to share
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    // the service has a current track
                    String text = audioService.getNowPlayingText();
                    // An empty text or the "no track" placeholder is not used as a title.
                    if (text == null || text.length() <= 0 || text.equals(getString(R.string.no_track))) {
                        // no usable title
                    } else {
                        // use the title
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUrl()) {
                        // append the URI
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // nothing is loaded in the service, so use the current item of the playlist
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // fall back to a generic message
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                retval = true;
                break;
        }

        return retval || super.onOptionsItemSelected(item);
    }

    private boolean isServicePlayingThisPlaylist() {
        // True when the service holds an equivalent playlist, whether or not it is currently
        // playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // ContextMenuListener
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        // Invalid positions get no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // update the ContextMenu with the name of the current track
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // add menu items for ringtone/notification/alarm setting
        if (ringtoneEnabled && hasTelephony()) {
            // Offered only when hasTelephony() is true. Per its body, that is when no
            // TelephonyManager exists or it reports a phone type other than PHONE_TYPE_NONE.
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        // and add a share menu item if sharing is enabled
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the track index from the item id and the action from the group id set in
     * onCreateContextMenu; -1 ids are left to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: // set ringtone
                if (ringtoneEnabled) {
                    // The write-settings check comes first; its result screen resumes at the
                    // storage step through onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermissionThen(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;

            case 2: // set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThen(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;

            case 3: // set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThen(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;

            case 4: // share now playing
                if (shareEnabled) {
                    // figure out text to share
                    Intent shareIntent = null;

                    if (playlist != null) {
                        // The index is looked up afresh, so a row whose item is gone gives the
                        // "could not get selected item" toast.
                        AudioItem nowPlayingItem = playlist.getItem(itemId);
                        if (nowPlayingItem != null) {
                            String nowPlaying = buildNowPlayingText(nowPlayingItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                return true;

            case 6: // get more info
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // showDialog(3) runs onPrepareDialog, which reads pendingItem to start
                            // the lookup.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                return true;

            case 11: // download and play
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    // Only remote, non-live items can be downloaded.
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                        // Two distinct request codes keep the two PendingIntents from replacing
                        // each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio533535_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
                        }
                        // The wrapped load intent lets the play side load the saved playlist file
                        // by name.
                        Intent loadIntent = Audio533535_PlaylistManager.createLoadIntent(this,
                                "Audio533535_playlist.json");
                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A connected cache service gets a direct call; otherwise an intent
                            // starts the cache service with the same URI and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            final String tag = getEventTag();
                            final String type = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            case 12: // download
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                        // Same direct-call or intent choice as download-and-play, with autoplay
                        // off.
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            case 13: // cancel download
                // Cancelling needs the connected cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(itemId);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                return true;

            case 14:
                {
                    // Both this case and the next start playback of the selected index.
                    playTrackAt(itemId);
                    final String tag = getEventTag();
                    final String type = getActivityTitleForAnalytics();
                }
                return true;

            case 15:
                {
                    playTrackAt(itemId);
                    final String tag = getEventTag();
                    final String type = getActivityTitleForAnalytics();
                }
                return true;

            case 16: // pause
                // Acts only when the service holds this playlist and the selected row is its
                // current track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            case 18: // rewind to start
                // The current track of this list on the service is seeked to 0 and its saved
                // progress reset; any other track only has its cached progress reset, and only
                // when the cache service is connected.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19: // delete downloaded file
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(itemId);
                    if (deleteItem != null) {
                        // Direct call when connected, otherwise a delete intent to the cache
                        // service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the sound kind and index, then sets the sound at once if storage permission is
     * granted, explains and asks if a rationale is due, or asks directly with the sound kind as
     * request code.
     */
    private void requestStoragePermissionThen(int type, int index) {
        pendingRequestCode = type;
        pendingRequestType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the immediate path so a later permission result doesn't reuse stale
            // values.
            pendingRequestCode = -1;
            pendingRequestType = -1;
            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // explain why the permission is needed before asking for it
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode equals the sound kind, so
                                    // onRequestPermissionsResult can dispatch on the request code.
                                    ActivityCompat.requestPermissions(Audio533535.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    });

        } else {
            // request the permission
            // callback method is onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or
     * outside-tap reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener dialogListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // ActivityCompat.OnRequestPermissionsResultCallback
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Records the pending sound and index, then asks before opening the system write-settings
     * screen; declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingRequestType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings screen for this app.
                                intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                                // Request code 50 is what onActivityResult checks when the user
                                // returns.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Write-settings needs a runtime check only from API 23 (M); older versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clearing these first lets the progress dialog's cancel listener and onSaveInstanceState
        // treat the lookup as finished.
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Dialog work is posted to the handler, so callers on other threads don't touch views
            // directly.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3); // the Please Wait dialog

                    // A null result or the very object returned by DownloadResult.empty() means no
                    // stream data, and only the item title is shown.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Shoutcast info
                        String newline = System.getProperty("line.separator");
                        // E.g. title "Song" and stream song title "Live" give "Song", two line
                        // separators, then "Live".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // extract info from the result
                        StringBuilder sb = new StringBuilder();
                        // A non-zero status reads as online; the lines after it show listener
                        // counts and bitrate in that order.
                        sb.append((result.status != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));

                        trackInfoShoutcast = sb.toString();
                    }
                    // Empty strings make onPrepareDialog hide the artist, album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog creates dialog 2 on first use and runs onPrepareDialog every
                    // time, which fills it from these fields.
                    showDialog(2);

                    isNewTrack(item.uri);
                }
            });
        }
    }

    /**
     * Any non-null URL counts as new while lastBadHtml is null; a null URL never does.
     */
    private boolean isNewTrack(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // show track metadata in a dialog box
                {
                    // using an XML layout for the dialog box, as it's complex
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    Dialog alertDialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int whichButton) {
                                    // Clearing the flag stops onSaveInstanceState from saving the
                                    // scroll position and onPrepareDialog from refilling the view.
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
                    return alertDialog;
                }

            case 3: // get track info
                {
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // cancel the task
                            if (pendingInfoTask != null) {
                                pendingInfoTask.cancel(true);
                                pendingInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return progressDialog;
                }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // show track metadata in a dialog box
                // Filling is skipped while the dialog is marked hidden or its view doesn't exist.
                if (showingTrackInfo && trackInfoView != null) {
                    // the text-based fields
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // An empty or null title shows the "no title" text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            view.setText(trackInfoTitle);
                        } else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // artist is hidden if not supplied
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // album is hidden if not supplied
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // year is hidden if not supplied
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // shoutcast is hidden if not supplied
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    // description is hidden if not supplied
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // scroll to previous position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the view is laid out, when
                                // scrollTo has content to move within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // retrieve stream or file info, then show it in the track info dialog
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio533535.this,
                                        R.string.error_getting_info_no_track, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else if (pendingItem.type.isLiveStream()) {
                    // A live stream URL that matches lastBadHtml is not queried; the dialog opens
                    // with an empty result instead.
                    if (isNewTrack(pendingItem.uri)) {
                        // ask the stream server for its metadata
                        final AudioItem item = pendingItem;
                        this.pendingItem = item;
                        StreamInfoTask.LoadListener listener = new Audio533535StreamLoadListener(Audio533535.this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(pendingItem, DownloadResult.empty());
                    }
                } else {
                    // read the metadata of the file
                    final AudioItem item = pendingItem;
                    final TrackInfoCallback listener = new Audio533535TrackInfoCallback(Audio533535.this, item);
                    // Assets are read through a file descriptor, other items over HTTP; both tasks
                    // report to the same callback.
                    if (item.isAsset()) {
                        // it's a local asset, use the assets folder as the base
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingInfoTask = task;
                        try {
                            AssetFileDescriptor fd = null;
                            String encodedFilename = item.uri;
                            // The asset path is the playlist folder joined with the URI; e.g.
                            // folder "music" and URI "a.mp3" give "music/a.mp3", and an empty
                            // folder leaves the URI alone.
                            String folderName = playlist.folder;
                            if (folderName != null && !"".equals(folderName)) {
                                encodedFilename = folderName + "/" + encodedFilename;
                            }
                            // openFd throws IOException when the asset can't be opened as a
                            // descriptor, which lands in the catch below.
                            fd = getAssets().openFd(encodedFilename);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Clearing the pending pair here matches what a finished lookup would
                            // leave.
                            pendingInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio533535.this,
                                                getString(R.string.error_getting_info_for, item.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // fetch the metadata over HTTP
                        HttpMetadataTask task = new HttpMetadataTask(listener);
                        pendingInfoTask = task;
                        task.execute(item.uri);
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // returning from the WRITE_SETTINGS permission screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // access just granted
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermissionThen(pendingRequestCode, pendingRequestType);
                }

            } else {
                // access not granted
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when no TelephonyManager is available or it reports any phone type other than
     * PHONE_TYPE_NONE; e.g. a device reporting PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, a live stream, then telephony
     * for ringtones; only when all pass does it start SetRingtoneService with the item, folder and
     * sound kind.
     */
    private void setAsSound(int index, int contentType) {

        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // can't set a ringtone from a live stream
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(contentType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone is refused when hasTelephony() is false. Notification and
                    // alarm sounds are not affected.
                    if (!hasTelephony() && contentType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // start a service to write to the media store
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", contentType);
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
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(contentType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps RingtoneManager sound types to display names; TYPE_ALL and any other value throw
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_ALL:
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
        }
        if (name == null) {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only and other states return false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Example: title "Song" with artist "A" and year "C" gives "Song (A, C)". A web-page
     * item then gets " " plus its URI. An empty title falls back to the URI alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            // With no title the URI alone is used, and with neither the inner text is empty.
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title == null || title.length() <= 0) {
                } else {
                    nowPlayingText = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " in artist, album, year order; e.g. no artist, album
                // "B", year "C" gives "Song (B, C)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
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
                nowPlayingText = title;

                if (item.hasShareableUrl()) {
                    // append the URI to the title
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
        }
        // Every result, including an empty one, is wrapped in the listening_to string.
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {

                    // always start playing the master list
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 0;

                    final Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = 0;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    final String tag = getEventTag();
                    final String type = getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                // pause
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;


            case R.id.prev:
                // previous
                if (isServicePlayingThisPlaylist()) {
                    final Intent previousIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                // next
                if (isServicePlayingThisPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // shuffle mode
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // repeat mode
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Receives the ringtone service's set and error broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ringtone has been set
            } else if ("com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action)) {
                // setting ringtone has failed
            }
        }
    }

    private void startRefreshSpinner() {
        // expandActionView shows the refresh item's action view as the spinner; with no item yet
        // the request is parked in startProgressWhenReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // the refresh menu button is not in an action bar yet
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists and clears any parked request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar, shows the idle state when the service is missing or holds another
     * list, otherwise loads duration, position and title from the service and starts the progress
     * loop while playing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isServicePlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            // set the maximum allowed value to the duration
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when titleView was reset, no status exists or the status
            // is the "no track" text, so broadcast text and error messages stay in place.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // get current progress from the service
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            // get total time
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000); //1 sec
            }
        } else {
            seekBar.setProgress(0);
        }

        // set listener for SeekBar changes
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // if the user scrubbed the seekBar, update the service too
                if (fromUser) {
                    if (audioService != null) {
                        if (isServicePlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }

        });

        // show play or pause button based on state
        setPlayPauseVisibility(audioService.isPlaying());
    }

    /**
     * The manager reads the named file if it is no older than maxage milliseconds and answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxage) {
        Intent managerIntent = new Intent("com.zenririo.aluthsongslk.Audio533535.PlaylistManager.action.LOAD", null,
                this, Audio533535_PlaylistManager.class);

        managerIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533535_playlist.json");
        managerIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(managerIntent);
    }

    private void savePlaylistToDisk() {
        Intent managerIntent = new Intent("com.zenririo.aluthsongslk.Audio533535.PlaylistManager.action.SAVE", null,
                this, Audio533535_PlaylistManager.class);
        managerIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533535_playlist.json");
        // The shared playlist is set before startService so it is in place when the save intent is
        // handled.
        Audio533535_PlaylistManager.setSharedPlaylist(playlist);
        startService(managerIntent);
    }

    private void setPlayPauseVisibility(boolean playing) {
        // if the new state is Playing, hide the Play button, show the Pause button
        playing = playing && isServicePlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        // set the shuffle button appropriately
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE changes only the tint; the other cases reset the icon and use the inactive
            // tint.
            switch (shuffle) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        // set the repeat button appropriately
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK swaps to the single-repeat icon; OFF and ALL_TRACKS share the plain icon
            // with inactive and active tints.
            switch (repeat) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This SRC_IN filter with activeColor is the one left on the view.
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick successive messages replace the text rather than queue.
     */
    private void showToast(String message) {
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

    private void setTotalTimeText(String text) {
        // Views are looked up on first use and cached; onStop doesn't clear these two.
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
        // Recorded before the view is touched, so the saved state and the "no track" checks see
        // the text even when the view is missing.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void stopBlinking() {
        if (blinkTask == null) {
            return;
        }

        // Without the view the blink task is left as it is.
        if (currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String filename) {
        // An empty or null name or a disconnected cache service counts as missing.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    // Received broadcasts from AudioService - see onStart()
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped.
            if (!isServicePlayingThisPlaylist()) {
                // ignore it if the service is not playing this playlist
                return;
            }

            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                // PlayerState changed
                String stateName = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // Preparing shows the pause button and zeroes the position before playback
                    // begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing reloads duration and position and starts the progress loop
                        // through updatePlaybackUi.
                        updatePlaybackUi();
                        setPlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused keeps the position shown and starts blinking it.
                        setPlayPauseVisibility(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar is looked up again here because onStop may have nulled it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisibility(false);
                        stopBlinking();

                        // clear the track title unless it is the "no track" text
                        String now = statusText;
                        if (now != null) {
                            if (!now.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }

                // update the list to display the new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and text to the position carried in the broadcast, defaulting to
                // 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // get the now playing message from the Intent
                String nowPlayingText = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track"; with the service stopped and a real title
                // showing, the title is cleared instead, e.g. status "Song" plus stopped service
                // gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Stopped) {
                            String now = statusText;
                            if (now != null) {
                                if (!now.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }

                // update the now playing text
                setTrackTitle(nowPlayingText);

            } else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do

            } else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the manager's results: new playlists from load or expand replace the local one, a
     * failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenririo.aluthsongslk.Audio533535.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // remember whether the service is playing this playlist
                boolean isPlaying = false;
                if (audioService != null) {
                    // The service counts as playing this list also when it holds no playlist at
                    // all, so it receives the new one below.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        isPlaying = true;
                    }
                }

                // keep the current repeat and shuffle settings
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // get the newly loaded list
                Playlist p = Audio533535_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Aligns the new list's current track and state with the service before the
                    // view is refreshed.
                    syncWithAudioService(playlist);

                    // refresh the list
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save the playlist
                    savePlaylistToDisk();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlaybackUi();

                    // blink the current time while this playlist is paused
                    if (audioService != null && isServicePlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }

            } else if ("com.zenririo.aluthsongslk.Audio533535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // start expanding the playlist
                expandPlaylist();

            } else if ("com.zenririo.aluthsongslk.Audio533535.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // remember whether the service is playing this playlist
                boolean isPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        isPlaying = true;
                    }
                }

                // keep the current repeat and shuffle settings
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // get the newly expanded list
                Playlist p = Audio533535_PlaylistManager.getSharedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithAudioService(playlist);

                    // refresh the list
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // stop animating the refresh icon
                stopRefreshSpinner();

            } else if ("com.zenririo.aluthsongslk.Audio533535.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist has been saved
            } else if ("com.zenririo.aluthsongslk.Audio533535.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only an expansion error stops the spinner; load and save errors change
                    // nothing here.
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Aligns the new list with the service's copy: if the copy differs but is the same playlist,
     * the current index is found from the service's current item, first by item and then by URI;
     * the player state is then copied and the list handed to the service.
     */
    private void syncWithAudioService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.sync();
                if (!audioPlaylist.isEqualTo(this.playlist)) {
                    // A different playlist on the service returns before setPlaylist, so the
                    // service keeps its own list.
                    if (!audioPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex(); // currently playing track
                    // The service's own index is trusted only when its item there matches the
                    // current item; e.g. index 2 with a different current item makes the new list
                    // search for that item instead.
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A search that found nothing leaves -1, and the current index is then left
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with the files and the service state on a background thread; the
     * activity field must be set before execute, and a true result redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio533535 activity;

        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground always returns a boolean, so unboxing here doesn't meet null.
            Boolean result = (Boolean) o;
            if (!isCancelled()) {
                if (result) {
                    if (this.activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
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

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Both the playlist and the connected cache service are needed; otherwise the task
            // reports no change.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    boolean isPlayingThisList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // With another list on the service, each item is compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem listCurrentItem = isPlayingThisList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = this.activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isMainListCurrentItem = item.matches(listCurrentItem);

                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone; an unpinned DOWNLOADED entry is pinned if the file exists,
                                // otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    // drop the downloaded flag if the file is gone
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is taken from the cacheItem fetched above.
                                CacheItem.CacheState checkState = cacheItem.state;

                                if (autoDownload && (checkState == CacheItem.CacheState.QUEUED)) {
                                    // restart a queued download
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((checkState == CacheItem.CacheState.PLAYING
                                        || checkState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisList || !isMainListCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // mirror the service state on the current item
                            if (isPlayingThisList && isMainListCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // the activity is not yet connected to AudioService
                    int length = this.activity.playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (this.activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returns false to the superclass's custom window color hook.
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        // Reports this activity as not a detail activity to the superclass.
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
