/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls that drive a bound AudioService through start intents and follow its state
 * through local broadcasts. The playlist is built at once from resource arrays when those arrays
 * are not expandable. Otherwise Audio533952_PlaylistManager loads or expands it in the background,
 * and PlaylistManagerReceiver adopts the result and syncs it with the service's playlist. onStart
 * binds the service and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters them. Shuffle and repeat modes persist in a named preferences file and override the
 * modes a loaded playlist carries. Long-pressing a track opens a context menu that can set a
 * ringtone, share the track or show track info. Setting a ringtone first gets the write-settings
 * right, then the storage permission, then starts SetRingtoneService.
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
 * The activity is its own click listener for the music control buttons, and its own item-click and
 * context-menu listener for PlaylistAdapter rows. The PlaylistAdapter2 interfaces it declares add
 * ad callbacks. Most state lives in instance fields that the lifecycle callbacks, the service
 * connection and the broadcast receivers read and change, all on the main thread except
 * CacheRefreshTask.doInBackground.
 */
public class Audio533952 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable passes it
     * this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();   // Used to avoid loops when checking for parent activity

    // Theming
    int toolbarTheme = -1;
    /**
     * Holds the toolbar swatch color from the last onToolbarSwatchReady call whose color was not
     * -1, and paints the music controls background.
     */
    private int swatchColor;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the bundle. Several places compare it with the no_track string to decide whether a
     * new title may replace it.
     */
    private String statusText;

    /**
     * The request code for startActivityForResult when the system write-settings screen opens. It
     * differs from the three codes below, so onActivityResult and onRequestPermissionsResult never
     * confuse the two round trips.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three codes serve as permission request codes and as pendingRequestCode values. Each
     * maps to one RingtoneManager type in requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 0x01;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 0x02;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 0x03;

    /**
     * Together with pendingTrackIndex, keeps the chosen sound action and the track across the
     * asynchronous rationale dialog, settings screen and permission prompt. -1 in either means
     * nothing is pending, and each outcome path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private boolean retainingInstance;

    // Audio and cache services
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the connection drops. Note that
     * audioService itself stays non-null after this turns false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called so a second onStart or playTrack does not bind again before
     * the connection arrives. onServiceConnected leaves it set, and only onStop clears it.
     */
    private boolean bindPending = false;

    /**
     * Assigned only by cacheConnection's callback. Callers test it for null and fall back to
     * sending intents to AudioCacheService when no instance is held.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A null receiver means it is not registered. onStart registers each one only when null, and
     * onStop unregisters it and sets it back to null, so each start and stop pair registers it
     * exactly once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * These flags gate both the menu entries that offer the action and the handler code that runs
     * it. All start true, and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Both hold an enum name(), and the value is read back with valueOf. Renaming a ShuffleMode
     * or RepeatMode constant makes a stored value fail to parse with IllegalArgumentException.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both preference keys live in the named file from getPrefs, not in the activity's default
     * preferences that hold the list scroll position.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Playlist
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to remember the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True when the playlist comes from Audio533952_PlaylistManager. It then enables the refresh
     * menu item, saving on stop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track (index 0) is played as soon as both the playlist and the service
     * are available, in onServiceConnected or showPlaylist, and then cleared.
     */
    private boolean playlistPending;   // True when playlist load pending
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed. It is saved in
     * the bundle so a recreated activity keeps the same menu.
     */
    private boolean needRefreshAction;
    // Whether the next refresh action we encounter should start the refresh progress animation
    private boolean startProgressWhenReady;
    // Menu items
    private MenuItem refreshMenuItem;

    // Whether to play a track after the service connection has been made
    private int autoPlayTrack = -1;

    private int displayRotation = -1;

    /**
     * The url of a live stream whose metadata lookup came back unusable. isNewHtml compares a
     * stream url with it to skip a repeated lookup. The field is volatile so writes from another
     * thread become visible to the main thread, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The item whose track info is being fetched, and non-null only while a lookup is under way.
     * It is saved in the bundle, and a restored value makes onCreate load the playlist with a
     * maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, if any. It is cancelled in onDestroy and when the progress dialog
     * is cancelled, and cleared when results arrive in showTrackInfo.
     */
    MetadataTask pendingTask;

    // The following are used for storing track info values so the "Track Info" dialog survives orientation changes
    String trackInfoTitle, trackInfoShoutcast, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoDescription;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel. onPrepareDialog fills
     * the dialog's fields only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The vertical scroll of the info dialog's scroll view. onSaveInstanceState reads it from the
     * live view, and onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * TRACK_INFO shows the results, and LOAD_CURRENT_TRACK_INFO is the progress dialog whose
     * preparation starts the lookup.
     */
    private static final int TRACK_INFO = 2;
    private static final int LOAD_CURRENT_TRACK_INFO = 3;

    /**
     * The activity's playlist. It is null until built in onCreate or delivered by the playlist
     * manager broadcasts. onServiceConnected can replace it with the service's own instance when
     * the two are the same, so both may then share one object.
     */
    private Playlist playlist;

    // Audio cache
    private AudioCacheListener cacheListener;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio533952.CacheRefreshTask cacheTask;

    // UI
    private ImageButton playButton, pauseButton;
    /**
     * Looked up lazily. onStop sets seekBar and titleView to null, and updatePlayerUi and
     * setTrackTitle find them again.
     */
    private SeekBar seekBar;
    private TextView totalTimeView, currentTimeView;
    private TextView titleView;
    /**
     * The root view of the most recent track info dialog, set each time onCreateDialog builds
     * TRACK_INFO. onPrepareDialog and onSaveInstanceState read the dialog's fields from it.
     */
    private View trackInfoView;

    /**
     * Both colors start at a fixed ARGB default. applyColors replaces them with theme or swatch
     * colors, and the indicator methods tint with them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private boolean titleBlinkOn = false;   // Tracks on/off state of blink effect

    /**
     * Created on the main thread when the activity is built, so the runnables posted to it, such
     * as those in showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.zenririo.aluthsongslk.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.zenririo.aluthsongslk.R.string.Audio533952_activity_title);
    }

    /**
     * The body is empty and does not call super, so no superclass handling runs when the user
     * leaves through Home.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.zenririo.aluthsongslk.R.layout.audio_main);
    }

    /**
     * Inflates the music controls, wires the buttons and the list, and restores saved state. It
     * then either builds the playlist directly or asks the playlist manager for it. No service
     * exists yet, so autoplay waits for onServiceConnected after onStart binds.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Obtained here because onStart registers all three receivers with it, and onStop
        // unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.zenririo.aluthsongslk.R.string.Audio533952_activity_title);

        // Inflate the music controls from their stub
        ViewStub stub = (ViewStub) findViewById(com.zenririo.aluthsongslk.R.id.music_controls);
        // A null stub means the controls were already inflated or the layout has none. If
        // inflation returns null the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(com.zenririo.aluthsongslk.R.layout.music_controls);
            // With NO_ID the inflated root keeps its own layout id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not already held. All of them send clicks to this
        // activity's onClick, which tells them apart by view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(com.zenririo.aluthsongslk.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(com.zenririo.aluthsongslk.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(com.zenririo.aluthsongslk.R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(com.zenririo.aluthsongslk.R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(com.zenririo.aluthsongslk.R.id.indicator_shuffle);
        if ( shuffleButton != null)
            shuffleButton.setOnClickListener( this );

        ImageButton repeatButton = (ImageButton) findViewById(com.zenririo.aluthsongslk.R.id.indicator_repeat);
        if ( repeatButton != null)
            repeatButton.setOnClickListener( this );

        // Recycler view for playlist
        recyclerView = (RecyclerView) findViewById(com.zenririo.aluthsongslk.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme is looked up once. getListeningToText callers use it for the app name in share
        // text.
        if (toolbarTheme == -1) {
            toolbarTheme = AppUtils.getThemeResId(this);
        }

        boolean showingDialog = false;

        // Restores what onSaveInstanceState wrote, key for key. The keys must stay identical on
        // both sides, including "LastBad7Html".
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track info lookup was under way when the activity was
            // destroyed.
            if (pendingItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            // Puts the last status or now-playing text back into the title before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three restored flags are needed by onCreateOptionsMenu, which runs after
            // onCreate, to decide the refresh item and its spinner.
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked for. The value is used once, by onServiceConnected or
            // showPlaylist, and then reset to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so a restored activity never autoplays the first track by
        // itself.
        playlistPending = false;

        // While the manager is already loading or expanding, its broadcast delivers the playlist
        // later. Starting another load here would duplicate that work.
        if (!Audio533952_PlaylistManager.isLoadingOrExpanding(this)) {
            // Looks at the track types and files arrays to decide whether the playlist needs the
            // manager to expand it.
            playlistExpandable = Playlist.isExpandable(this, com.zenririo.aluthsongslk.R.array.Audio533952_track_types, com.zenririo.aluthsongslk.R.array.Audio533952_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally accepts a saved playlist up to 86400000 ms (24 hours) old. A maximum
                // age of 0 is passed when a track info dialog or lookup is being restored.
                loadPlaylist((showingTrackInfo || showingDialog) ? 0 : 86400000L);
            } else {
                // We don't need the Playlist Manager if the playlist resource array isn't expandable
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id, origin and owner that expandPlaylist gives its playlist.
                expander.id = "Audio533952/playlist_27";
                expander = expander.addTracks(this, com.zenririo.aluthsongslk.R.array.Audio533952_track_files, com.zenririo.aluthsongslk.R.array.Audio533952_track_titles,
                        com.zenririo.aluthsongslk.R.array.Audio533952_track_descriptions, com.zenririo.aluthsongslk.R.array.Audio533952_track_types);
                expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                // Saved preferences take priority here. On the first run they default to
                // SEQUENTIAL and OFF.
                expander.shuffleMode = getCurrentShuffleMode();
                expander.repeatMode = getCurrentRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // audioService is still null in a fresh instance, so the autoplay part of
                // showPlaylist is skipped. onServiceConnected starts autoPlayTrack instead.
                showPlaylist();
            }
        } else {
            // A restored bundle already holds both flags. Only a fresh start recomputes them.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, com.zenririo.aluthsongslk.R.array.Audio533952_track_types, com.zenririo.aluthsongslk.R.array.Audio533952_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Expansion is under way, so the spinner starts now, or is deferred until the menu
            // exists.
            if (Audio533952_PlaylistManager.isExpanding(this)) {
                // Playlist refresh in progress
                startRefreshProgress();
            }
        }

        // Ensure that the volume keys control the stream we're using
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(com.zenririo.aluthsongslk.R.id.contentAdLayout));

        // The rotation at creation is recorded. Nothing in this class reads it.
        Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 takes the colors from the toolbar theme. onToolbarSwatchReady later calls applyColors
        // again with the swatch text color.
        applyColors(-1);

    }

    /*
        Applies colors to the play buttons, previous and next buttons, pause button, shuffle and repeat indicators, title and times
        Called on startup as well as in onToolbarSwatchReady(); -1 takes the colors from the toolbar theme
     */
    private void applyColors(int swatchThemeColor) {
        // -1 is the sentinel for use the theme. If the theme attribute resolves to 0, primaryColor
        // keeps its previous value, which on the first call is the field default.
        if (swatchThemeColor != -1) {
            primaryColor = swatchThemeColor;
        } else {
            // Get the theme color
            int theme = ThemeUtils.getThemeResId(this, com.zenririo.aluthsongslk.R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        }

        // The secondary color starts equal to the primary and is then derived from it by
        // ThemeUtils when a toolbar theme exists. Every call looks the theme up again.
        secondaryColor = primaryColor;

        int theme = ThemeUtils.getThemeResId(this, com.zenririo.aluthsongslk.R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView v = (ImageView) findViewById(com.zenririo.aluthsongslk.R.id.play);
        if (v != null)
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView) findViewById(com.zenririo.aluthsongslk.R.id.pause);
        if (v != null)
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(com.zenririo.aluthsongslk.R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryColor);

        tv = (TextView) findViewById(com.zenririo.aluthsongslk.R.id.time_current);
        if (tv != null)
            tv.setTextColor( primaryColor );

        v = (ImageView) findViewById(com.zenririo.aluthsongslk.R.id.prev);
        if (v != null)
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView) findViewById(com.zenririo.aluthsongslk.R.id.next);
        if (v != null)
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // The shuffle and repeat indicators get the secondary color here. updateShuffleIndicator
        // and updateRepeatIndicator later switch to the primary color when a mode is active.
        v = (ImageView) findViewById(com.zenririo.aluthsongslk.R.id.indicator_shuffle);
        if (v != null)
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView) findViewById(com.zenririo.aluthsongslk.R.id.indicator_repeat);
        if (v != null)
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(com.zenririo.aluthsongslk.R.id.time_total);
        if (tv != null)
            tv.setTextColor(primaryColor);

    }

    @Override
    protected void onToolbarSwatchReady(int actionBarBackgroundColor, int toolbarTextColor) {

        // -1 means no swatch color was found, so the controls background is left alone.
        if (actionBarBackgroundColor != -1) {
            swatchColor = actionBarBackgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(com.zenririo.aluthsongslk.R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(swatchColor);
        }

        // A text color of -1 falls through to applyColors' theme lookup.
        applyColors(toolbarTextColor);
    }

    /**
     * Returns the event name for analytics
     *
     * @return A string event name in the format "type_event"
     */
    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {

        super.onStart();

        // Read again on every start, so a changed preference is picked up when the activity
        // returns to the foreground.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to audio service
        if (!serviceBound && !bindPending) {
            // Marked pending before bindService so a repeated call cannot bind twice.
            // BIND_AUTO_CREATE creates the service if it is not running. Player type 0 is the same
            // value this class assigns to audioService.playerType everywhere.
            bindPending = true;
            Intent audioIntent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop sets them back to null,
        // so each start and stop pair registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.Audio533952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533952.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls with whatever service reference is held now. onServiceConnected
        // refreshes them again once binding completes.
        updatePlayerUi();

    }

    /**
     * Receives the cache service instance through the shared ServiceBinder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName compName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The current file must be set before loadAndMerge reads the activity's own cache file
            // into it.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.loadAndMerge("Audio533952_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName compName) {
            // Only the flags and listener are cleared. audioCacheService keeps its last reference.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Handles the binding to AudioService.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName compName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // Once audioService is set and serviceBound is true, the calls below and
            // updatePlayerUi can use it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            // Restart the blinking time display if playback is paused
            if (audioService != null) {
                // The elapsed time blinks only when the service is playing this activity's
                // playlist and is paused.
                if (isServiceUsingPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkRunnable != null)
                            blinkRunnable.start();
                    }
                }
            }

            // Without a local playlist nothing is handed over. The manager broadcast or onCreate
            // supplies one later, and showPlaylist then handles autoplay.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();

                // A null or empty service playlist gets ours. A non-empty one is adopted only when
                // isSameAs matches. If the service holds a different non-empty playlist, neither
                // side changes.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // The service already has a playlist - take it over if it matches ours
                    if (playlist.isSameAs(newPlaylist)) {
                        // The service's instance is adopted so the current index and player state
                        // shown match real playback. Both fields then point at one object.
                        playlist = newPlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // The service doesn't have a playlist - load ours into the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack wins over playlistPending. Either way playlistPending
                // is cleared so the first track does not start as well.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistPending = false;
                } else if (playlistPending) {
                    playTrack(0);
                    playlistPending = false;
                }
            }

            // The indicators come from saved preferences, falling back to the playlist or service
            // modes.
            updateShuffleIndicator( getCurrentShuffleMode() );

            updateRepeatIndicator( getCurrentRepeatMode() );

        }

        @Override
        public void onServiceDisconnected(ComponentName compName) {
            // Only the flag is cleared. audioService keeps its last reference, which playTrack
            // uses to rebind.
            serviceBound = false;
        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a manager-backed playlist can change while the activity is stopped, so
        // non-expandable playlists skip the check.
        if (playlistExpandable) {
            AdManager.refresh();

            // Reads the manager's status. EXPANDED starts a new expansion, and SAVED reloads the
            // saved copy with the 24-hour age limit. Any other status does nothing here.
            PlaylistStatus status = Audio533952_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist if the expanded version was saved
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

        // Runs before onStop, so the scroll position is stored even when the activity is only
        // partly hidden.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.zenririo.aluthsongslk.R.id.contentAdLayout));
    }

    @Override
    public void onStop() {

        super.onStop();

        // If exiting the activity, save the playlist
        if (playlistExpandable) {
            // Skips the save while the manager is already saving or expanding, so a second save is
            // not queued behind a running one.
            if ( !Audio533952_PlaylistManager.isSavingOrExpanding(this) ) {
                savePlaylist();
            }
        }

        // Cancel is called with true, which allows an interrupt of a running background pass.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }


        // Unbind audio service
        if (serviceBound) {
            // Both flags are reset so the next onStart binds again. audioService is not set to
            // null here.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Unregister broadcast listeners
        if (audioServiceReceiver != null) {
            // Local receivers are removed on every stop, so no broadcast updates views while the
            // activity is in the background.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }


        // Looked up again when needed
        titleView = null;
        // With seekBar null, progressUpdater's next tick skips the update and does not post itself
        // again, so the one-second loop ends.
        seekBar = null;

        // Collapses the refresh spinner and clears the deferred start flag.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels any track info lookup so its result does not arrive after the activity is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;
        // Stops the blink timer before super.onDestroy so its runnable no longer toggles this
        // activity's views.
        blinkRunnable.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

         // Saving the item lets onCreate know a lookup was under way.
         if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);

        // Saved even when null, because onCreate reads it back unconditionally.
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view here, because the field is only
        // updated on save.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.zenririo.aluthsongslk.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Empty on purpose in effect, since onCreate already reads every saved value from the bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);


    }

    /*
        Starts the PlaylistManager to expand the playlist resource arrays in the background
    */
    private void expandPlaylist() {
        // Asks the playlist manager service to expand the four resource arrays into a playlist.
        // The manager saves the result to the JSON file and broadcasts PLAYLIST_EXPANDED, or an
        // error with status ERROR_EXPANDING. Both end the spinner started here.
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533952.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533952_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio533952/playlist_27";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = getCurrentRepeatMode();
        expander.ownerClassName = getClass().getName();


        // An empty playlist carrying the id, modes and owner class is handed to the manager before
        // the service is started.
        Playlist emptyPlaylist = expander.build();
        Audio533952_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

        // Only resource ids travel in the intent. The manager reads the arrays itself.
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", com.zenririo.aluthsongslk.R.array.Audio533952_track_files);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", com.zenririo.aluthsongslk.R.array.Audio533952_track_titles);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.zenririo.aluthsongslk.R.array.Audio533952_track_descriptions);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.zenririo.aluthsongslk.R.array.Audio533952_track_types);

        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533952_playlist.json");
        // The expanded playlist is saved to the same file that loadPlaylist and savePlaylist use,
        // so the next start can load it instead of expanding again.
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the menu is not built yet, this only sets startProgressWhenReady.
        startRefreshProgress();
    }

    /*
        Set the playlist UI adapter to the playlist - play a track if we're supposed to
    */
    private void showPlaylist() {
        // Any call before onCreate has set up the list is ignored.
        if (recyclerView == null)
            return;

        // The first call creates the adapter. Later calls swap the playlist into the existing
        // adapter so its views are reused.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.zenririo.aluthsongslk.R.layout.audio_list_row_audio533952));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist( playlist );
        }


        // Scrolls to the row saved in the activity preferences, or to row 0.
        restoreListPosition();


        // Plays only when the service is stopped, or paused on a different playlist. A paused
        // track from this same playlist is left as is. Example: autoPlayTrack 3 while the service
        // is paused on this list plays nothing, but autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playerSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playlistPending) {
                boolean playerSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playerSame)) {
                    playTrack(0);
                }
            } else {
                // Nothing to play, so playlistPending is left unchanged.
                return;
            }

            playlistPending = false;
        }
    }

    @Override
    public final void onItemClick(int itemPosition) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (itemPosition < 0)
            return;

        playTrack( itemPosition );

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index on the local playlist, then hands the playlist to the service and
     * sends a play intent for that index. Nothing is sent when the adapter has no item at the
     * index or no service reference is held.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is updated even when playback cannot start, so the list still shows the
            // chosen track.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback needs both an item at the index and a service reference. Either one missing
        // leaves only the index change above.
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            // The play action string comes from the service, and the intent targets the service's
            // own class.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Cleared so setTrackTitle finds the title view again.
            titleView = null;
            // audioService can still be non-null after onStop or a dropped connection cleared
            // serviceBound. This binds with the same intent, and onServiceConnected then updates
            // the UI.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * loadSavedRepeatMode falls back to OFF when nothing is stored, so it returns null only if
     * getPrefs returns null. The playlist and service branches below are reached only in that
     * case.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if ( playlist != null )
                repeatMode = playlist.repeatMode;
            else if ( audioService != null )
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;

    }

    /**
     * As with repeat mode, the saved value (default SEQUENTIAL) is used whenever preferences
     * exist, so the fallbacks below apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode playlistMode = loadSavedShuffleMode();
        if (playlistMode == null) {
            if ( playlist != null )
                playlistMode = playlist.shuffleMode;
            else if ( audioService != null )
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }


    /**
     * Reads the "listIndex" value saved by saveListPosition from the activity's default
     * preferences.
     */
    private void restoreListPosition() {
        // Return to our previous location in the playlist if possible
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // With no saved value the list scrolls to the top.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row so restoreListPosition can return to it. Player state and
     * current track are also stored.
     */
    private void saveListPosition() {
        // Store the current scroll location in the playlist so we can return to it later
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example while the list is empty, so the top
            // row is stored instead.
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == -1)
                firstItemIndex = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemIndex);

                    // These two values are written for other readers. This class never reads them
                    // back.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.zenririo.aluthsongslk.R.menu.audio_list_options_menu, menu);

        // When sharing is off the item is removed from the inflated menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(com.zenririo.aluthsongslk.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.zenririo.aluthsongslk.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.zenririo.aluthsongslk.R.id.share);
        }

        // The refresh item is kept only for manager-backed playlists. Holding it lets
        // startRefreshProgress expand its action view later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.zenririo.aluthsongslk.R.id.refresh);
            // Starts a spinner that was requested before the menu existed, such as one set in
            // onCreate or restored from the bundle.
            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.zenririo.aluthsongslk.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle and repeat modes
        MenuItem item = menu.findItem(com.zenririo.aluthsongslk.R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = getCurrentShuffleMode();

                MenuItem menuItem = null;

                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                switch (playlistMode) {
                    case SEQUENTIAL:
                        menuItem = subMenu.findItem(com.zenririo.aluthsongslk.R.id.shuffle_mode_off);
                        break;
                    case SHUFFLE:
                    default:
                        menuItem = subMenu.findItem(com.zenririo.aluthsongslk.R.id.shuffle_mode_on);
                        break;
                }
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        item = menu.findItem(com.zenririo.aluthsongslk.R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();

                MenuItem menuItem = null;

                // Unknown repeat modes check the repeat-off item, so one of the three items is
                // always checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItem = subMenu.findItem(com.zenririo.aluthsongslk.R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = subMenu.findItem(com.zenririo.aluthsongslk.R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        menuItem = subMenu.findItem(com.zenririo.aluthsongslk.R.id.repeat_mode_off);
                        break;
                }

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            // This item always just shows the no_current_track message.
            case com.zenririo.aluthsongslk.R.id.goto_current_track:
                Toast.makeText(this, com.zenririo.aluthsongslk.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.zenririo.aluthsongslk.R.id.refresh:
                // The scroll position is saved before expansion, so the list returns there when
                // the new playlist is shown.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // handled stays false for the shuffle items, so the item is also passed to the
            // superclass after the mode changes.
            case com.zenririo.aluthsongslk.R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            case com.zenririo.aluthsongslk.R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            case com.zenririo.aluthsongslk.R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists. Otherwise the
                // mode is not changed and the item goes to the superclass.
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;
            case com.zenririo.aluthsongslk.R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;
            case com.zenririo.aluthsongslk.R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;
            case com.zenririo.aluthsongslk.R.id.share:
                String listeningTo = "";
                // The service's now-playing text is preferred, skipping empty text and the
                // no_track placeholder. If the current item has a shareable url, a space and the
                // uri follow. Example: "Song A" with a shareable item gives the listening_to text
                // for "Song A", then a space, then the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(com.zenririo.aluthsongslk.R.string.no_track)))
                        listeningTo = getString(com.zenririo.aluthsongslk.R.string.listening_to, nowPlayingText);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no usable service track, the local playlist's current item is described
                    // instead.
                    listeningTo = getListeningToText(playlist.getCurrentItem());
                }
                // When neither source gave text, the app name fills the listening_to string.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(com.zenririo.aluthsongslk.R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            // The stop action goes to the service class, and only when a service reference is
            // held.
            case com.zenririo.aluthsongslk.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Gates the controls and broadcasts: true only when a service is held and its playlist matches
     * the local one under Playlist.isSameAs.
     */
    private boolean isServiceUsingPlaylist() {
        return ( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) );
    }


    /*
    Called when long pressing a playlist item
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        // The menu group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
        // track info), and the item id carries the list position. onContextItemSelected decodes
        // both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the position yields an item. Otherwise the
                // header falls back to a generic title.
                menu.add(6, position, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.zenririo.aluthsongslk.R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a phone service. setRingtone checks this
            // again.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled) {
                menu.add(4, position, 0, com.zenririo.aluthsongslk.R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position set in onCreateContextMenu. -1 marks items this
        // activity did not add.
        int trackIndex = menuItem.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    // Write-settings access is needed first. With it, the flow goes straight to
                    // the storage permission. Without it, requestWriteSettings opens the system
                    // screen, and onActivityResult continues the chain.
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case 4: // share
                if (shareContextEnabled) {
                    // No intent is built when the playlist or item is missing. A message is shown
                    // instead.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {

                            String listeningTo = getListeningToText(item);
                            if (listeningTo.length() == 0)
                                listeningTo = getString(com.zenririo.aluthsongslk.R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                       } else {
                            Toast.makeText(this, com.zenririo.aluthsongslk.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText( this, com.zenririo.aluthsongslk.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);

                }
                break;
            case 6: // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The item is recorded before showDialog, because onPrepareDialog for
                        // LOAD_CURRENT_TRACK_INFO reads pendingItem to start the lookup.
                        pendingItem = item;

                        // Show progress dialog - this will load the track info
                        showDialog(LOAD_CURRENT_TRACK_INFO);
                    }
                }
                break;
            case 11: // download and play audio item
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {

                            // Live streams cannot be downloaded, so this case does nothing for
                            // them.
                            if (!item.type.isLiveStream()) {

                                // The audio service plays the item once it has been downloaded
                                int requestCode = RequestCodes.next();

                                Playlist listToUse = playlist;
                                String title = item.title;

                                Intent playIntent = new Intent( "com.zenririo.aluthsongslk.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra( "com.zenririo.aluthsongslk.extra.TRACK_INDEX", trackIndex );
                                playIntent.putExtra( "com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0 );

                                if (listToUse != null)
                                    playIntent.putExtra( "com.zenririo.aluthsongslk.extra.PLAYLIST_ID", listToUse.id);
                                // The playlist id, the manager action prefix and a PendingIntent
                                // that loads the saved playlist JSON travel with the play intent.
                                playIntent.putExtra( "com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Audio533952_PlaylistManager.getActionPrefix() );

                                if (title != null && ! title.isEmpty())
                                    playIntent.putExtra( "com.zenririo.aluthsongslk.extra.TITLE", title );

                                // Uses the same file name that savePlaylist writes.
                                Intent loadIntent = Audio533952_PlaylistManager.createLoadIntent(this, "Audio533952_playlist.json");
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next, so the two stay distinct.
                                PendingIntent pendingLoadIntent = PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 );

                                playIntent.putExtra( "com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent );

                                // Wraps the play intent so the cache service can start playback
                                // once the download finishes.
                                PendingIntent autoPlayIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );

                                if (autoPlayIntent != null) {
                                    // A bound cache service is called directly. Otherwise a
                                    // DOWNLOAD intent with autoplay starts the service, using the
                                    // application context.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
                                    } else {
                                        // Start the audio cache service and download the item
                                        Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, com.zenririo.aluthsongslk.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            case 12: // download audio item
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            if (!item.type.isLiveStream()) {
                                // Same as the case above but without autoplay, so the file is only
                                // downloaded.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false);
                                } else {
                                    // Start the audio cache service and download the item
                                    Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                break;
            case 13: // cancel download audio item
                // A download can only be cancelled through a bound cache service. Otherwise
                // nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14: // play item
                playTrack( trackIndex );
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15: // play item
                playTrack( trackIndex );
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause if current item
                // Acts only when the service is playing this playlist and this position is its
                // current track, so pausing another row's menu has no effect.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // stop if current item
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: // reset item progress
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    // For the track now playing, the service seeks to 0 and the cached progress is
                    // reset. For any other track only the cached progress is reset, and only when
                    // the cache service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress( playlist.getUri(trackIndex), 0);
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        // Without a bound cache service the progress of a track that is not
                        // playing cannot be reset, so progressReset stays false.
                        audioCacheService.setProgress( playlist.getUri(trackIndex), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        // The list is redrawn so the reset progress shows in the rows.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // delete item
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Use audioCacheService if available, otherwise start it with an intent
                        if (audioCacheService != null) {
                            // Deletes through the bound cache service, or starts the service with
                            // a DELETE intent carrying the uri.
                            audioCacheService.deleteFile( item.uri );
                        } else {
                            Intent deleteIntent = new Intent( "com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            deleteIntent.putExtra( "com.zenririo.aluthsongslk.extra.FROM_URI", item.uri );
                            startService( deleteIntent );
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every known group returns true, even when its action was skipped.
        return true;
    }

    /**
     * Stores the action and track before any prompt, because the rationale dialog and the system
     * permission prompt both return asynchronously.
     */
    private void requestStoragePermission( int requestCode, int trackIndex ) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without storage permission: show the rationale first if the system advises it, otherwise
        // ask directly. The answer arrives in onRequestPermissionsResult.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            // OK asks for the permission using the stored pendingRequestCode. Cancel, or
            // dismissing the dialog, clears both pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                showPermissionRationale(getString( com.zenririo.aluthsongslk.R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons, so which tells them
                                // apart.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions( Audio533952.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The pending values stay set here. onRequestPermissionsResult reads the track
                // index from them.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            }
        }
        else {
            // Permission has already been granted
            switch ( requestCode ) {
                // Permission was already granted, so the sound is set at once and the pending
                // values are cleared.
                case com.zenririo.aluthsongslk.Audio533952.PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;
                case com.zenririo.aluthsongslk.Audio533952.PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case com.zenririo.aluthsongslk.Audio533952.PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows the rationale for a permission request.
     */
    private void showPermissionRationale( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
        // Both buttons share one listener, and a separate cancel listener covers Back and outside
        // taps.
        new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton(android.R.string.ok,  listener )
                .setNegativeButton(android.R.string.cancel,  listener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The track comes from pendingTrackIndex, stored before the request. An empty
        // grantResults, as for an interrupted request, sets nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            }
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        // Cleared after every result, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows a rationale, then opens the system write-settings screen for this package. The flow
     * resumes in onActivityResult with code PERMISSION_REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings( int requestCode, int trackIndex ) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString( com.zenririo.aluthsongslk.R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri targets this app's own entry on the settings
                                // screen.
                                intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                                // The result arrives in onActivityResult()
                                startActivityForResult( intent, PERMISSION_REQUEST_WRITE_SETTINGS );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Before API 23 (Android M) apps do not need this per-app grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the track info values and displays the track info dialog
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clears the finished lookup first, so a later save no longer marks a lookup as running.
        // The dialog work is posted through handler so it runs on the UI thread whichever thread
        // delivered the result.
        pendingTask = null;
        pendingItem = null;

        // Remove the progress dialog and display the track info dialog
        if ( handler != null) {
            // handler is a final field set at construction, so this check always passes.
            handler.post( new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // builds a new one.
                    removeDialog( LOAD_CURRENT_TRACK_INFO );

                    // Empty means this exact DownloadResult.empty() instance, because it is compared
                    // by reference.
                    if ( result != null && result != DownloadResult.empty() ) {
                        // With a result, the stream's song title is appended after a blank line.
                        // Example: item "Station" with song "X" gives "Station", a blank line,
                        // then "X".
                        String lineSeparator = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status counts as online. Each statistic goes on its own
                        // line.
                        trackInfoShoutcast = getString((result.status != 0) ? com.zenririo.aluthsongslk.R.string.metadata_status_online : com.zenririo.aluthsongslk.R.string.metadata_status_offline) + lineSeparator +
                                getString(com.zenririo.aluthsongslk.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(com.zenririo.aluthsongslk.R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(com.zenririo.aluthsongslk.R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(com.zenririo.aluthsongslk.R.string.metadata_bitrate, result.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are not filled here. Blank values make
                    // onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // New info starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // onPrepareDialog fills the dialog from the fields set above, because
                    // showingTrackInfo is now true.
                    showDialog(TRACK_INFO);
                    isNewHtml(item.uri);

                }
            });
        }

    }

    /**
     * Returns whether the passed string is different from the last bad HTML.
     */
    // Clears the finished lookup, as showTrackInfo does, so onSaveInstanceState no longer saves it.
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    // New track info is shown from the top.
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    // The track info dialog is built afresh for the new track.
    void prepareTrackInfoDialog() {
        removeDialog(TRACK_INFO);
    }

    /**
     * A null url counts as not new, so a stream without a url is never looked up and shows an
     * empty result.
     */
    private boolean isNewHtml( String html ) {
        return ( html != null && ! html.equals( lastBadHtml ) );
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The info view is inflated fresh and kept in trackInfoView, which onPrepareDialog
            // fills and onSaveInstanceState reads for scroll.
            case TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.zenririo.aluthsongslk.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(com.zenririo.aluthsongslk.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog's fields are
                                // not filled or saved after it closes.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                ;
                break;
            case LOAD_CURRENT_TRACK_INFO:
                // Indeterminate, because the lookup gives no progress amounts.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.zenririo.aluthsongslk.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            // Called if the user presses the Back button while the progress dialog is shown
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling after results have arrived finds pendingTask null and
                                // does nothing.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog( LOAD_CURRENT_TRACK_INFO );
                                }
                            }
                        }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before each show of a managed dialog. TRACK_INFO copies the saved fields into
        // views, and LOAD_CURRENT_TRACK_INFO starts the lookup for pendingItem.
        if (id == TRACK_INFO) {
            // Without the flag, or before the view exists, the dialog keeps whatever it last
            // showed.
            if (showingTrackInfo && trackInfoView != null) {


                TextView tv = (TextView) trackInfoView.findViewById(com.zenririo.aluthsongslk.R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        tv.setText(trackInfoTitle);
                    else
                        tv.setText(getString(com.zenririo.aluthsongslk.R.string.track_has_no_title));
                }

                View v = trackInfoView.findViewById(com.zenririo.aluthsongslk.R.id.artist_heading);
                View v2 = trackInfoView.findViewById(com.zenririo.aluthsongslk.R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(com.zenririo.aluthsongslk.R.id.artist_text);
                // Each section's heading, divider and text are shown together when the value is
                // non-empty and hidden together otherwise. The same pattern repeats for album,
                // year, stream stats and description.
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(com.zenririo.aluthsongslk.R.id.album_heading);
                v2 = trackInfoView.findViewById(com.zenririo.aluthsongslk.R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(com.zenririo.aluthsongslk.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(com.zenririo.aluthsongslk.R.id.year_heading);
                v2 = trackInfoView.findViewById(com.zenririo.aluthsongslk.R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(com.zenririo.aluthsongslk.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(com.zenririo.aluthsongslk.R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(com.zenririo.aluthsongslk.R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(com.zenririo.aluthsongslk.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(com.zenririo.aluthsongslk.R.id.description_heading);
                v2 = trackInfoView.findViewById(com.zenririo.aluthsongslk.R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(com.zenririo.aluthsongslk.R.id.description_text);


                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        ScrollView scrollView;
                        scrollView = (ScrollView) trackInfoView.findViewById(com.zenririo.aluthsongslk.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout has measured the
                            // description. A scroll set earlier would be clamped to zero height.
                            // The saved position is restored only when a description is shown.
                            final ScrollView scrollView2 = scrollView;   // Copy to 'final' to use in post()
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Restore the saved scroll position once the layout is done
                                    scrollView2.scrollTo(0, trackInfoScrollY);
                                }
                            });

                        }
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

            }
        } else if (id == LOAD_CURRENT_TRACK_INFO) {
            // The lookup path depends on the item. Live streams use StreamInfoTask, assets use
            // AssetInfoTask on a file descriptor, and everything else uses HttpMetadataTask on the
            // url. Each task reports through a listener that ends in showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                final String fromURI = item.uri;

                // A stream whose url equals lastBadHtml, or is null, skips the network and shows
                // only title and description.
                if (item.type.isLiveStream()) {

                    // Skip fetching if this stream already returned bad html
                    if (isNewHtml(fromURI)) {

                        pendingItem = item;

                        // The listener carries the activity and item so results return to
                        // showTrackInfo.
                        StreamInfoTask.LoadListener listener = new Audio533952StreamLoadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(fromURI);
                        return;

                    }

                    // An empty result makes showTrackInfo use the item title and clear the stream
                    // stats.
                    showTrackInfo( item, DownloadResult.empty() );
                    return;
                }

                pendingItem = item;

                TrackInfoCallback listener = new Audio533952TrackInfoCallback(this, item);

                // Asset files are opened from the app's assets. An IOException ends the lookup
                // with an empty result.
                if ( item.isAsset() ) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;

                    try {
                        // Open a sub-folder of the assets folder
                        String resourceURI = fromURI;
                        // A non-empty playlist folder is prefixed to the path. Example: folder
                        // "music" and uri "a.mp3" open "music/a.mp3". Without a folder, "a.mp3" is
                        // opened as is.
                        String folder = playlist.folder;
                        if (folder != null && ! "".equals( folder ) ) {
                            resourceURI = folder + "/" + fromURI;
                        }
                        // openFd gives the task a file descriptor for the asset.
                        task.execute(getAssets().openFd(resourceURI));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        // The lookup ended without a task, so both pending fields are cleared
                        // before the empty result is posted.
                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo( item, DownloadResult.empty() );
                                }
                            });
                        }
                        return;
                    }
                }

                // Other tracks are looked up from the url by HttpMetadataTask.
                HttpMetadataTask task = new HttpMetadataTask(listener);
                // Recorded so cancelling the progress dialog or destroying the activity can cancel
                // it.
                pendingTask = task;
                task.execute(fromURI);
                return;

            }

            // With no pending item there is nothing to look up, so the progress dialog is removed
            // on the next loop turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(LOAD_CURRENT_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen. If access was granted and a request is still
        // pending, the chain moves on to the storage permission. Otherwise the pending action is
        // dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Now that we can write the settings, request the storage permission
                if ( pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Reuses the stored code and track, so setRingtone receives the track chosen
                    // in the context menu.
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result reaches the superclass, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        TelephonyManager m = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE reports
        // none.
        return (m == null) || (m.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Starts the service that sets the ring tone.
     *
     * @param trackIndex Index of the list item to set as the device's new ring tone.
     * @param type       The type of user sound to set.
     */
    private void setRingtone(final int trackIndex, final int type) {
        // Requires mounted external storage, a playlist, a valid index, a non-live track and, for
        // ringtones, phone service. Each failure shows a message and sends nothing. On success,
        // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
        if (isStorageMounted()) {

            AudioItem track = null;
            if (playlist != null) {

                // An invalid index leaves track null and ends in the
                // error_could_not_get_selected_item message below.
                if ( playlist.isValidIndex( trackIndex ) ) {
                    track = playlist.getItem( trackIndex );
                }
            } else {
                Toast.makeText( this, com.zenririo.aluthsongslk.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (track != null) {
                // A live stream has no file to copy, so it cannot be set as a sound.
                if ( track.type.isLiveStream() ) {
                    Toast.makeText(this, getString(com.zenririo.aluthsongslk.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are still allowed without phone service, and only
                // the ringtone type is refused.
                if ( ! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE ) {
                    Toast.makeText(this, com.zenririo.aluthsongslk.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    return;
                }

                // The folder lets the service locate asset tracks stored under a sub-folder.
                Intent service = new Intent( this, SetRingtoneService.class );
                service.putExtra( "com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", track );
                service.putExtra( "com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                service.putExtra( "com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", type );
                startService( service );
            } else {
                Toast.makeText( this, com.zenririo.aluthsongslk.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                return;
            }

        } else {
            Toast.makeText(this, getString(com.zenririo.aluthsongslk.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(final int type) {
        String typeString = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(com.zenririo.aluthsongslk.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(com.zenririo.aluthsongslk.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(com.zenririo.aluthsongslk.R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used in this class are accepted. Any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }

    /**
     * Checks that external storage is available and the media is mounted.
     *
     * @return Boolean representing if external storage is available.
     */
    private static boolean isStorageMounted() {
        // Reports availability by comparing the external storage state with MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns the "listening to" text for the given item: the title with artist, album and year
     * in brackets where present, followed by the url for url items, or else the url alone.
     */
    private String getListeningToText(AudioItem item) {

        String postText = "";

        if ( item != null ) {
            String title = item.title;
            if ( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details go in brackets after the title, separated by commas, in the order
                // artist, album, year. Example: title "Song", no artist, album "B", year "1999"
                // gives "Song (B, 1999)".
                if ( hasArtist || hasAlbum || hasYear ) {
                    String details = title + " (";
                    if ( hasArtist ) {
                        details = details + artist;
                        if ( hasAlbum )
                            details = details + ", " + album;
                        if ( hasYear )
                            details = details + ", " + year;
                    } else if ( hasAlbum ) {
                        details = details + album;
                        if ( hasYear )
                            details = details + ", " + year;
                    } else if ( hasYear ) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                // For shareable items a space and the uri follow the title. Otherwise the title
                // stands alone.
                postText = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // A null or empty title falls back to the uri alone, or to an empty string when
                // there is no uri either.
                if ( item.uri != null && item.uri.length() > 0 ) {
                    postText = item.uri;
                }
            }
        }

        // The text is always wrapped in the listening_to string, so callers' length checks see the
        // formatted resource.
        return getString( com.zenririo.aluthsongslk.R.string.listening_to, postText );
    }

    /*
    Handles the music control button clicks
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();
            // Play pushes the local playlist into the service and plays the playlist's current
            // index, or 0 when there is no playlist.
            if ( id == com.zenririo.aluthsongslk.R.id.play ) {
                if (audioService != null) {
                    // A null playlist is passed through to the service unchanged.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    // The current index is sent as is, even -1 when no track has been chosen.
                    playIntent.putExtra( "com.zenririo.aluthsongslk.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0 );
                    playIntent.putExtra( "com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0 );
                    startService( playIntent );

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if ( id == com.zenririo.aluthsongslk.R.id.pause ) {
                if ( audioService != null )
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
            } else if ( id == com.zenririo.aluthsongslk.R.id.stop ) {
                if ( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            } else if ( id == com.zenririo.aluthsongslk.R.id.prev ) {
                // When the service plays this playlist it moves tracks itself. Otherwise only the
                // local index moves and the list redraws, without starting playback.
                if (isServiceUsingPlaylist()) {
                    startService(new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
                } else {
                    if (playlist != null) {
                        // A null playlist shows error_no_playlist instead.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, com.zenririo.aluthsongslk.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ( id == com.zenririo.aluthsongslk.R.id.next ) {
                if (isServiceUsingPlaylist()) {
                    startService(new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, com.zenririo.aluthsongslk.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ( id == com.zenririo.aluthsongslk.R.id.indicator_shuffle ) {
                // Each click toggles between SEQUENTIAL and SHUFFLE and shows a message saying
                // which mode is now on.
                if ( getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( com.zenririo.aluthsongslk.R.string.audio_shuffle_is_on ) );
                } else {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( com.zenririo.aluthsongslk.R.string.audio_shuffle_is_off ) );
                }
            } else if ( id == com.zenririo.aluthsongslk.R.id.indicator_repeat ) {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                // Each click moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
                // to OFF.
                switch ( repeatMode ) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( com.zenririo.aluthsongslk.R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( com.zenririo.aluthsongslk.R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( com.zenririo.aluthsongslk.R.string.repeat_is_off ) );
                        break;
                }
            }
        }

    }

    /**
     * Sets whether the shuffle mode is active or not
     * @param shuffleMode - Whether to shuffle the list when playing.
     * @param msg - message to show in toast
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String msg ) {
        // Changes the mode on both playlists, updates the indicator, stores the mode and shows
        // msg. Turning shuffle on reshuffles the local playlist every time.
        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }

        // The service's playlist is changed separately, because it can be a different object from
        // the local one.
        if ( audioService != null) {
            Playlist trackList = audioService.getPlaylist();
            if ( trackList != null ) {
                trackList.shuffleMode = shuffleMode;
                // The service list is reshuffled only when there is no local playlist or the two
                // orders differ. This keeps a list that already matches from getting a second,
                // different order.
                if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                    if  ( playlist == null || trackList.hasSameOrder( playlist ) == false )
                        trackList.shuffle();
                }
            }
        }

        // Update UI
        updateShuffleIndicator( shuffleMode );


        // Store the new shuffle mode
        SharedPreferences preferences = getPrefs();
        // Stored as the enum name, which loadSavedShuffleMode parses back.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so a following getCurrentShuffleMode reads the new
                // value.
                editor.commit();
            }
        }

        // Menu selections pass null, so no message is shown for them.
        if (msg != null && msg.length() > 0)
            showToast( msg );
    }



    /*
    Sets a new repeat mode and stores it as a preference.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastText ) {

        // Same flow as setShuffleMode: service, local playlist, indicator, stored name, then the
        // optional message.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update UI
        updateRepeatIndicator( repeatMode );

        // Store the new repeat mode
        SharedPreferences preferences = getPrefs();
        // Stored as the enum name, which loadSavedRepeatMode parses back.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast( toastText );
    }


    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode value = null;
        if (preferences != null) {
            String saved = preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is no longer a
            // ShuffleMode name.
            value = Playlist.ShuffleMode.valueOf(saved);
        }

        return value;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode value = null;
        if (preferences != null) {
            String saved = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // As with shuffle, valueOf throws IllegalArgumentException if the stored text is no
            // longer a RepeatMode name.
            value = Playlist.RepeatMode.valueOf(saved);
        }
        return value;
    }

    private SharedPreferences getPrefs() {
        // A named file, separate from the activity's default preferences that saveListPosition
        // uses.
        return this.getSharedPreferences("com.zenririo.aluthsongslk.AudioActivity", Context.MODE_PRIVATE);
    }


    /*
    Makes the seek bar track the current position while the audio is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // While the service plays, this updates the seek bar and elapsed time and posts itself
        // again after 1000 ms. It stops once the service is not playing, seekBar is null or
        // audioService is null.
        public void run() {
            if ( audioService == null )
                return;

            if ( seekBar != null ) {
                int timeElapsed = audioService.getPosition();
                // -1 means the service has no position. The elapsed text then shows "0:00".
                if (timeElapsed != -1) {
                    seekBar.setProgress(timeElapsed);
                    setCurrentTime(TimeFormatter.format(timeElapsed));
                } else {
                    seekBar.setProgress(timeElapsed);
                    setCurrentTime("0:00");
                }

                // Update again in one second
                if ( audioService.isPlaying() ) {
                    // Posted on the seek bar, so the next tick runs on the UI thread.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /* Start and stop the refresh progress of the refresh menu item
     */
    private void startRefreshProgress() {
        // With the menu item available its action view is expanded at once. Otherwise the request
        // is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        } else {
            // Started once the menu item is created
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu built later does not start a spinner that is no
     * longer wanted.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even when there is no menu item.
        startProgressWhenReady = false;
    }


    /**
     * Refreshes the user interface to reflect the state and position of the audio service.
     */
    private void updatePlayerUi() {

        // The seek bar is looked up again on every call, because onStop sets it to null.
        seekBar = (SeekBar) findViewById(com.zenririo.aluthsongslk.R.id.seekbar);
        if ( seekBar != null ) {
            // The controls show the service's track only when it plays this playlist. Otherwise
            // everything resets to the no-track state.
            if (audioService != null && isServiceUsingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar range is the track's duration, so progress values are positions
                    // on the same scale.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is held yet, no status text
                    // exists, or the status is the no_track placeholder. An error or stream title
                    // already shown stays in place.
                    if (titleView == null || statusText == null || statusText.equals(getString(com.zenririo.aluthsongslk.R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int timeElapsed = audioService.getPosition();
                    if (timeElapsed != -1) {
                        seekBar.setProgress( timeElapsed );
                        setCurrentTime(TimeFormatter.format( timeElapsed ));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Despite its name this holds the full duration, which is shown as the total
                    // time. -1 shows "0:00".
                    int timeRemaining = audioService.getDuration();
                    if ( timeRemaining != -1 ) {
                        setTotalTime(TimeFormatter.format( timeRemaining ));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Start tracking the progress while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this playlist. The
                // elapsed text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Changes made by setProgress in code arrive with fromUser false, so they
                        // do not seek back into the service.
                        if (fromUser && audioService != null) {
                            if (isServiceUsingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format( progress ));
                        }
                    }
                });

                // Update the play and pause buttons
                updatePlayPauseButtons( audioService.isPlaying() );

            } else {
                // Disabled so the user cannot drag while no track of this playlist is loaded.
                if (seekBar != null) {
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                }

                // Hide the pause button and show the play button
                updatePlayPauseButtons( false );
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // This also sets statusText to the placeholder, so the next updatePlayerUi may
                // replace it.
                setTrackTitle(getString(com.zenririo.aluthsongslk.R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds.
     * The answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist( long cacheMaxAge ) {
        Intent intent = new Intent( "com.zenririo.aluthsongslk.Audio533952.PlaylistManager.action.LOAD", null, this, Audio533952_PlaylistManager.class);
        intent.putExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533952_playlist.json" );
        // onCreate passes 86400000 (24 hours) or 0, and onRestart passes 86400000.
        intent.putExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAge );
        startService( intent );
    }


    /**
     * Stores the playlist, used when backgrounding the activity.
     */
    private void savePlaylist() {
        // Hands the current playlist to the manager through its static setter, then asks it to
        // write the shared JSON file.
        Intent intent = new Intent( "com.zenririo.aluthsongslk.Audio533952.PlaylistManager.action.SAVE", null, this, Audio533952_PlaylistManager.class);
        intent.putExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533952_playlist.json" );
        // Set before the service starts, so the SAVE request has the playlist to write.
        Audio533952_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Takes over the current track and playback state from the service's playlist and loads the given playlist into the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Callers assign playlist = newPlaylist before calling, so the comparison below is between
        // the service's list and the new list itself. The new list gets the service's current
        // track and player state, then replaces the service's playlist. A null service playlist
        // skips the transfer but still pushes the new list.
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.sync();
                // A service list that is not equal to the local one is accepted only when isSameAs
                // matches the new list. Otherwise the method returns without touching the service.
                if ( ! servicePlaylist.isEqualTo( playlist ) ) {
                    // This return also skips setPlaylist, so a service playing another playlist
                    // keeps it.
                    if ( ! servicePlaylist.isSameAs( newPlaylist ) ) {
                        return;
                    }
                    // The service's index is kept unless it is -1 or points at an item other than
                    // the one playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // The playing item is then found in the new list, first as an item and then by
                    // uri. Example: the service index is -1 but the playing item's uri is at
                    // position 7 of the new list, so 7 is used.
                    if ( index == -1 || ! AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) ) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's current
                    // index unchanged.
                    if ( newPlaylist.isValidIndex( index ) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so the new list reports the same playing, paused or stopped state as the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            // Player type 0 is the type this activity always uses for the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    private boolean isCachedFile(String fileName) {
        // True only with a bound cache service, a non-empty file name and a file that exists at
        // the service's path for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }


    /**
     * Receiver for broadcasts sent by {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /*
        Updates the playlist when it has been loaded by the Audio533952_PlaylistManager or when it has been expanded.
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( final Context context, final Intent intent ) {
            // Receives the manager's results. LOADED and EXPANDED adopt the manager's current
            // playlist, apply the saved modes, sync with the service and show it. NOT_LOADED
            // starts an expansion, SAVED is ignored, and ERROR may stop the spinner.
            final String action = intent.getAction();

            // Load
            if ("com.zenririo.aluthsongslk.Audio533952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // local playlist. A service without any playlist counts as the same.
                boolean serviceAndPlaylistSame = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) ) );

                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();   // Local activity will override service repeat mode (if any)
                Playlist.ShuffleMode playlistMode = getCurrentShuffleMode();   // Local activity will override service playlist mode (if any)

                // The manager hands the playlist through a static getter, not in the intent. A
                // null value leaves everything unchanged.
                Playlist newTrackList = Audio533952_PlaylistManager.getCurrentPlaylist();

                if ( newTrackList != null ) {
                    playlist = newTrackList;

                    // The saved modes replace whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Runs after the assignment above, so the service is compared with the new
                    // list itself.
                    syncWithServicePlaylist( playlist );

                    // Load the playlist into the list UI
                    showPlaylist();

                    updateShuffleIndicator( getCurrentShuffleMode() );
                    updateRepeatIndicator( getCurrentRepeatMode() );

                    // Saved again, so the file holds the applied modes. The EXPANDED branch skips
                    // this because expandPlaylist asked the manager to save after expanding.
                    savePlaylist();

                    // If the service held the old list or none, it gets the new list even when
                    // syncWithServicePlaylist returned early.
                    if ( serviceAndPlaylistSame ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Update the UI
                    updatePlayerUi();

                    // Restart the blinking time display if playback is paused
                    if (audioService != null && isServiceUsingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkRunnable != null)
                            blinkRunnable.start();
                    }
                }

            } else if ( "com.zenririo.aluthsongslk.Audio533952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // Expand
                expandPlaylist();
            } else if ( "com.zenririo.aluthsongslk.Audio533952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {

                // Same steps as PLAYLIST_LOADED without the save, the player UI refresh or the
                // blink restart.
                boolean serviceAndPlaylistSame = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ) ) );

                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();   // Local activity will override service repeat mode (if any)
                Playlist.ShuffleMode playlistMode = getCurrentShuffleMode();   // Local activity will override service playlist mode (if any)

                Playlist newTrackList = Audio533952_PlaylistManager.getCurrentPlaylist();

                if ( newTrackList != null ) {
                    playlist = newTrackList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncWithServicePlaylist( playlist );

                    // Load the playlist into the list UI
                    showPlaylist();

                    updateShuffleIndicator( getCurrentShuffleMode() );
                    updateRepeatIndicator( getCurrentRepeatMode() );

                    // Like the loaded case, a service that held the old list or none is given the
                    // new one.
                    if ( serviceAndPlaylistSame ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops even when the manager delivered no playlist.
                stopRefreshProgress();

            } else if ( !"com.zenririo.aluthsongslk.Audio533952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zenririo.aluthsongslk.Audio533952.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                // Only ERROR broadcasts reach here, since SAVED is excluded by the first test.
                String status = intent.getStringExtra( "com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if ( status != null ) {
                    // valueOf throws IllegalArgumentException if the status is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING has an effect, which ends the
                    // spinner started by expandPlaylist.
                    PlaylistStatus enumValue = PlaylistStatus.valueOf( status );
                    switch ( enumValue ) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }

    }

    /**
     * Receiver for broadcasts sent by {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Receives the service's broadcasts and ignores all of them unless the service is
            // playing this activity's playlist, so another playlist's playback does not change
            // these controls.
            final String action = intent.getAction();

            // Ignore broadcasts unless the service is playing our playlist
            if ( ! isServiceUsingPlaylist() )
                return;

            if ( "com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals( action ) ) {
                String stateText = intent.getStringExtra( "com.zenririo.aluthsongslk.extra.STATE" );
                intent.getIntExtra( "com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0 );

                // valueOf throws if the extra is missing or not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf( stateText );
                switch (state) {
                    // Preparing shows the pause button at once and resets the time before the
                    // first position arrives.
                    case Preparing:
                        if ( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );

                        // true shows the pause button, but only while the service plays this
                        // playlist.
                        updatePlayPauseButtons( true );

                        stopBlinking();

                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );

                        break;
                    // The seek bar may have been set to null in onStop, so it is looked up again
                    // here.
                    case Stopped:
                        if ( seekBar == null )
                            seekBar = (SeekBar) findViewById( com.zenririo.aluthsongslk.R.id.seekbar );

                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );

                        updatePlayPauseButtons( false );
                        stopBlinking();

                        // A real title is blanked on stop, while the no_track placeholder stays.
                        if (statusText != null && ! statusText.equals( getString( com.zenririo.aluthsongslk.R.string.no_track ) ) )
                            setTrackTitle("");

                        break;
                    // Playing does a full refresh, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons( true );

                        stopBlinking();

                        break;
                    // Paused shows the play button and makes the elapsed time blink until another
                    // state stops it.
                    case Paused:
                        updatePlayPauseButtons( false );

                        if ( blinkRunnable != null )
                            blinkRunnable.start();

                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so their playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();

            } else if ( "com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals( action ) ) {
                if (seekBar != null) {
                    // The position is in milliseconds, the same scale as the seek bar's max.
                    int timeElapsedInMS = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(timeElapsedInMS);
                    setCurrentTime(TimeFormatter.format(timeElapsedInMS));
                }
            } else if ( "com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String nowPlayingText = intent.getStringExtra( "com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While the service is stopped, new
                // text blanks a real title instead of showing it.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString( com.zenririo.aluthsongslk.R.string.no_track );
                } else if ( audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    // This blanks only when a real title, not the placeholder, is shown.
                    if ( statusText != null && ! statusText.equals( getString( com.zenririo.aluthsongslk.R.string.no_track ) ) )
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ( "com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals( action ) ) {
            } else if ( "com.zenririo.aluthsongslk.broadcast.ERROR".equals( action ) ) {
                // Errors are shown in the title line, and statusText takes the message.
                String errMsg = intent.getStringExtra( "com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if ( errMsg != null ) {
                    setTrackTitle(errMsg);
                }
            }

        }
    }


    /**
     * Brings the cache states of the playlist items up to date with the cached files
     * and the playback state of the audio service.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Must be set before execute, because doInBackground and onPostExecute read everything
         * through it. doInBackground reads the activity's fields from a background thread.
         */
        Audio533952 activity;

        @Override
        protected final Boolean doInBackground( Object... params ) {
            // Both the playlist and a bound cache service are needed. Without either nothing
            // changes and false is returned.
            Playlist currentPlaylist = activity.playlist;
            boolean cacheMod = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service, the cache states also follow playback. Without one only the pin
                // flags are reconciled.
                if ( activity.audioService != null ) {
                    boolean playlistsEqual = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the playlists differ no item is current. Every later use of
                    // isCurrentItem is combined with playlistsEqual.
                    AudioItem currentItem = ( playlistsEqual ) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A pinned entry stays pinned only while caching is on and its
                                // file exists. A downloaded, unpinned entry becomes pinned when
                                // its file exists and caching is on, and is reset to NONE
                                // otherwise.
                                if (cacheItem.pinned) {
                                    if ( ! (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) ) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        cacheMod = true;
                                    }
                                } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    // Either outcome counts as a change, so the list is redrawn.
                                    if ( cacheEnabled && activity.isCachedFile(cacheItem.fileName) ) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheMod = true;
                                }

                                // Read after the updates above. A QUEUED entry starts downloading
                                // when auto-download is on and the item is remote and not a live
                                // stream.
                                CacheItem.CacheState state = cacheItem.state;
                                // Entries marked PLAYING or STREAMING that are no longer the
                                // service's current track become STOPPED.
                                if ( autoDownload && state == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isRemote() && ! item.type.isLiveStream() ) {
                                        activity.audioCacheService.download( item.uri, false );
                                    }
                                } else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) &&
                                        ( ! playlistsEqual || ! isCurrentItem ) ) {
                                    // Only this branch and the pin updates mark a change. Starting
                                    // a queued download does not.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheMod = true;
                                }
                            }

                            // Mark the item the service is playing
                            if ( playlistsEqual && isCurrentItem ) {
                                // The service's current item is marked STREAMING or PLAYING while
                                // it plays, or PAUSED while paused.
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() )
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // state, and no change is recorded.
                                    if ( ! activity.audioService.isPaused() ) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                cacheMod = true;
                            }
                        }
                    }
                } else {
                    // The same pin reconciliation as above, with no playback states to track.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A pinned entry whose file is still cached, or an unpinned entry
                                // that is not DOWNLOADED, is skipped without marking a change.
                                if (cacheItem.pinned) {
                                    if ( cacheEnabled && activity.isCachedFile(cacheItem.fileName) ) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if ( cacheEnabled && activity.isCachedFile(cacheItem.fileName) ) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheMod = true;
                            }
                        }
                    }
                }

            } else if ( activity.playlist != null ) {
                AudioCacheService service = activity.audioCacheService;
            }

            return cacheMod;
        }

        @Override
        protected final void onPostExecute( final Boolean cacheMod ) {
            // A cancelled task or a pass with no changes leaves the list alone.
            if ( ! isCancelled() && cacheMod && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * The timer runs this runnable repeatedly, each run flipping the elapsed time between visible
     * and invisible. titleBlinkOn starts false, so the first run hides the time.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer( new Runnable() {
        public void run() {

            if ( currentTimeView != null ) {
                if ( titleBlinkOn )
                    currentTimeView.setVisibility( View.VISIBLE );
                else
                    currentTimeView.setVisibility( View.INVISIBLE );

                // The state flips only when the view exists, so blinking resumes in the same phase
                // once it is found.
                titleBlinkOn = ! titleBlinkOn;
            }
        }
    } );

    /**
     * Sets the total time text.
     *
     * @param totalTime Total duration of the audio item.
     */
    private void setTotalTime( String totalTime ) {
        // The view is looked up once and kept.
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(com.zenririo.aluthsongslk.R.id.time_total);
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText( totalTime );
        }
    }

    /**
     * Sets the elapsed time text.
     *
     * @param timeElapsed Formatted time elapsed.
     */
    private void setCurrentTime( String timeElapsed ) {
        // The view is looked up once and kept. The blink timer and stopBlinking use the same
        // reference.
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(com.zenririo.aluthsongslk.R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText( timeElapsed );
        }
    }

    /*
    Sets the current track title in the UI.
     */
    private void setTrackTitle( String feedTitle ) {
        // The text is recorded before the view lookup, so it is saved in the bundle even when no
        // title view exists.
        statusText = feedTitle;

        if ( titleView == null )
            titleView = (TextView) findViewById( com.zenririo.aluthsongslk.R.id.track_title );
        if ( titleView != null ) {
            titleView.setText(feedTitle);
        }
    }

    /*
    Stops the blinking of the elapsed time and makes it visible.
     */
    private void stopBlinking() {

        if ( blinkRunnable == null || currentTimeView == null )
            return;

        blinkRunnable.stop();

        // Forces the time visible, so a stop during the hidden phase does not leave it invisible.
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /*
    Updates the visibility of the play and pause buttons.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service uses this playlist. Otherwise
        // the play button shows. Exactly one of the two is visible whenever both exist.
        boolean showPauseButton = (isPlaying && isServiceUsingPlaylist() );

        if ( playButton == null )
            playButton = (ImageButton) findViewById( com.zenririo.aluthsongslk.R.id.play );
        if ( playButton != null ) {
            if ( showPauseButton )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }
        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( com.zenririo.aluthsongslk.R.id.pause );
        if ( pauseButton != null ) {
            if ( showPauseButton ) {
                pauseButton.setVisibility( View.VISIBLE );
            } else
                pauseButton.setVisibility( View.GONE );
        }
    }


    /**
     * Updates shuffle mode UI indicators.
     *
     * @param playlistMode Can be SHUFFLE or SEQUENTIAL
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode playlistMode ) {

        ImageButton shuffle = (ImageButton) findViewById( com.zenririo.aluthsongslk.R.id.indicator_shuffle);
        if ( shuffle != null ) {
            // SEQUENTIAL and unknown modes reset the icon and tint it with the secondary color.
            // SHUFFLE keeps the current icon and tints it with the primary color to mark it
            // active.
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(com.zenririo.aluthsongslk.R.drawable.ic_shuffle_black_24dp));

                    shuffle.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                case SHUFFLE:

                    // The icon is not reset here, only the tint changes.
                    shuffle.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(com.zenririo.aluthsongslk.R.drawable.ic_shuffle_black_24dp));

                    shuffle.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * Updates repeat mode UI indicators.
     * @param repeatMode Can be OFF, ONE_TRACK or ALL_TRACKS
     */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {
        ImageView repeat = (ImageView) findViewById( com.zenririo.aluthsongslk.R.id.indicator_repeat);
        if ( repeat != null ) {
            // OFF uses the plain repeat icon in the secondary color. ONE_TRACK uses the repeat-one
            // icon and ALL_TRACKS the plain icon, both in the primary color.
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(com.zenririo.aluthsongslk.R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(com.zenririo.aluthsongslk.R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable( getResources().getDrawable( com.zenririo.aluthsongslk.R.drawable.ic_repeat_black_24dp ) );
                    repeat.setColorFilter( ThemeUtils.getAttrColor( this, com.zenririo.aluthsongslk.R.attr.colorPrimary ));

                    // This later call replaces the filter set just above, so ALL_TRACKS ends
                    // tinted with primaryColor.
                    repeat.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable( getResources().getDrawable( com.zenririo.aluthsongslk.R.drawable.ic_repeat_black_24dp ) );

                    repeat.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;

    /**
     * Shows a toast message if msg is not empty.
     * @param msg Message to show in the toast.
     */
    private void showToast( String msg ) {
        if ( msg != null && msg.length() > 0 ) {
            // Created once with empty text. Later calls only change the text and show it again.
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
}
