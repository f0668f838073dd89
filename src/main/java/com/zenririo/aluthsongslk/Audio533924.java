/*
 * Shows one fixed playlist of audio tracks in a scrolling list with player controls, and plays
 * them through a bound AudioService. The playlist is either built straight from resource arrays
 * or, when those arrays need expanding, loaded, expanded and saved by the
 * Audio533924_PlaylistManager service, which hands the result back through a static slot and a
 * local broadcast caught by PlaylistManagerReceiver. onStart binds the player service and
 * registers three local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them. AudioServiceReceiver turns the player's state, position and text broadcasts
 * into seek bar, button and title updates, but only while the service plays this same playlist. A
 * track's context menu can set it as a ringtone, notification or alarm sound through
 * SetRingtoneService after a write-settings grant and a storage permission, share it, download it
 * through AudioCacheService, or show a track info dialog filled by a background metadata task.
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
 * The activity is its own click listener for the player buttons, and setupList passes it into the
 * PlaylistAdapter it creates. Most callbacks only act when the bound service is playing this
 * activity's playlist, which isPlayingThisPlaylist decides by comparing the two playlists with
 * isSameAs.
 */
public class Audio533924 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.AdCallback {
    /**
     * Context menu entries carry one of these constants as their group id and the track index as
     * their item id, so onContextItemSelected switches on getGroupId and reads the track from
     * getItemId.
     */
    private static final int ID_SET_AS_RINGTONE = 1;
    private static final int ID_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int ID_SET_AS_ALARM_SOUND = 3;
    private static final int ID_SHARE = 4;
    private static final int ID_TRACK_INFO = 6;
    /**
     * These three ids are public, while the rest of the menu ids are private.
     */
    public static final int ID_PLAY_NOW = 14;
    public static final int ID_PLAY_AND_CACHE = 15;
    public static final int ID_CANCEL_DOWNLOAD = 13;
    private static final int ID_PAUSE = 16;
    private static final int ID_STOP = 17;
    private static final int ID_RESET_PROGRESS = 18;
    private static final int ID_DELETE_DOWNLOAD = 19;
    /**
     * pendingType and pendingIndex hold a set-as request while the permission dialogs and system
     * screens are open; -1 in either means nothing is waiting. Every dialog path and both result
     * callbacks reset them to -1 once the request has ended.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * The request codes equal ID_SET_AS_RINGTONE, ID_SET_AS_NOTIFICATION_SOUND and
     * ID_SET_AS_ALARM_SOUND (1, 2 and 3), because setAsWithPermission passes its type straight to
     * requestPermissions and onRequestPermissionsResult switches on these codes. For example, a
     * storage request made for an alarm sound comes back with request code 3.
     */
    private static final int REQUEST_SET_AS_RINGTONE = 1;
    private static final int REQUEST_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_AS_ALARM_SOUND = 3;

    /**
     * Handled by onContextItemSelected for remote tracks that are not live streams; their values
     * stay apart from the other menu ids so the group switch can tell them apart.
     */
    private static final int ID_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_DOWNLOAD = 12;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to resume a pending set-as request.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Current playlist shown in the list. It can be replaced by the playlist the manager loads or
     * expands, or by the service's own instance when onServiceConnected finds the two are the same
     * list.
     */
    Playlist playlist;

    /**
     * Ids for the managed dialogs created by onCreateDialog and filled by onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Only used by getEventName, which turns it into "audio_event".
     */
    private static final String EVENT_CATEGORY = "Audio";
    /**
     * The list index, player state and current track keys go to the activity's own preferences
     * through getPreferences, while the repeat and shuffle keys go to the PREFS_NAME file through
     * getPrefs.
     */
    private static final String PREF_KEY_LAST_LIST_INDEX = "listIndex";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_PLAY_LIST_INDEX = "currentTrack";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Playlist file name passed to the playlist manager for every load, save and expand request.
     */
    private static final String PLAYLIST_FILENAME = "Audio533924_playlist.json";
    /**
     * Cache data file that cacheConnection merges into the cache service once it connects.
     */
    private static final String CACHE_FILENAME = "Audio533924_cache.dat";
    private static final String PREFS_NAME = "com.zenririo.aluthsongslk.AudioActivity";
    /**
     * Bundle keys that carry the track info dialog's text and scroll position across activity
     * recreation.
     */
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Bundle key for pendingItem. It is written only while a lookup is running, so its presence on
     * restore tells onCreate to reload the playlist with no age limit.
     */
    private final static String GETTING_TRACK_INFO_FROM_URI_ITEM = "GettingTrackInfo";

    /**
     * Bundle key for lastBadHtml.
     */
    private final static String TRACK_INFO_LAST_BAD_HTML = "LastBad7Html";
    /**
     * The remaining keys keep the dialog flag, the deferred refresh spinner, the refresh menu
     * entry, the expandable flag and the title text across recreation.
     */
    private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String START_PROGRESS_ACTION_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Track whose info is being looked up. It is set when Track info is chosen, read by
     * onPrepareDialog to start the lookup, and cleared by showTrackInfo, the progress dialog's
     * cancel, or a failed asset open.
     */
    AudioItem pendingItem;

    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    MetadataTask infoTask;

