/*
 * Plays one section's track list. The playlist is shown in a RecyclerView, and playback is driven
 * by sending action intents to a bound AudioService. The list comes either straight from the
 * subclass's four resource arrays or from the subclass's playlist manager service, which answers
 * through local broadcasts handled by PlaylistManagerReceiver. onStart binds the player and
 * registers the three receivers, and onStop saves an expandable playlist, unbinds and unregisters
 * them, so bindings and receivers follow the screen's visible period. Track info runs through
 * managed dialogs: a context-menu choice stores pendingTrackItem and shows dialog 3, whose
 * onPrepareDialog starts a lookup task, and the task's callback fills the trackInfo fields and
 * shows dialog 2, whose onPrepareDialog copies them into the view.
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
 * Audio player activity showing the track playlist of one Audio section. It is the base of the
 * small Audio screens: a copy of Audio533795 in which what names the
 * section (its title, track arrays, playlist folder and files, its PlaylistManager and the
 * track-info helpers) comes from the subclass, as PodcastEpisodeActivity takes its section.
 */
public abstract class AudioActivity
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {

    private boolean enabledByDefault = true;

    // checks whether the parent activity can be reached
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // playlist file name
    private final String playlistFileName;

    // cache file name
    private final String cacheFileName;

    // the section's title
    private final int titleResId;

    // the section's four track arrays
    private final int trackFilesResId;
    private final int trackTitlesResId;
    private final int trackDescriptionsResId;
    private final int trackTypesResId;

    // the playlist id, also the assets folder of its tracks
    private final String playlistFolder;

    // the section's PlaylistManager service
    private final Class<?> playlistManagerClass;

    // name of the list position preference
    private static final String PREF_SAVE_LIST_POSITION = "listIndex";

    // index of the track to start playing from in the playlist
    private static final String PREF_TRACK_INDEX = "currentTrack";

    // name of SharedPreferences
    private static final String PREFS_NAME = "com.zenririo.aluthsongslk.AudioActivity";

    // name of repeat mode setting
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // name of shuffle mode setting
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    // the toolbar color
    private int toolbarColor;

    // the primary UI status text
    private String statusText;

    // the player interface, if bound
    private AudioService audioService;

    // the player activity receiver
    private AudioServiceReceiver audioServiceReceiver;

    // true if cacheConnection is bound to the remote service
    private boolean cacheServiceBound;

    // the cache interface, if bound
    private AudioCacheService audioCacheService;

    // the set ringtone receiver
    private SetRingtoneReceiver setRingtoneReceiver;

    // the playlist manager receiver
    private PlaylistManagerReceiver playlistManagerReceiver;

    // local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // the asynchronous cache sync task
    private CacheSyncTask cacheSyncTask;

    // view displayed in the track info dialog box
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * from the live view and onCreate restores it, with 0 when absent. onPrepareDialog scrolls
     * back to it when a description is shown, and each new lookup result resets it to 0 so fresh
     * info starts at the top.
     */
    int trackInfoScrollY;

    // the track info dialog sections
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // the AudioItem whose track info is being retrieved
    AudioItem pendingTrackItem;

    // the task retrieving the track info
    MetadataTask trackInfoTask;

    // the Shoutcast URI which was reported bad
    volatile String lastBadHtml;

    // if true, the playlist is expandable
    private boolean playlistExpandable;

    // if true, start playing the first track when the playlist and the service are ready
    private boolean pendingPlaylistLoad;

    // set to true while the activity is retaining its state for a configuration change
    private boolean retainingConfig;

    // reference to the RecyclerView
    protected RecyclerView recyclerView;

    // reference to the RecyclerView's layout manager
    protected LinearLayoutManager layoutManager;

    // refresh menu item
    private MenuItem refreshMenuItem;

    // if true, start refresh animation when refresh menu item is available
    private boolean startProgressWhenReady;

    // if true, add Refresh action to the action bar
    private boolean needRefreshAction;

    // if true, the Track info dialog box is shown
    boolean showingTrackInfo;

    // the current playlist
    private Playlist playlist;

    private AudioCacheListener cacheListener;

    // progress seek bar
    private SeekBar seekBar;

    // text view to display the current playing time
    private TextView currentTimeText;

    // text view to display the total playing time
    private TextView totalTimeText;

    // text view to display the current track title or status message
    private TextView trackTitleText;

    // play button
    private ImageButton playButton;

    // pause button
    private ImageButton pauseButton;

    /**
     * Theme resource id, -1 until onCreate resolves it with AppUtils.getThemeResId; both share
     * paths pass it to AppUtils.getAppName for the fallback share text.
     */
    int toolbarTheme = -1;

    // the type of pending permission request, -1 if none
    private int pendingRequestType = -1;

    // the track index associated with the pendingRequestType
    private int pendingTrackIndex = -1;

    // the player type specified in Preferences
    private PlayerType playerType = PlayerType.STREAM;

    // toast to be displayed when shuffle and repeat are changed with the buttons
    private Toast toast = null;

    // the primary and secondary colors for the player controls, extracted from theme
    private int primaryColor = -536870913;

    /**
     * Tint for the shuffle and repeat indicators in their off state. It starts equal to
     * primaryColor's default and is replaced by applyThemeColors; updateShuffleIcon and
     * updateRepeatIcon switch an indicator to primaryColor when its mode is active.
     */
    private int secondaryColor = -536870913;

    // if true, audio service is bound to the activity
    private boolean serviceBound = false;

    // if true, audio service bind has been requested, but onServiceConnected has not been called
    private boolean bindPending = false;

    // if true, the context menu shows set ringtone item
    private boolean ringtoneEnabled = true;

    // if true, the context menu shows set notification sound item
    private boolean notificationEnabled = true;

    // if true, the context menu shows set alarm sound item
    private boolean alarmEnabled = true;

    // if true, the context menu shows share item
    private boolean shareEnabled = true;

    // if true, the share menu item is visible
    private boolean shareActionVisible = true;

    // if true, the current time indicator is displayed
    private boolean blinkVisible = false;

    // handler for UI operations
    private final Handler uiHandler = new Handler();

    // the display rotation at creation time
    private int displayRotation = -1;

    // if not -1, start playing the specified track when possible
    private int autoPlayTrack = -1;

    /**
     * Binding to AudioService. On connect the activity either adopts the service's playlist or
     * hands its own over, then plays a track that was requested before the binding existed.
     * serviceBound mirrors the connection state for onStart, onStop and playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // get service
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist handover below, so at this point it reflects
            // whatever playlist the service had when the binding completed.
            updatePlaybackUi();

            // When the service is paused on this playlist the blink timer is stopped, the same
            // reaction the Paused case of AudioServiceReceiver has.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkHandler != null) blinkHandler.stop();
            }

            // set playlist
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // With a non-empty service playlist that isSameAs the local one, the local
                    // field is pointed at the service's own object, so index and order changes
                    // made through either side act on one list; the adapter is switched to it as
                    // well. A non-empty service playlist that is not the same is left in place,
                    // and the local list is not sent.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // the service already has this playlist, use it locally
                        AudioActivity.this.playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist or an empty one, so the local list is handed
                    // over, with the same playerType 0 and setAutoPlay(false) that playTrack sets.
                    audioService.setPlaylist(AudioActivity.this.playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // A track from the AutoPlayTrack extra takes precedence over pendingPlaylistLoad,
                // and both are cleared after use so a later reconnect does not start playback
                // again. Unlike refreshPlaylistView, no check of the service's current state is
                // made here. When playlist is still null, the request waits for
                // refreshPlaylistView after the manager's broadcast.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistLoad = false;
                } else if (pendingPlaylistLoad) {
                    playTrack(0);
                    pendingPlaylistLoad = false;
                }
            }
            // The icons are drawn from getShuffleMode and getRepeatMode, which read the stored
            // preferences first. They therefore show the stored modes even when the service's
            // playlist was adopted above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService. On connect it sets the shared cache file name and merges in
     * this section's file (sectionId + "_cache.dat"); on disconnect the cache listener reference
     * is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // get service
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge(cacheFileName);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Handles blinking current time text indicator
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the state held in blinkVisible and then flips it, so the current
            // time label alternates between visible and invisible on successive ticks. Ticks do
            // nothing while the label has not been looked up yet.
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // runnable for periodically updating progress
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Redraws the seek bar and elapsed time from the service's position, where -1 means no
            // position and shows "0:00". The runnable reposts itself after 1000 ms only while the
            // service is playing, so the loop ends on pause or stop. It also ends once onStop has
            // set seekBar to null, and updatePlaybackUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int value = audioService.getPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTime(TimeFormatter.format(value));
                    } else {
                        seekBar.setProgress(value);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * @param sectionId the section's id, which names its playlist and cache files
     * @param titleResId the section's title
     * @param trackFilesResId the section's track files array
     * @param trackTitlesResId the section's track titles array
     * @param trackDescriptionsResId the section's track descriptions array
     * @param trackTypesResId the section's track types array
     * @param playlistFolder the playlist id, also the assets folder of its tracks
     * @param playlistManagerClass the section's PlaylistManager
     */
    protected AudioActivity(String sectionId, int titleResId, int trackFilesResId, int trackTitlesResId,
            int trackDescriptionsResId, int trackTypesResId, String playlistFolder,
            Class<?> playlistManagerClass) {
        // Both file names are derived from the section id: for example, "audio7" gives
        // "audio7_playlist.json" for the playlist manager and "audio7_cache.dat" for the cache
        // merge.
        this.playlistFileName = sectionId + "_playlist.json";
        this.cacheFileName = sectionId + "_cache.dat";
        this.titleResId = titleResId;
        this.trackFilesResId = trackFilesResId;
        this.trackTitlesResId = trackTitlesResId;
        this.trackDescriptionsResId = trackDescriptionsResId;
        this.trackTypesResId = trackTypesResId;
        this.playlistFolder = playlistFolder;
        this.playlistManagerClass = playlistManagerClass;
    }

    /** The PlaylistManager's action prefix, ending with a dot. */
    protected abstract String getActionPrefix();

    /** The PlaylistManager's saved status. */
    protected abstract PlaylistStatus getPlaylistStatus();

    /** True while the PlaylistManager is loading or expanding. */
    protected abstract boolean isLoadingOrExpanding();

    /** True while the PlaylistManager is expanding. */
    protected abstract boolean isExpanding();

    /** True while the PlaylistManager is saving or expanding. */
    protected abstract boolean isSavingOrExpanding();

    /** Puts a playlist in the PlaylistManager's static holder. */
    protected abstract void setCurrentPlaylist(Playlist playlist);

    /** The playlist in the PlaylistManager's static holder. */
    protected abstract Playlist getCurrentPlaylist();

    /** The PlaylistManager's intent that loads the named playlist file. */
    protected abstract Intent createLoadIntent(Context context, String filename);

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static ParentChecker, with the key "material", whether the parent screen
        // can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics reports the title resource the subclass passed to the constructor.
        return getString(titleResId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // All sections report the same fixed type "Audio".
        return "Audio";
    }

    @Override
    protected void setContentView() { AudioActivity.this.setContentView(R.layout.audio_main); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * The order of steps matters. The controls stub is inflated before the buttons are looked up,
     * and the RecyclerView and its layout manager exist before any playlist is shown. Saved state
     * is restored before the method decides how to obtain the playlist. The theme colors are
     * applied last, when every control view can be found.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(titleResId);

        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id written in its own XML instead of taking
            // one from the stub.
            controlsView.setInflatedId(ViewStub.NO_ID);
            if (controlsView.inflate() == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // set onclick listeners
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        final ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) shuffleBtn.setOnClickListener(this);
        final ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) repeatBtn.setOnClickListener(this);

        // set the RecyclerView's layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the theme as not yet resolved, and a value already set is kept.
        if (toolbarTheme == -1) {
            toolbarTheme = AppUtils.getThemeResId(this);
        }

        boolean isShowingTrackInfo;
        // Restores what onSaveInstanceState wrote, under the same keys. The local
        // isShowingTrackInfo also becomes true when a lookup was in flight (GettingTrackInfo
        // present); it only affects the playlist age chosen below.
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the status again in statusText and writes it to the title view
            // if that view can be found.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isShowingTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // The value is -1 when the extra is absent. A non-negative index is played once a
            // playlist and the service are both ready, by whichever of onServiceConnected or
            // refreshPlaylistView sees both first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistLoad = false;

        // When the manager is idle the playlist is obtained now. An expandable one is requested
        // from the saved file, and its result is awaited as a broadcast; any other playlist is
        // built at once from the resource arrays. While the manager is still loading or expanding,
        // its broadcast is awaited instead, so only the expandable flag (on a fresh start) and the
        // refresh animation are set up.
        if (!isLoadingOrExpanding()) {
            playlistExpandable = Playlist.isExpandable(this,
                    trackTypesResId,
                    trackFilesResId);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a saved playlist up to one day old is used unless track info is being shown
                loadPlaylistFromFile(!showingTrackInfo && !isShowingTrackInfo ? 86400000L : 0L);
            } else {
                // build the playlist directly from the resources
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The playlist id is the assets folder name, and the tracks come from the four
                // section arrays. The modes are taken through getShuffleMode and getRepeatMode so
                // the new list starts with the stored settings.
                expander.id = playlistFolder;
                final Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        trackFilesResId,
                        trackTitlesResId,
                        trackDescriptionsResId,
                        trackTypesResId);
                tracksExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                // refreshPlaylistView creates the adapter on first use and consumes any pending
                // autoplay request.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start during a manager run the flag is computed here; after a
            // configuration change it was already restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        trackTypesResId,
                        trackFilesResId);
            }
            if (isExpanding())
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded only when a default display is available; otherwise it stays
        // -1.
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme's colors. onToolbarSwatchReady repeats
        // the tinting later with a swatch color.
        applyThemeColors(-1);
    }

    /**
     * Colors the player controls; -1 takes the colors from the toolbar theme
     */
    private void applyThemeColors(int toolbarColor) {
        // primaryColor comes from the given color or, for -1, from the toolbar_theme attribute; if
        // that attribute is absent, primaryColor keeps its previous value. secondaryColor starts
        // as primaryColor and is derived from the same theme when there is one. Play, pause, prev,
        // next, the title and both time labels get primaryColor, and the shuffle and repeat
        // indicators get secondaryColor.
        if (toolbarColor == -1) {
            final int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            primaryColor = toolbarColor;
        }
        secondaryColor = primaryColor;

        final int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(primaryColor);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int toolbarColor) {
        // A color of -1 leaves the controls background unchanged. toolbarColor is passed on, where
        // -1 again means the theme's colors.
        if (color != -1) {
            this.toolbarColor = color;
            final LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    private static String getAudioEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // The default play mode preference is read again each time the screen becomes visible.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // if not already bound, start and bind AudioService
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The binding is made with this START intent carrying PLAYER_TYPE 0. BIND_AUTO_CREATE
            // creates the service for the binding if it is not already running.
            final Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // initialize and register the player activity receiver
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters it and nulls the field, so registrations pair up with onStart and
            // onStop. These are local broadcasts, delivered only inside this app's process.
            final IntentFilter audioServiceFilter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        // initialize and register the ringtone service receiver
        if (setRingtoneReceiver == null) {
            final IntentFilter setRingtoneReceiverFilter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            setRingtoneReceiverFilter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneReceiverFilter);
        }

        // initialize and register the playlist manager receiver
        if (playlistManagerReceiver == null) {
            // The manager's actions carry the subclass's prefix, so this filter only matches
            // actions built with this section's prefix. For example, the prefix "x." matches
            // "x.broadcast.PLAYLIST_LOADED".
            final IntentFilter playlistManagerFilter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(getActionPrefix() + "broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // audioService is cleared only in onDestroy, so after a restart this call uses the
        // reference from the previous binding until onServiceConnected runs. On the first start
        // the reference is null, and the idle UI is shown.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from the background re-syncs an expandable playlist with the manager's last
        // status. EXPANDED starts a new expansion, and SAVED reloads the file if it is at most one
        // day old (86,400,000 ms); any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = getPlaylistStatus();
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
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

        // The scroll position for restoreListPosition, and the playlist's state and index, are
        // stored every time the screen is paused.
        saveListPosition();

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

        // The steps run in this order: save the expandable playlist, cancel the cache sync, unbind
        // the player, unregister the receivers, then drop the cached title and seek bar views. The
        // save is skipped while the manager is saving or expanding, so a second save is not sent
        // while it is busy.
        if (playlistExpandable && !isSavingOrExpanding()) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind AudioService
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        // unregister the player activity receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister ringtone service receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // unregister playlist manager receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling seekBar ends the progress loop at its next tick. Nulling trackTitleText makes
        // updatePlaybackUi rewrite the title on the next start.
        trackTitleText = null;
        seekBar = null;

        // Collapses a running refresh animation and drops any remembered request to start one.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {

        // The lookup task is cancelled and its item dropped. If the framework restores dialog 3
        // after recreation, onPrepareDialog starts a new lookup from the item that onCreate read
        // back from GettingTrackInfo.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // remove reference to audioService
        audioService = null;
        // The service reference is dropped and the blink timer stopped before the base class tears
        // the activity down.
        blinkHandler.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // These keys, including "LastBad7Html", must match the ones onCreate reads, or the value
        // comes back as null or the default.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // TrackInfoScrollY is left out of the bundle, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
     * Expands the playlist
     */
    private void expandPlaylist() {
        // Puts a playlist built without addTracks (only id, modes and owner) into the manager's
        // holder. It then sends EXPAND with the four array ids and the file name, asking for a
        // save afterwards. The expanded list is read back with getCurrentPlaylist when
        // PLAYLIST_EXPANDED arrives, and the refresh animation runs until that broadcast or an
        // ERROR_EXPANDING error.
        final Intent intent = new Intent(getActionPrefix() + "action.EXPAND", null, getApplicationContext(), playlistManagerClass);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = playlistFolder;
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        setCurrentPlaylist(expander.build());
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", trackFilesResId);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", trackTitlesResId);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", trackDescriptionsResId);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Refreshes the playlist view and starts playing a pending track
     */
    private void refreshPlaylistView() {

        // Nothing happens before onCreate has found the RecyclerView.
        if (recyclerView == null) return;

        // The adapter is created once with the row layout; later calls only give the existing
        // adapter the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533795));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The list scrolls back to the position saved in onPause, or saved before a refresh.
        AudioActivity.this.restoreListPosition();

        // A requested track is started only when the service is stopped or is paused on
        // another playlist, so a track already playing is not cut off. Either request is used up
        // here whether or not playback started.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: autoPlayTrack is 3 while the service is playing another section's list.
                // The service is neither stopped nor paused, so track 3 is not started, and the
                // request is still dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingPlaylistLoad) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingPlaylistLoad = false;
        }
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the AudioService's playlist to current playlist and starts playing the track
     * at given position from the current list
     */
    private void playTrack(int position) {

        // make the selected track the current track
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // get the track item
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing trackTitleText makes updatePlaybackUi take the new now-playing text
                // even when statusText holds an older title.
                trackTitleText = null;

                // Without a live binding the play intent is also used to bind. updatePlaybackUi
                // then runs from onServiceConnected instead of here.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Returns a reference to the player activity SharedPreferences
     */
    private SharedPreferences getAudioPrefs() {

        // One preferences file named by PREFS_NAME holds the repeat and shuffle modes for every
        // subclass. The list position instead uses getPreferences, which keeps one file per
        // activity class.
        return getSharedPreferences(AudioActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Sets the repeat mode and updates the repeat image button
     *
     * @param repeatMode  the repeat mode
     * @param repeatLabel label to display in toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatLabel) {

        // update audio service
        if (audioService != null) {
            // The mode is applied to the service and to the local list, the icon is redrawn, and
            // the mode name is stored with a synchronous commit. The label is then shown as a
            // toast; menu items pass null and get no toast.
            audioService.setRepeatMode(repeatMode);
        }

        // update playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // update repeat button
        updateRepeatIcon(repeatMode);

        // save repeat mode to preferences
        final SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString(AudioActivity.PREF_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if (repeatLabel != null && repeatLabel.length() > 0) {
            showToast(repeatLabel);
        }
    }

    /**
     * Sets the shuffle mode and updates the shuffle button
     *
     * @param shuffleMode  the shuffle mode
     * @param shuffleLabel label to display in toast
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleLabel) {

        // update playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the local list at once. Switching to SEQUENTIAL only
            // sets the mode and leaves the order as it is here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // update audio service playlist
        final Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local playlist or
                // hasSameOrder(playlist) is false. Otherwise the shuffle done above is not
                // repeated on it.
                if ((playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // update shuffle button
        updateShuffleIcon(shuffleMode);

        // save shuffle mode to preferences
        final SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString(AudioActivity.PREF_PLAYLIST_MODE, shuffleMode.name());
                edit.commit();
            }
        }

        if (shuffleLabel != null && shuffleLabel.length() > 0) {
            showToast(shuffleLabel);
        }
    }

    /**
     * Gets the current repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // get repeat mode from preferences, if possible
        Playlist.RepeatMode repeatMode = loadRepeatPreference();
        // if not saved to preferences, get from playlist
        if (repeatMode == null) {
            // loadRepeatPreference returns null only when getAudioPrefs does, and a missing key
            // gives OFF. The playlist, then the service, are consulted only in that case, with OFF
            // as the last default.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode =  audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Gets the current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // get shuffle mode from preferences, if possible
        Playlist.ShuffleMode shuffleMode = loadShufflePreference();
        // As in getRepeatMode, these fallbacks run only when the preferences object is null,
        // ending at SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Gets the repeat mode setting from preferences
     *
     * @return a RepeatMode value if the preferences are available, otherwise null
     */
    private Playlist.RepeatMode loadRepeatPreference() {

        final SharedPreferences audioPrefs = getAudioPrefs();
        // The stored string must be a RepeatMode constant name, as setRepeatMode writes it with
        // name(). Any other stored text makes valueOf throw IllegalArgumentException.
        return audioPrefs != null ? Playlist.RepeatMode.valueOf(audioPrefs.getString(AudioActivity.PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Gets the shuffle mode setting from preferences
     *
     * @return a ShuffleMode value if the preferences are available, otherwise null
     */
    private Playlist.ShuffleMode loadShufflePreference() {

        final SharedPreferences audioPrefs = getAudioPrefs();
        // Same rule as for repeat: only ShuffleMode constant names, written by setShuffleMode, can
        // be read back without valueOf throwing.
        return audioPrefs != null ? Playlist.ShuffleMode.valueOf(audioPrefs.getString(AudioActivity.PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls the list to the saved position
     */
    private void restoreListPosition() {

        // getPreferences keeps one file per activity class, so each section subclass restores its
        // own position. Without a saved value the list starts at row 0.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_SAVE_LIST_POSITION, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Preserves the last displayed list position and playlist index
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            // The first fully visible row is saved. -1, returned when no row is fully visible (an
            // empty list, or one row taller than the list), is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_SAVE_LIST_POSITION, index);
                    if (playlist != null) {
                        // The player state name and the current index go into the same per-class
                        // file under "playerState" and "currentTrack".
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt(PREF_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // create the Share menu item
        if (shareActionVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // create the Refresh menu item
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    /**
     * Ticks the submenu entries that match the current modes each time the menu opens. For
     * example, repeat ONE_TRACK ticks repeat_mode_single, and any shuffle mode other than
     * SEQUENTIAL ticks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // the shuffle menu
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffle = shuffleItem.getSubMenu();
            if (shuffle != null) {
                shuffleItem = shuffle.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) shuffleItem.setChecked(true);
            }
        }

        // the repeat menu
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeat = repeatItem.getSubMenu();
            if (repeat != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                repeatItem = repeat.findItem(id);
                if (repeatItem != null) repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items handled here return true. The shuffle items, and the repeat items when there is no
        // playlist, leave consumed false, so the base class also receives them.
        boolean consumed = false;
        // handle menu
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // This item always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.share:
                // While the service has a track, the share text is its now-playing text (unless
                // that is the no-track string), plus the track URI when shareable. Otherwise the
                // local current item goes through buildListeningToText. When nothing is found, the
                // app name fills the listening-to string.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlayingText);
                    final AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (currentTrack.hasShareableUrl()) {
                            if (text.length() > 0) text += " ";
                            text += currentTrack.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        final AudioItem currentTrack = playlist.getCurrentItem();
                        text = buildListeningToText(currentTrack);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                AudioActivity.this.startActivity(shareIntent);
                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service's own stop action; without a service reference the
                    // item is still consumed.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistView can restore it after
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {

        // True only when a service reference and a local list exist and the service's playlist
        // isSameAs the local one. Receivers and buttons use it to ignore another section's
        // playback.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Callback method for ContextMenuListener. Depending on the settings,
     * creates the track info, ringtone, notification, alarm and share menu items
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        // Each entry uses the track position as item id and the action as group id, which
        // onContextItemSelected decodes. Track info (group 6) is added only when the item exists,
        // and Ringtone (group 1) only on devices with telephony. Nothing is added for an invalid
        // position.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioObject = playlist.getItem(position);
            if (audioObject != null) {
                menu.setHeaderTitle(audioObject.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the context menu item selected for the track at the position given by the item id.
     * The group id tells the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the track position, so NO_POSITION goes to the base class. Every
        // handled group returns true, even when its action did nothing.
        final int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            AudioItem currentItem;
            switch (item.getGroupId()) {
                case 6:
                    // track info
                    if (this.playlist != null) {
                        currentItem = this.playlist.getItem(position);
                        if (currentItem != null) {
                            // pendingTrackItem must be set before showDialog(3), because
                            // onPrepareDialog for dialog 3 starts the lookup from it.
                            pendingTrackItem = currentItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Ringtone, notification and alarm (groups 1 to 3) need write-settings
                    // permission first. With it, the storage permission step follows and ends in
                    // setAsRingtone; without it, the system settings screen is opened and
                    // onActivityResult continues the chain. The group number also serves as the
                    // permission request code.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // The chosen track is shared through buildListeningToText, with the app
                        // name as fallback; a toast reports a missing item or playlist instead.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            currentItem = playlist.getItem(position);
                            if (currentItem != null) {
                                String text = buildListeningToText(currentItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                    break;
                case 11:
                    // download and play when done
                    if (this.playlist != null) {
                        currentItem = this.playlist.getItem(position);
                        // Only remote tracks that are not live streams can be downloaded.
                        if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLiveStream()) {
                            // A PLAY intent for this track, carrying the playlist id, the manager
                            // prefix, the title and a nested PendingIntent, is wrapped as a
                            // PendingIntent. That PendingIntent is handed to the download request
                            // with AUTOPLAY set. Each PendingIntent gets its own code from
                            // RequestCodes.next().
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String playlistTitle = currentItem.title;
                            final Intent autoplayIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", position);
                            autoplayIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoplayIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoplayIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", getActionPrefix());
                            if (playlistTitle != null && !playlistTitle.isEmpty()) {
                                autoplayIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", playlistTitle);
                            }
                            // The nested PendingIntent starts the manager's load of this section's
                            // playlist file.
                            final Intent loadPlaylistIntent = createLoadIntent(this, playlistFileName);
                            autoplayIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            final PendingIntent pendingAutoplayIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                            if (pendingAutoplayIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise the same request goes to AudioCacheService as a
                                // DOWNLOAD intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(currentItem.uri, false, true, pendingAutoplayIntent);
                                } else {
                                    final Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", currentItem.uri);
                                    intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);
                                    startService(intent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // download only
                    if (this.playlist != null) {
                        currentItem = this.playlist.getItem(position);
                        if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLiveStream()) {
                            // Download only: the same two routes as above, with AUTOPLAY false and
                            // no play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(currentItem.uri, false);
                            } else {
                                final Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // cancel download
                    if (this.playlist != null && audioCacheService != null) {
                        currentItem = this.playlist.getItem(position);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the chosen track.
                case 14:
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop apply only when the chosen row is the current track of
                        // the playlist the service holds; otherwise nothing is sent.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // rewind
                    if (audioService != null && playlist != null) {
                        // For the current track, playback seeks to 0 and the cached progress is
                        // reset. For any other track only the cached progress is reset, which
                        // needs the cache service. The rows are redrawn only when something was
                        // reset.
                        boolean mustUpdate = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            mustUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            mustUpdate = true;
                        }
                        if (mustUpdate) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // delete the downloaded file
                    if (this.playlist != null) {
                        currentItem = this.playlist.getItem(position);
                        if (currentItem != null) {
                            // Deletion goes to the bound cache service or, when there is none, to
                            // AudioCacheService as a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(currentItem.uri);
                            } else {
                                final Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void requestStoragePermission(int requestType, int trackIndex) {
        // The request type and track are remembered first, because the rationale dialog and
        // onRequestPermissionsResult finish the work later. Without WRITE_EXTERNAL_STORAGE, either
        // a rationale dialog or a direct request is shown, with the request type (1 ringtone, 2
        // notification, 3 alarm) as the request code. With the permission, the track is set at
        // once and the pending values are cleared.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from pendingRequestType when
                                        // the button is pressed, so it is the type stored above.
                                        ActivityCompat.requestPermissions(AudioActivity.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            } else {
                // no explanation needed, the result arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
                return;
            }
        }
        // Permission has already been granted.
        switch (requestType) {
            case 1: {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionRationale(String rationaleMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by which. Dismissing the
        // dialog without a button reaches cancelListener.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = builder
                .setMessage(rationaleMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 set the remembered track as ringtone, notification or alarm sound when the
        // first result is granted; an empty result array does nothing. The pending values are
        // cleared afterwards for every code, including codes passed to the base class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        // A positive answer opens the system write-settings screen for this package with request
        // code 50, which onActivityResult picks up. Any other button, or a cancel, drops the
        // pending request.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no runtime write-settings check, so the answer is
        // always true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Fills the track info dialog sections and shows the dialog
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The lookup state is cleared at once on the calling thread, and the dialog work is posted
        // to the UI thread. A null result, or one identical by reference to
        // DownloadResult.empty(), shows only the item title and no stream section.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    final String lineSeparator = System.getProperty("line.separator");
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (result.getSongTitle().length() > 0) {
                            // The song title follows the item title after an empty line: for
                            // example, item "Radio" and song "Tune" give "Radio", a blank line,
                            // then "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status other than 0 picks the online text and 0 the offline text. The
                        // current/unique listener, peak, maximum and bitrate lines follow, one per
                        // line.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills
                    // the view only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Clears the finished lookup, as showTrackInfo does, so the progress dialog's cancel listener
     * and onSaveInstanceState no longer see it.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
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
        // After removeDialog(2), the next showDialog(2) calls onCreateDialog again, which inflates
        // a new trackInfoView.
        removeDialog(2);
    }

    /**
     * Listens to the live stream status lookup for item. A section with its own helper returns
     * that; by default the result is shown and the status page of a bad stream is kept.
     */
    protected StreamInfoTask.LoadListener newStreamInfoListener(final AudioItem item) {
        // A successful lookup goes to showTrackInfo. On error, only the NOT_STATUS_PAGE and
        // NOT_STATUS_LINE statuses store the html in lastBadHtml.
        return new StreamInfoTask.LoadListener() {
            @Override
            public void onLoaded(DownloadResult result) {
                showTrackInfo(item, result);
            }

            @Override
            public void onError(String html, int status) {
                if ((status == StreamInfoTask.NOT_STATUS_PAGE) || (status == StreamInfoTask.NOT_STATUS_LINE)) {
                    lastBadHtml = html;
                }
            }
        };
    }

    /**
     * Receives the file tags of item. A section with its own helper returns that; by default the
     * track info sections are filled and the track info dialog is shown.
     */
    protected TrackInfoCallback newTrackInfoCallback(final AudioItem item) {
        return new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                // The steps run in order. The progress dialog is closed and the lookup state
                // cleared. The fields are filled (tags when present, empty strings otherwise) and
                // the scroll is reset. Finally the dialog is marked as showing, and the cached
                // dialog is dropped and shown again, so onCreateDialog and onPrepareDialog run
                // with the new values.
                removeDialog(3);

                // make sure to reset last track info
                resetTrackInfo();

                // set values
                trackInfoTitle = item.title;

                if (trackInfo != null) {
                    trackInfoArtist = trackInfo.artist;
                    trackInfoAlbum = trackInfo.album;
                    trackInfoYear = trackInfo.year;
                } else {
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                }

                trackInfoShoutcast = "";
                trackInfoDescription = item.description;

                // make visible
                refreshTrackInfoView();

                showingTrackInfo = true;

                // refresh dialog
                prepareTrackInfoDialog();
                showDialog(2);
            }
        };
    }

    /**
     * Shows the track info dialog of item without file tags, when its asset cannot be opened. A
     * section with its own helper returns that.
     */
    protected Runnable newTrackInfoFallback(final AudioItem item) {
        return new Runnable() {
            public void run() {
                // The fields can still be filled after prepareTrackInfoDialog, because they are
                // read only in onPrepareDialog, which runs during showDialog(2) below.
                removeDialog(3);

                // make sure to reset last track info
                resetTrackInfo();

                // Here the dialog is prepared before the fields are filled, unlike the callback.
                prepareTrackInfoDialog();

                // set values
                trackInfoTitle = item.title;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;

                // make visible
                refreshTrackInfoView();

                showingTrackInfo = true;

                // refresh dialog
                showDialog(2);
            }
        };
    }

    /**
     * Removes dialog 3 and shows a long toast saying the track info could not be fetched. A
     * section with its own helper returns that.
     */
    protected Runnable newTrackInfoError() {
        // onPrepareDialog posts this when dialog 3 is prepared with no pending item.
        return new Runnable() {
            public void run() {
                removeDialog(3);
                Toast.makeText(AudioActivity.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * False for a null URI or one equal to lastBadHtml. A false answer makes onPrepareDialog show
     * the item without starting a stream lookup.
     */
    private boolean isNewStatus(String metadataUri) {
        return metadataUri != null && !metadataUri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // track info dialog
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                // progress dialog while getting the track info
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled and cleared; when none is running, the
                        // cancel only dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section (artist, album, year, stream, description) shows its heading,
                // divider and text only when its field is non-empty, and is hidden otherwise. An
                // empty title shows the no-title string. Nothing is filled unless showingTrackInfo
                // is true.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The saved offset is applied in a posted runnable, so it runs
                                    // only after this method and the dialog show have returned. It
                                    // is restored only when a description is shown.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Dialog 3 starts a lookup every time it is shown, chosen by the item. A live
                // stream with a new status URI goes to StreamInfoTask, an asset to AssetInfoTask
                // on the opened file, and anything else to HttpMetadataTask. Each task is kept in
                // trackInfoTask so the progress dialog's cancel can stop it.
                AudioItem currentItem = pendingTrackItem;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        if (isNewStatus(currentItem.uri)) {
                            pendingTrackItem = currentItem;
                            StreamInfoTask.LoadListener callback = newStreamInfoListener(currentItem);
                            StreamInfoTask streamLoadTask = new StreamInfoTask(callback);
                            trackInfoTask = streamLoadTask;
                            streamLoadTask.execute(currentItem.uri);
                        } else {
                            // A live stream whose URI isNewStatus rejects skips the network lookup
                            // and shows only title and description.
                            showTrackInfo(currentItem, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackItem = currentItem;
                        TrackInfoCallback callback = newTrackInfoCallback(currentItem);
                        if (currentItem.isAsset()) {
                            AssetInfoTask getAssetTask = new AssetInfoTask(callback);
                            trackInfoTask = getAssetTask;
                            try {
                                String uri = currentItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder: folder
                                // "music" and uri "a.mp3" give "music/a.mp3", and a null or empty
                                // folder uses the uri alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                // openFd throws IOException when no asset can be opened at path,
                                // for example a missing file; the catch then shows the dialog
                                // without tags.
                                getAssetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    // When the asset cannot be opened, the pending state is
                                    // cleared before the fallback is posted.
                                    uiHandler.post(newTrackInfoFallback(currentItem));
                                }
                            }
                        } else {
                            HttpMetadataTask getHttpTask = new HttpMetadataTask(callback);
                            trackInfoTask = getHttpTask;
                            getHttpTask.execute(currentItem.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to look up, so the error toast is
                    // posted instead.
                    if (uiHandler != null) {
                        uiHandler.post(newTrackInfoError());
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If the permission now exists and a
        // request is still pending, the chain continues to the storage permission; otherwise the
        // pending request is dropped. The base class is called for every code.
        switch(requestCode) {
            case 50: {
                // returning from the write settings screen
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true if the device has telephony capabilities
     */
    private boolean hasTelephony() {
        // A device without a TelephonyManager counts as having telephony; only PHONE_TYPE_NONE
        // counts as none.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks the specified audio track and sends it to the SetRingtoneService
     *
     * @param index index of the track
     * @param type  type of ringtone
     */
    private void setAsRingtone(int index, int type) {
        // The checks run in order: external storage mounted, a playlist, a valid index with an
        // item, not a live stream, and telephony for the ringtone type. Each failure shows its own
        // toast. The item, the playlist folder and the RingtoneManager type then go to
        // SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                final AudioItem audioObject = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (audioObject != null) {
                    if (audioObject.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", audioObject);
                    intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        // Maps the three RingtoneManager types used here to their labels; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Returns true if external storage is mounted
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String buildListeningToText(AudioItem currentTrack) {
        // The title gets a bracket holding whichever of artist, album and year are non-empty,
        // joined by ", ". For example, title "Song", artist "A", no album and year "1999" give
        // "Song (A, 1999)". The URI is appended after a space when hasShareableUrl is true. With
        // an empty title the URI alone is used. The text is always wrapped in the listening_to
        // string, even when it is empty.
        String text = "";
        if (currentTrack != null) {
            String trackInfo = currentTrack.title;
            if (trackInfo != null && trackInfo.length() > 0) {
                final String artist = (currentTrack.artist);
                final String album = (currentTrack.album);
                final String year = (currentTrack.year);
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += " (";

                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) trackInfo += ", " + album;
                        if (hasYear) trackInfo += ", " + year;
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) trackInfo += ", " + year;
                    } else if (hasYear) trackInfo += year;

                    trackInfo += ")";
                }
                text = trackInfo;
                if (currentTrack.hasShareableUrl()) {
                    if (text.length() > 0) text += " ";
                    text += currentTrack.uri;
                }
            } else if (currentTrack.uri != null && currentTrack.uri.length() > 0) {
                text = currentTrack.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * @param view view that was clicked
     */
    @Override
    public void onClick(View view) {

        // Play hands the local list to the service and plays its current index, or 0 without a
        // list. Prev and next go to the service only when it plays this list; otherwise they move
        // the local current index and redraw the rows. Shuffle toggles between SEQUENTIAL and
        // SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAudioEventName();
                    getActivityTitleForAnalytics();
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
                if (isPlayingCurrentPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // Before the menu item exists, the request is remembered in startProgressWhenReady and
        // replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Updates the player UI to reflect current service state
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call, because onStop clears it; without it nothing is
        // updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // While the service plays this list, the seek bar is enabled and sized to the duration,
        // and a position or duration of -1 shows "0:00". The progress loop is started when
        // playing, and the play/pause buttons follow isPlaying. Otherwise the bar is disabled and
        // reset, the title shows the no-track string, and the rows are redrawn.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view is not cached yet, no status exists, or
                // the status is still the no-track text, so a message already shown is kept.
                if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int value = audioService.getPosition();
                if (value != -1) {
                    seekBar.setProgress(value);
                    setCurrentTime(TimeFormatter.format(value));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                value = audioService.getDuration();
                if (value != -1) {
                    setTotalTime(TimeFormatter.format(value));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each call. A user drag seeks the service only while it
            // plays this list, but always updates the time label.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // The buttons follow isPlaying here; audioService is known to be non-null in this
            // branch.
            setPlayButtonsVisible(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTimeIndicator();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the loaded playlist to the bound service, keeping the service's current track
     * when the service already plays this playlist
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When isEqualTo reports the service's list as the one shown here, the index
                // matching is skipped and the loaded list simply replaces it below.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service playlist that is not the same list as the loaded one is left
                    // alone, and nothing is handed over.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the service's current
                    // item. Otherwise that item is looked up in the loaded list, first with
                    // indexOf, then with indexOfUri. For example, if the current item's URI is
                    // "b.mp3" at row 1 of the loaded list, row 1 becomes current; when nothing
                    // matches, -1 leaves the loaded index unchanged.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes the service's player state before it replaces the
                // service's list.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Returns true if the cache service has the named file on storage
     */
    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise the file
        // at the service's path for that name must exist.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Broadcast receiver: Receives notifications from the Playlist Manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ((getActionPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // isCurrentPlaylist is computed before playlist is replaced, so it tells whether
                // the service had no list or the previously shown one.
                final boolean isCurrentPlaylist = audioService != null ?
                        audioService.getPlaylist() == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist)) :
                        false;
                // The modes are read before the swap and applied to the loaded list, so the stored
                // preferences win over whatever the file held.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The list is sent back for saving with the modes just applied.
                    savePlaylist();
                    if (audioService != null && isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkHandler != null) blinkHandler.stop();
                    }
                }
            } else if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // When the manager reports the file as not loaded, the list is rebuilt by
                // expansion instead.
                expandPlaylist();
            } else if ((getActionPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Handled like PLAYLIST_LOADED, except that no save is sent here and the refresh
                // animation stops even when no list came back.
                final boolean isCurrentPlaylist = audioService != null ?
                                                     audioService.getPlaylist() == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist)) :
                                                     false;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (audioService != null && isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ((getActionPrefix() + "broadcast.ERROR").equals(action)) {
                // Only ERROR_EXPANDING has a visible reaction, stopping the animation. A status
                // name that is not a PlaylistStatus constant makes valueOf throw.
                final String statuString = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (statuString != null)
                    switch (PlaylistStatus.valueOf(statuString)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
            }
        }
    }

    /**
     * Broadcast receiver: Receives notifications from the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //noinspection StatementWithEmptyBody
            if ("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Broadcast receiver: Receives notifications from the cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver: Receives notifications from the {@link AudioService}
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this screen's list, so another
            // section's playback leaves this screen unchanged.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                // Playing refreshes the whole UI, and Preparing shows the new title with a zero
                // position. Paused shows Play and stops the blink, and Stopped zeroes the position
                // and blanks a real title. The rows are redrawn after every state.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        setPlayButtonsVisible(true);
                        showTimeIndicator();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        showTimeIndicator();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinkHandler != null) blinkHandler.stop();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        showTimeIndicator();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // notify the list adapter
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and the label only while the seek bar is
                // cached.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }

            } else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {

                final String message = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if (message != null) {
                   setTrackTitle(message);
                }

            } else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
                // no action

            } else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. While stopped, a non-empty text is
                // replaced by an empty title if a real title was showing.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    s = "";
                }
                setTrackTitle(s);
            }
        }
    }

    /** Sets the play button visibility */
    private void setPlayButtonsVisible(boolean visible) {

        // visible counts only when the service plays this list. Then Pause shows and Play hides;
        // otherwise Play shows and Pause hides, so when both buttons are found exactly one is
        // visible.
        final boolean isCurrent = visible && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        // SHUFFLE tints the indicator with primaryColor and keeps its drawable. SEQUENTIAL and any
        // other value set the shuffle drawable tinted with secondaryColor.
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both ending in
        // primaryColor. OFF and any other value use the plain drawable in secondaryColor.
        final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF:
                  indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                  indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                  break;
                case ONE_TRACK:
                  indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                  indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                  break;
                case ALL_TRACKS:
                  indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                  indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                  indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                  break;
                default:
                  indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                  indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                  break;
            }
        }
    }

    /** Shows the given message in the reused toast */
    private void showToast(String text) {

        // A single Toast object is reused, so repeated presses update its text instead of creating
        // new toasts. Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /** Sets the total time label text */
    private void setTotalTime(String text) {

        // The label view is looked up once and then cached; onStop does not clear it.
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    /** Sets the current time label text */
    private void setCurrentTime(String text) {

        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    /** Sets the track title text */
    private void setTrackTitle(String text) {

        // statusText is updated even when the title view is missing, because it is saved in the
        // bundle and compared with the no-track string elsewhere.
        statusText = text;
        if (trackTitleText == null)
            trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setText(text);
    }

    // Timer methods
    private void showTimeIndicator() {

        // Needs the current time label already cached by setCurrentTime. The label is made visible
        // as the blink timer starts.
        if (blinkHandler != null && currentTimeText != null) {
            blinkHandler.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /** Asks the playlist manager to load the playlist file if it is not older than ageMillis */
    private void loadPlaylistFromFile(long ageMillis) {
        // MAX_AGE_MILLISECS limits how old the saved file may be; onCreate and onRestart pass one
        // day or 0. The reply is handled by PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED
        // leads to expandPlaylist.
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, this, playlistManagerClass);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(intent);
    }

    /** Saves the playlist to file */
    private void savePlaylist() {

        // The list is placed in the manager's holder before the SAVE intent is sent, because the
        // intent carries only the file name.
        final Intent intent = new Intent(getActionPrefix() + "action.SAVE", null, this, playlistManagerClass);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", playlistFileName);
        setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Brings the cache states of the playlist tracks in line with the stored files and the player state
     */
    final class CacheSyncTask extends AsyncTask {
        AudioActivity activity;

        @Override
        protected final void onPostExecute(Object o) {
            // The result is the Boolean changed from doInBackground. The rows are redrawn only
            // when it is true and the task was not cancelled.
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist, items are matched against AudioItem.empty() instead of
                    // the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so cancel(true) from onStop ends
                    // it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // A pinned entry stays pinned only while caching is on and its
                                    // file exists; otherwise it is unpinned.
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current item that is neither playing nor paused keeps
                                        // its cache status and does not count as a change.
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin checks run. A pinned entry whose file is
                    // present with caching on is left alone, and other pinned entries are
                    // unpinned. An unpinned DOWNLOADED entry is pinned or reset to NONE.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}
    }
}
