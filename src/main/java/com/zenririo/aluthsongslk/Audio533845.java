/*
 * Shows a fixed playlist of audio tracks in a list with transport buttons, a seek bar and shuffle
 * and repeat toggles, and drives playback through AudioService, which it binds in onStart and
 * sends start intents to. The playlist is either built at once from resource arrays or, when those
 * arrays need expanding, loaded, expanded and saved by Audio533845_PlaylistManager, which answers
 * through local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver keeps the
 * controls in step with playback, but only while the service holds this activity's playlist.
 * Shuffle and repeat modes persist in shared preferences. A per-track context menu offers track
 * info, sharing, cache actions and setting a ringtone after permission checks.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the list adapter's click and context-menu listener, so a tap on a row arrives in
 * onItemClick and a long press in onCreateContextMenu, each with the row's position.
 */
public class Audio533845 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getThemeResId, and both share
     * actions pass it to AppUtils.getAppName for their fallback text.
     */
    int toolbarTheme = -1;

    private static boolean firstLaunch = true;
    /**
     * Static, so a single checker is shared by every instance of this activity; isParentReachable
     * asks it with this activity and the fixed key material.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    /**
     * Starts as STREAM and is reread from PodcastPreferences on each onStart; the intents sent to
     * the service still carry player type 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's copy of the track list. It is replaced by the manager's result on load or
     * expansion, and by the service's own instance in onServiceConnected when both describe the
     * same playlist, after which activity and service share one object.
     */
    private Playlist playlist;

    /**
     * Created on first use by showToast and reused afterwards, so a new message replaces the text
     * of the toast on screen instead of queuing another one.
     */
    private Toast toast = null;
    private int toolbarSwatchColor;
    /**
     * Mirrors the text last given to the title view, even when the view is absent. It is saved
     * across recreation and compared with the no_track string to decide whether a title may be
     * overwritten or cleared.
     */
    private String statusText;

    /**
     * Tint for the transport buttons and time texts, and for shuffle or repeat while they are on;
     * applyToolbarColors replaces this value before any control is tinted.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat while off, derived in applyToolbarColors from activeColor
     * through the toolbar theme's secondary color.
     */
    private int inactiveColor = -536870913;

    /**
     * serviceBound turns true only in onServiceConnected. bindRequested marks a bind in flight so
     * onStart does not call bindService twice before the connection arrives; onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the per-track context entries; each is checked when the menu is built and again
     * when its entry is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Whether the track arrays need expanding through the playlist manager. It selects the load
     * path in onCreate, the save in onStop and the resync in onRestart, and it survives recreation
     * through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; set from playlistExpandable in onCreate or
     * restored from saved state.
     */
    private boolean needRefreshAction;

    /**
     * autoPlayTrackIndex comes from the AutoPlayTrack extra, -1 meaning none. The request is
     * consumed once, by refreshPlaylistView or onServiceConnected, whichever first finds both a
     * playlist and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;

    /**
     * Looked up lazily because the buttons exist only after the ViewStub in onCreate is inflated;
     * updatePlayPauseButtons retries the lookup while they are null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so between onStop
     * and a new connection it can still hold the previous reference.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheServiceConnection connects; the context-menu actions fall back to a start
     * intent, or skip the step, while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts stay inside this app's process; all three receivers registered in onStart
     * go through this manager.
     */
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, or when the refresh item was removed;
     * startRefreshAnimation then records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    private AudioCacheListener cacheListener;


    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected void onUserLeaveHint() {}
    @Override protected String getActivityTitleForAnalytics() { return (getString(R.string.Audio533845_activity_title)); }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Audio533845_activity_title);

        // Set up the music controls layout.
        ViewStub audioControls = (ViewStub)findViewById(R.id.music_controls);
        // Replaces the stub with the music_controls layout. NO_ID lets the inflated root keep the
        // id from its own layout file, which onToolbarSwatchReady looks up as a LinearLayout; if
        // inflation yields nothing the stub is hidden.
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.music_controls);
            audioControls.setInflatedId(View.NO_ID);
            View inflatedView = audioControls.inflate();
            if (inflatedView == null) {
                audioControls.setVisibility(View.GONE);
            }
        }
        // These lookups must follow the inflation above, since the control buttons live in the
        // inflated layout.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Tells the RecyclerView that adapter changes never resize the view itself, so updates can
        // skip a full relayout of the list.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (toolbarTheme == -1) { toolbarTheme = AppUtils.getThemeResId(this); }


        // Set when the track info dialog was showing or being prepared.
        boolean trackInfoPending = false;
        // Restores, key for key, what onSaveInstanceState wrote: dialog flags and texts, the info
        // scroll offset, the title text and the refresh flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending lookup also counts, so recreation in the middle of a fetch is
            // treated like an open dialog when the load age is chosen below.
            if (pendingItem != null) { trackInfoPending = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the saved title at once, before any service connection can supply one.
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Builds or requests a playlist only while the manager is idle; otherwise a load or
        // expansion is already running and its broadcast delivers the result.
        if (!Audio533845_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533845_track_types,
                    R.array.Audio533845_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Asks for the saved playlist with a one-day age limit, or a limit of 0 when the
                // info dialog was open or being fetched; the value reaches the manager unchanged
                // in the MAX_AGE_MILLISECS extra.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ?
                        DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAge);
            }
            else {
                // Arrays that need no expanding become the playlist here on the main thread, with
                // no manager round trip. The id matches the one expandPlaylist uses, and addTracks
                // returns the expander whose fields are then filled and built.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Audio533845/playlist_19";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio533845_track_files,
                        R.array.Audio533845_track_titles,
                        R.array.Audio533845_track_descriptions,
                        R.array.Audio533845_track_types);
                tracksExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                // Installs or updates the adapter and may start a pending auto-play.
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, a fresh start still works the flags out from the arrays;
            // after recreation the restored flags stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio533845_track_types,
                                R.array.Audio533845_track_files);
            }
            // Resumes the spinner for an expansion already running; with no menu yet this only
            // sets startProgressWhenReady for onCreateOptionsMenu.
            if (Audio533845_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's primary color; onToolbarSwatchReady may call this again
        // with a real color.
        applyToolbarColors(-1);
    }

    /**
     * windowColor -1 takes activeColor from the toolbar_theme attribute's primary color, keeping
     * the previous value when that attribute resolves to 0; any other value is used as given.
     * inactiveColor starts equal to activeColor and becomes the theme's secondary color for it
     * when the theme resolves. The two colors are then applied as tints or text colors to each
     * control found in the layout.
     */
    private void applyToolbarColors(int windowColor) {
        int theme;

        if (windowColor == -1) { // window color not set (using default color)
            theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            activeColor = windowColor;
        }
        inactiveColor = activeColor;

        theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to activeColor when a mode is on.
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * rgbColor -1 means no swatch, so the control bar keeps its background. contrastColor becomes
     * the control tint, and -1 there falls back to the theme color exactly as in onCreate.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbColor, int contrastColor) {
        if (rgbColor != -1) {
            toolbarSwatchColor = rgbColor;
            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(contrastColor);
    }

    /**
     * Yields audio_event: the fixed prefix lower-cased with a suffix appended.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each start rebinds the service and re-registers the receivers that onStop released, then
     * redraws the controls from whatever service reference is held.
     */
    @Override
    public void onStart() {
        Intent intent;
        IntentFilter filter;

        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither bound nor already binding, since onStart can run again before
        // the connection callback arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates AudioService if it is not running; the START action and
            // player type 0 travel with the bind intent.
            intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks pair with onStop, which unregisters each receiver and sets it back to
        // null, so each start registers exactly one instance of each.
        if (audioServiceReceiver == null) {
            // Covers the five service broadcasts handled in AudioServiceReceiver.
            filter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Covers the manager's loaded, not-loaded, saved, expanded and error broadcasts for
            // this playlist's action prefix.
            filter = new IntentFilter("com.zenririo.aluthsongslk.Audio533845.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533845.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533845.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }


        // With no service reference this shows the idle state: disabled seek bar, 0:00 times and
        // the no_track title.
        updateNowPlayingUi();
    }

    /**
     * Runs on return from the stopped state. For an expandable playlist it refreshes the ads and
     * resyncs with the manager's last status: EXPANDED triggers a fresh expansion, SAVED a load
     * with a one-day limit, and any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio533845_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Stores the list position and the track state each time the activity leaves the foreground,
     * and resets configChanging, which onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart: saves the playlist, cancels the cache sync, unbinds, unregisters the
     * receivers, then clears the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so no second save is queued on top of
        // work already running.
        if (playlistExpandable && !Audio533845_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags go false so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forces fresh lookups on the next start. Clearing seekBar also ends the progressUpdater
        // loop, which stops rescheduling once it finds seekBar null.
        titleView = null;
        seekBar = null;
        // Collapses the spinner if the menu exists and clears startProgressWhenReady.
        stopRefreshAnimation();
    }

    /**
     * Cancels any running track info lookup, interrupting it, and forgets its item; then stops the
     * blink timer before the superclass finishes.
     */
    @Override
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Marks that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. GettingTrackInfo is written only while a lookup is
     * pending, so its absence restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        View scrollView;

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog's scroll view; otherwise the key is not
        // written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }


    /**
     * Before the request, the manager's static current playlist is replaced by a new one carrying
     * this playlist's id, shuffle and repeat modes and owner class. The intent passes the four
     * array resource ids, the save file name and SAVE_AFTER_EXPANDING true, and the spinner runs
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistExpander expander;

        // The intent is built on the application context, so it holds no reference to this
        // activity instance.
        intent = new Intent("com.zenririo.aluthsongslk.Audio533845.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio533845_PlaylistManager.class);

        expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio533845/playlist_19";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio533845_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio533845_track_files);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio533845_track_titles);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio533845_track_descriptions);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio533845_track_types);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533845_playlist.json");
        // Because the manager is asked to save after expanding, the PLAYLIST_EXPANDED handler does
        // not call savePlaylist itself.
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();

    }

    /**
     * Creates the adapter on the first call, passing this activity as its listeners, and
     * afterwards only swaps the playlist into it, then restores the saved scroll position. A
     * pending auto-play runs only when both a playlist and a service are present.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio533845));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a paused session of this playlist is left alone. The request is cleared either way: with
        // AutoPlayTrack 2 and the service paused on this playlist, nothing plays and the index
        // returns to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION for a row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the activity playlist's cursor first, then needs both the adapter's item and a
     * connected service. The playlist goes to the service with player type 0 and auto-play off,
     * and the PLAY intent names the index. Without an adapter item or service only the cursor
     * moves.
     */
    private void playTrackAt(int index) {
        AudioItem audioItem;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(index);
        }
        else {
            audioItem = null;
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes updateNowPlayingUi rewrite the title, since it sets the
            // title only when no view is cached, no status is held or the status is no_track.
            titleView = null;
            // If the service is not bound, the same intent also binds it and the UI refresh waits
            // for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }


    /**
     * A named preference file holding the shuffle and repeat modes, unlike the per-activity
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zenririo.aluthsongslk.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the activity playlist, the
     * indicator icon and the REPEAT_MODE preference that getRepeatMode reads first. commit writes
     * synchronously. A toast appears only for a non-empty message, as from the repeat button; the
     * menu passes null.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to both the activity playlist and the service's playlist, reshuffling
     * each when shuffle turns on, then updates the icon and the PLAYLIST_MODE preference. The
     * local variable holds the service's playlist and shadows the field, which is reached through
     * this.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist playlist;

        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffle the service's playlist unless it already has the same order as ours.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Prefers the stored preference. loadRepeatMode returns OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks are reached only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: loadShuffleMode returns SEQUENTIAL when nothing is stored, so
     * the fallbacks run only when getPrefs yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences;
        Playlist.RepeatMode result = null;

        preferences = getPrefs();
        if (preferences != null) {
            result = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    /**
     * Same as loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences;
        Playlist.ShuffleMode result = null;

        preferences = getPrefs();
        if (preferences != null) {
            result = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }
    /**
     * Scrolls to the row stored by saveListState in this activity's own preferences, or to row 0
     * when none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences preferences;
        int topIndex;

        preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            topIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    /**
     * Records the first fully visible row plus the playlist's player state and current index.
     * NO_POSITION, as with an empty list or a row taller than the screen, is stored as 0.
     */
    private void saveListState() {
        int position;

        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item goes to the action bar when there is room. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is started here
     * through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        MenuItem item;

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
             menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries matching the current modes each time the menu opens;
     * getShuffleMode and getRepeatMode read the preferences, so the checks follow changes made
     * with the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                // Any other mode falls to the off entry through default.
                switch (repeatMode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Only shows the no_current_track message, whatever the playback state.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // With a service track, the text is listening_to around the now-playing text
                // unless that equals no_track, then the item's URI when shareable. Otherwise the
                // playlist's current item is formatted by getNowPlayingText, and an empty result
                // falls back to the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += nowPlayingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem nowPlayingItem = playlist.getCurrentItem();
                    text = getNowPlayingText(nowPlayingItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries count as handled only with a playlist loaded; otherwise the item
            // passes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        else {
            return true;
        }
    }

    /**
     * True only when a service is connected, this activity has a playlist and the service's
     * playlist isSameAs it; transport buttons and AudioServiceReceiver use it to tell whether the
     * service plays this list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playlistIsLoaded = false;

        if (audioService != null && playlist != null) {
            playlistIsLoaded = playlist.isSameAs(audioService.getPlaylist());
        }

        return playlistIsLoaded;
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id, which
     * onContextItemSelected reads back. The header is the track title, or a generic title when the
     * index is valid but the item null. The ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(AUDIO_INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    contextMenu.add(RINGTONE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    contextMenu.add(NOTIFICATION_SOUND_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    contextMenu.add(ALARM_SOUND_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(SHARE_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the row. Id -1
     * and unknown groups go to the superclass; every other group reports the item as handled even
     * when its own checks fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // Get the selected item in the list
        int position;
        position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        else {
            Intent intent = null;
            AudioItem audioItem;
            switch (item.getGroupId()) {
                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // lookup for pendingItem.
                case AUDIO_INFO_MENU_GROUP_ID:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case PLAY_STREAM_MENU_GROUP_ID:
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case PLAY_DOWNLOADED_MENU_GROUP_ID:
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                case PAUSE_MENU_GROUP_ID:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case STOP_MENU_GROUP_ID:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewinds the service to 0 when the row is this playlist's current track, and in
                // either case clears the stored resume position in the cache service if bound. The
                // list redraws only when something was reset.
                case RESET_RESUME_MENU_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            progressReset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Downloads only remote tracks that are not live streams, through the bound cache
                // service or, without one, a DOWNLOAD start intent with auto-play off.
                case DOWNLOAD_MENU_GROUP_ID:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case DOWNLOAD_AND_PLAY_MENU_GROUP_ID:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote()) {
                            // Builds a PLAY request for AudioService and wraps it in a
                            // PendingIntent handed to the cache service with the download. It
                            // carries the row, player type 0, playlist id, the manager's action
                            // prefix, the title when not empty, and a second PendingIntent for the
                            // manager's load of the saved playlist file.
                            if (!audioItem.type.isLiveStream()) {
                                // Separate request codes from RequestCodes.next keep the two
                                // PendingIntents apart, since PendingIntents with equal request
                                // codes and matching intents are reused by the platform.
                                int autoPlayRequestCode = RequestCodes.next();

                                Playlist currentPlaylist = playlist;
                                AudioItem itemToPlay = audioItem;
                                String title = itemToPlay.title;
                                intent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", position);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Audio533845_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio533845_PlaylistManager.createLoadIntent(this, "Audio533845_playlist.json");
                                intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, intent, 0);

                                // A null PendingIntent starts no download and shows an error toast
                                // instead.
                                if (autoPlayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(itemToPlay.uri, false, true, autoPlayIntent);
                                    } else {
                                        intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", itemToPlay.uri);
                                        intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                        intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(intent);
                                    }
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Needs the bound cache service; cancelling has no start-intent fallback.
                case CANCEL_DOWNLOAD_MENU_GROUP_ID:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case DELETE_FROM_CACHE_MENU_GROUP_ID:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Setting a sound needs the write-settings grant first, then storage; without it
                // requestWriteSettings sends the user to the system screen and onActivityResult
                // resumes with requestStorageAndSet.
                case RINGTONE_MENU_GROUP_ID:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE, position);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_MENU_GROUP_ID:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(REQUEST_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case ALARM_SOUND_MENU_GROUP_ID:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(REQUEST_ALARM_SOUND, position);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_SOUND, position);
                        }
                    }
                    break;
                // Shares the chosen row rather than the playing track; the intent is started only
                // when an item was found.
                case SHARE_MENU_GROUP_ID:
                    if (shareEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    String title = AppUtils.getAppName(this, toolbarTheme);
                                    text = getString(R.string.listening_to, title);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                default:
                    handled = false;
                    break;
            }
            if (handled) {
                return handled;
            }
            else {
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Keeps the type and row in pendingPermissionType and pendingPermissionTrack for the later
     * callbacks. Without the storage grant it asks, first through an explaining dialog when the
     * platform says a rationale is due; with the grant it sets the sound at once and clears both
     * fields. The request code equals the type constant, so onRequestPermissionsResult maps it
     * straight back.
     */
    private void requestStorageAndSet(int requestCode, int itemId) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = itemId;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cancel button, or any other button, drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio533845.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch(requestCode) {
                case REQUEST_RINGTONE:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing the
     * dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * An empty grantResults array means the request was interrupted, so nothing is set. The
     * pending type and row are cleared after every outcome, including requests handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
            case REQUEST_NOTIFICATION_SOUND:
            case REQUEST_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch(requestCode) {
                        case REQUEST_RINGTONE:
                            // Uses the row stored before the request, since the callback returns
                            // only the request code.
                            setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case REQUEST_NOTIFICATION_SOUND:
                            setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case REQUEST_ALARM_SOUND:
                            setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Opens the system write-settings screen for this package once the user agrees. The answer
     * arrives in onActivityResult under REQUEST_MANAGE_WRITE_SETTINGS (50), distinct from the
     * sound types 1 to 3.
     */
    private void requestWriteSettings(int requestCode, int itemId) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on earlier versions the method returns
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }


    /**
     * Called by the lookup callbacks with the item and its result. The pending fields are cleared
     * at once, and the dialog work is posted to uiHandler so it runs on the main thread whichever
     * thread calls. A missing or empty result shows just the item title; otherwise the title gains
     * the song title and the station figures are listed.
     */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        pendingInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // Example: item title Radio and song title Tune give Radio, a blank line,
                        // then Tune.
                        String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status selects the online text; each figure goes through its
                        // own format string, one per line.
                        trackInfoShoutcast =
                                getString(result.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                        separator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                        separator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                        separator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // the description comes from the item and the view starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Clears the finished lookup, as showTrackInfo does, so onSaveInstanceState no longer saves it.
    void resetTrackInfo() {
        pendingInfoTask = null;
        pendingItem = null;
    }

    // New track info is shown from the top.
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    // The track info dialog is built afresh for the new track.
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_SHOW_TRACK_INFO);
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml. Example: with lastBadHtml equal
     * to a stream's URL the network lookup is skipped and an empty result shown; a null URL also
     * gives false.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, which is why each
     * dialog is removed when done, so the next show builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the running lookup and clears its
                // state; with no task running the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_SHOW_TRACK_INFO:
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so the saved state no
                                // longer marks the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each show of a managed dialog. For the info dialog it fills each section from
     * the trackInfo fields, and a null or empty value hides that section's heading, rule and text.
     * For the progress dialog it starts the lookup that later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        TextView textView;

        if (dialogId == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView)trackInfoView.findViewById( R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to track_has_no_title rather than hiding the
                    // title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById( R.id.artist_heading);
                View artistLine = trackInfoView.findViewById( R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById( R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artist != null) { artist.setText(trackInfoArtist); artist.setVisibility(View.VISIBLE); }
                }
                else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artist != null) { artist.setVisibility(View.GONE); }
                }
                View albumHeading = trackInfoView.findViewById( R.id.album_heading);
                View albumLine = trackInfoView.findViewById( R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById( R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (album != null) { album.setText(trackInfoAlbum); album.setVisibility(View.VISIBLE); }
                }
                else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (album != null) { album.setVisibility(View.GONE); }
                }
                View yearHeading = trackInfoView.findViewById( R.id.year_heading);
                View yearLine = trackInfoView.findViewById( R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById( R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (year != null) { year.setText(trackInfoYear); year.setVisibility(View.VISIBLE); }
                }
                else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (year != null) { year.setVisibility(View.GONE); }
                }
                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById( R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcast != null) { shoutcast.setText(trackInfoShoutcast); shoutcast.setVisibility(View.VISIBLE); }
                }
                else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcast != null) { shoutcast.setVisibility(View.GONE); }
                }
                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById( R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById( R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable because the text must
                        // be laid out before the scroll view can reach that position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (description != null) { description.setVisibility(View.GONE); }
                }
            }
        }
        else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the lookup by item kind: live streams use StreamInfoTask, assets
            // AssetInfoTask on an opened file descriptor, anything else HttpMetadataTask. Each
            // task is kept in pendingInfoTask so the cancel listener and onDestroy can stop it.
            AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream URL equal to lastBadHtml skips the network and shows an empty
                    // result straight away.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.LoadListener callback = new Audio533845StreamLoadListener(Audio533845.this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoCallback callback = new Audio533845TrackInfoCallback(Audio533845.this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        pendingInfoTask = assetInfoTask;
                        try {
                            String assetPath = item.uri;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder music and uri a.mp3 open music/a.mp3.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            assetInfoTask.execute( getAssets().openFd(assetPath));
                        }
                        catch (IOException e) {
                            // openFd failed, so the lookup state is cleared and the progress
                            // dialog is replaced by an error toast on the main thread.
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio533845.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        HttpMetadataTask httpMetadataTask = new HttpMetadataTask(callback);
                        pendingInfoTask = httpMetadataTask;
                        httpMetadataTask.execute(item.uri);
                    }
                }
            }
            else {
                // With no pending item there is nothing to look up, so the dialog is removed and
                // an error toast shown.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio533845.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is pending, the flow continues to the storage step; otherwise the pending request is
     * dropped. Each result also goes to the superclass.
     */
    @Override
    public void onActivityResult(int aRequestCode, int aResultCode, Intent
            aData) {
        switch(aRequestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestStorageAndSet(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
        }
        super.onActivityResult(aRequestCode, aResultCode, aData);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager;

        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for the ringtone type, each failure with its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int position, int type) {
        AudioItem audioItem;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String name;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return name;
    }

    /**
     * Compares with MEDIA_MOUNTED, so read-only and absent storage both count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Formats an item for sharing as title (artist, album, year), skipping empty parts and
     * appending the URI when shareable. Example: title Song with artist A and album B gives Song
     * (A, B); with album B alone, Song (B). Without a title the URI is used, or empty text. Each
     * result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text;
        String title;

        text = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist, showAlbum, showYear;

                showArtist = artist != null && artist.length() > 0;
                showAlbum = album != null && album.length() > 0;
                showYear = year != null && year.length() > 0;

                if (showArtist || showAlbum || showYear) {
                    title += " (";
                    if (showArtist) {
                        title += artist;
                        if (showAlbum) {
                            title += ", " + album;
                        }
                        if (showYear) {
                            title += ", " + year;
                        }
                    }
                    else if (showAlbum) {
                        title += album;
                        if (showYear) {
                            title += ", " + year;
                        }
                    }
                    else if (showYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Items with a shareable URL get it appended after a space.
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else {
                title = item.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                }
                else {
                    title = item.uri;
                }
            }
            text = title;
        }

        return getString(R.string.listening_to, text);
    }


    /**
     * Play restarts the service on this playlist at its current index, or 0 without a playlist.
     * Prev and next go through the service when it holds this playlist, otherwise they only move
     * the local cursor and redraw the list. Shuffle toggles; repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {

        int id;

        if (v != null) {
            id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist is true only with a connected service, so audioService
                // is non-null inside this branch.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as the busy indicator when the menu exists; otherwise
     * it sets startProgressWhenReady, which onCreateOptionsMenu checks and which survives
     * recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The binder's serviceRef yields the service, which may be null, so later uses check it. The
     * controls are redrawn and the time blinks when this playlist is paused. An empty service
     * receives this playlist; a service holding the same playlist has its instance adopted and the
     * adapter pointed at it. A pending auto-play then starts and the icons follow the stored
     * modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service playlist means nothing is loaded, so this activity's list is
                // installed without starting playback.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(audioServicePlaylist)) {
                    // From here activity and service share one playlist object, so index and state
                    // changes made by either are seen by both.
                    playlist = audioServicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * On connection it points the cache service at audio_cache.dat and merges this activity's
     * Audio533845_cache.dat into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio533845_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };


    /**
     * Redraws the seek bar, times, title and play or pause button from the service, but only while
     * it holds this playlist; otherwise the controls show the idle state and the list is redrawn.
     * It also installs the seek listener and, while playing, starts the once-per-second
     * progressUpdater.
     */
    private void updateNowPlayingUi() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if( audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Fills the title only when none is cached or shown, so text set by
                    // broadcasts, such as an error message, is kept.
                    if( titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    // -1 means no position yet and shows 0:00.
                    if( seekPos != -1 ) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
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
                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time text follows the thumb whenever a service is connected.
                        if( fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetBlinkTimer();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Refreshes the position every 1000 ms while the service plays, rescheduling itself; it stops
     * when playback stops, the service reference is null or onStop cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if( audioService != null ) {
                if( seekBar != null ) {
                    int pos = audioService.getPosition();
                    if( pos != -1 ) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Asks the manager to load the saved playlist file with the given age limit. The answer comes
     * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand the arrays
     * instead.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent;

        intent = new Intent("com.zenririo.aluthsongslk.Audio533845.PlaylistManager.action.LOAD", null, this,
                Audio533845_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533845_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, set just before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.zenririo.aluthsongslk.Audio533845.PlaylistManager.action.SAVE", null, this,
                Audio533845_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533845_playlist.json");
        Audio533845_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Hands a newly loaded playlist to the audio service, keeping the service's
     * current track selected when the service already plays the same playlist.
     */
    private void updateServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.sync();
                // When the service already holds a playlist equal to the activity's, the index
                // search is skipped and only the player state is copied. Otherwise a service
                // playing some other playlist is left untouched, as the method returns here.
                if (!currentServicePlaylist.isEqualTo(playlist)) {
                    if (!currentServicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when its item there is the one the service plays.
                    // If not, the playing item is looked up in the loaded list, first as an item
                    // and then by URI. Example: service at index 3 playing X while index 3 now
                    // holds another item, and the loaded list has X at 5: the index becomes 5.
                    int index = currentServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own cursor.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist at all or the checks above passed.
            // playerType is reset to 0 on every hand-over, as in playTrackAt.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }


    /**
     * Info dialog state; every field here except pendingInfoTask and trackInfoView survives
     * recreation through the saved state.
     */
    boolean showingTrackInfo;
    AudioItem pendingItem;
    private View trackInfoView;
    MetadataTask pendingInfoTask;
    /**
     * volatile, so a write on one thread is seen by the next read on another; isNewBadHtml reads
     * it on the main thread.
     */
    volatile String lastBadHtml;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Managed dialog ids; they only need to differ, since onCreateDialog and onPrepareDialog
     * switch on them.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private boolean configChanging;
    /**
     * -1 means no sound-setting request is pending; onActivityResult continues only when both are
     * set.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * These codes select the sound type in requestStorageAndSet and also serve as the permission
     * request codes.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    private boolean startProgressWhenReady;
    /**
     * Flipped on each blink tick, alternating the current time between visible and invisible.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with no Looper argument, so it binds to the thread constructing the activity, the
     * main thread, and posted runnables touch views there.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;

    /**
     * Group ids carry the action of a context entry while the item id carries the row; the values
     * only need to differ from each other.
     */
    private static final int RINGTONE_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_MENU_GROUP_ID = 2;
    private static final int ALARM_SOUND_MENU_GROUP_ID = 3;
    private static final int SHARE_MENU_GROUP_ID = 4;
    private static final int AUDIO_INFO_MENU_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_MENU_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
    private static final int PLAY_STREAM_MENU_GROUP_ID = 14;
    private static final int PLAY_DOWNLOADED_MENU_GROUP_ID = 15;
    private static final int PAUSE_MENU_GROUP_ID = 16;
    private static final int STOP_MENU_GROUP_ID = 17;
    private static final int RESET_RESUME_MENU_GROUP_ID = 18;
    private static final int DELETE_FROM_CACHE_MENU_GROUP_ID = 19;

    /**
     * Background pass that reconciles the cache service's entry for each track with the files on
     * disk and with playback, then redraws the list if anything changed. The activity field must
     * be set before execute; onStop cancels the task, and both loops check isCancelled on each
     * row.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio533845 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean cacheUpdated = false;
            if (playlist != null && activity.audioCacheService != null) {
                AudioCacheService cacheService = activity.audioCacheService;
                // Read once per run, so a settings change takes effect on the next sync.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item is compared
                    // instead of the service's current one.
                    AudioItem currentItem = isPlayingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int listLength = activity.playlist.size();
                    for (int i = 0; i < listLength && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack =
                                    audioItem.matches(currentItem);
                            if (cacheService.hasEntry(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                boolean isFileExist = false;
                                // A pinned entry stays pinned only when caching is on, it names a
                                // file and that file exists; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    if (cacheService != null) {
                                        if (cacheEnabled) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File f = new File(cacheService.getFilePath(cacheItem.fileName));
                                                if (f.exists()) {
                                                    isFileExist = true;
                                                }
                                            }
                                        }
                                    }
                                    // Unpin it!
                                    if (!isFileExist) {
                                        cacheService.setPinned(url, false);
                                        cacheUpdated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheService != null) {
                                        if (cacheEnabled) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File f = new File(cacheService.getFilePath(cacheItem.fileName));
                                                if (f.exists()) {
                                                    isFileExist = true;
                                                }
                                            }
                                        }
                                    }
                                    // A DOWNLOADED entry whose file exists becomes pinned; without
                                    // the file it drops to NONE. Either way the list is marked for
                                    // a redraw.
                                    if (isFileExist) {
                                        cacheService.setPinned( url, true);
                                    } else {
                                        cacheService.setStatus( url, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }

                                CacheItem.CacheState cacheState =
                                        cacheItem.state;
                                // With auto-download on, queued remote non-live tracks start
                                // downloading; entries showing PLAYING or STREAMING that are no
                                // longer this playlist's current track go to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !isCurrentTrack)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayingCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheUpdated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file reconciliation runs; a pinned entry whose
                    // file exists is skipped outright.
                    int listLength = activity.playlist.size();
                    for (int i = 0; i < listLength && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (cacheService.hasEntry(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                boolean isFileExist = false;
                                if (cacheItem.pinned) {
                                    if (cacheService != null) {
                                        if (cacheEnabled) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File f = new File(cacheService.getFilePath(cacheItem.fileName));
                                                if (f.exists()) {
                                                    isFileExist = true;
                                                }
                                            }
                                        }
                                    }
                                    if (isFileExist) {
                                        continue;
                                    }
                                    else {
                                        // Unpin it!
                                        cacheService.setPinned(url, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheService != null) {
                                        if (cacheEnabled) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File f = new File(cacheService.getFilePath(cacheItem.fileName));
                                                if (f.exists()) {
                                                    isFileExist = true;
                                                }
                                            }
                                        }
                                    }
                                    if (isFileExist) {
                                        cacheService.setPinned( url, true);
                                    } else {
                                        cacheService.setStatus( url, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The Boolean result tells onPostExecute whether to redraw.
            return cacheUpdated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object cacheUpdated) {
            if (!isCancelled()) {
                if (((Boolean)cacheUpdated).booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores each broadcast unless the service plays this playlist, then updates the controls per
     * action: state changes redraw buttons, blink timer and seek bar and refresh the list;
     * position changes move the seek bar; text changes set the title; errors show their message in
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlayerState constant name, which valueOf turns back into
                // the enum.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if( seekBar == null) {
                            seekBar = (SeekBar)findViewById( R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinkTimer();
                        // Stopping clears a real title to empty text but leaves no_track in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time to 0:00.
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return; // STATE_CHANGED
            }
            if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return; // POSITION_CHANGED
            }
            if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // While the service is stopped, a new text replaces a shown title with empty
                    // text rather than displaying it; an empty or missing text becomes no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
                return; // NOW_PLAYING_TEXT_CHANGED
            }
            if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
                return; // TRACK_CHANGED
            }
            if( "com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
                return;
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED both adopt the manager's playlist, reapply the
     * stored modes, sync it into the service and redraw list and icons; LOADED also saves it,
     * while EXPANDED relies on the save requested with the expansion and stops the spinner.
     * NOT_LOADED starts an expansion; among errors only ERROR_EXPANDING acts, stopping the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenririo.aluthsongslk.Audio533845.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist loadedPlaylist;
                boolean playlistIsLoaded = true;

                // Evaluated before the swap: true when a service exists and holds either no
                // playlist or one the same as the current activity playlist. Example: with no
                // service yet it is false, and the service gets the list later in
                // onServiceConnected if its own is empty.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistIsLoaded = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio533845_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored preference modes override whatever modes the loaded playlist
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (playlistIsLoaded) {
                        audioService.setPlaylist( playlist);
                        audioService.playerType = 0;
                    }

                    updateNowPlayingUi();
                    if( audioService != null ) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.zenririo.aluthsongslk.Audio533845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.zenririo.aluthsongslk.Audio533845.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist loadedPlaylist;
                boolean playlistIsLoaded = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistIsLoaded = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio533845_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistIsLoaded) {
                        audioService.setPlaylist( playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.zenririo.aluthsongslk.Audio533845.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.zenririo.aluthsongslk.Audio533845.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }


    /**
     * Shows exactly one of play and pause. Pause appears only when playing and the service holds
     * this playlist, so playback of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean show = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Off restores the plain shuffle drawable in the inactive tint; on keeps the drawable and
     * switches to the active tint. Any other mode is treated as off.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        Drawable shuffleDrawable;

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:  // 'off' should be the default
                    shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleDrawable);
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off and all-tracks use the plain repeat drawable and one-track the repeat-one drawable; off
     * is tinted inactive, the other two active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        Drawable repeatDrawable;

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                default:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatDrawable);
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(repeatDrawable);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatDrawable);
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }



    /**
     * Null or empty messages show nothing; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {

        if( message != null && message.length() > 0 ) {
            if( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stops blinking and makes the time visible again, but only once currentTimeView has been
     * looked up by setCurrentTimeText.
     */
    private void resetBlinkTimer() {

        // Reset blink timer
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
     * Sets the text associated with the totalTimeView
     */
    private void setTotalTimeText(String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /*
     * Sets the text associated with the currentTimeView
     */
    private void setCurrentTimeText(String time) {

        // The view is cached here; resetBlinkTimer and the blink runnable act only after this
        // lookup has filled currentTimeView.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }



    /*
     * Sets the text associated with the trackTitle
     */
    private void setTrackTitleText(String title) {
        // statusText changes even when the view is missing, so the saved state and later
        // comparisons see the latest title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /*
     * Used to keep the time blinking if paused
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {


        // Each tick shows or hides the current time according to blinkVisible and then flips it;
        // with no time view yet a tick does nothing.
        @Override public void run() {

            // Blink the current time text
            if (currentTimeView != null) {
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

}