    /**
     * A live stream URI equal to this value is not queried again; isNewHtml compares against it,
     * and onPrepareDialog then shows an empty result at once. It is declared volatile, so a write
     * from another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays must be expanded by the playlist manager
     * (Playlist.isExpandable). It decides whether onCreate, onRestart and onStop load, reload or
     * save the playlist file, and it survives recreation through the bundle.
     */
    private boolean playlistExpandable;

    /**
     * pendingAutoPlay asks for the first track to start once the service and playlist are ready;
     * autoPlayTrack names a specific index from the launch intent's "AutoPlayTrack" extra, with -1
     * meaning none.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;

    /**
     * Held between onStart and onStop; a null value means the receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set while the activity hands over a non-configuration instance during recreation and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

    private static final boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * The list view and its layout manager, set up in onCreate; saveListState and
     * restoreListPosition read the scroll position through layoutManager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry, non-null only after onCreateOptionsMenu has kept it; showRefresh and
     * hideRefresh expand and collapse its action view.
     */
    private MenuItem refreshItem;

    /**
     * Set when showRefresh runs before the options menu exists, so onCreateOptionsMenu can start
     * the spinner later; saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps its refresh entry. It is true for expandable playlists, which
     * can be rebuilt from their resources.
     */
    private boolean needRefreshAction;

    /**
     * Created on the thread that builds the activity, so posted runnables run on that thread;
     * showTrackInfo relies on this to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Flags that decide which entries the context and options menus show; all start true.
     */
    private boolean showRingtone = true;
    private boolean showNotificationSound = true;
    private boolean showAlarmSound = true;
    private boolean showContextShare = true;
    private boolean showOptionsShare = true;

    /**
     * Vertical scroll of the track info text. It is read from the live view in
     * onSaveInstanceState, restored in onCreate and applied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    // Clears the finished lookup, as showTrackInfo does, so onSaveInstanceState no longer saves it.
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    // New track info is shown from the top.
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    // The track info dialog is built afresh for the new track.
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }
    /**
     * True while the track info dialog is open; both the OK button and a cancel clear it.
     * onPrepareDialog fills the view only when it is set, and onSaveInstanceState reads the scroll
     * offset only then.
     */
    boolean showingTrackInfo;
    /**
     * Text for the dialog's rows. A null or empty value hides that row together with its heading
     * and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the track info dialog, inflated afresh each time onCreateDialog builds that
     * dialog.
     */
    private View trackInfoView;

    /**
     * Receiver for SetRingtoneService's result and error broadcasts, registered in onStart and
     * dropped in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * One toast is created lazily and reused, so a new message replaces the text of the previous
     * one.
     */
    private Toast toast;

    /**
     * Flipped on each blink tick; the current-time view is shown when it was true and hidden when
     * it was false.
     */
    private boolean blinkVisible = false;

    /**
     * Tint colours for the controls; applyColors overwrites both during onCreate and again when
     * the toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background colour for the music controls, taken from onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * -1 means unresolved; onCreate fills it from AppUtils.getThemeResId, and the share texts use
     * it to look up the app name.
     */
    int toolbarTheme = -1;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Held between onStart and onStop, like the other receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcast manager; all three receivers registered in onStart go through it, so they
     * only see broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set when cacheConnection connects. Cancel and reset-progress need it; the download and
     * delete actions fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheListener cacheListener;

    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Player service taken from the binder; null before the first connection and after onDestroy.
     * serviceBinding is true from bindService until onStop unbinds, so onStart does not bind
     * twice.
     */
    private AudioService audioService;
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * Connection callbacks for the player service; connecting is where the playlist is handed over
     * and any requested auto-play starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder exposes the service through serviceRef; the checks that follow allow
            // audioService to be null after this.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed at once so the seek bar and buttons reflect a service that
            // was already playing before the activity started.
            updateControls();

