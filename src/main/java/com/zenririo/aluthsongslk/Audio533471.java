/*
 * Lists audio tracks from resource arrays and drives playback through a bound AudioService, with
 * seek, play/pause, previous/next, shuffle and repeat controls. The playlist is either built in
 * onCreate or requested from Audio533471_PlaylistManager, whose results come back as local
 * broadcasts that replace the playlist field. onStart binds the service and registers three
 * receivers, and onStop undoes both. Service broadcasts update the controls only while the
 * service's playlist isSameAs this one. A per-track context menu sets system sounds after a
 * permission round trip, shares text, shows fetched track info in managed dialogs and drives the
 * cache service, while shuffle and repeat persist in preferences.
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

import com.zenririo.aluthsongslk.PlaylistAdapter2.AdLoadListener;
import com.zenririo.aluthsongslk.PlaylistAdapter2.AdCallback;
import com.zenririo.aluthsongslk.PlaylistAdapter.ContextMenuListener;
import com.zenririo.aluthsongslk.PlaylistAdapter.ItemClickListener;
import com.zenririo.aluthsongslk.AudioService.PlayerState;
import com.zenririo.aluthsongslk.CacheItem.CacheState;
import com.zenririo.aluthsongslk.Playlist.AdvanceReason;
import com.zenririo.aluthsongslk.Playlist.PlaylistOrigin;
import com.zenririo.aluthsongslk.Playlist.PlaylistExpander;
import com.zenririo.aluthsongslk.Playlist.ShuffleMode;
import com.zenririo.aluthsongslk.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so list taps and long-presses arrive here as track indices. Some fields
 * (displayRotation, autoPlayTrack, the colours, the toast and the blinker) are declared next to
 * the methods that use them rather than in the member blocks.
 */
