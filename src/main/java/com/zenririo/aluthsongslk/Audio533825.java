/*
 * Runs a music screen that lists the tracks of one playlist in a RecyclerView, drives playback
 * through a bound AudioService, and offers per-track actions such as track info, ringtone, share
 * and cache control. onCreate either builds the playlist at once from resource arrays or asks
 * Audio533825_PlaylistManager to load or expand it; the manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist for the adapter and the service. onStart binds
 * the service and registers three receivers, and onStop unbinds and unregisters them. Commands
 * reach the service as startService intents, while state changes come back as broadcasts that
 * update the seek bar, times, title and play/pause buttons. The activity's playlist and the
 * service's playlist are compared with isSameAs throughout, and controls only reflect playback
 * when both refer to the same list.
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
 * Serves as click listener for the transport buttons and as the playlist adapter's item-click and
 * context-menu callback, so a tap on a row reaches onItemClick and a long press builds the menu
 * through onCreateContextMenu.
 */
public class Audio533825 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {
    /**
     * Ids for the managed dialogs; showDialog with DIALOG_IN_PROGRESS makes onPrepareDialog start
     * the metadata lookup, and DIALOG_TRACK_INFO shows the result that onTrackInfoLoaded
     * collected.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_IN_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * The trackInfo* strings hold the text the track info dialog displays; onTrackInfoLoaded fills
     * them, onPrepareDialog shows each non-empty one, and onSaveInstanceState/onCreate carry them
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog's scroll view; captured in
     * onSaveInstanceState while the dialog shows and reapplied by a posted scrollTo in
     * onPrepareDialog, reset to 0 for fresh info.
     */
    int trackInfoScrollY;
    /**
     * True from the moment a track info result is shown until its OK button or cancel clears it;
     * onCreate uses the restored value to request the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The item whose info is being fetched; set before the progress dialog is shown, read in
     * onPrepareDialog, and cleared when the lookup finishes, fails or is cancelled. Saved under
     * "GettingTrackInfo" so a recreated activity restores it.
     */
    AudioItem pendingAudioItem;
    /**
     * The running metadata lookup, held so onDestroy and the progress dialog's cancel listener can
     * cancel it; set to null on every completion path.
     */
    MetadataTask metadataTask;
    /**
     * URL compared against in isNewTrack: a live stream whose URL equals it gets an empty result
     * at once instead of a network lookup. Saved and restored under the key "LastBad7Html", which
     * both sides must spell the same.
     */
    volatile String lastBadHtml;
    /**
     * Requests that track 0 be played once both the playlist and the service are ready;
     * refreshPlaylistAdapter and onServiceConnected consume it, and onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resource arrays must go through the playlist manager service; it selects
     * loadPlaylist over building the list in place, makes onStop save the list and onRestart
     * re-read the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent; updateControls
     * and the broadcast handlers compare it with the no_track string to decide whether to replace
     * the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu is not built yet or the
     * refresh item was removed; showRefreshAction and hideRefreshAction act on it only when
     * present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshAction was called before the menu existed, so onCreateOptionsMenu
     * can expand the refresh item once it is found; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set from playlistExpandable in
     * onCreate and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Bundle keys for onSaveInstanceState and the restore block in onCreate; a key changed on one
     * side only makes the restored value fall back to null, false or 0.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Set true when the framework asks for a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * The list the adapter shows. onServiceConnected and PlaylistManagerReceiver may replace it,
     * and when the service already holds a list that isSameAs reports as the same, this field is
     * pointed at the service's own instance so both see one object.
     */
    private Playlist playlist;
    private AudioCacheListener cacheListener;
    /**
     * Player mode read from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Service reference taken from the binder in onServiceConnected; null before the first
     * connection and after onDestroy, so nearly every use checks it. onStop unbinds but keeps the
     * reference.
     */
    private AudioService audioService;
    /**
     * Cache service reference set only by cacheServiceConnection; while it is null, the cache
     * actions in onContextItemSelected fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * primaryColor tints the play, pause, previous and next buttons, the time and title texts and
     * the active indicators; secondaryColor tints the shuffle and repeat indicators in their
     * inactive states. Both are recomputed by applyToolbarColors.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarSwatchColor;
    /**
     * Binding guard: onStart calls bindService only when neither flag is set, so one bind is
     * outstanding at a time; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * These flags gate the context menu entries and their handling in onContextItemSelected;
     * showShareAction decides whether the share action stays in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Receivers are created and registered with LocalBroadcastManager in onStart only when the
     * field is null, and unregistered and nulled in onStop, which keeps registration to once per
     * start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, this handler posts to the main thread, so metadata callbacks can
     * safely touch dialogs and toasts through it.
     */
    private final Handler handler = new Handler();
    /**
     * Cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Makes the elapsed-time text blink while playback is paused: blinkTimer.start is called on
     * the Paused state and stopBlink stops it and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The current blinkVisible value is applied first and then inverted, so with false
                // the first tick hides the text and the second shows it.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service for the playback position and reschedules itself every 1000 ms while the
     * service reports playing; a paused or stopped service, or a null seekBar after onStop, ends
     * the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when no position is known; the bar still receives -1,
                    // which ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none; whichever of
     * refreshPlaylistAdapter or onServiceConnected first has both playlist and service plays it
     * and resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Theme resource resolved once in onCreate; passed to AppUtils.getAppName when share text
     * falls back to the app name.
     */
    int toolbarTheme = -1;
    private int displayRotation = -1;
    /**
     * Pending ringtone request (1 ringtone, 2 notification, 3 alarm) and the playlist index it
     * targets, or -1 for none. They survive the asynchronous permission dialog and the settings
     * screen, and every end of those flows resets them to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    private static boolean defaultFlag = true;
    /**
     * One checker shared by all instances; isParentReachable asks it about this activity with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable(){
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTypeForAnalytics(){
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Audio533825_activity_title);
    }
    @Override
    protected void setContentView(){
        setContentView(R.layout.audio_main);
    }
    @Override
    protected void onUserLeaveHint(){
    }
    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }
    @Override
    protected boolean isDetailActivity(){
        return false;
    }
    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        // The base onCreate runs first so the layout from setContentView exists before any view
        // lookup below.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio533825_activity_title);
        // The music controls are inflated from a ViewStub. With NO_ID as inflated id, the inflated
        // root keeps the id from its own layout, so later lookups such as R.id.music_controls in
        // onToolbarSwatchReady resolve against that layout; a null inflation hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null){
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null){
                stub.setVisibility(View.GONE);
            }
        }
        // Each transport view reports to onClick, which dispatches on the view id; play and pause
        // are cached in fields because updatePlayPauseButtons toggles them often, the others are
        // looked up once.
        if (playButton == null){
            playButton = findViewById(R.id.play);
        }
        if (playButton != null){
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null){
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null){
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null){
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null){
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null){
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null){
            repeatIndicator.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, since it is dereferenced without a null check;
        // setHasFixedSize lets the list skip remeasuring itself when the adapter content changes.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (toolbarTheme == -1){
            toolbarTheme = AppUtils.getThemeResId(this);
        }
        boolean showTrackInfo = false;
        // Restores dialog, title and refresh-action state saved by onSaveInstanceState. A restored
        // pendingAudioItem marks track info as in progress, which below forces the playlist to be
        // requested with maximum age 0.
        if (savedInstanceState != null){
            showTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null){
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Re-displays the saved title right away, before the service connects and
            // updateControls may replace it.
            if (statusText != null){
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        // "AutoPlayTrack" selects a track to start once the playlist and service are ready; the
        // default -1 means none.
        Intent intent = getIntent();
        if (intent != null){
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit index from the intent auto-plays; the track-0 fallback stays off.
        autoPlayPending = false;
        // When the manager is idle, the playlist source is chosen here; when it is already loading
        // or expanding, no second request is sent and its broadcast will deliver the list. After
        // recreation the restored flags are kept, and only a fresh start recomputes them.
        if (!Audio533825_PlaylistManager.isLoadingOrExpanding(this)){
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533825_track_types, R.array.Audio533825_track_files);
            if (playlistExpandable){
                needRefreshAction = true;
                // 86400000 ms is 24 hours; this age limit goes to the manager with the load
                // request, and 0 is sent instead while track info is shown or being fetched.
                long maxAgeMillisecs = 86400000L;
                if (showingTrackInfo || showTrackInfo){
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // Non-expandable playlists are built synchronously from the files, titles,
                // descriptions and types arrays, using the same id that expandPlaylist gives the
                // manager, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio533825/playlist_59";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio533825_track_files, R.array.Audio533825_track_titles, R.array.Audio533825_track_descriptions, R.array.Audio533825_track_types);
                tracks.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                // Shuffle and repeat modes come from the saved preferences first; see
                // getShuffleMode and getRepeatMode for the fallbacks.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            if (savedInstanceState == null){
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio533825_track_types, R.array.Audio533825_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A restart during an expansion shows the refresh progress again; if the menu is not
            // built yet, showRefreshAction defers it.
            if (Audio533825_PlaylistManager.isExpanding(this)){
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null){
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to derive the colors from the toolbar theme.
        applyToolbarColors(-1);
    }
    /**
     * Sets primaryColor from the given color, or from the toolbar theme when -1 is passed, then
     * derives secondaryColor from it and tints every control. With -1 and no toolbar_theme
     * attribute the resource id is 0, so primaryColor keeps its previous value and secondaryColor
     * equals it.
     */
    private void applyToolbarColors(int toolbarColor){
        if (toolbarColor == -1){
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0){
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else {
            primaryColor = toolbarColor;
        }
        // Without a toolbar theme the inactive indicators use the same color as the active
        // controls.
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0){
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);
        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);
        imageView = findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(primaryColor);
    }
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor){
        // -1 means no swatch; the controls' background only changes when a real swatch color
        // arrives, but the control tints are reapplied in both cases.
        if (swatchColor != -1){
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarColors(toolbarColor);
    }
    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Yields "audio_event".
     */
    private static String getEventName(){
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    public void onStart(){
        super.onStart();
        // Player mode is re-read at every start so a changed preference takes effect after
        // returning to the screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding){
            serviceBinding = true;
            // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service
            // if it is not running, and the connection result arrives in audioServiceConnection.
            Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Service broadcasts for state, now-playing text, position, track and errors;
        // AudioServiceReceiver acts on them only while the service plays this screen's playlist.
        if (audioReceiver == null){
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null){
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null){
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null){
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Playlist manager replies for load, not-loaded, save, expand and error, handled by
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null){
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.Audio533825.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533825.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533825.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null){
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // This runs before the bind completes; if audioService is still null the controls show the
        // idle state until onServiceConnected calls updateControls again.
        updateControls();
    }
    @Override
    protected void onRestart(){
        // On returning to a stopped screen, an expandable playlist is refreshed according to the
        // manager's stored status: an expanded list is expanded again and a saved list is loaded
        // with the one-day age limit.
        super.onRestart();
        if (playlistExpandable){
            AdManager.refresh();
            PlaylistStatus status = Audio533825_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED){
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED){
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    public void onResume(){
        super.onResume();
    }
    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }
    @Override
    public void onPause(){
        super.onPause();
        // Saves the first visible row, player state and current track each time the screen loses
        // focus, so restoreListPosition can scroll back.
        saveListPosition();
        retainingConfig = false;
    }
    @Override
    public void onStop(){
        super.onStop();
        // The list is saved only when the manager is not already saving or expanding;
        // expandPlaylist itself asks the manager to save after expanding.
        if (playlistExpandable && !Audio533825_PlaylistManager.isSavingOrExpanding(this)){
            savePlaylist();
        }
        // Stops the background cache pass before the bindings it reads are dropped.
        if (cacheSyncTask != null){
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again; audioService keeps its
        // reference until onDestroy.
        if (serviceBound){
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null){
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null){
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null){
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing seekBar ends the progressUpdater chain at its next tick, and clearing titleView
        // makes updateControls take the title from the service again after restart.
        titleView = null;
        seekBar = null;
        // Collapses the refresh progress; a later PLAYLIST_EXPANDED broadcast would not arrive
        // while the receiver is unregistered.
        hideRefreshAction();
    }
    @Override
    public void onDestroy(){
        // Cancels any running lookup and drops references so late callbacks find nothing to
        // update; the blink timer is stopped so it no longer toggles the time view.
        if (metadataTask != null){
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // The in-progress item is written only when a lookup is pending; otherwise the key is
        // absent and onCreate reads null.
        if (pendingAudioItem != null){
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the info dialog is visible; otherwise the key
        // is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null){
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null){
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Seeds the manager with an empty playlist carrying this screen's id, modes and owner class,
     * then sends the resource array ids and file name in an EXPAND request. The manager answers
     * with PLAYLIST_EXPANDED or ERROR, and SAVE_AFTER_EXPANDING asks it to store the result too.
     */
    private void expandPlaylist(){
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533825.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533825_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio533825/playlist_59";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager reads this static handoff when it processes the intent, so it must be set
        // before startService.
        Audio533825_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533825_track_files);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533825_track_titles);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533825_track_descriptions);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533825_track_types);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533825_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress stays shown until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        showRefreshAction();
    }
    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, then restores
     * the scroll position. When both playlist and service are ready it also handles any pending
     * auto-play; without a list view it does nothing.
     */
    private void refreshPlaylistAdapter(){
        if (recyclerView == null){
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null){
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533825);
            recyclerView.setAdapter(adapter);
        }
        else {
            // The adapter is always one created here, so the cast to PlaylistAdapter holds.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) playlistAdapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null){
            // An explicit index plays only when the service is stopped, or paused on a different
            // list. Example: service paused on this same list, autoPlayIndex 4 → nothing plays,
            // the paused track is kept, and the index is still reset to -1.
            if (autoPlayIndex >= 0){
                boolean playlistsAreTheSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreTheSame)) playTrack(autoPlayIndex);
                autoPlayIndex = -1;
            }
            else {
                // With no index and no track-0 request this returns early, leaving autoPlayPending
                // as it was.
                if (!autoPlayPending){
                    return;
                }
                boolean playlistsAreTheSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreTheSame)) playTrack(0);
            }
            autoPlayPending = false;
        }
    }
    @Override
    public final void onItemClick(int adapterPosition){
        // Negative positions, such as the -1 a RecyclerView reports for a row no longer bound, are
        // ignored.
        if (adapterPosition < 0) return;
        playTrack(adapterPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Moves the playlist cursor, hands the playlist to the service and sends a play intent with
     * the track index. The item is taken from the adapter, so a missing adapter or service means
     * nothing is sent.
     */
    private void playTrack(int adapterPosition){
        if (playlist != null){
            playlist.setCurrentIndex(adapterPosition);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(adapterPosition) : null;
        if (audioItem != null && audioService != null){
            audioService.setPlaylist(playlist);
            // playerType 0 and no resume mean a chosen track always starts from the beginning
            // rather than from a saved position.
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio533825.this, audioService.getClass());
            intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", adapterPosition);
            startService(intent);
            // Clearing titleView makes the next updateControls take the title from the service's
            // now-playing text.
            titleView = null;
            // If the service is not bound yet, the play intent doubles as the bind intent, and
            // onServiceConnected refreshes the controls; otherwise they are refreshed here.
            if (!serviceBound){
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }
    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs(){
        return getSharedPreferences("com.zenririo.aluthsongslk.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Applies the mode to the service and the local list, updates the indicator, persists it, and
     * shows toastText when non-empty; a null or empty toastText shows nothing, which the menu
     * handlers use.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText){
        if (audioService != null){
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null){
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null){
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null){
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a following getSavedRepeatMode already sees the
                // new value.
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0){
            showToast(toastText);
        }
    }
    /**
     * Applies the mode to the local list, shuffling it for SHUFFLE, then to the service's list.
     * The service list is shuffled only when hasSameOrder reports a different order from the local
     * list or there is no local list, and the mode is then persisted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText){
        if (playlist != null){
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null){
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE){
                boolean needsShuffle = playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true;
                if (needsShuffle){
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null){
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null){
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0){
            showToast(toastText);
        }
    }
    /**
     * The saved preference wins. Because getString defaults to the OFF name when nothing is
     * stored, a fresh install yields OFF; the playlist and service fallbacks apply only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode(){
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null){
            if (playlist != null){
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null){
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same order as getRepeatMode: saved value, which defaults to SEQUENTIAL, then the playlist's
     * mode, the service's mode, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode(){
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null){
            if (playlist != null){
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null){
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    private Playlist.RepeatMode getSavedRepeatMode(){
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws IllegalArgumentException if the stored name matches no constant, so
        // only names written by setRepeatMode may be stored under this key.
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        return repeatMode;
    }
    private Playlist.ShuffleMode getSavedShuffleMode(){
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        return shuffleMode;
    }
    /**
     * Scrolls to the first row saved by saveListPosition, or to row 0 when none is stored.
     */
    private void restoreListPosition(){
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null){
            int firstItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null){
                layoutManager.scrollToPosition(firstItemIndex);
            }
        }
    }
    /**
     * Stores the first fully visible row, the playlist's player state and its current index in the
     * activity-private preferences. findFirstCompletelyVisibleItemPosition returns -1 for an empty
     * list or when no row fits entirely, which is stored as 0.
     */
    private void saveListPosition(){
        if (layoutManager != null){
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == -1) firstItemIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null){
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null){
                    prefsEditor.putInt("listIndex", firstItemIndex);
                    if (playlist != null){
                        AudioService.PlayerState status = playlist.playerState;
                        String statusName = status.name();
                        prefsEditor.putString("playerState", statusName);
                        int currentTrack = playlist.getCurrentIndex();
                        prefsEditor.putInt("currentTrack", currentTrack);
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (showShareAction){
            item = menu.findItem(R.id.share);
            if (item != null){
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null){
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction){
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady){
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflated menu to the base activity's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null){
            SubMenu shuffleModeMenu = item.getSubMenu();
            if (shuffleModeMenu != null){
                item = null;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL){
                    item = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null){
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null){
            SubMenu repeatModeMenu = item.getSubMenu();
            if (repeatModeMenu != null){
                item = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the "off" entry.
                switch (repeatMode){
                    case ONE_TRACK:
                        item = repeatModeMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = repeatModeMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        item = repeatModeMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null){
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled = false;
        switch (item.getItemId()){
            // Repeat choices are applied only when a playlist exists; otherwise handled stays
            // false and the base activity receives the item.
            case R.id.repeat_mode_off:
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The shuffle choices are applied but leave handled false, so the base
            // onOptionsItemSelected is also called for them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Saves the scroll position first so the list returns to it after the expanded
            // playlist replaces the adapter's data.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null){
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio533825.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text: with a playing track it is "listening to" the now-playing title, plus
            // the item's URI when shareable; otherwise it is built from the playlist's current
            // item; with neither, "listening to" the app name. Example: title "Song A" with a
            // shareable URI gives the formatted title, a space, then the URI.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()){
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))){
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()){
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1){
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }
                if (nowPlayingText.length() == 0){
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * True only when the service is bound and plays a list that isSameAs reports as this screen's
     * playlist; the receiver, seek bar and play/pause state all depend on it.
     */
    private boolean isPlayingCurrentPlaylist(){
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int adapterPosition){
        if (playlist != null && playlist.isValidIndex(adapterPosition)){
            AudioItem audioItem = playlist.getItem(adapterPosition);
            if (audioItem != null){
                String trackTitle = audioItem.title;
                menu.setHeaderTitle(trackTitle);
                menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio; notification and
            // alarm sounds are offered regardless.
            if (ringtoneAllowed && isCellularPhone()){
                menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed){
                menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed){
                menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed){
                menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item){
        // The item id carries the track index; items with id -1 fall through to the base activity.
        int currentIndex = item.getItemId();
        if (currentIndex != -1){
            Intent intent = null;
            switch (item.getGroupId()){
                // Remembers the item and shows the progress dialog; onPrepareDialog starts the
                // lookup for pendingAudioItem.
                case 6:
                    if (playlist != null){
                        AudioItem audioItem = playlist.getItem(currentIndex);
                        if (audioItem != null){
                            pendingAudioItem = audioItem;
                            showDialog(DIALOG_IN_PROGRESS);
                        }
                    }
                    return true;
                // For groups 1 to 3, system-settings write access is checked first; without it the
                // user is sent to the settings screen, and onActivityResult later resumes with the
                // storage permission step in ensureWriteAccess.
                case 1:
                    if (ringtoneAllowed){
                        if (isWriteSettingsAllowed()){
                            ensureWriteAccess(1, currentIndex);
                        }
                        else {
                            requestWriteSettings(1, currentIndex);
                        }
                    }
                    return true;
                case 2:
                    if (notificationAllowed){
                        if (isWriteSettingsAllowed()){
                            ensureWriteAccess(2, currentIndex);
                        }
                        else {
                            requestWriteSettings(2, currentIndex);
                        }
                    }
                    return true;
                case 3:
                    if (alarmAllowed){
                        if (isWriteSettingsAllowed()){
                            ensureWriteAccess(3, currentIndex);
                        }
                        else {
                            requestWriteSettings(3, currentIndex);
                        }
                    }
                    return true;
                // The share text comes from buildNowPlayingText, with an app-name fallback; a
                // missing item or playlist shows an error toast instead and no chooser is started.
                case 4:
                    if (shareAllowed){
                        if (playlist != null){
                            AudioItem audioItem = playlist.getItem(currentIndex);
                            if (audioItem != null){
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0){
                                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null){
                            startActivity(intent);
                        }
                    }
                    return true;
                // Download-then-play for a remote, non-live track: a PendingIntent to the
                // service's play action carries the track index, playlist id, manager prefix,
                // title and a pending reload of the saved playlist, and is handed to the cache
                // download. Two RequestCodes.next values keep the two PendingIntents distinct.
                case 11:
                    if (playlist != null){
                        AudioItem audioItem = playlist.getItem(currentIndex);
                        if (audioItem != null && audioItem.isRemote()){
                            if (!audioItem.type.isLiveStream()){
                                int intentId = RequestCodes.next();
                                Playlist audioPlaylist = playlist;
                                String title = audioItem.title;
                                intent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, Audio533825.this, AudioService.class);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", currentIndex);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                                if (audioPlaylist != null){
                                    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", audioPlaylist.id);
                                }
                                intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Audio533825_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()){
                                    intent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio533825_PlaylistManager.createLoadIntent(this, "Audio533825_playlist.json");
                                intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent audioServiceIntent = PendingIntent.getService(this, intentId, intent, 0);
                                if (audioServiceIntent != null){
                                    // With a bound cache service the download starts directly;
                                    // otherwise a DOWNLOAD intent with AUTOPLAY true and the
                                    // pending play intent goes to the cache service.
                                    if (audioCacheService != null){
                                        audioCacheService.startDownload(audioItem.uri, false, true, audioServiceIntent);
                                    }
                                    else {
                                        Intent serviceIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", audioServiceIntent);
                                        startService(serviceIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    return true;
                // Download only, without auto-play; local items and live streams are skipped.
                case 12:
                    if (playlist != null){
                        AudioItem audioItem = playlist.getItem(currentIndex);
                        if (audioItem != null && audioItem.isRemote()){
                            if (!audioItem.type.isLiveStream()){
                                if (audioCacheService != null){
                                    audioCacheService.download(audioItem.uri, false);
                                }
                                else {
                                    Intent serviceIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service and has no intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null){
                        AudioItem audioItem = playlist.getItem(currentIndex);
                        if (audioItem != null){
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case 14:
                    playTrack(currentIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 15:
                    playTrack(currentIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the row is the service's current track in this same
                // list, so a long press on another row cannot interrupt playback.
                case 16:
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(currentIndex))){
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, Audio533825.this, audioService.getClass());
                        startService(audioIntent);
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(currentIndex))){
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, Audio533825.this, audioService.getClass());
                        startService(audioIntent);
                    }
                    return true;
                // Resets the stored progress of the row to 0; for the service's current track it
                // also seeks to the start. The list is redrawn only when something changed, so
                // with no cache service a non-current row changes nothing.
                case 18:
                    if (audioService != null && playlist != null){
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(currentIndex)){
                            refresh = true;
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null){
                                audioCacheService.setProgress(playlist.getUri(currentIndex), 0);
                            }
                        }
                        else {
                            if (audioCacheService != null){
                                audioCacheService.setProgress(playlist.getUri(currentIndex), 0);
                                refresh = true;
                            }
                        }
                        if (refresh){
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                // Deletes the cached file for the row, directly through the bound cache service or
                // with a DELETE intent.
                case 19:
                    if (playlist != null){
                        AudioItem audioItem = playlist.getItem(currentIndex);
                        if (audioItem != null){
                            if (audioCacheService != null){
                                audioCacheService.deleteFile(audioItem.uri);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    return true;
            }
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Completes a ringtone, notification or alarm request once storage write permission is held.
     * Without it, either a rationale dialog or the system prompt follows, and the request code (1,
     * 2 or 3) doubles as the permission request code so onRequestPermissionsResult can map it
     * back.
     */
    private void ensureWriteAccess(final int requestCode, final int itemIndex){
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest holds the requestCode set
                                        // above, since the listener runs later and cannot rely on
                                        // the method's locals being current.
                                        ActivityCompat.requestPermissions(Audio533825.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    // Any button other than OK, and cancelling the dialog, drops
                                    // the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog){
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            }
            else {
                // The result arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; the pending
            // fields are cleared because nothing waits on a result.
            switch (requestCode){
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }
    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener){
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode){
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }
    /**
     * Stores the pending request and asks the user to allow system-settings changes; OK opens the
     * system screen for the app's own package, and its result arrives in onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestCode, final int itemIndex){
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog){
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }
    /**
     * Before Android M there was no runtime grant for writing system settings, so it counts as
     * allowed.
     */
    private boolean isWriteSettingsAllowed(){
        boolean isAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            isAllowed = Settings.System.canWrite(this);
        }
        return isAllowed;
    }
    /**
     * Receives a finished lookup, clears the in-progress state at once, and posts the dialog work
     * to the main thread through the handler. The progress dialog is replaced by the info dialog,
     * whose fields are filled in onPrepareDialog.
     */
    void onTrackInfoLoaded(final AudioItem item, final DownloadResult result){
        metadataTask = null;
        pendingAudioItem = null;
        if (handler != null){
            handler.post(
                    new Runnable(){
                        @Override
                        public void run(){
                            removeDialog(DIALOG_IN_PROGRESS);
                            // The empty result is detected by reference comparison with
                            // DownloadResult.empty(), the same object onPrepareDialog passes for a
                            // skipped lookup.
                            boolean haveResult = (result != null && result != DownloadResult.empty());
                            String eol = System.getProperty("line.separator");
                            if (haveResult){
                                // A stream title is appended after a blank line. Example: item
                                // title "Radio X" and song "Song Y" give "Radio X", two line
                                // separators, then "Song Y".
                                if (result.getSongTitle().length() > 0){
                                    trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                                }
                                else {
                                    trackInfoTitle = item.title;
                                }
                                // Any non-zero status counts as online.
                                int statusResourceId = (result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                                // Five lines: online or offline status, current and unique
                                // listeners, peak listeners, maximum listeners and bitrate, joined
                                // with the platform line separator.
                                trackInfoShoutcast = getString(statusResourceId) + eol +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                            }
                            else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // These lookups set no artist, album or year, so those sections are
                            // hidden in the dialog.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewTrack(item.uri);
                        }
                    }
            );
        }
    }
    // Clears the finished lookup, as onTrackInfoLoaded does, so onSaveInstanceState no longer
    // saves it.
    void resetTrackInfo(){
        metadataTask = null;
        pendingAudioItem = null;
    }
    // New track info is shown from the top.
    void refreshTrackInfoView(){
        trackInfoScrollY = 0;
    }
    // The track info dialog is built afresh for the new track.
    void prepareTrackInfoDialog(){
        removeDialog(DIALOG_TRACK_INFO);
    }
    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false. Example:
     * lastBadHtml null and URL "a" gives true, so the stream lookup runs.
     */
    private boolean isNewTrack(String url){
        boolean newTrack = false;
        if (url != null && !url.equals(lastBadHtml)) newTrack = true;
        return newTrack;
    }
    @Override
    protected Dialog onCreateDialog(int id){
        Dialog dialog = null;
        switch (id){
            case DIALOG_IN_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialogInterface){
                        // Only a running lookup is cancelled and the dialog discarded; cancelling
                        // without a task leaves the cached dialog for reuse.
                        if (metadataTask != null){
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_IN_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // A new view is inflated for each created dialog and kept in trackInfoView, which
                // onPrepareDialog fills and onSaveInstanceState reads the scroll offset from.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i){
                                // Both dismissal paths clear the flag, so onSaveInstanceState
                                // stops capturing the scroll offset and a recreated screen does
                                // not treat the info as showing.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialogInterface){
                                showingTrackInfo = false;
                            }
                        });
                AlertDialog dlg = builder.create();
                dialog = dlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        switch (id){
            case DIALOG_IN_PROGRESS:
                // Captured in a final local so the posted error runnable still has the item after
                // pendingAudioItem is cleared.
                final AudioItem item = pendingAudioItem;
                if (item != null){
                    String url = item.uri;
                    // A live stream gets a stream statistics lookup unless its URL equals
                    // lastBadHtml, in which case the empty result is delivered at once without a
                    // network request.
                    if (item.type.isLiveStream()){
                        if (isNewTrack(url)){
                            pendingAudioItem = item;
                            StreamInfoTask.LoadListener streamListener = new Audio533825StreamLoadListener(Audio533825.this, item);
                            StreamInfoTask task = new StreamInfoTask(streamListener);
                            metadataTask = task;
                            task.execute(new String[]{url});
                        }
                        else {
                            onTrackInfoLoaded(item, DownloadResult.empty());
                        }
                    }
                    else {
                        // Files get a tag lookup: app assets through a file descriptor, everything
                        // else through an HTTP metadata request on the URI.
                        pendingAudioItem = item;
                        TrackInfoCallback fileListener = new Audio533825TrackInfoCallback(Audio533825.this, item);
                        if (item.isAsset()){
                            AssetInfoTask task = new AssetInfoTask(fileListener);
                            metadataTask = task;
                            try{
                                String path = item.uri;
                                // The playlist folder prefixes asset paths. Example: folder
                                // "music" and URI "a.mp3" open "music/a.mp3"; a null or empty
                                // folder leaves the URI unchanged.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) path = folder + "/" + path;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }catch (IOException e){
                                e.printStackTrace();
                                metadataTask = null;
                                pendingAudioItem = null;
                                if (handler != null){
                                    handler.post(new Runnable(){
                                                     @Override
                                                     public void run(){
                                                         removeDialog(DIALOG_IN_PROGRESS);
                                                         String msg = getString(R.string.error_loading_track_info, item.title);
                                                         showToast(msg);
                                                     }
                                                 }
                                    );
                                }
                            }
                        }
                        else {
                            HttpMetadataTask task = new HttpMetadataTask(fileListener);
                            metadataTask = task;
                            task.execute(new String[]{url});
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to look up; removal is posted so it
                    // runs after showDialog has finished showing the dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             removeDialog(DIALOG_IN_PROGRESS);
                                             String msg = getString(R.string.error_unable_to_start_track_info);
                                             showToast(msg);
                                         }
                                     }
                        );
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Every section follows one rule: a non-empty value shows its heading, divider
                // line and text, while a null or empty value sets all three to GONE. Example:
                // onTrackInfoLoaded sets the artist to "", so the artist heading, line and text
                // are hidden.
                if (showingTrackInfo && trackInfoView != null){
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null){
                        String titleText;
                        // An empty title is replaced by the track_has_no_title text rather than
                        // left blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0){
                            titleText = trackInfoTitle;
                        }
                        else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(titleText);
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0){
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistView != null) artistView.setVisibility(View.VISIBLE);
                        if (artistTextView != null){
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0){
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumView != null) albumView.setVisibility(View.VISIBLE);
                        if (albumTextView != null){
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0){
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearView != null) yearView.setVisibility(View.VISIBLE);
                        if (yearTextView != null){
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null){
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0){
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionView != null) descriptionView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null){
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after
                            // layout has measured the text, since scrollTo before layout has no
                            // scroll range; it is applied only when a description is shown.
                            final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null){
                                scrollview.post(new Runnable(){
                                    @Override
                                    public void run(){
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }});
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS){
            if (isWriteSettingsAllowed()){
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1){
                    ensureWriteAccess(pendingPermissionRequest, pendingPermissionItem);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Treats the device as a phone when no TelephonyManager is available; otherwise it requires a
     * phone type other than NONE.
     */
    private boolean isCellularPhone(){
        boolean isCellularPhone = true;
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        if (telephonyManager != null){
            isCellularPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isCellularPhone;
    }
    /**
     * Validates storage, playlist, index and track type, then hands the item, the playlist folder
     * and the RingtoneManager type to SetRingtoneService. Every failing check shows a toast naming
     * the reason.
     */
    private void setRingtone(int adapterPosition, int ringtoneType){
        if (isExternalStorageMounted()){
            if (playlist != null){
                AudioItem audioItem = playlist.isValidIndex(adapterPosition) ? playlist.getItem(adapterPosition) : null;
                if (audioItem != null){
                    if (audioItem.type.isLiveStream()){
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!isCellularPhone()){
                            // On a device without a phone radio only the ringtone type is refused;
                            // notification and alarm sounds still proceed.
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE){
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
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
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Callers pass only the three RingtoneManager types; anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType){
        String name;
        switch (ringtoneType){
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
    private static boolean isExternalStorageMounted(){
        // "mounted" is the value of Environment.MEDIA_MOUNTED, the state where external storage is
        // readable and writable.
        return "mounted".equals(Environment.getExternalStorageState());
    }
    /**
     * Builds "title (artist, album, year)" with absent parts skipped, then appends the URI when
     * shareable, and wraps the result in the listening_to text. Example: title "Song", no artist,
     * album "B", a year → "Song (B, year)". A missing title uses the URI alone, and a null item
     * wraps an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem){
        String nowPlayingText = "";
        if (audioItem != null){
            String title = audioItem.title;
            boolean haveTitle = (title != null && title.length() > 0) ? true : false;
            if (haveTitle){
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear){
                    title += " (";
                    if (hasArtist){
                        title += artist;
                        if (hasAlbum){
                            title += ", " + album;
                        }
                        if (hasYear){
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum){
                        title += album;
                        if (hasYear){
                            title += ", " + year;
                        }
                    }
                    else if (hasYear){
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.hasShareableUrl()){
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }
                nowPlayingText = title;
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0){
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }
    @Override
    public void onClick(View v){
        if (v != null){
            int id = v.getId();
            if (id == R.id.play){
                // Play hands this screen's playlist to the service and starts its current index,
                // or index 0 when there is no playlist.
                if (audioService != null){
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio533825.this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
                    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause){
                if (audioService != null){
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio533825.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop){
                if (audioService != null){
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio533825.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev){
                // Previous and next go to the service only when it plays this list; otherwise they
                // just move the local cursor and redraw the rows, without starting playback.
                if (isPlayingCurrentPlaylist()){
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio533825.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null){
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next){
                if (isPlayingCurrentPlaylist()){
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio533825.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null){
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle){
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the
                // new state in a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL){
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat){
                // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and the toast
                // names the mode just chosen.
                Playlist.RepeatMode mode = getRepeatMode();
                String toastMessage;
                switch (mode){
                    case OFF:
                        toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                        break;
                    case ONE_TRACK:
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                        break;
                    case ALL_TRACKS:
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Expands the refresh item's action view to show progress during an expansion.
     */
    private void showRefreshAction(){
        if (refreshMenuItem != null){
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            // The menu is not created yet; show the action once it is
            this.startProgressWhenReady = true;
        }
    }
    /**
     * Collapses the refresh action and drops any deferred request, so a menu built later stays
     * collapsed.
     */
    private void hideRefreshAction(){
        if (refreshMenuItem != null){
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    /**
     * On connection the service reference is taken from the binder, the controls refresh and the
     * blink restarts for a paused track of this list. The two playlists are then reconciled and
     * any pending auto-play runs; the indicators follow the current modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder){
            ServiceBinder audioServiceBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioServiceBinder.serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null){
                if (isPlayingCurrentPlaylist()){
                    if (audioService.getState() == AudioService.PlayerState.Paused){
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null){
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A null or zero-size service list counts as empty, and the service then receives
                // this screen's list.
                boolean serviceTrackListEmpty = audioServicePlaylist == null || audioServicePlaylist.size() == 0;
                if (!serviceTrackListEmpty){
                    // For the same list, the field is switched to the service's instance so index
                    // and state changes made by the service show up in the adapter. A different
                    // non-empty list is left alone, and the controls stay idle because
                    // isPlayingCurrentPlaylist is false.
                    if (playlist.isSameAs(audioServicePlaylist)){
                        playlist = audioServicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                // Unlike refreshPlaylistAdapter, an index pending at connection plays without
                // checking whether the service is paused or stopped.
                if (autoPlayIndex >= 0){
                    playTrack(Audio533825.this.autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending){
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className){
            serviceBound = false;
        }
    };
    /**
     * Re-finds the seek bar each time because onStop clears it. Without a service playing this
     * list, everything resets to the idle state; otherwise the bar's range, position, times and
     * title come from the service, the progress poll starts while playing, and a seek listener is
     * attached.
     */
    private void updateControls(){
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null){
            if (audioService == null || !isPlayingCurrentPlaylist()){
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()){
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The title is taken from the service only when the title view is not cached, no
                // text was set, or the placeholder is shown, so text set by broadcasts is not
                // overwritten.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))){
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int position = audioService.getPosition();
                if (position != -1){
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = audioService.getDuration();
                if (duration != -1){
                    setTotalTime(TimeFormatter.format(duration));
                }
                else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener(){
                        @Override
                        public void onProgressChanged(SeekBar s, int pos, boolean changedByUser){
                            if (changedByUser && audioService != null){
                                if (isPlayingCurrentPlaylist()) audioService.seekTo(pos);
                                setCurrentTime(TimeFormatter.format(pos));
                            }
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar s){
                        }
                        @Override
                        public void onStopTrackingTouch(SeekBar s){
                        }
                    });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * Asks the manager to load the saved playlist file, passing maxAgeInMilliseconds with the
     * request; the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds){
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533825.PlaylistManager.action.LOAD", null, this, Audio533825_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533825_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }
    /**
     * Hands the current list to the manager through its static handoff, which must be set before
     * startService, then requests a SAVE to the playlist file.
     */
    private void savePlaylist(){
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533825.PlaylistManager.action.SAVE", null, this, Audio533825_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533825_playlist.json");
        Audio533825_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    /**
     * Gives a newly loaded or expanded list to the service. When the service's list differs in
     * content but isSameAs reports the same list, the service's current item is found in the new
     * list so playback position carries over; when it is another list, the service is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist){
        if (audioService != null && newPlaylist != null){
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null){
                Playlist.sync();
                // Callers assign the new list to the playlist field before calling, so this
                // compares the service's list with the new one; an equal list skips the index
                // search.
                if (!audioServicePlaylist.isEqualTo(playlist)){
                    if (!audioServicePlaylist.isSameAs(newPlaylist)){
                        return;
                    }
                    int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
                    // The index is searched again when the service list has none or its entry
                    // there is not the item the service reports. Example: the service plays b.mp3,
                    // which sits at index 3 in the old list and 5 in the new one; indexOf, or
                    // indexOfUri as fallback, finds 5.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())){
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null){
                            currentTrackIndex = newPlaylist.indexOf(audioItem);
                            if (currentTrackIndex == -1){
                                currentTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    // A result of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)){
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's player state is copied onto the new list so row rendering shows
                // the same state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // playerType 0 makes the next play request start at the beginning of the track.
            audioService.playerType = 0;
        }
    }
    /**
     * On connection the cache service is told its current cache file and merges this screen's
     * cache file into it; disconnection clears the bound flag and the listener.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder){
            ServiceBinder cacheServiceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheServiceBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio533825_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className){
            cacheServiceBound = false;
            cacheListener = null;
        }
    };
    /**
     * Shows exactly one of play and pause; pause appears only while the service plays this list.
     * Example: isPlaying true but the service plays another list → the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying){
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null){
            if (showPause){
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null){
            if (showPause){
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; every other mode resets
     * the shuffle drawable and tints it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode){
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null){
            switch (shuffleMode){
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * OFF and unknown modes use the plain repeat icon in secondaryColor, ONE_TRACK swaps to the
     * repeat-one icon and ALL_TRACKS keeps the plain icon, both in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode){
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null){
            switch (repeatMode){
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * One Toast instance is reused, so rapid toggles replace the visible text instead of queueing
     * several toasts; null or empty text shows nothing.
     */
    private void showToast(String text){
        if (text != null && text.length() > 0){
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null){
                toast.setText(text);
                toast.show();
            }
        }
    }
    /**
     * Time labels are looked up once and cached.
     */
    private void setTotalTime(String timeString){
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timeString);
    }
    private void setCurrentTime(String timeString){
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeString);
    }
    /**
     * statusText is recorded even when the title view is absent, since updateControls and the
     * receivers compare against it.
     */
    private void setTrackTitle(String text){
        statusText = text;
        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }
    /**
     * Leaves the elapsed time visible when blinking stops; nothing happens before the time view
     * has been looked up.
     */
    private void stopBlink(){
        if (blinkTimer != null && currentTimeView != null){
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Acts only while the service plays this screen's playlist, so broadcasts about another list
     * leave the controls alone. Handles player state, seek position, now-playing text and error
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()){
                if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)){
                    String stateName = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                    intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                    // The broadcast must carry a state name; Enum.valueOf throws for a null or
                    // unknown name.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state){
                        case Stopped:
                            if (seekBar == null) seekBar = findViewById(R.id.seekbar);
                            if(seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            // On stop a real title is cleared to "", while the no_track
                            // placeholder is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                            break;
                        // Preparing already shows the pause button and resets the time, so the
                        // user can cancel before playback starts.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // Playing runs updateControls, which sets the duration and starts the
                        // once-per-second progress poll.
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) blinkTimer.start();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so the row status follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)){
                    // Position updates are skipped while the seek bar is cleared after onStop.
                    if (seekBar != null){
                        int position = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                    String buffer = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder; while the service is stopped, a
                    // real title shown so far is replaced by "".
                    if (buffer == null || buffer.length() == 0){
                        buffer = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped){
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) buffer = "";
                        }
                    }
                    setTrackTitle(buffer);
                }
                else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)){
                    String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                    if (errorMessage != null) setTrackTitle(errorMessage);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
        }
    }
    /**
     * Applies the manager's replies: a loaded or expanded list replaces this screen's list, keeps
     * the current modes and is synced to the service; a missing saved list triggers an expansion,
     * and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            boolean restart = false;
            if ("com.zenririo.aluthsongslk.Audio533825.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Starts as "service exists" and, when the service holds a list, becomes whether
                // it is the same as this screen's current list. It is evaluated before the list is
                // replaced, so it compares against the old one; a bound service with no list gives
                // true.
                boolean playlistsAreTheSame = audioService != null;
                if (audioService != null){
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null){
                        playlistsAreTheSame = audioServicePlaylist.isSameAs(playlist);
                    }
                }
                // Modes are read before the playlist is replaced so the new list gets the settings
                // in effect now rather than its own stored ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio533825_PlaylistManager.getLoadedPlaylist();
                if (managerPlaylist != null){
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager after it has been
                    // adopted.
                    Audio533825.this.savePlaylist();
                    restart = true;
                }
                if (restart){
                    if (playlistsAreTheSame){
                        // playlistsAreTheSame can only be true when audioService was non-null, so
                        // this dereference has a service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateControls();
                    if (audioService != null){
                        if (isPlayingCurrentPlaylist()){
                            if (audioService.getState() == AudioService.PlayerState.Paused){
                                if (blinkTimer != null) blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.zenririo.aluthsongslk.Audio533825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // No usable saved list, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.zenririo.aluthsongslk.Audio533825.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                // Same adoption as PLAYLIST_LOADED but without saving, since expandPlaylist asked
                // the manager to save after expanding; the refresh progress ends here.
                boolean playlistsAreTheSame = audioService != null;
                if (audioService != null){
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null){
                        playlistsAreTheSame = audioServicePlaylist.isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio533825_PlaylistManager.getLoadedPlaylist();
                if (managerPlaylist != null){
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistsAreTheSame){
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.zenririo.aluthsongslk.Audio533825.PlaylistManager.broadcast.ERROR".equals(action)){
                String status = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (status != null){
                    // Only ERROR_EXPANDING ends the refresh progress; other statuses change
                    // nothing, and an unknown name makes Enum.valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus){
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
     * Reconciles cache entries of every track with files on disk and with the service's playback
     * state, off the main thread, and returns whether the rows need redrawing. activity must be
     * set before execute, and the pass needs a playlist and a bound cache service.
     */
    final class CacheSyncTask extends AsyncTask{
        Audio533825 activity;
        @Override
        protected final Object doInBackground(Object[] args){
            boolean shouldUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null){
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null){
                    boolean playlistsAreTheSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    CacheItem cacheItem;
                    // When the service plays another list, AudioItem.empty() stands for the
                    // current item so no row counts as current.
                    AudioItem currentItem = playlistsAreTheSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++){
                        // Cancellation is checked before each track, so a cancel from onStop stops
                        // the pass between tracks.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null){
                            String trackUrl = item.uri;
                            boolean currentTrack = item.matches(currentItem);
                            if (activity.audioCacheService.hasEntry(trackUrl)){
                                cacheItem = activity.audioCacheService.getItem(trackUrl);
                                // A pinned entry is unpinned when its file is gone or the cache is
                                // disabled. Example: cache disabled → fileExists stays false → the
                                // entry is unpinned and a redraw is requested.
                                if (cacheItem.pinned){
                                    boolean fileExists = false;
                                    if (cacheEnabled){
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0){
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = cacheFile.exists();
                                        }
                                    }
                                    if (!fileExists){
                                        activity.audioCacheService.setPinned(trackUrl, false);
                                        shouldUpdate = true;
                                    }
                                }
                                else {
                                    // A downloaded but unpinned entry is pinned when its file
                                    // exists, and otherwise reset to NONE; both cases request a
                                    // redraw.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                        boolean fileExists = false;
                                        if (cacheEnabled){
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0){
                                                File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                                fileExists = cacheFile.exists();
                                            }
                                        }
                                        if (fileExists){
                                            activity.audioCacheService.setPinned(trackUrl, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                        }
                                        shouldUpdate = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued remote tracks that are not live
                                // streams start downloading.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)){
                                    if (item.isRemote() && !item.type.isLiveStream()){
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING){
                                    if (!playlistsAreTheSame || !currentTrack){
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                        shouldUpdate = true;
                                    }
                                }
                            }
                            // The service's current track takes STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its status as is.
                            if (playlistsAreTheSame && currentTrack){
                                if (activity.audioService.isPlaying()){
                                    if (activity.audioService.isStreaming()){
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    shouldUpdate = true;
                                }
                                else {
                                    if (activity.audioService.isPaused()){
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                        shouldUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run; playback states are
                    // not touched.
                    int trackCount = activity.playlist.size();
                    CacheItem cacheItem;
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++){
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null){
                            String trackUrl = item.uri;
                            if (activity.audioCacheService.hasEntry(trackUrl)){
                                cacheItem = activity.audioCacheService.getItem(trackUrl);
                                boolean fileExists = false;
                                if (cacheItem.pinned){
                                    if (cacheEnabled){
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0){
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = cacheFile.exists();
                                        }
                                    }
                                    if (!fileExists){
                                        activity.audioCacheService.setPinned(trackUrl, false);
                                        shouldUpdate = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                        if (cacheEnabled){
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0){
                                                File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                                fileExists = cacheFile.exists();
                                            }
                                        }
                                        if (fileExists){
                                            activity.audioCacheService.setPinned(trackUrl, true);
                                        }
                                        else {
                                            activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                        }
                                        shouldUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(shouldUpdate);
        }
        @Override
        protected final void onCancelled(){
        }
        @Override
        protected final void onPostExecute(Object result){
            // A result arriving after cancellation is discarded, and rows are redrawn only when
            // the pass changed an entry.
            if (isCancelled()) return;
            boolean shouldUpdate = ((Boolean) result).booleanValue();
            if (shouldUpdate){
                if (activity.recyclerView != null){
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