            // A paused service on this playlist makes the elapsed time blink, as the paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks takes this playlist. If the service already holds the
                // same list, the activity adopts the service's instance instead, so both share one
                // current index and state; a different list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                } else {
                    // Playlist has already been set, possibly by previous binding. Just update the local references.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit auto-play index wins over pendingAutoPlay, which plays index 0. Both
                // are cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;

                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons follow the effective shuffle and repeat modes, which may now come from the
            // service.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection callbacks for the cache service; connecting points the service at its current
     * cache file and then merges this screen's cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The listener is dropped together with the binding.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533924_activity_title);
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which holds the music controls stub, the list and the ad layout
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Builds the screen, restores dialog and refresh state from the bundle, and then either asks
     * the playlist manager for the playlist or builds it directly from resources. Service binding
     * and receiver registration wait for onStart.
     */
    @SuppressWarnings("ResourceType")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533924_activity_title);

        // The controls come from a ViewStub. With NO_ID as the inflated id, the inflated root
        // keeps the id from its own layout instead of taking the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields may already be filled by an earlier lookup, so they are only searched
        // for when still null.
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

        // The list view must exist in audio_main; it is used without a null check here and in
        // later adapter updates.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once, before any share text needs the app name.
        if (toolbarTheme == -1) {
            toolbarTheme = AppUtils.getThemeResId(this);
        }

        // refreshContent is true only when a track info lookup was in progress when the activity
        // was saved.
        boolean refreshContent = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(TRACK_INFO_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_FROM_URI_ITEM);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            // The last title text is restored and shown at once, so the title survives a rotation
            // before the service reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_ACTION_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);

            refreshContent = (pendingItem != null);
        }

        // The launch intent can ask for one track to start playing as soon as the service
        // connects.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is only requested through pendingAutoPlay elsewhere; it
        // starts false on every create.
        pendingAutoPlay = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no second request is sent.
        if (!Audio533924_PlaylistManager.isLoadingOrExpanding(this)) {
            // Read the playlist only if not already loading or expanding
            boolean hasResources = Playlist.isExpandable(this,
                    R.array.Audio533924_track_types,
                    R.array.Audio533924_track_files);
            // Expandable playlists are read from the saved file and accept a copy up to one day
            // old: 60 * 60 * 24 * 1000 = 86,400,000 ms, which still fits in an int before it is
            // widened to long. A restored lookup or open info dialog sets the age limit to 0.
            playlistExpandable = hasResources;
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 60 * 60 * 24 * 1000;
                if (refreshContent || showingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylistFile(maxAge);

            } else {
                // Without expansion, the playlist is built here from four parallel resource arrays
                // and tagged with its id, owner class and saved modes, so it can be matched
                // against the service's playlist later.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio533924/playlist_35";
                builder = builder.addTracks(this,
                    R.array.Audio533924_track_files,
                    R.array.Audio533924_track_titles,
                    R.array.Audio533924_track_descriptions,
                    R.array.Audio533924_track_types
                );
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                String className = getClass().getName();
                builder.ownerClassName = className;
                playlist = builder.build();
                setupList();
            }

        } else {
            // On a fresh start the flags are worked out from the resources; after recreation they
            // were already restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio533924_track_types,
                        R.array.Audio533924_track_files);
            }
            // An expansion in progress shows the spinner at once, or defers it until the menu
            // exists.
            if (Audio533924_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner ad into the content ad layout.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The default display may be null, in which case lastRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColors to take its colours from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Tints the controls. A swatchColor of -1 takes the primary colour from the toolbar theme, and
     * any other value is used directly; the secondary colour is then derived from the primary
     * through the same theme. Play, pause, previous, next, the title and both times get the
     * primary colour, and the shuffle and repeat icons get the secondary one. With no toolbar
     * theme attribute, the primary colour keeps its earlier value and the secondary simply copies
     * it.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            // Initialize colors from the current theme
            int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
                primaryColor = ThemeUtils.getPrimaryColor(themeContext);
            }
        } else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
            secondaryColor = ThemeUtils.getSecondaryColor(themeContext, primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * The controls' background takes the swatch colour, while the tints come from
     * cardBackgroundColor, so a -1 there falls back to the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int cardBackgroundColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llayout != null) {
                llayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyColors(cardBackgroundColor);
    }

    /**
     * Returns "audio_event": the category lowercased with "_event" appended.
     */
    private static String getEventName() {
        String eventName = EVENT_CATEGORY;
        eventName = eventName.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    /**
     * Binds the player service once, registers each receiver only if it is not already registered,
     * and then refreshes the controls. onStop undoes these steps in reverse.
     */
    @Override
    public void onStart() {
        super.onStart();

        PlayerType mode = PodcastPreferences.getDefaultPlayMode(this);
        playerType = mode;

        if (!serviceBound && !serviceBinding) {
            // Bind and make sure the AudioService is started
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 travel with the binding intent.
            Intent playIntent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts for state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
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
            // Result and error broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error broadcasts from this screen's playlist
            // manager.
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.Audio533924.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533924.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenririo.aluthsongslk.Audio533924.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects, this shows the stopped state with the no-track title.
        updateControls();
    }

    /**
     * On return to the screen, an expandable playlist is brought up to date from the manager's
     * last status: EXPANDED triggers a new expansion, SAVED a reload with the one-day age limit,
     * and any other status leaves things as they are. The banner ad is refreshed first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio533924_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 60 * 60 * 24 * 1000;
                loadPlaylistFile(maxAge);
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
     * List position and playback index are saved on every pause, so a later create can scroll back
     * to them.
     */
    @Override
    public void onPause() {
        // Store position in the list for restart
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Unless the manager is already saving or expanding, the expandable playlist is saved before
     * leaving. Then the cache sync is cancelled, the service is unbound, all three receivers are
     * unregistered and the spinner is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio533924_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is reset only here, together with the binding.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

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

        // The cached title and seek bar views are dropped, so the next setTrackTitle or
        // updateControls looks them up again.
        titleView = null;
        seekBar = null;

        hideRefresh();
    }

    /**
     * Stops a running metadata lookup and the blink timer so neither touches the screen after it
     * is gone.
     */
    @Override
    public void onDestroy() {
        // Clean up
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Marks that the instance is being carried over to the recreated activity.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state so onCreate can restore it. pendingItem is written only
     * when a lookup is running, so the key is absent otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_FROM_URI_ITEM, pendingItem);
        }

        outState.putString(TRACK_INFO_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view, because the field is only updated
        // here and when new info arrives.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_ACTION_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY,playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays, save it to
     * the playlist file and broadcast PLAYLIST_EXPANDED. The template built here sets only the id,
     * origin, modes and owner and is published through setCurrentPlaylist; it goes into a local
     * variable, so the playlist field keeps its old value until the broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533924.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio533924_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio533924/playlist_35";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        String className = getClass().getName();
        builder.ownerClassName = className;
        Playlist playlist = builder.build();

        Audio533924_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533924_track_files);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533924_track_titles);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533924_track_descriptions);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533924_track_types);

        // SAVE_AFTER_EXPANDING asks the manager to write the result to the playlist file, which is
        // why the expanded branch of PlaylistManagerReceiver does not save again.
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefresh();
    }

    /**
     * Shows the current playlist and scrolls to the saved position. It returns early when the list
     * view is missing.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533924));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the saved scroll position, whose default is the top.
        restoreListPosition();

        // Auto-play from setupList only starts when the service is stopped, or is paused on a
        // different list. The auto-play track is cleared in both cases. pendingAutoPlay is left
        // alone when there is nothing to auto-play.
        if (!(playlist == null || audioService == null)) {
            if (autoPlayTrack >= 0) {
                boolean sameSet = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameSet)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean sameSet = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameSet)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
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
     * Starts playing a track. It moves the playlist's current index, hands the whole playlist to
     * the service, and sends the service's own play action with the track index. Nothing is sent
     * when the adapter has no item at that position or the service is not connected. When the
     * service is not bound, the same intent is used to bind, and updateControls then runs from
     * onServiceConnected instead of here.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", position);

            startService(playIntent);

            // The title view is looked up again on the next setTrackTitle.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    /**
     * Named preference file for the repeat and shuffle modes, kept apart from the activity's own
     * preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the icon, and then stores it
     * with a synchronous commit so getRepeatMode reads the new value at once. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, reshuffling
     * each when the mode is SHUFFLE. The service list is shuffled only when its order differs from
     * the local one; for example, when onServiceConnected has made both fields point to the same
     * list, it is shuffled once, not twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            boolean willShuffle = false;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no local playlist to compare with, the service list is always shuffled.
                willShuffle = (playlist != null) ? !serviceList.hasSameOrder(playlist) : true;
                if (willShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns the effective repeat mode. The saved lookup defaults to OFF whenever the preferences
     * exist, so the playlist, service and OFF fallbacks are reached only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
     * Same order for the shuffle mode: the saved value first, then the playlist, the service and
     * finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

    /**
     * valueOf throws for a name that is not a RepeatMode constant; the stored value is always
     * written from mode.name().
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Restore playlist from preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_KEY_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    /**
     * Reads the saved shuffle mode the same way, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;

        // Restore playlist from preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return playlistMode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to the top when nothing
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int mListIndex = prefs.getInt(PREF_KEY_LAST_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(mListIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index. No
     * row fully visible, such as an empty list, gives -1, which is saved as 0.
     */
    private void saveListState() {
        // Get the current scroll index
        if (layoutManager != null) {
            int mListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (mListIndex == -1) {
                mListIndex = 0;
            }

            // Save the current play state and scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_LAST_LIST_INDEX, mListIndex);

                    if (playlist != null) {
                        editor.putString(PREF_KEY_PLAYER_STATE, playlist.playerState.name());
                        int listIndex = playlist.getCurrentIndex();
                        editor.putInt(PREF_KEY_PLAY_LIST_INDEX, listIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The share entry is pinned as an action with its icon when showOptionsShare is set and
     * removed otherwise. The refresh entry is kept only when needRefreshAction is set, and a
     * spinner requested earlier through showRefresh starts now that the entry exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showOptionsShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the effective modes. Any shuffle mode other than
     * SEQUENTIAL checks the "on" entry, and a repeat mode other than the two named ones checks
     * "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Prepare the shuffle mode submenu item
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem modeItem = null;
                Playlist.ShuffleMode useShuffleMode = getShuffleMode();
                if (useShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = shuffleSubmenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeItem = shuffleSubmenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Prepare the repeat mode submenu item
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                MenuItem modeItem = null;

                Playlist.RepeatMode useRepeatMode = getRepeatMode();
                switch (useRepeatMode) {
                    case ONE_TRACK:
                        modeItem = repeatSubmenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        modeItem = repeatSubmenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        modeItem = repeatSubmenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether the superclass also sees the selection. The shuffle entries leave it
     * false, and the repeat entries set it only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            // The go-to-current-track entry shows only the no-current-track message.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            // Share text is built in order: the service's now-playing text unless it is the
            // no-track placeholder, plus the URI of a remote current item; otherwise a description
            // of the local current track; otherwise "listening to" with the app name. For example,
            // a remote track playing with text "Song A" gives the listening-to text for "Song A",
            // followed by a space and its URI.
            case R.id.share:
                handled = true;
                String messageText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = describeItem(playlist.getCurrentItem());
                }
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(sendIntent);
                break;
            // Saves the scroll position before rebuilding, so the list can return to it when the
            // expanded playlist arrives.
            case R.id.refresh:
                handled = true;
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the service holds this same playlist; playback controls and
     * broadcasts are tied to this check.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Builds the menu for one track. The group id names the action and the item id carries the
     * track index; nothing is added for an invalid index. The track info entry needs a non-null
     * item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtone && hasTelephony()) {
                menu.add(ID_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationSound) {
                menu.add(ID_SET_AS_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmSound) {
                menu.add(ID_SET_AS_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showContextShare) {
                menu.add(ID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 is not a track index, so it goes to the superclass. Each set-as action
     * first needs the write-settings grant; with it the storage permission step follows, and
     * without it the system settings screen is offered.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int id = item.getGroupId();
        switch (id) {
            case ID_SET_AS_RINGTONE:
                if (showRingtone) {
                    if (canWriteSettings()) {
                        setAsWithPermission(ID_SET_AS_RINGTONE, index);
                    } else {
                        requestWriteSettings(ID_SET_AS_RINGTONE, index);
                    }
                }
                break;
            case ID_SET_AS_NOTIFICATION_SOUND:
                if (showNotificationSound) {
                    if (canWriteSettings()) {
                        setAsWithPermission(ID_SET_AS_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettings(ID_SET_AS_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case ID_SET_AS_ALARM_SOUND:
                if (showAlarmSound) {
                    if (canWriteSettings()) {
                        setAsWithPermission(ID_SET_AS_ALARM_SOUND, index);
                    } else {
                        requestWriteSettings(ID_SET_AS_ALARM_SOUND, index);
                    }
                }
                break;
            case ID_SHARE:
                if (showContextShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String shareText = describeItem(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            String errorMessage = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        String errorMessage = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Storing pendingItem before showDialog matters: onPrepareDialog reads it to start the
            // lookup.
            case ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // The play request is wrapped in a PendingIntent that the cache service fires when the
            // download finishes. A second PendingIntent carries a playlist load intent for the
            // same file. Each gets its own RequestCodes.next() code, because PendingIntents whose
            // intents and request codes match are treated as the same.
            case ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio533924_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio533924_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Started once the download is complete
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    // Only remote tracks that are not live streams can be downloaded; here no
                    // playback follows.
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false);
                        } else {
                            Intent cacheIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", selectedItem.uri);
                            boolean autoPlayAfterDownload = false;
                            cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", autoPlayAfterDownload);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Both play entries start the track the same way as a row click.
            case ID_PLAY_NOW:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case ID_PLAY_AND_CACHE:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case ID_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Pause and stop act only on the track that is current in the service's playlist, and
            // only when that playlist is this one.
            case ID_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case ID_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // For the current track, playback seeks to 0 and the saved cache progress is cleared
            // as well. For any other track, only the saved progress is cleared, which needs the
            // cache service. The rows are redrawn only when something was reset.
            case ID_RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String url = playlist.getUri(index);
                            cacheService.setProgress(url, 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        String url = playlist.getUri(index);
                        cacheService.setProgress(url, 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly through the bound service, or else through a DELETE
            // intent.
            case ID_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(selectedItem.uri);
                        } else {
                            Intent deleteCacheIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteCacheIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", selectedItem.uri);
                            startService(deleteCacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every recognised group reports the selection as handled, even when its conditions
        // stopped it from acting.
        return true;
    }

    /**
     * Sets the given playlist item as a ringtone, notification or alarm sound,
     * asking first for permission to write to the device's shared storage if needed.
     *
     * @param type  The type to set as (ringtone, notification, or alarm)
     * @param index The index of the item
     */
    private void setAsWithPermission(int type, int index) {
        // The pending values are stored before any dialog, because the permission result arrives
        // later in onRequestPermissionsResult.
        pendingType = type;
        pendingIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the dialog's OK asks for the permission with pendingType as
            // request code; Cancel, any other button or dismissing the dialog drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio533924.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;
                                case DialogInterface.BUTTON_NEUTRAL:
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
                return;
            }
            // Without a rationale, the permission is requested at once and the pending values stay
            // set for the result.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // With storage access already granted, the type id maps to its RingtoneManager type; an
        // unknown type does nothing.
        switch (type) {
            case ID_SET_AS_RINGTONE:
                setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case ID_SET_AS_NOTIFICATION_SOUND:
                setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ID_SET_AS_ALARM_SOUND:
                setTrackAs(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant it
     * receives.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();

    }

    /**
     * An empty grantResults array, as when the request is interrupted, sets nothing. The pending
     * values are cleared on every path, including request codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_AS_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_AS_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * OK opens the system write-settings screen for this package, and onActivityResult continues
     * from there; any other choice drops the pending request.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API level 23) the grant is not needed, so this is always true there.
        boolean allowed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
        return allowed;
    }

    /**
     * Called when a metadata lookup finishes. The task and item are cleared first so
     * onSaveInstanceState and the progress dialog's cancel no longer see the lookup. The dialog
     * work is posted to the handler, so it runs on the thread that created the activity.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;

        // Show the track info
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // No result, or the empty result, shows just the track title with an empty
                    // stream-status block, which hides that row.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title goes below the track title after two line
                        // separators; the status block lists online or offline (status not 0 means
                        // online), the current and unique listeners, the peak and maximum listener
                        // counts, and the bitrate, one per line.
                        String EOL = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + EOL + EOL + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = "";
                        trackInfoShoutcast += (result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += EOL + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += EOL + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoShoutcast += EOL + getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoShoutcast += EOL + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are cleared, so their rows stay hidden after a fresh
                    // lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info starts at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; while lastBadHtml is null, any
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = (html != null && !html.equals(lastBadHtml));
        return newHtml;
    }

    /**
     * Builds the managed dialogs; onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        android.support.v7.app.AlertDialog.Builder builder;
        Dialog dialog;
        DialogInterface.OnCancelListener cancelListener;
        switch (id) {
            // The info view is inflated here, so trackInfoView always points to the dialog that
            // onCreateDialog built most recently. OK and a cancel both mark the dialog as closed.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder = builder.setTitle(R.string.track_info_dialog_title);
                builder = builder.setView(trackInfoView);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio533924.this.showingTrackInfo = false;
                    }
                };
                builder = builder.setPositiveButton(android.R.string.ok, clickListener);
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio533924.this.showingTrackInfo = false;
                    }
                };
                builder = builder.setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;
            // An indeterminate progress dialog shown while metadata loads. Cancelling it stops the
            // task and removes the dialog, so the next showDialog builds a new one and
            // onPrepareDialog starts a new lookup; with no task running, a cancel does nothing.
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                ((ProgressDialog) dialog).setOnCancelListener(cancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown, including when the activity restores it after
     * recreation.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the five rows shows its heading, divider and text only when the matching
                // field is non-empty; an empty title shows the no-title text instead.
                if (showingTrackInfo && trackInfoView != null) {
                    // Show card title if it exists
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Show Artist if present
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    // Show album if present
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    // Show year if present
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    // Show shoutcast information if present
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    // Show Description if present
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is applied in a posted runnable, so it runs after the
                            // dialog has laid out its content.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // The lookup starts here rather than in the menu handler, so a progress dialog
            // restored after recreation starts a new lookup for the restored pendingItem.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams are queried with StreamInfoTask unless the URI matches
                    // lastBadHtml, in which case the empty result is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.LoadListener listener = new TrackFetchListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);

                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback listener = new TrackInfoReadyListener(this, item);
                        // Assets are read through a file descriptor, with the playlist folder put
                        // in front when it is set; for example, folder "music" and URI "a.mp3"
                        // open "music/a.mp3". Any other track is queried over HTTP by its URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + item.uri;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
                                assetInfoTask.execute(fileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new NoTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            HttpMetadataTask httpMetadataTask = new HttpMetadataTask(listener);
                            infoTask = httpMetadataTask;
                            httpMetadataTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, as when the lookup ended before recreation, the
                    // progress dialog is removed in a posted runnable, after onPrepareDialog has
                    // returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
        }
    }

    /**
     * Back from the write-settings screen: with the grant, the pending request continues to the
     * storage permission step; without it, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setAsWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Return whether the device has telephony functions (true for a mobile device, false for a WiFi-only device).
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony present, so only a reported phone type
        // of NONE returns false.
        boolean hasTelephony = ((telephonyManager == null)
            || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return hasTelephony;
    }

    /**
     * Sets the item at position as a ringtone, notification or alarm sound.
     *
     * @param position The index of the item
     * @param type     The type to set as (ringtone, notification, or alarm)
     */
    private void setTrackAs(int position, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and telephony for ringtones. Each failure shows its own message. SetRingtoneService then
        // gets the item, the playlist folder and the RingtoneManager type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();

        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                }

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the name of the current setting (ringtone, notification, or alarm)
     *
     * @returns The name of the setting
     */
    private String getTypeName(int type) {
        // Only the ringtone, notification and alarm types have names; any other value throws
        // IllegalArgumentException.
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
     * Gets whether external storage is mounted
     *
     * @returns True if external storage is mounted
     */
    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state.
        boolean mounted = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
        return mounted;
    }

    /**
     * Builds the listening-to share text for one item. With a title, any album, artist and year
     * follow in brackets, separated by commas; for example, title "Song", album "Al" and artist
     * "Ar" give "Song (Al, Ar)". A remote item then gets its URI after a space. Without a title
     * only the URI is used, and a null item gives the listening-to text with an empty string.
     */
    private String describeItem(AudioItem item) {
        String itemText = "";
        if (item != null) {
            itemText = item.title;
            if (itemText == null || itemText.length() == 0) {
                itemText = "";
                if (item.uri != null && item.uri.length() > 0) {
                    itemText = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    itemText += " (";
                    if (hasAlbum) {
                        itemText += album;
                        if (hasArtist) {
                            itemText += (", " + artist);
                        }
                        if (hasYear) {
                            itemText += (", " + year);
                        }
                    } else if (hasArtist) {
                        itemText += artist;
                        if (hasYear) {
                            itemText += (", " + year);
                        }
                    } else if (hasYear) {
                        itemText += year;
                    }
                    itemText += ")";
                }
                if (item.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            }
        }
        String messageText = getString(R.string.listening_to, itemText);
        return messageText;
    }

    /**
     * Handles the control buttons. Play sends the playlist's current index to the service as the
     * track to play. Previous and next go through the service when it plays this playlist;
     * otherwise they only move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int index = 0;
            if (playlist != null) {
                index = playlist.getCurrentIndex();
            }
            playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
            startService(playIntent);

            getEventName();
            getActivityTitleForAnalytics();

        } else if (viewId == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);

        } else if (viewId == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);

        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, then ONE_TRACK,
            // then ALL_TRACKS, then OFF again, each step with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }

        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    String singleMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, singleMessage);
                    break;
                case ONE_TRACK:
                    String allMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, allMessage);
                    break;
                case ALL_TRACKS:
                    String offMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, offMessage);
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * UI Interaction
     */

    private void showRefresh() {
        // Expands the refresh entry's action view as a spinner. When the entry does not exist yet,
        // it records the request for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Shown once the options menu has been created
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and cancels any deferred request, so a later menu creation does not
     * show it again.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the player controls for the currently loaded playlist
     */
    private void updateControls() {

        // Without a seek bar nothing is updated. When the service is missing or plays another
        // playlist, the controls show a stopped state: disabled seek bar, 0:00 times, the no-track
        // title and no blinking.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingThisPlaylist()) {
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
            return;
        }

        seekBar.setEnabled(true);

        // The seek bar's maximum is the track duration in the same units as the position. The
        // title is replaced only when it is missing or shows the placeholder, and a position or
        // duration of -1 shows 0:00.
        if (audioService.hasTrack() == false) {
            seekBar.setProgress(0);
        } else {
            // Use the audio service to initialize the seekbar
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                String nowPlayingText = audioService.getNowPlayingText();
                setTrackTitle(nowPlayingText);
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int totalDuration = audioService.getDuration();
            if (totalDuration != -1) {
                setTotalTime(TimeFormatter.format(totalDuration));
            } else {
                setTotalTime("0:00");
            }

            // While playing, the progress updater runs one second later and then keeps
            // rescheduling itself.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }

        // Only changes made by the user seek, and only when the service plays this playlist; the
        // time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

        boolean isPlaying = audioService.isPlaying();
        updatePlayButtons(isPlaying);
    }

    /**
     * Asks the playlist manager to read the playlist file, accepting it only if it is no older
     * than the given age in milliseconds. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent playlistIntent = new Intent("com.zenririo.aluthsongslk.Audio533924.PlaylistManager.action.LOAD", null, this, Audio533924_PlaylistManager.class);

        playlistIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        playlistIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistIntent);
    }

    /**
     * The playlist to save is published through the manager's static slot before the SAVE intent
     * starts the manager.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.zenririo.aluthsongslk.Audio533924.PlaylistManager.action.SAVE", null, this, Audio533924_PlaylistManager.class);
        playlistIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio533924_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Shows the pause button while this playlist is playing, the play button otherwise.
     */
    private void updatePlayButtons(boolean playing) {
        // A playing service is not enough: when it plays another playlist, the play button still
        // shows.
        boolean showPauseButton = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour; every other mode
     * resets the drawable and tints it with the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
     * tinted with the primary colour; OFF uses the plain drawable in the secondary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Uses the effective modes, which come from saved preferences first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Null or empty messages show nothing.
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

    /**
     * The view is looked up once and then reused.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Puts the seek bar and the elapsed time back to zero, looking up the seek bar if needed.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Cached control views. titleView and seekBar are cleared in onStop, and playTrack also clears
     * titleView, so they are looked up again when next needed.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no-track placeholder to decide when the title may be replaced or cleared.
     */
    private String statusText;

    /**
     * The text is stored even when the view cannot be found, so it is still saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Each tick flips the current-time view between shown and hidden; startBlink runs it while
     * playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping needs the time view, and it always leaves that view visible.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path exists.
     */
    private boolean isCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track of the
     * service's own playlist when it matches.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a playlist that is neither equal to the current one nor
        // the same list as the new one, the service keeps its own and only the player state is
        // copied. For the same list, the current index stays the service playlist's index when it
        // points at the playing item; otherwise the playing item is searched for in the new list,
        // first by item and then by URI. For example, an index of -1 and the playing URI at
        // position 2 of the new list make 2 the current index.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, so its rows show the real
                // playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /*
     * UI Updaters
     */

    private Runnable progressUpdater = new Runnable() {
        // Moves the seek bar and elapsed time to the service's position each second while playing.
        // It stops rescheduling once the service is not playing or the seek bar is gone, and a
        // position of -1 shows 0:00.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentSeekBarPosition = audioService.getPosition();
                if (currentSeekBarPosition != -1) {
                    seekBar.setProgress(currentSeekBarPosition);
                    setCurrentTime(TimeFormatter.format(currentSeekBarPosition));
                } else {
                    seekBar.setProgress(currentSeekBarPosition);
                    setCurrentTime("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

	/* Local Broadcast Receivers */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for SetRingtoneService's result and error actions.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. Whether the service should take the new list is
     * decided before the playlist field is replaced: only when the service exists and either has
     * no playlist or holds the current one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.Audio533924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // The effective modes are read before the field changes, because getRepeatMode and
                // getShuffleMode can fall back to the current playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio533924_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateModeIcons();
                    // The loaded list is saved back with the current modes, and the controls and
                    // blinking are refreshed afterwards.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.zenririo.aluthsongslk.Audio533924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded is rebuilt from the resources instead.
                expandPlaylist();
            } else if ("com.zenririo.aluthsongslk.Audio533924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded list is applied like a loaded one, but the manager already saved
                // it, and the spinner is hidden even when no playlist came back.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio533924_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefresh();
            } else if (!"com.zenririo.aluthsongslk.Audio533924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zenririo.aluthsongslk.Audio533924.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant for valueOf; only an
                // expansion error hides the spinner.
                String status = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    if (playlistStatus == PlaylistStatus.ERROR_EXPANDING) {
                        hideRefresh();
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

    /**
     * Mirrors the player service's broadcasts on the controls. Every broadcast is ignored unless
     * the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist) {
                return;
            }

            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant. Preparing and Playing show the
                // pause button, Stopped and Paused the play button, and only Paused makes the
                // elapsed time blink.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }
                        Audio533924.this.updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        Audio533924.this.updatePlayButtons(false);
                        stopBlink();
                        // On stop, a real track title is blanked, while the no-track placeholder
                        // is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        Audio533924.this.updateControls();
                        Audio533924.this.updatePlayButtons(true);
                        Audio533924.this.stopBlink();
                        break;

                    case Paused:
                        Audio533924.this.updatePlayButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so they show the playing or paused
                // track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the placeholder. While the service is stopped, non-empty text
                // blanks the title unless the title is already the placeholder.
                String nowPlayingText = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                    && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                // Player errors appear in the title line.
                String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Reconciles the cache service's records with the playlist and the player on a background
     * thread, and redraws the list only if something changed. The audio field must point to the
     * activity before execute, because doInBackground reads its playlist and services through it.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio533924 audio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (audio.playlist != null && audio.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(), and the playing and paused marks are set only when the
                    // service plays this playlist and the item matches its current item.
                    boolean sameAsPlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    AudioItem currentPlaylistItem = sameAsPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int n = audio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String itemId = item.uri;
                            boolean sameAsCurrentItem = (item.matches(currentPlaylistItem));
                            boolean itemChanged = false;
                            if (audio.cacheService.hasEntry(itemId)) {
                                CacheItem cacheItem = audio.cacheService.getItem(itemId);
                                // A pinned entry stays pinned only when caching is enabled and its
                                // file exists. An unpinned DOWNLOADED entry is pinned when its
                                // file exists, and otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    boolean keepItem = cacheEnabled && audio.isCachedFile(cacheItem.fileName);
                                    if (!keepItem) {
                                        audio.cacheService.setPinned(itemId, false);
                                        itemChanged = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepItem = cacheEnabled && audio.isCachedFile(cacheItem.fileName);
                                    if (keepItem) {
                                        audio.cacheService.setPinned(itemId, true);
                                    } else {
                                        audio.cacheService.setStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued remote tracks that are not live
                                // streams are downloaded. Entries marked PLAYING or STREAMING that
                                // are not the service's current track are set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audio.cacheService.download(item.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!sameAsPlaylist || !sameAsCurrentItem) {
                                        audio.cacheService.setStatus(itemId, CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while it is paused.
                            if (sameAsPlaylist && sameAsCurrentItem) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.setStatus(itemId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio.cacheService.setStatus(itemId, CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.cacheService.setStatus(itemId, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                            changed |= itemChanged;
                        }
                    }
                } else {
                    // Without a player service, only the pinned and downloaded checks run.
                    int n = audio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        boolean itemChanged = false;
                        if (item != null) {
                            String itemId = item.uri;
                            if (audio.cacheService.hasEntry(itemId)) {
                                CacheItem cacheItem = audio.cacheService.getItem(itemId);
                                if (cacheItem.pinned) {
                                    boolean keepItem = cacheEnabled && audio.isCachedFile(cacheItem.fileName);
                                    if (!keepItem) {
                                        audio.cacheService.setPinned(itemId, false);
                                        itemChanged = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepItem = cacheEnabled && audio.isCachedFile(cacheItem.fileName);
                                    if (keepItem) {
                                        audio.cacheService.setPinned(itemId, true);
                                    } else {
                                        audio.cacheService.setStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                            }
                        }
                        changed |= itemChanged;
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the boolean from doInBackground, boxed; a cancelled task leaves the
            // list alone.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