public class Audio533471
    extends AndromoActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener, AdLoadListener, AdCallback
{
    //================
    //Required methods
    //================
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio533471_activity_title); }
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    protected boolean getHandleCustomWindowColor() { return false; }
    protected boolean isDetailActivity() { return false; }
    /**
     * Overridden with an empty body and no super call, so a user-initiated leave runs nothing
     * here.
     */
    protected void onUserLeaveHint() { }
    protected boolean isToolbarEnabled() { return true; }

    protected void setContentView() { setContentView(R.layout.audio_main); }

    //-------
    //Members
    //-------
    int toolbarTheme = -1;
    /**
     * Static, so one checker instance serves every instance of this activity; isParentReachable
     * asks it with this activity and the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstLaunch = true;
    /**
     * Last swatch colour other than -1 passed to onToolbarSwatchReady; it paints the
     * music_controls background.
     */
    private int toolbarSwatchColor;
    /**
     * Context-menu group of a pending set-sound request (1 ringtone, 2 notification, 3 alarm), or
     * -1 for none. The same number doubles as the permission request code, which lets
     * onRequestPermissionsResult tell which sound type was asked for. Every exit of the request
     * flow resets it to -1.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index paired with pendingPermissionType. It is kept in a field because neither the
     * permission callback nor the settings-screen result carries it back. -1 means nothing is
     * pending, and onActivityResult resumes only when both fields are not -1.
     */
    private int pendingTrackIndex = -1;

    //---------------
    //Track Info
    //---------------
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. It is saved with the instance
     * state while the dialog shows and reapplied by a posted scrollTo in onPrepareDialog. Freshly
     * fetched info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. Artist, album, year, shoutcast and description each hide their
     * heading, rule and text when null or empty, while an empty title falls back to
     * track_has_no_title. All of them survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved under
     * "GettingTrackInfo", and a restored non-null value makes onCreate treat the info dialog as
     * showing when it picks the playlist load age. It is cleared when a fetch finishes, fails or
     * is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether to overwrite or blank the title, and
     * onCreate reapplies the saved value.
     */
    private String statusText;
    /**
     * The running info fetch (a stream, asset or HTTP task), kept so the progress dialog's cancel
     * and onDestroy can stop it. It is set to null as soon as a result arrives.
     */
    MetadataTask metadataTask;
    /**
     * URI compared by isNewTrackInfo. A live stream whose URI equals it skips the background fetch
     * and shows only the item's own details. The value persists across recreation under its own
     * bundle key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expansion by Audio533471_PlaylistManager. In that case the
     * playlist is loaded, expanded and saved through that service. Otherwise onCreate builds the
     * playlist synchronously, and onStop saves nothing.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist. refreshPlaylistView
     * and onServiceConnected consume it, and onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    //-------------
    //Player state
    //-------------
    private Playlist playlist;
    private AudioCacheListener cacheListener;
    /**
     * Default play mode, read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * Remembers a spinner request made while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu starts the spinner when this is true. It is saved across recreation, so
     * an expansion in progress keeps its indicator.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it mirrors playlistExpandable on the paths
     * that set it. It is saved across recreation because onCreate recomputes it only on some
     * paths.
     */
    private boolean needRefreshAction;
    /**
     * Service instance taken from the binder in onServiceConnected. It is null until then and
     * again after onDestroy, and nearly every control path checks it and does nothing when it is
     * null.
     */
    private AudioService audioService;
    /**
     * Cache service set by cacheServiceConnection. Context-menu cache actions call it directly
     * when it is present and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Re-found in updatePlaybackUi and nulled in onStop; progressRunnable stops rescheduling
     * itself once this is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Looked up lazily by setTrackTitle and nulled in onStop and playTrack. A null value also
     * makes updatePlaybackUi rewrite the title from the service.
     */
    private TextView titleText;
    /**
     * Play and pause are cached because setPlayButtonsVisible flips them on every state change;
     * after each call exactly one of them is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound follows the connection callbacks. bindRequested blocks a second bindService
     * from onStart while a bind is still pending. onStop resets both after unbinding, so the next
     * onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;

    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager: onStart
     * creates and registers it, and onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    //------------
    //List Members
    //------------
    protected RecyclerView recyclerView;
    /**
     * Used to save the first fully visible row in onPause and to scroll back to it after the
     * adapter is set or updated.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu, or null when the menu is not built yet or the item was
     * removed. When it is null, showRefreshIcon falls back to setting startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    //---------------
    //Remote metadata
    //---------------
    boolean showingTrackInfo;

    /**
     * Gates for the context-menu entries. onCreateContextMenu adds an entry, and
     * onContextItemSelected acts on it, only while its flag is true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Controls the toolbar share action: when false, onCreateOptionsMenu removes it.
     */
    private boolean shareMenuAllowed = true;
    /**
     * Blink phase toggled on each titleBlinker tick. True means the next tick shows the
     * current-time text; false means it hides it.
     */
    private boolean titleBlinkOn = false;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the activity. Fetch callbacks use it to run their dialog and field updates there.
     */
    private final Handler handler = new Handler();
    /**
     * Background cache reconciliation. onStop cancels it and drops the reference, so no result is
     * applied after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    //======================
    //Activity Event Handlers
    //======================
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The controls and the list are set up before saved state is restored, so setTrackTitle
        // can already find the title view. The restored flags are in place before the playlist
        // source is chosen. The service is bound in onStart, not here, so autoplay waits for
        // whichever of the playlist and the service connection is ready last.
        super.onCreate(savedInstanceState);

        // One local broadcast manager serves all three receivers that onStart registers and onStop
        // unregisters.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533471_activity_title);

        //---------------
        //Player controls
        //---------------
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is replaced by music_controls, and onToolbarSwatchReady later paints the
            // view found under that id.
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id declared in the inflated layout instead of
            // replacing it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) { stub.setVisibility(View.GONE); }
        }

        // Play and pause are stored in fields for setPlayButtonsVisible. The other controls only
        // need this activity as their click listener, so they stay local. A missing button is
        // skipped rather than treated as an error.
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }

        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) { prevButton.setOnClickListener(this); }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) { nextButton.setOnClickListener(this); }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) { shuffle.setOnClickListener(this); }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) { repeat.setOnClickListener(this); }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        //All items in the list have the same size
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //------------------
        //Set the theme color
        //------------------
        if (toolbarTheme == -1) { toolbarTheme = AppUtils.getThemeResId(this); }

        // Combines the saved dialog flag with a pending info fetch. Either one means the user was
        // looking at track info, which changes the load age passed below.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null)
        {
            //--------------
            //Restore values
            //--------------
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) { wasShowingTrackInfo = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last title at once, so a rotation does not show an empty title until
            // the service reports again.
            if (statusText != null) { setTrackTitle(statusText); }
            // The restored spinner and refresh-item flags are read later by onCreateOptionsMenu.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restored so the manager-busy branch below, which recomputes it only on a fresh
            // start, still knows the playlist source after recreation.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //---------
        //AutoPlay
        //---------
        Intent intent = getIntent();
        if (intent != null)
        {
            // Track index to start automatically, or -1. It is consumed by refreshPlaylistView or
            // by onServiceConnected, whichever first sees both the playlist and the service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is idle, the source is decided now. When it is busy, its
        // pending result reaches PlaylistManagerReceiver, and this method only restores flags and
        // may show the spinner.
        if (!Audio533471_PlaylistManager.isLoadingOrExpanding(this))
        {
            //-------------------------------------
            //Check if the playlist is static or can
            //be expanded into multiple items
            //-------------------------------------
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533471_track_types, R.array.Audio533471_track_files);

            if (!playlistExpandable)
            {
                // Static track list: it is built synchronously from the resource arrays with the
                // stored shuffle and repeat modes and shown at once, without the manager service.
                // Its id is the same one expandPlaylist uses.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Audio533471/playlist_11";
                PlaylistExpander expanded = expander.addTracks(this, R.array.Audio533471_track_files, R.array.Audio533471_track_titles, R.array.Audio533471_track_descriptions, R.array.Audio533471_track_types);
                expanded.origin = PlaylistOrigin.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();
                expanded.ownerClassName = getClass().getName();
                playlist = expanded.build();
                refreshPlaylistView();
            }
            else
            {
                //-------------------------------------------
                //Load the saved playlist; if it can't be
                //loaded, it gets expanded again.
                //-------------------------------------------
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to 86400000 ms (one day) old; when
                // track info was showing before recreation, the age passed is 0. If the file is
                // not accepted, the manager answers PLAYLIST_NOT_LOADED and the receiver expands
                // the playlist instead.
                loadPlaylist(!(showingTrackInfo || wasShowingTrackInfo)? 86400000L : 0L);
            }
        }
        else
        {
            // Manager busy: the flags are recomputed only on a fresh start, and after recreation
            // the values restored above are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio533471_track_types, R.array.Audio533471_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio533471_PlaylistManager.isExpanding(this))
            {
                // Shows the spinner, or, if the menu is not built yet, leaves
                // startProgressWhenReady set for onCreateOptionsMenu.
                showRefreshIcon();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            // Stored in displayRotation, which stays -1 when no default display is returned.
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to derive the primary colour from the toolbar theme
        // attribute.
        applyToolbarColors(-1);
    }

    /**
     * Derives primaryColor and secondaryColor, then tints the controls. Play, pause, prev, next,
     * the title and both time texts get the primary colour; shuffle and repeat get the secondary
     * one. With -1 the primary comes from the theme in R.attr.toolbar_theme and keeps its previous
     * value when that attribute resolves to 0; any other argument is used directly.
     * updateShuffleIcon and updateRepeatIcon later recolour the two indicators by mode.
     */
    private void applyToolbarColors(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int swatchTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (swatchTheme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, swatchTheme));
            }
        }
        else
        {
            primaryColor = toolbarColor;
        }

        // This default holds when the toolbar theme lookup below resolves to 0.
        secondaryColor = primaryColor;

        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Paints the controls bar with the swatch colour unless it is -1, then retints the controls. A
     * toolbarThemeColor of -1 falls back to the theme-derived primary colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int toolbarThemeColor)
    {
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(toolbarThemeColor);
    }

    /**
     * Screen rotation read in onCreate; it stays -1 until a display is read.
     */
    private int displayRotation = -1;
    /**
     * Autoplay index from the launch intent. -1 means none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Returns "audio_event": the fixed type in lowercase plus the suffix.
     */
    private static String getEventName()
    {
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    /**
     * Reads the play mode, binds AudioService unless it is already bound or binding, registers the
     * receivers that onStop removed, and refreshes the controls. The bind result arrives later in
     * serviceConnection. updatePlaybackUi here works with whatever audioService reference is held,
     * which on the first start is null, so the idle state is shown.
     */
    public void onStart()
    {
        super.onStart();
        playbackType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested)
        {
            // Set before bindService, so a repeated onStart before the connection callback does
            // not bind twice.
            bindRequested = true;
            // Uses the START action with PLAYER_TYPE 0. BIND_AUTO_CREATE creates the service if it
            // is not running.
            Intent i = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Broadcasts handled by AudioServiceReceiver: state, now-playing text, position, track
            // change and error.
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Outcome broadcasts of SetRingtoneService, which setAsRingtone starts.
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Load, save and expand outcomes of Audio533471_PlaylistManager; their action strings
            // include this activity's name.
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.Audio533471.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533471.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533471.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's last status. EXPANDED triggers a new expansion, SAVED reloads the file if it is at
     * most one day old, and any other status leaves the playlist as it is. The ad refresh happens
     * only on this expandable path.
     */
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio533471_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    public void onResume()
    {
        super.onResume();
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public void onPause()
    {
        super.onPause();

        // Stores the first fully visible row, together with the playlist's state and index, each
        // time the activity pauses.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Reloads the banner into contentAdLayout when the base class reports a delayed ad load.
     */
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down what onStart set up. The expandable playlist is handed to the manager for saving
     * first, then the cache task is cancelled, the service unbound, the receivers removed and the
     * cached views released. The save is skipped when the manager is already saving or expanding.
     */
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio533471_PlaylistManager.isSavingOrExpanding(Audio533471.this))
            {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting bindRequested together with serviceBound lets the next onStart bind again;
        // audioService itself keeps its reference.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these forces fresh lookups. Nulling seekBar also ends the progress polling,
        // because progressRunnable stops rescheduling when seekBar is null.
        titleText = null;
        seekBar = null;

        // Collapses the refresh action view and clears startProgressWhenReady.
        hideRefreshIcon();
    }

    public void onDestroy()
    {
        // Cancels a running info fetch and forgets the pending item and the service reference. The
        // blinker is stopped before control passes to super.
        if (metadataTask != null) { metadataTask.cancel(true); metadataTask = null; }
        pendingItem = null;

        audioService = null;

        titleBlinker.stop();
        super.onDestroy();
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as kept across a configuration change; the returned object comes from
        // the base class.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Writes the keys that onCreate reads back. The pending item is stored only when present.
        // The scroll offset is read from the dialog's scroll view only while the info dialog
        // shows, so a closed dialog stores no offset and onCreate restores 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) { savedInstanceState.putParcelable("GettingTrackInfo", pendingItem); }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null)
                {
                    trackInfoScrollY = v.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //============================
    //Playlist Management Functions
    //============================
    private void expandPlaylist()
    {
        // Asks Audio533471_PlaylistManager to expand the track resource arrays into a full
        // playlist. A template carrying this activity's id, origin, current modes and owner class
        // is placed in the manager's static current playlist before the intent is sent. The result
        // comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and both hide the spinner started
        // here.
        Intent expandIntent = new Intent("com.zenririo.aluthsongslk.Audio533471.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533471_PlaylistManager.class);

        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio533471/playlist_11";
        expander.origin = PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio533471_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533471_track_files);
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533471_track_titles);
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533471_track_descriptions);
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533471_track_types);
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533471_playlist.json");
        // The PLAYLIST_EXPANDED branch of the receiver does not save, unlike PLAYLIST_LOADED;
        // saving after expansion is requested here through this extra.
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshIcon();
    }

    /**
     * Points the list at the current playlist, scrolls back to the saved row and then runs any
     * pending autoplay. Autoplay needs both the playlist and the service; if either is missing it
     * is left for onServiceConnected. A requested track starts only when the service is stopped,
     * or paused on a different playlist, but autoPlayTrack is cleared either way. For example,
     * AutoPlayTrack 3 with the service paused on this same playlist is dropped instead of played.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null)
        {
            //----------------------------
            //Connect the adapter to a new
            //list and update the controller
            //----------------------------
            PlaylistAdapter trackAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533471);
            // The first call creates the adapter, with this activity as both item-click and
            // context-menu listener.
            recyclerView.setAdapter(trackAdapter);
        }
        else
        {
            //------------------------------
            //Update the list in the existing
            //adapter and refresh the listView
            //------------------------------
            PlaylistAdapter trackAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (trackAdapter != null) { trackAdapter.setPlaylist(playlist); }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Plays only when the service is stopped, or is paused on a
                // different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // No autoplay request: return without touching autoPlayPending, which is already
                // false.
                return;
            }

            autoPlayPending = false;
        }
    }

    //==========================
    //ItemClickListener Handlers
    //==========================
    @Override
    public final void onItemClick(int index)
    {
        // Negative indices are ignored. Any other index goes to playTrack, which itself returns
        // early when the adapter has no item there.
        if (index < 0) { return; }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one track. Each entry's group id names the action (1
     * ringtone, 2 notification, 3 alarm, 4 share, 6 track info), and its item id is the track
     * index; onContextItemSelected decodes the choice from these two. Invalid indices get no
     * entries, while a null item still gets the sound and share entries under a generic header.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index)) { return; }

        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed)
        {
            // The ringtone entry is offered only when the device reports a phone type.
            if (hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationAllowed)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    //==========================
    //Onscreen Controls Handlers
    //==========================
    private void playTrack(int index)
    {
        // Selects the track in the activity playlist, hands the whole playlist to the service and
        // starts the service's play action with the index. The item is taken from the adapter, so
        // an index the adapter cannot resolve, or a missing service, returns after only the
        // selection has changed. If the service is not bound yet, the same intent is used to bind
        // it; otherwise the controls refresh right away.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter audioListAdapter = (PlaylistAdapter)(recyclerView.getAdapter());

        AudioItem item = null;
        if (audioListAdapter != null)
        {
            item = (AudioItem)audioListAdapter.getItem(index);
        }

        if (item == null || audioService == null) { return; }

        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoPlay(false);

        String action = audioService.getPlayAction();
        Intent intent = new Intent(action, null, this, audioService.getClass());
        intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
        startService(intent);

        // Forces setTrackTitle to look up the title view again.
        titleText = null;

        if (!serviceBound)
        {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updatePlaybackUi();
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Keeps the service reference, refreshes the controls, then reconciles playlists. A
        // service with no playlist, or an empty one, receives this one. A service already holding
        // the same playlist makes this activity adopt the service's copy in its field and adapter,
        // so both share one current index and state. Pending autoplay then runs without the
        // stopped-or-paused check that refreshPlaylistView applies, and finally the shuffle and
        // repeat indicators are drawn.
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying())
            {
                if (audioService.getState() == PlayerState.Paused)
                {
                    if (titleBlinker != null) { titleBlinker.stop(); }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    //--------------------------------
                    //If the service already plays the
                    //same playlist, use its copy
                    //--------------------------------
                    boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);

                    if (isSamePlaylist)
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) { adapter.setPlaylist(servicePlaylist); }
                    }
                }

                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService and bindRequested keep their values.
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // On connect, the cache service switches to "audio_cache.dat" and merges this activity's
        // "Audio533471_cache.dat" into it.
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio533471_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name)
        {
            // Clears the bound flag and the listener; audioCacheService keeps its reference.
            cacheBound = false;
            cacheListener = null;
        }
    };

    //-----------------
    //Controller events
    //-----------------
    public void onClick(View v)
    {
        // Dispatches the control buttons by view id. Play sends the current index, or 0 without a
        // playlist, together with the playlist. Prev and next go to the service only when it holds
        // this playlist; otherwise they just move the selection in the local playlist and redraw
        // the list without playing. Shuffle toggles between SEQUENTIAL and SHUFFLE, with any
        // non-sequential mode counting as on. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
        // OFF, each step with a toast.
        if (v == null) { return; }

       final int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                int selection = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", selection);
                intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // isCurrentPlaylistPlaying guarantees that audioService is non-null inside this
            // branch.
            if (isCurrentPlaylistPlaying())
            {
                String action = audioService.getPreviousAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * True when both exist and the service's playlist isSameAs this one. It does not look at the
     * player state, so a paused or stopped service on this playlist also counts. Most UI updates
     * and all service broadcast handling are gated on it.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        if (playlist != null && audioService != null)
        {
            if (playlist.isSameAs(audioService.getPlaylist()))
            {
                return true;
            }
        }

        return false;
    }

    //================================
    //Ringtone / Notification / Alarm
    //================================
    public boolean onContextItemSelected(MenuItem item)
    {
        // Decodes a context-menu choice: the group id selects the action and the item id is the
        // track index. Sound groups 1 to 3 need write-settings access and then storage permission.
        // Group 4 shares and 6 opens track info. Groups 11 to 13 download-and-play, download or
        // cancel through the cache service, and 14 and 15 play. Groups 16 and 17 pause or stop
        // only the service's current track, 18 restarts progress and 19 deletes the cached file.
        // Every recognised group returns true, even when nothing could be done.
        final int id = item.getItemId();

        // An item id of -1 carries no track index, so the base class handles it.
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        Intent intent = null;

        if (groupId == 1)
        {
            if (ringtoneAllowed)
            {
                // With settings access, the flow continues to the storage permission. Without it,
                // the user is first sent to the system settings, and onActivityResult resumes from
                // there.
                if (canWriteSettings())
                {
                    requestStoragePermissionAndSet(1, id);
                }
                else
                {
                    requestWriteSettingsAndSet(1, id);
                }
            }
        }
        else if (groupId == 2)
        {
            if (notificationAllowed)
            {
                if (canWriteSettings())
                {
                    requestStoragePermissionAndSet(2, id);
                }
                else
                {
                    requestWriteSettingsAndSet(2, id);
                }
            }
        }
        else if (groupId == 3)
        {
            if (alarmAllowed)
            {
                if (canWriteSettings())
                {
                    requestStoragePermissionAndSet(3, id);
                }
                else
                {
                    requestWriteSettingsAndSet(3, id);
                }
            }
        }

        else if (groupId == 4)
        {
            if (shareAllowed)
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(id);

                    if (selectedItem != null)
                    {
                        String songInfo = describeTrack(selectedItem);

                        // describeTrack wraps its text in listening_to; the app name is used
                        // instead only if that still yields an empty string.
                        if (songInfo.length() == 0)
                        {
                            String name = AppUtils.getAppName(this, toolbarTheme);
                            songInfo = getString(R.string.listening_to, name);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, songInfo);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) { startActivity(intent); }
            }
        }

        else if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(id);
                if (selectedItem != null)
                {
                    // Stored before showDialog(3), because onPrepareDialog for the progress dialog
                    // starts the fetch from pendingItem.
                    pendingItem = selectedItem;
                    showDialog(3);
                }
            }
        }

        else if (groupId == 11)
        {
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(id);

                // Only remote, non-live items can be downloaded for playback.
                if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                {
                    String action = "com.zenririo.aluthsongslk.audio.action.PLAY";

                    // Fresh request codes from RequestCodes.next() keep these PendingIntents apart
                    // from earlier ones. PendingIntent matching ignores extras, so reusing a code
                    // would reuse the older intent with its old track index.
                    int startIntentId = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String itemTitle = selectedItem.title;

                    // This PLAY intent is not started here. It travels to the cache service as its
                    // autoplay PendingIntent, carrying the index, playlist id, manager prefix,
                    // optional title and a PendingIntent that loads the saved playlist file.
                    intent = new Intent(action, null, this, AudioService.class);
                    intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", id);
                    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null)
                    {
                        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Audio533471_PlaylistManager.getActionPrefix());

                    if (itemTitle != null && !itemTitle.isEmpty())
                    {
                        intent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", itemTitle);
                    }

                    Intent loadIntent = Audio533471_PlaylistManager.createLoadIntent(this, "Audio533471_playlist.json");
                    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent startIntent = PendingIntent.getService(this, startIntentId, intent, 0);
                    if (startIntent != null)
                    {
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY true.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(selectedItem.uri, false, true, startIntent);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", startIntent);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        else if (groupId == 12)
        {
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(id);

                if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(selectedItem.uri, false);
                    }
                    else
                    {
                        Intent cacheIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", selectedItem.uri);
                        cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
        }

        else if (groupId == 13)
        {
            if (playlist != null)
            {
                if (audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(id);

                    if (selectedItem != null)
                    {
                        // Cancelling needs the bound cache service; without it the choice is
                        // ignored.
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
            }
        }

        else if (groupId == 14)
        {
            playTrack(id);
            getEventName();
            getActivityTitleForAnalytics();
        }

        else if (groupId == 15)
        {
            playTrack(id);
            getEventName();
            getActivityTitleForAnalytics();
        }

        else if (groupId == 16)
        {
            boolean pauseSelected = false;

            if (audioService != null && playlist != null)
            {
                //-----------------------
                //If the current playlist
                //is playing and the
                //selected track is
                //playable
                //-----------------------
                Playlist servicePlaylist = audioService.getPlaylist();
                // Pause applies only when the service holds this playlist and the chosen row is
                // its current index. For example, choosing row 2 while row 5 plays does nothing.
                if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(id))
                {
                    pauseSelected = true;
                }
            }

            if (pauseSelected)
            {
                //----------------------------
                //Signal the service to pause
                //----------------------------
                audioService.playerType = 0;
                audioService.setAutoPlay(false);

                String action = audioService.getPauseAction();
                intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (groupId == 17)
        {
            boolean stop = false;

            if (audioService != null && playlist != null)
            {
                //-----------------------
                //If the current playlist
                //is playing and the
                //selected track is
                //playable
                //-----------------------
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(id))
                {
                    stop = true;
                }
            }

            if (stop)
            {
                //----------------------------
                //Signal the service to stop
                //----------------------------
                audioService.playerType = 0;
                audioService.setAutoPlay(false);

                String action = audioService.getStopAction();
                intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (groupId == 18)
        {
            if (audioService != null && playlist != null)
            {
                boolean seek = false;
                boolean progress = false;

                //-----------------------
                //If the current playlist
                //is playing and the
                //selected track is
                //playable
                //-----------------------
                Playlist servicePlaylist = audioService.getPlaylist();
                // For the current track the service seeks to 0 and the saved progress is reset.
                // For any other track only the saved progress is reset, which requires the cache
                // service. Either way the list is redrawn when something was reset.
                if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(id))
                {
                    seek = true;
                }

                if (seek)
                {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                    }

                    progress = true;
                }
                else
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        progress = true;
                    }
                }

                if (progress)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
            }
        }

        else if (groupId == 19)
        {
            if (playlist != null)
            {
                AudioItem selectedItem = playlist.getItem(id);

                if (selectedItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteFile(selectedItem.uri);
                    }
                    else
                    {
                        Intent cacheIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", selectedItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the request, then either acts at once or asks for WRITE_EXTERNAL_STORAGE. When the
     * system says a rationale is due, a confirm dialog explains first and OK issues the request;
     * otherwise the request goes out directly. The request code is the set type, 1 to 3, which
     * onRequestPermissionsResult maps back to the ringtone type. With permission already granted,
     * type 2 for track 5 calls setAsRingtone(5, TYPE_NOTIFICATION) and clears the pending pair.
     */
    private void requestStoragePermissionAndSet(int setType, int trackIndex)
    {
        pendingPermissionType = setType;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Reads the field rather than setType because the listener runs
                                // later. Cancel or the negative button clears both fields instead.
                                ActivityCompat.requestPermissions(Audio533471.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, setType);
            }
        }
        else
        {
            switch (setType)
            {
                case 1:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton. Dismissing without a
     * button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermissionAndSet. The callback carries no track
     * index, so pendingTrackIndex supplies it. A denial or an empty result array does nothing, and
     * the pending pair is cleared after any code, including codes passed to super.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request and asks the user to allow changes to system settings. OK opens the
     * system write-settings screen for this package with request code 50, which onActivityResult
     * checks. Cancel or dismiss clears the pending pair.
     */
    private void requestWriteSettingsAndSet(int setType, int trackIndex)
    {
        pendingPermissionType = setType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from Android 6.0 (M) on. Earlier versions get no runtime
        // check here, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    //==============================
    //Track Info/Remote Media Player
    //==============================
    void onTrackInfoLoaded(final AudioItem item, final DownloadResult result)
    {
        // Receives a live-stream info result. The task and pending item are cleared at once, and
        // everything that touches dialogs and texts is posted to handler. A null or empty result
        // shows only the item's title. Otherwise the title gains two line breaks and the song
        // title: item "Radio" with song "S" gives "Radio", a blank line, then "S".
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            Runnable r = new Runnable()
            {
                public final void run()
                {
                    // Removes the progress dialog so that a later showDialog(3) builds a fresh
                    // one.
                    removeDialog(3);

                    if (result == null || result == DownloadResult.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String nl = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline, current and unique listeners, peak,
                        // maximum and bitrate. Any nonzero status counts as online.
                        trackInfoShoutcast = getString((result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + nl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            };

            handler.post(r);
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null URI counts as new.
     */
    private boolean isNewTrackInfo(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Creates the managed dialogs. Id 2 is the track info dialog, whose inflated view is kept in
     * trackInfoView for onPrepareDialog to fill. Id 3 is the indeterminate progress dialog, whose
     * cancel aborts the running fetch. Any other id goes to the base class.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:  //Show track info
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int id)
                    {
                        // OK and cancel both mark the dialog closed, which stops
                        // onSaveInstanceState from saving the scroll offset.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }

            case 3:  //Show "Getting Track Info..."
            {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null) { metadataTask.cancel(true); metadataTask = null; pendingItem = null; removeDialog(3); }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Runs before each managed dialog is shown. For id 2 it copies the track-info texts into the
     * view, showing each section's heading, divider line and text only when it has content. For id
     * 3 it starts the fetch that matches pendingItem: stream info for live streams, asset metadata
     * for packaged files and HTTP metadata otherwise. Without a pending item, the progress dialog
     * is removed again and an error toast is shown.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty title falls back to track_has_no_title rather than hiding the
                        // row.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistView != null) { artistView.setVisibility(View.VISIBLE); }
                        if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistView != null) { artistView.setVisibility(View.GONE); }
                        if (artistLine != null) { artistLine.setVisibility(View.GONE); }

                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumView != null) { albumView.setVisibility(View.VISIBLE); }
                        if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumView != null) { albumView.setVisibility(View.GONE); }
                        if (albumLine != null) { albumLine.setVisibility(View.GONE); }

                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearView != null) { yearView.setVisibility(View.VISIBLE); }
                        if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearView != null) { yearView.setVisibility(View.GONE); }
                        if (yearLine != null) { yearLine.setVisibility(View.GONE); }

                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View scView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView scText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (scView != null) { scView.setVisibility(View.VISIBLE); }
                        if (scLine != null) { scLine.setVisibility(View.VISIBLE); }

                        if (scText != null)
                        {
                            scText.setText(trackInfoShoutcast);
                            scText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (scView != null) { scView.setVisibility(View.GONE); }
                        if (scLine != null) { scLine.setVisibility(View.GONE); }

                        if (scText != null)
                        {
                            scText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionView != null) { descriptionView.setVisibility(View.VISIBLE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Posted to the scroll view's queue, so the scroll runs after this
                            // pass has set the text. The saved offset is reapplied only in this
                            // branch, when a description is present.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionView != null) { descriptionView.setVisibility(View.GONE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }

                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            if (pendingItem != null)
            {
                if (pendingItem.type.isLiveStream())
                {
                    // A URI different from lastBadHtml is fetched in the background. A repeated
                    // one skips the fetch and shows the item's own details through the
                    // empty-result path.
                    if (isNewTrackInfo(pendingItem.uri))
                    {
                        final AudioItem metadataItem = pendingItem;
                        final Audio533471 context = this;

                        final StreamInfoTask.LoadListener listener = new Audio533471StreamLoadListener(context, metadataItem);

                        StreamInfoTask fetcher = new StreamInfoTask(listener);
                        metadataTask = fetcher;
                        fetcher.execute(new String[] {pendingItem.uri});
                    }
                    else
                    {
                        onTrackInfoLoaded(pendingItem, DownloadResult.empty());
                    }
                }
                else
                {
                    final AudioItem metadataItem = pendingItem;

                    // Handles asset and HTTP metadata results by switching onto handler. A null
                    // result keeps the item title with blank artist, album and year, and an empty
                    // metadata title also falls back to the item title. Shoutcast text is always
                    // empty for these results.
                    final TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        public void onTrackInfo(final TrackInfo metadata)
                        {
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public final void run()
                                    {
                                        removeDialog(3);

                                        if (metadata == null)
                                        {
                                            trackInfoTitle = metadataItem.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                        }
                                        else
                                        {
                                            trackInfoTitle = (metadata.title.length() > 0 ? metadata.title : metadataItem.title);
                                            trackInfoAlbum = metadata.album;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoYear = metadata.year;
                                        }

                                        trackInfoShoutcast = "";
                                        trackInfoDescription = metadataItem.description;

                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (pendingItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;

                        try
                        {
                            String assetName = pendingItem.uri;
                            String folder = playlist.folder;
                            // Assets live under the playlist folder when one is set: folder
                            // "music" with URI "a.mp3" opens "music/a.mp3".
                            if (folder != null && !"".equals(folder)) { assetName = folder + "/" + assetName; }

                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // A missing asset ends the fetch: the fields are cleared, the progress
                            // dialog removed and the URI named in a toast.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(3);
                                        String message = getString(R.string.error_metadata_asset_file_not_found, metadataItem.uri);
                                        Toast.makeText(Audio533471.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        HttpMetadataTask task = new HttpMetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[] {pendingItem.uri});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio533471.this, getString(R.string.error_metadata_filename_not_found), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    //------------------
    //Ringtone Functions
    //------------------
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet. If
        // access is now granted and a request is pending, the flow continues with the storage
        // permission step; if not, the pending request is dropped. All codes also reach the base
        // class.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
        // returns false.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    private void setAsRingtone(int indexToSet, int ringtoneType)
    {
        // Final step of the set-sound flow. The checks run in order: external storage mounted,
        // playlist present, valid index with an item, not a live stream, and telephony for the
        // ringtone type. Each failure shows its own toast. On success, SetRingtoneService receives
        // the item, the playlist folder and the RingtoneManager type, and its broadcasts are the
        // ones SetRingtoneReceiver listens for.
        boolean storageAvailable = isExternalStorageMounted();

        if (storageAvailable)
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(indexToSet))
                {
                    selectedItem = playlist.getItem(indexToSet);
                }

                if (selectedItem != null)
                {
                    if (!selectedItem.type.isLiveStream())
                    {
                        // Notification and alarm sounds are allowed without telephony; only
                        // ringtones need it.
                        if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String whichType = getRingtoneTypeName(ringtoneType);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, whichType);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
        }
        else
        {
            String whichType = getRingtoneTypeName(ringtoneType);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, whichType);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String whichType = null;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                whichType = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                whichType = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                whichType = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }

        return whichType;
    }

    /**
     * Only MEDIA_MOUNTED counts; any other state, including read-only media, returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mounted = false;

        String extState = Environment.getExternalStorageState();

        if (android.os.Environment.MEDIA_MOUNTED.equals(extState))
        {
            mounted = true;
        }

        return mounted;
    }

    /**
     * Builds share text from the title plus a bracket of the non-empty artist, album and year
     * joined by ", ", then the URI when hasShareableUrl holds. Title "T", artist "A", no album and
     * year "Y" give "T (A, Y)". A track without a title uses its URI alone, and a null track gives
     * an empty body. The result always goes through the listening_to string.
     */
    private String describeTrack(AudioItem track)
    {
        String songInfo = "";
        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                if (track.hasShareableUrl())
                {
                    if (title.length() > 0) { title += " "; }

                    title += track.uri;
                }

                songInfo = title;
            }
            else
            {
                String url = track.uri;
                if (url != null && url.length() > 0)
                {
                    songInfo = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, songInfo);
    }

    //=========================
    //Service Broadcast Handlers
    //=========================
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            // Applies service broadcasts to the controls and ignores all of them while the service
            // holds a different playlist. Preparing resets progress and starts the blink, and
            // Playing reloads everything from the service. Paused shows the play button and stops
            // the blink. Stopped resets progress and blanks the title unless it already reads
            // no_track. Every state change redraws the list.
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                //----------------------------------------
                //Only respond as if the audio is playing
                //if the current playlist matches the
                //playlist being played by the audioService.
                //----------------------------------------
                return;
            }

            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlayerState constant name; valueOf throws on null
                // or any other string.
                switch (PlayerState.valueOf(stateName))
                {
                    case Preparing:
                    {
                        if (audioService != null) { setTrackTitle(audioService.getNowPlayingText()); }
                        // Passing true shows the pause button, since the gate above already
                        // guarantees this playlist is the service's.
                        setPlayButtonsVisible(true);
                        startTitleBlink();

                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTime("0:00");

                        break;
                    }

                    case Playing:
                    {
                        updatePlaybackUi();
                        setPlayButtonsVisible(true);
                        startTitleBlink();
                        break;
                    }

                    case Paused:
                    {
                        setPlayButtonsVisible(false);
                        if (titleBlinker != null) { titleBlinker.stop(); }
                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            // The seek bar may have been nulled by onStop, so it is looked up
                            // again before being reset.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        startTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }

            else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position in milliseconds, used both as seek-bar progress and, formatted, as
                    // the current time. It is ignored while the seek bar is null.
                    int newProgress = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newProgress);
                    setCurrentTime(TimeFormatter.format(newProgress));
                }
            }

            else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text from a stopped service blanks the
                // title instead, unless the title is null or currently reads no_track, in which
                // case the new text is shown.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == PlayerState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            }

            else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    // Errors replace the title text; a missing message leaves the title unchanged.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            // Applies playlist-manager results. A loaded or expanded playlist replaces the field
            // but keeps the current shuffle and repeat modes; it is synced with the service and
            // shown, and after a load it is saved back. A failed load falls back to expansion.
            // Among the error statuses, only ERROR_EXPANDING changes the UI, by hiding the
            // spinner.
            String action = intent.getAction();

            if ("com.zenririo.aluthsongslk.Audio533471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one. It is also true when the service has no playlist.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist().isSameAs(playlist))));

                // The modes are read before the swap. getRepeatMode and getShuffleMode prefer
                // stored preferences, so those win over the modes in the loaded file.
                RepeatMode origRepeatMode = getRepeatMode();
                ShuffleMode origShuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio533471_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saves the loaded playlist back through the manager, now carrying the
                    // preference modes.
                    savePlaylistToFile();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getState() == PlayerState.Paused) {
                                if (titleBlinker != null) { titleBlinker.stop(); }
                            }
                        }
                    }
                }
            }
            else if ("com.zenririo.aluthsongslk.Audio533471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The manager could not load a playlist, so the playlist is expanded from the
                // resource arrays instead.
                expandPlaylist();
            }
            else if ("com.zenririo.aluthsongslk.Audio533471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist().isSameAs(playlist))));
                RepeatMode origRepeatMode = getRepeatMode();
                ShuffleMode origShuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio533471_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Hidden even when getCurrentPlaylist returned null.
                hideRefreshIcon();
            }
            else if ("com.zenririo.aluthsongslk.Audio533471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.zenririo.aluthsongslk.Audio533471.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local statusText shadows the title field of the same name.
                String statusText = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws if the STATUS extra is not the name of a PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            hideRefreshIcon();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    //-------------------------------------------
    //Carry the current track and playback state
    //of the service's playlist over to a newly
    //loaded copy, then hand it to the service.
    //-------------------------------------------
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Callers assign loadedPlaylist to the field first, so the isEqualTo test below also
        // compares against the loaded list. When the lists differ but isSameAs holds, the
        // service's index is reused if it still points at the service's current item. Otherwise
        // that item is looked up in the loaded list, first as an item and then by URI: a current
        // item that moved from 4 to 6 gives index 6. A service playlist that is not the same one
        // returns early, and with no service playlist the loaded one is handed over unchanged.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();

                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = loadedPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // Player state is copied whenever the service had a playlist, even when the two
                // lists were equal.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    //====================
    //Options Menu Handler
    //====================
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options menu, and either shows share as a toolbar action or removes it. The
        // refresh item is kept only when needRefreshAction is set, and its spinner starts if one
        // was requested before the menu existed. The final call goes through the base class's
        // three-argument variant with the inflater.
        MenuInflater inflate = getMenuInflater();
        inflate.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) { showRefreshIcon(); }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflate, menu, true);
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, checks the shuffle and repeat sub-menu entries that match the
        // stored modes. Any shuffle mode other than SEQUENTIAL checks "on".
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu shuffleSub = shuffleMode.getSubMenu();
            if (shuffleSub != null)
            {
                ShuffleMode mode = getShuffleMode();

                int offId = R.id.shuffle_mode_off;
                int onId = R.id.shuffle_mode_on;
                int itemId = offId;
                if (mode != ShuffleMode.SEQUENTIAL) { itemId = onId; }

                MenuItem item = shuffleSub.findItem(itemId);
                if (item != null) { item.setChecked(true); }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu repeatSub = repeatMode.getSubMenu();
            if (repeatSub != null)
            {
                RepeatMode mode = getRepeatMode();

                int offId = R.id.repeat_mode_off;
                int singleId = R.id.repeat_mode_single;
                int allId = R.id.repeat_mode_all;
                int itemId = offId;
                switch (mode)
                {
                    case ONE_TRACK: { itemId = singleId; break; }
                    case ALL_TRACKS: { itemId = allId; break; }
                    case OFF:
                    default:
                    {
                        break;
                    }
                }

                MenuItem item = repeatSub.findItem(itemId);
                if (item != null) { item.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handles toolbar actions. Refresh saves the list position and re-expands the playlist.
        // The shuffle entries leave handled false, so the base class also receives them, and the
        // repeat entries apply only with a playlist. Share prefers the service's now-playing text
        // and shareable URL, then describeTrack of the playlist's current item, then the app name.
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.share:
            {
                String audioMessage = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        audioMessage += getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUrl())
                    {
                        if (audioMessage.length() > 0) { audioMessage += " "; }
                        audioMessage += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        int index = playlist.getCurrentIndex();
                        if (index != -1)
                        {
                            audioMessage = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }

                if (audioMessage.length() == 0)
                {
                    String name = AppUtils.getAppName(Audio533471.this, toolbarTheme);
                    audioMessage = getString(R.string.listening_to, name);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, audioMessage);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    //================
    //Private Methods
    //================
    private SharedPreferences getPrefs()
    {
        // The shuffle and repeat preferences live in this named private file, separate from the
        // activity preferences that hold the list position.
        SharedPreferences sharedPrefs = null;

        String prefsFile = "com.zenririo.aluthsongslk.AudioActivity";
        sharedPrefs = getSharedPreferences(prefsFile, MODE_PRIVATE);

        return sharedPrefs;
    }

    /**
     * Applies the mode to the service, the activity playlist and the icon, then persists it under
     * REPEAT_MODE with a synchronous commit. The toast shows only for a non-empty message, so the
     * menu paths, which pass null, stay silent.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null) { audioService.setRepeatMode(mode); }
        if (playlist != null) { playlist.repeatMode = mode; }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                String modeString = mode.name();
                editor.putString("REPEAT_MODE", modeString);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both playlists. For SHUFFLE the activity's list is always shuffled, but the
     * service's list only when its order differs from the activity's. The mode is saved under
     * PLAYLIST_MODE, and the toast follows the same rule as in setRepeatMode.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) { servicePlaylist = audioService.getPlaylist(); }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE)
            {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                String modeString = mode.name();
                editor.putString("PLAYLIST_MODE", modeString);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private RepeatMode getRepeatMode()
    {
        // The stored preference comes first. loadRepeatMode already defaults to OFF for a missing
        // key, so the playlist, service and OFF fallbacks apply only when it returns null.
        RepeatMode mode = loadRepeatMode();

        if (mode == null)
        {
            if (playlist != null) { mode = playlist.repeatMode; }
            else if (audioService != null) { mode = audioService.getRepeatMode(); }
            else { mode = RepeatMode.OFF; }
        }

        return mode;
    }

    private ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the last
        // fallback.
        ShuffleMode mode = loadShuffleMode();

        if (mode == null)
        {
            if (playlist != null) { mode = playlist.shuffleMode; }
            else if (audioService != null) { mode = audioService.getShuffleMode(); }
            else { mode = ShuffleMode.SEQUENTIAL; }
        }

        return mode;
    }

    private RepeatMode loadRepeatMode()
    {
        RepeatMode mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String def = RepeatMode.OFF.name();
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // RepeatMode constant; the same holds for PLAYLIST_MODE and ShuffleMode below.
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", def));
        }
        else
        {
            mode = null;
        }

        return mode;
    }

    private ShuffleMode loadShuffleMode()
    {
        ShuffleMode mode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String def = ShuffleMode.SEQUENTIAL.name();
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", def));
        }
        else
        {
            mode = null;
        }

        return mode;
    }

    //==================
    //Save List Position
    //==================
    private void restoreListPosition()
    {
        // Reads the row saved by saveListPosition from this activity's own preferences, defaulting
        // to 0, and scrolls the list there.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, as with an empty list, and is stored as 0.
            if (index == -1) { index = 0; }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    // The playlist's player state name and current index are stored next to the
                    // row.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    //==================
    //AsyncTasks Helpers
    //==================
    private boolean isCachedFileAvailable(String filePath)
    {
        // True only with a cache service, a non-empty name and an existing file at the path the
        // service resolves for that name.
        return audioCacheService != null && filePath != null && filePath.length() > 0 &&
                new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Background pass that reconciles each track's cache entry with the files on disk and with
     * what the service is playing, then redraws the list if anything changed. The activity field
     * must be set before execute, because every access goes through it. Cancellation is checked
     * before each track, and a cancelled task applies no redraw.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio533471 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean detected = (Boolean)result;

            if (! isCancelled() && detected && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changeDetected = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the service present, pins and statuses are reconciled, and queued entries
                // may start downloading. Stale playing or streaming marks become STOPPED, and the
                // current track's entry receives the live playing, streaming or paused state.
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used, so no
                    // track of this list counts as current.
                    final AudioItem nowPlaying = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = activity.playlist.size();
                    for (int trackNum = 0; trackNum < size && !isCancelled(); trackNum++)
                    {
                        final AudioItem item = activity.playlist.getItem(trackNum);
                        if (item == null) { continue; }
                        String url = item.uri;

                        boolean currentTrack = item.matches(nowPlaying);

                        if (activity.audioCacheService.hasEntry(url))
                        {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A pinned entry stays pinned only while caching is enabled and its
                            // file exists.
                            if (cacheItem.pinned)
                            {
                                if (! (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setPinned(url, false);
                                    changeDetected = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED)
                            {
                                // A downloaded but unpinned entry is pinned when its file exists
                                // and reset to NONE otherwise; both outcomes count as a change.
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setPinned(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheState.NONE);
                                }

                                changeDetected = true;
                            }

                            final CacheState state = cacheItem.state;

                            // Queued entries start downloading only with auto-download on, and
                            // only for remote, non-live items.
                            if (autoDownload && state == CacheState.QUEUED)
                            {
                                if (item.isRemote() && ! item.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri, false);
                                }
                            }
                            else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (! samePlaylist || ! currentTrack))
                            {
                                activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                changeDetected = true;
                            }
                        }

                        if (samePlaylist && currentTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(url, CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                                }
                            }
                            else
                            {
                                // A current track that is neither playing nor paused is skipped
                                // with continue, so its entry keeps its state and no change is
                                // recorded.
                                if (! activity.audioService.isPaused())
                                {
                                    continue;
                                }

                                activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                            }

                            changeDetected = true;
                        }
                    }  //Next track
                }
                else
                {
                    // Without the service, only the pin reconciliation runs and no playback states
                    // are touched.
                    final int size = activity.playlist.size();
                    for (int trackNum = 0; trackNum < size && !isCancelled(); trackNum++)
                    {
                        final AudioItem item = activity.playlist.getItem(trackNum);
                        if (item == null) { continue; }
                        String url = item.uri;

                        if (activity.audioCacheService.hasEntry(url))
                        {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.pinned)
                            {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    continue;
                                }

                                activity.audioCacheService.setPinned(url, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setPinned(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheState.NONE);
                                }
                            }

                            changeDetected = true;
                        }
                    }  //Next track
                }
            }
            else if (activity.playlist != null)
            {
                //------------------------
                //Service is not available
                //------------------------
                final AudioCacheService temp = activity.audioCacheService;
            }

            return changeDetected;
        }

        @Override
        protected final void onCancelled() { }
    }  //End: CacheSyncTask

    //=================
    //Refresh Spinner
    //=================
    private void showRefreshIcon()
    {
        // Expands the refresh item's action view when the item exists. Otherwise it records the
        // request, so onCreateOptionsMenu expands the item once it is found.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshIcon()
    {
        // Always clears the deferred request, even when no menu item exists.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    //=====================
    //Play/Pause/Seek Utils
    //=====================
    private void updatePlaybackUi()
    {
        // Rebuilds the playback controls from the service. While the service holds this playlist,
        // the seek bar is enabled and set to the track's duration and position, the times and
        // title are filled in, a seek listener is attached and polling starts when playing. A
        // position or duration of -1 shows 0:00. Otherwise everything resets to the idle state
        // with no_track as the title, and the list is redrawn.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is shown yet or it still
                    // reads no_track, so a title set by a broadcast is not overwritten.
                    if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int msec = audioService.getPosition();
                    if (msec != -1)
                    {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormatter.format(msec));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    msec = audioService.getDuration();
                    if (msec != -1)
                    {
                        setTotalTime(TimeFormatter.format(msec));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Starts the one-second position polling done by progressRunnable.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service still holds this
                        // playlist; the time text follows the drag either way.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isCurrentPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                setPlayButtonsVisible(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }

    private Runnable progressRunnable = new Runnable()
    {
        // Polls the service position once a second while it plays, reposting itself through the
        // seek bar. It stops when the service reference is gone, when onStop has nulled the seek
        // bar, or when playback is no longer active.
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int msec = audioService.getPosition();

                if (msec != -1)
                {
                    seekBar.setProgress(msec);
                    setCurrentTime(TimeFormatter.format(msec));
                }
                else
                {
                    seekBar.setProgress(msec);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    //===============
    //Playlist Helpers
    //===============
    private void loadPlaylist(long maxAge)
    {
        // Asks the manager to load Audio533471_playlist.json if it is at most maxAge milliseconds
        // old. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.zenririo.aluthsongslk.Audio533471.PlaylistManager.action.LOAD", null, this, Audio533471_PlaylistManager.class);
        loadIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533471_playlist.json");
        loadIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    private void savePlaylistToFile()
    {
        // The playlist goes into the manager's static slot before the SAVE intent starts, so the
        // service saves this activity's current list. The answer is PLAYLIST_SAVED or an ERROR
        // broadcast.
        Intent saveIntent = new Intent("com.zenririo.aluthsongslk.Audio533471.PlaylistManager.action.SAVE", null, this, Audio533471_PlaylistManager.class);
        saveIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533471_playlist.json");

        Audio533471_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private void setPlayButtonsVisible(boolean playing)
    {
        // Shows pause only when the caller reports playing and the service holds this playlist;
        // otherwise it shows play. Exactly one of the two buttons is visible afterwards.
        boolean audioIsPlaying = false;
        if (playing)
        {
            audioIsPlaying = isCurrentPlaylistPlaying();
        }

        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null)
        {
            if (audioIsPlaying) { playButton.setVisibility(View.GONE); }
            else { playButton.setVisibility(View.VISIBLE); }
        }

        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null)
        {
            if (audioIsPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //-------
    //Members
    //-------
    private int primaryColor = 0xdfffffff;
    /**
     * Default colours until applyToolbarColors assigns theme or swatch colours.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * SEQUENTIAL and any unlisted mode show the shuffle drawable in the secondary colour. SHUFFLE
     * keeps the current drawable and only switches to the primary colour.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF shows the plain repeat drawable in the secondary colour. ONE_TRACK shows the repeat-one
     * drawable and ALL_TRACKS the plain drawable, both in the primary colour. In the ALL_TRACKS
     * branch the second setColorFilter replaces the first, so primaryColor is what shows.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(Audio533471.this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }


                default:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    //------------
    //Toast Helper
    //------------
    private Toast toast = null;

    /**
     * Reuses one Toast, so successive mode messages replace its text instead of creating a new
     * toast each time. Null or empty messages show nothing.
     */
    @SuppressWarnings("deprecation")
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(Audio533471.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);

                toast.show();
            }
        }
    }

    //------------
    //TextView Getters and Setters
    //------------
    private void setTotalTime(String total)
    {
        // The view is looked up on first use and cached, here and in setCurrentTime; a missing
        // view makes the call do nothing.
        if (totalTimeText == null) { totalTimeText = (TextView)findViewById(R.id.time_total); }
        if (totalTimeText != null) { totalTimeText.setText(total); }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeText == null) { currentTimeText = (TextView)findViewById(R.id.time_current); }
        if (currentTimeText != null) { currentTimeText.setText(currentTime); }
    }

    private void setTrackTitle(String title)
    {
        // Recorded before the view lookup, so statusText holds the latest title even when no title
        // view exists.
        statusText = title;

        if (titleText == null) { titleText = (TextView)findViewById(R.id.track_title); }
        if (titleText != null)
        {
            titleText.setText(title);
        }
    }

    //-------------------
    //Playlist Title Blink
    //-------------------
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips the visibility of the current-time text, not the title, and does nothing
        // until that view has been looked up.
        public final void run()
        {
            if (currentTimeText != null)
            {
                if (titleBlinkOn)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                titleBlinkOn = (! titleBlinkOn);
            }
        }
    });

    private void startTitleBlink()
    {
        // Starts blinking only once the current-time view is known, and makes that view visible as
        // the blink starts.
        if (titleBlinker != null && currentTimeText != null)
        {
            titleBlinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
}
