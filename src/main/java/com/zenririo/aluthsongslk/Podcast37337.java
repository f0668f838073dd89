/*
 * Shows a podcast episode list and drives playback, downloading and track-info lookups for it
 * through two bound services and several background tasks. onStart binds the audio service, starts
 * and binds the cache service, and registers four local broadcast receivers; onStop saves state,
 * unbinds both services and unregisters every receiver, so all service and receiver fields are
 * valid only between those two calls. The playlist is either built directly from resource arrays
 * or loaded and expanded by the Podcast37337_PlaylistManager service, whose broadcasts replace the
 * displayed playlist and hand it to the audio service. Context-menu and button actions become
 * intents or direct calls on the bound services, and the track-info flow runs from a progress
 * dialog through a metadata task to an info dialog.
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
import android.content.res.AssetManager;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
  Podcast episode list with playback controls, downloading of episodes
  to the audio cache and a track info dialog.
 */
public class Podcast37337
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.AdCallback
{
    /**
     * Managed dialog ids passed to showDialog(); onCreateDialog() builds each dialog once and
     * onPrepareDialog() refills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown while a metadata task runs; onPrepareDialog() starts the lookup for pendingTrackItem
     * when this dialog appears, and removeDialog() discards it so the next lookup starts fresh.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Saved under "StatusText" in onSaveInstanceState() and passed back through setTrackTitle() in
     * onCreate(), so an error title set by the audio service survives recreation.
     */
    private String statusText;          /* current text in title area */

    /**
     * Static, so it is shared by every instance; when false the context menu offers neither
     * "download" nor "download and play".
     */
    private static boolean downloadEnabled = true;

    /**
     * Holds the menu group (1 ringtone, 2 notification, 3 alarm) while a permission flow is under
     * way; -1 means no request is pending. It is also the permission request code, which
     * onRequestPermissionsResult() switches on.
     */
    private int pendingPermissionRequest;
    /**
     * Playlist index of the track the pending ringtone-type request applies to; reset to -1
     * together with pendingPermissionRequest whenever the flow ends or is refused.
     */
    private int pendingPermissionTrack;

    /**
     * Set up in onCreate(); its adapter is a PlaylistAdapter2, which several methods cast to
     * without checking the type.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Display rotation recorded at the end of onCreate(); stays -1 when the default display is
     * null.
     */
    private int lastRotation;

    /**
     * Replaced by the PlaylistManager receiver when a load or expansion completes, and by the
     * audio service's own instance in onServiceConnected() when both refer to the same playlist.
     */
    private Playlist playlist;  /* Currently displayed playlist */

    /* for pausing and resuming audio service as app changes state */
    private AudioService audioService;
    /**
     * True only between onServiceConnected() and onStop() or a disconnect.
     */
    private boolean audioServiceBound = false;
    /**
     * Set before bindService() so that a second onStart() arriving before the connection callback
     * does not bind again; cleared with audioServiceBound in onStop().
     */
    private boolean audioServiceStarted = false;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener cacheDialogItem;

    /* for cache management */
    private AudioCacheService audioCacheService;
    /**
     * Same bound/started pairing as the audio service flags: started guards against a double bind,
     * bound is set only once the connection callback has run.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;

    /**
     * Each tick flips the visibility of the current-time view, making it blink.
     */
    private BlinkTimer blinkHandler;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity; the dialog
     * code posts through it so that a dialog is removed only after the current show or dismiss has
     * finished.
     */
    private final Handler mainHandler;

    /**
     * Each receiver is created and registered in onStart() only when its field is null and is
     * unregistered and nulled in onStop(), so a non-null field means it is registered.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Refreshed from PodcastPreferences on every onStart().
     */
    private PlayerType playerType;
    /**
     * Stays -1 in the code shown; it is passed to AppUtils.getAppName() when a share message falls
     * back to the app name.
     */
    int lastClickedIndex;
    /**
     * When true, the first track (index 0) is played once both the playlist and the audio service
     * are available; cleared once acted on.
     */
    private boolean autoPlayPending;
    /**
     * Track to play automatically, read from the launching intent's "AutoPlayTrack" extra; -1
     * means none. It is consumed once, by refreshAdapter() or the audio service connection, and
     * then reset to -1.
     */
    private int autoPlayTrackIndex;

    /**
     * True when the track resource arrays contain entries the PlaylistManager must expand, so the
     * playlist comes from that service instead of being built locally.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu() keeps the refresh item; set for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show the refresh spinner made before the menu item existed;
     * onCreateOptionsMenu() honours it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Set in onRetainCustomNonConfigurationInstance() and cleared again in onPause().
     */
    private boolean retainingInstance;

    private LocalBroadcastManager localBroadcastManager;

    /* For getting track info */
    MetadataTask metadataTask;
    /**
     * Item whose track info is being fetched; saved as a parcelable so a recreated activity knows
     * a lookup was running. onPrepareDialog() reads it, and the completion paths clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * Volatile because it may be read from tasks off the main thread; a live stream whose URI
     * equals this value skips the network lookup in onPrepareDialog() and gets an empty result.
     */
    volatile String lastBadHtml;

    /* From track info dialog */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog(DIALOG_TRACK_INFO); onPrepareDialog() writes the trackInfo*
     * strings into it, and onSaveInstanceState() reads its scroll offset.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Nulled in onStop(); progress updates are skipped while it is null.
     */
    private SeekBar progressSeekBar;
    /**
     * Looked up lazily by the blink timer and the progress code, each of which checks for null
     * before use.
     */
    private TextView currentTimeView;
    /**
     * Cached lookup of the title view; nulled after playTrack() and in onStop() so the next
     * setTrackTitle() looks it up again.
     */
    private TextView trackTitleView;

    /* For theme color matching */
    private int toolbarColor;

    private MenuItem refreshItem;

    /**
     * A single Toast reused by setRepeatMode(), so quick taps on the repeat button replace the
     * text instead of queueing new toasts.
     */
    private Toast toast = null;

    private int lastScrollFlag;
    private int pendingScrollFlag;

    /**
     * Ringtone, notification and alarm entries are off, so context groups 1 to 3 do nothing;
     * sharing is on, both in the context menu and as a toolbar action.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionVisible;

    private boolean titleBlinkState;

    /**
     * The reconciliation task most recently started; onStop() cancels it so it cannot touch the
     * adapter after the services are unbound.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names come from the R.array.activity_000_classes resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37337_activity_title);
    }

    @Override
    protected void setContentView() {
        /* This is the content view for *all* tabs in this activity type */
        setContentView(R.layout.audio_main);
    }

    /**
     Constructor
     */
    public Podcast37337() {
        // All defaults are set here instead of at the declarations; -1 for the index fields means
        // "none".
        lastClickedIndex = -1;
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        lastScrollFlag = -536870913;
        pendingScrollFlag = -536870913;
        ringtoneMenuEnabled = false;
        notificationMenuEnabled = false;
        alarmMenuEnabled = false;
        shareMenuEnabled = true;
        shareActionVisible = true;
        titleBlinkState = false;
        // Created here, during construction on the main thread, so that posted runnables run on
        // the UI thread.
        mainHandler = new Handler();
        lastRotation = -1;
        autoPlayTrackIndex = -1;
        // The toggle runs before the flag flips: the first tick sees false and hides the view, the
        // second sees true and shows it, and so on. When the time view has not been looked up yet,
        // the flag is left unchanged.
        blinkHandler = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (titleBlinkState)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    titleBlinkState = !titleBlinkState;
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the dialog and refresh state from the bundle first, then chooses how to get the
        // playlist: wait for a load already in progress, ask the manager to load an expandable
        // playlist, or build a static one directly from the resources.
        super.onCreate(savedInstanceState);

        boolean gettingTrackInfo = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37337_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Key names must match those written in onSaveInstanceState(), including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was running; this changes the max age requested
            // below.
            if (pendingTrackItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, meaning no automatic playback.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        /* load the static playlist from the resource arrays */
        if (Podcast37337_PlaylistManager.isLoading(this)) {
            // Only a fresh start computes these flags; after recreation the values restored from
            // the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast37337_track_types,
                        R.array.Podcast37337_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the spinner is shown now, or deferred through
            // startProgressWhenReady until the menu exists.
            if (Podcast37337_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            /* playlist is not loading - restore display of static playlist */
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Podcast37337_track_types,
                            R.array.Podcast37337_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age handed to the manager is 0 when the track info dialog is showing or
                // being fetched, otherwise 86400000 ms, which is 24 hours.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ?
                        0L : 86400000L);
            }
            else {
                // A playlist with no expansion needs no service: it is built here from the four
                // resource arrays, using the same id and episode class that expandPlaylist() sets.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.id = "Podcast37337/podcast_playlist_2";
                builder = builder.addTracks(this,
                        R.array.Podcast37337_track_files,
                        R.array.Podcast37337_track_titles,
                        R.array.Podcast37337_track_descriptions,
                        R.array.Podcast37337_track_types);
                builder.origin = Playlist.PlaylistOrigin.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.episodeClassName = "com.zenririo.aluthsongslk.Podcast37337_Episode";

                playlist = builder.build();

                // Attaches the adapter and may trigger autoplay if the audio service is already
                // connected.
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Reads the rotation through WindowManager; a null display leaves lastRotation at -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Gives "podcast_event": the literal is lowercased, then the suffix is appended.
     */
    private static String getEventKey() {
        return "Podcast".toLowerCase() + "_event" ;
    }

    /**
     @see AndromoActivity#onStart()
     */
    @Override
    public void onStart() {
        // Binds the audio service and starts and binds the cache service when not already
        // connected, or reloads the cache files when the cache is still bound; then registers any
        // receiver that is not registered.
        super.onStart();

        // Read on every start so a change made in the preferences screen applies when the user
        // returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        /* Always bind to the service so we have a reference to it. */
        if (!audioServiceBound && !audioServiceStarted) {
            // Marked started before the asynchronous bind so that a repeated onStart() does not
            // bind twice.
            audioServiceStarted = true;

            Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null,
                    this, AudioService.class);
            // Player type 2 is the value this screen uses in every command it sends to the audio
            // service.
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarted) {
            // The cache service is both started and bound, so it keeps running after onStop()
            // unbinds it; its intent uses the application context.
            cacheServiceStarted = true;

            Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            /* start and bind to the cache service */
            startService(intent);
            bindService(intent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast37337_cache.dat");
        }

        // Cache broadcasts: download results, status changes, deletion, cache load, cancellation
        // and errors.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Audio service broadcasts: state, now-playing text, position, track change and errors;
        // the receiver ignores them unless this playlist is the one playing.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Results from the ringtone service.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Results of the PlaylistManager's load, save and expand actions for this screen.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }  /* onStart() */

    @Override
    protected void onRestart() {
        // Coming back from the stopped state, an expandable playlist is refreshed: re-expanded if
        // the manager reports EXPANDED, or reloaded with a 24-hour max age if it reports SAVED.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Podcast37337_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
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
     @see AndromoActivity#onPause()
     */
    @Override
    public void onPause() {
        // Persists scroll position and player state each time the screen loses focus, so
        // restoreScroll() can use them later.
        super.onPause();

        saveState();
        retainingInstance = false;
    }

    /**
     * Reloads the banner into the same content layout used in onCreate().
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     @see AndromoActivity#onStop()
     */
    @Override
    public void onStop() {
        // Tears down in order: save the playlist, cancel the cache task, unbind the audio service,
        // detach the adapter from the cache, ask the cache to save, unbind it, then unregister
        // every receiver.
        super.onStop();

        if (playlistExpandable) {
            // The save is skipped while the manager is busy, so it does not run alongside a load
            // or expansion.
            if (!Podcast37337_PlaylistManager.isBusy(this)) {
                saveCurrentPlaylist();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        // The adapter stops listening to the cache service before that service is unbound.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListener(null);
        }

        /* ask the cache service to save its state before we unbind */
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            // Dropped so that no code path calls the unbound service until the next connection.
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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

        // Dropped so the views are looked up again after the next start.
        trackTitleView = null;
        progressSeekBar = null;

        // Collapses the spinner; a later expansion shows it again.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels any running metadata lookup so its callback does not run against a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried across a configuration change; onPause() clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the track info lookup and dialog state together with the refresh flags and status
        // text under the keys read back in onCreate().
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the
        // earlier value of trackInfoScrollY is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        /* must call superclass to restore the state of the view hierarchy */
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Publishes an empty playlist with this screen's id and settings as the manager's current
     * playlist, then asks the manager service to fill it from the four resource arrays and save it
     * to the JSON file. The spinner shown at the end is hidden by the EXPANDED broadcast or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Podcast37337_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.id = "Podcast37337/podcast_playlist_2";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = "com.zenririo.aluthsongslk.Podcast37337_Episode";

        Podcast37337_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast37337_track_files);
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast37337_track_titles);
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast37337_track_descriptions);
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast37337_track_types);

        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME",
                "Podcast37337_playlist.json");
        // With this flag the manager saves the expanded result itself, so the EXPANDED handler
        // does not call saveCurrentPlaylist().
        expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();
    }

    private void refreshAdapter() {
        // Returns without effect when no list view exists.
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as both listeners; later calls
        // only swap in the new playlist and the cache listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter2(this,
                            this,               /* click listener */
                            this,               /* context menu listener */
                            playlist,
                            audioCacheService,
                            R.layout.podcast_list_row_podcast37337));
        }
        else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheListener(audioCacheService);
                }
            }
        }

        // The saved scroll position is restored after every adapter update.
        restoreScroll();

        // Autoplay needs both the playlist and the service, so it is deferred to
        // onServiceConnected() until the service is bound.
        if (playlist == null || audioService == null)
            return;

        // A requested track plays only when the service is stopped, or paused on another playlist.
        // For example, with autoPlayTrackIndex 3 and the service paused on this same playlist,
        // nothing plays, but the index is still reset to -1 so the request is not retried.
        if (autoPlayTrackIndex >= 0) {
            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(autoPlayTrackIndex);
            }

            autoPlayTrackIndex = -1;
        }
        else if (!autoPlayPending) {
            return;
        }
        else {
            // Same rule as above, but it always starts from track 0.
            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(0);
            }
        }

        autoPlayPending = false;
    }

    /**
     Click listener for playlist
     */
    @Override
    public void onItemClick(int index) {
        // Negative indexes come from rows without a position and are ignored.
        if (index < 0)
            return;

        // CLEAR_TOP reuses an episode screen already in the task; the playlist goes through the
        // manager's static slot because it is not put into the intent.
        Intent intent = new Intent(this, Podcast37337_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast37337_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode screen is opened after the interstitial, through an ActivityLauncher.
        AdManager.showInterstitial(this,
                new ActivityLauncher(this, intent));
    }

    /**
     Context menu listener for recycler view adapter
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Each menu group id names the action that onContextItemSelected() runs: 11 download and
        // play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
        // 19 delete, 4 share, 6 track info. The item id carries the track index.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without the cache service only the share entry can be added, since every other entry
            // depends on cache state.
            if (audioCacheService != null) {
                boolean isCurrentTrack = true;

                // Remote, non-asset tracks that are not cached yet get the download and stream
                // entries; every other track gets play, delete and transport entries.
                if (item != null &&
                        item.isRemote() &&
                        !item.isAsset() &&
                        !audioCacheService.isCached(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                        // Download is offered only when the item is not already queued,
                        // downloading, downloaded or playing; "download and play" is also withheld
                        // while the item is streaming.
                        boolean canDownload = state != CacheItem.CacheState.QUEUED &&
                                state != CacheItem.CacheState.DOWNLOADING &&
                                state != CacheItem.CacheState.DOWNLOADED &&
                                state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only for an active download.
                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered only when the item is not already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
                    if (streamState != CacheItem.CacheState.STREAMING &&
                            streamState != CacheItem.CacheState.DOWNLOADING &&
                            streamState != CacheItem.CacheState.DOWNLOADED &&
                            streamState != CacheItem.CacheState.PLAYING) {
                        menu.add(14, index, 0,
                                R.string.audio_context_menu_stream);
                    }

                    /* check if user has selected the "Now playing" track */
                    if (audioService == null ||
                            !playlist.isSameAs(audioService.getPlaylist()) ||
                            !playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }

                    // For the current remote track the audio service's live state decides the
                    // entries; for any other row, rewind appears only when the cache holds a saved
                    // position above 0.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, index, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null &&
                                audioService.getPosition() > 0) {
                            menu.add(18, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // For local, asset or cached tracks the playlist's own playerState is used
                    // instead of asking the service.
                    if (audioService == null ||
                            !playlist.isSameAs(audioService.getPlaylist()) ||
                            !playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }

                    AudioService.PlayerState playerState = playlist.playerState;
                    // Play is offered everywhere except on the current track while it is playing.
                    if (!isCurrentTrack || playerState != AudioService.PlayerState.Playing) {
                        menu.add(15, index, 0,
                                R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if (playerState == AudioService.PlayerState.Playing ||
                                playerState == AudioService.PlayerState.Preparing) {
                            menu.add(16, index, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(17, index, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null &&
                                audioService.getPosition() > 0) {
                            menu.add(18, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for tracks with a cached file.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, index, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     Context menu listener for recycler view adapter
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track index; -1 is not one of these entries and goes to the
        // superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 15: {
                // Play from the menu starts the track through playTrack(), which also resumes from
                // any saved position.
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                // Pause and stop act only when the row is the service's current track; playerType
                // 2 and autoplay are set before each command.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // On the current track: seek to 0 and clear the saved progress. On any other track:
            // only clear its saved progress, which needs the cache service. The list is redrawn
            // only if something was reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean rewound = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        rewound = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem dlItem = playlist.getItem(index);
                    // Live streams cannot be downloaded; when the cache service is not bound, the
                    // request goes to it as a DOWNLOAD intent instead.
                    if (dlItem != null && dlItem.isRemote() &&
                            !dlItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(dlItem.uri, false);
                        }
                        else {
                            Intent downloadService =
                                    new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                            downloadService.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", dlItem.uri);
                            downloadService.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                            startService(downloadService);
                        }
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem dlItem = playlist.getItem(index);
                    if (dlItem != null && dlItem.isRemote() &&
                            !dlItem.type.isLiveStream()) {
                        // A fresh request code per download keeps this PendingIntent from
                        // replacing one created earlier for another track.
                        int autoplayRequestCode = RequestCodes.next();
                        PendingIntent autoplayIntent =
                                createPlayPendingIntent(this, playlist, index,
                                        dlItem.title, autoplayRequestCode);
                        // A null PendingIntent means nothing can start playback after the
                        // download, so the user is told the audio service could not start.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        dlItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadService =
                                        new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                downloadService.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", dlItem.uri);
                                downloadService.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                downloadService.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadService);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();

                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem dlItem = playlist.getItem(index);
                    if (dlItem != null) {
                        // Cancel needs the bound service; there is no intent fallback here.
                        audioCacheService.cancelDownload(dlItem.uri);
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem dlItem = playlist.getItem(index);
                    if (dlItem != null) {
                        // Delete falls back to a DELETE intent when the cache service is not
                        // bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(dlItem.uri);
                        }
                        else {
                            Intent deleteService =
                                    new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                            deleteService.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", dlItem.uri);
                            startService(deleteService);
                        }
                    }
                }
                break;
            }

            case 14: {
                // Stream takes the same path as play; playTrack() does not tell the two apart.
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }

            case 6: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // The item is stored here and read by onPrepareDialog() when DIALOG_GETTING_TRACK_INFO
                        // is shown.
                        pendingTrackItem = trackItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Groups 1 to 3 share one flow: when settings cannot be written yet, ask for that
            // first; onActivityResult() then continues to the storage permission step. Each group
            // does nothing while its menu flag is off.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestWriteStorage(1, index);
                    else
                        requestWriteSettings(1, index);
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestWriteStorage(2, index);
                    else
                        requestWriteSettings(2, index);
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestWriteStorage(3, index);
                    else
                        requestWriteSettings(3, index);
                }
                break;
            }

            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The message is built by describeItem(); an empty result would fall
                            // back to "listening to" plus the app name.
                            String description = describeItem(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, lastClickedIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }   /* end switch */

        return true;
    }

    /**
     * The service PendingIntent uses flags 0 and the caller's request code, so distinct codes give
     * distinct PendingIntents.
     */
    static PendingIntent createPlayPendingIntent(Context context,
                                                 Playlist playlist, int index,
                                                 String title, int requestCode) {
        Intent playIntent =
                createPlayIntent(context, playlist, index, title);

        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds a PLAY intent for the audio service that carries the track index, player type 2, the
     * playlist id (when a playlist is given), the manager's action prefix and the title if not
     * empty. It also carries a PendingIntent for loading the playlist from its JSON file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent playIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, context,
                AudioService.class);

        playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);

        if (playlist != null)
            playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID",
                    playlist.id);
        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast37337_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
        }

        // The nested load intent gets its own request code from RequestCodes.next().
        Intent loadPlaylistIntent =
                Podcast37337_PlaylistManager.createLoadIntent(context,
                        "Podcast37337_playlist.json");
        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context,
                        RequestCodes.next(), loadPlaylistIntent,
                        0));

        return playIntent;
    }

    /****** RINGTONE, ALARM AND NOTIFICATION SOUND ******/

    private void requestWriteStorage(final int permissionRequest, final int index) {
        // The request and track are stored before any dialog or permission prompt, because the
        // callbacks read them from the fields.
        pendingPermissionRequest = permissionRequest;
        pendingPermissionTrack = index;

        // Not granted: show the rationale dialog when the platform asks for one, otherwise request
        // directly; the request code is the menu group, which onRequestPermissionsResult()
        // switches on.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast37337.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        }
        else {
            // Already granted: apply the sound at once and clear the pending state. An unknown
            // request value does nothing.
            switch (permissionRequest) {
                case 1:
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The same listener serves both buttons; it tells them apart by the which argument. Back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 map to ringtone, notification and alarm; the sound is set only when
        // the first result is granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to the superclass.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    private void requestWriteSettings(final int permissionRequest, final int index) {
        // Stored first so onActivityResult() can resume the flow after the system settings screen
        // returns.
        pendingPermissionRequest = permissionRequest;
        pendingPermissionTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system "modify system settings" screen for this
                                // package; request code 50 is the one onActivityResult() checks.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });

    }

    private boolean canWriteSettings() {
        // Below API 23 the permission does not exist, so the answer is always true.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isPlayingThisPlaylist() {
        // False when either side is missing; otherwise true when the service's playlist is the
        // same as the displayed one.
        if (audioService == null || playlist == null) {
            return false;
        }

        return playlist.isSameAs(audioService.getPlaylist());
    }

    /******* PLAY/PAUSE/STOP AND TRACK SEEKING *******/

    private void playTrack(int index) {
        // Marks the track current, takes the item from the adapter, hands the whole playlist to
        // the service and sends a PLAY intent. If the service is not bound yet, the same intent is
        // used to bind. Nothing is sent when the adapter or the service is missing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);

            /* resume from the saved position if there is one */
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                // A saved progress of 0 is still sent, so the track starts from the beginning.
                if (progress >= 0) {
                    intent.putExtra("com.zenririo.aluthsongslk.extra.SEEK_TO", progress);
                }
            }

            startService(intent);
            // Forces a fresh lookup of the title view after the track changes.
            trackTitleView = null;

            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Applies the mode to the service and the playlist, stores its enum name under
        // "REPEAT_MODE" and shows the toast if text is given.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Named preferences file rather than getPreferences(), so the value is readable under that
        // fixed name.
        SharedPreferences prefs = getSharedPreferences("com.zenririo.aluthsongslk.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is assigned first, so the fallbacks below run only when that value is null.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void restoreScroll() {
        // Reads "listIndex" from the activity preferences written by saveState(); 0 when nothing
        // was saved, meaning the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int itemIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    /**
     Save scroll position, player state and current track.
     */
    private void saveState() {
        // Stores the first fully visible row, using 0 when none is fully visible, plus the
        // playlist's player state name and current index when there is a playlist.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit() writes synchronously, so the values are on disk before onPause()
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /****** OPTIONS MENU AND DIALOG HANDLING ********/

    /**
     Create the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, pins share as an always-visible action, and keeps the refresh
        // item only when needRefreshAction is set, running any spinner request that came earlier.
        boolean result;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item is kept in refreshItem so showRefreshAction() and hideRefreshAction() can
            // expand and collapse its action view.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(menuInflater, menu, true);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is visible only when the service is playing this playlist and it
        // has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean showGotoItem = false;

            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int playlistIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && playlistIndex != -1) {
                    showGotoItem = true;
                }
            }
            item.setVisible(showGotoItem);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     Handle selections from the options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result marks an item as handled here; unhandled items, including the two shuffle
        // entries, go to the superclass.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int playlistIndex = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && playlistIndex != -1) {
                        // Opens the episode screen at the playing index, publishing the playlist
                        // through the manager first as onItemClick() does.
                        Intent intent = new Intent(this, Podcast37337_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", playlistIndex);
                        Podcast37337_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }

                result = true;
                break;
            }

            case R.id.refresh: {
                // Scroll position is saved before the list is replaced by the expansion.
                saveState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.share: {
                Intent shareIntent = null;
                String description = "";

                // While the service has a track, the message is its now-playing text (unless it is
                // the "no track" placeholder) followed by the item's URI. Otherwise the playlist's
                // current item is described, and an empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to,
                                title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description = description + currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        description = describeItem(playlist.getCurrentItem());
                    }
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            AppUtils.getAppName(this, lastClickedIndex));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);

                if (shareIntent != null)
                    startActivity(shareIntent);

                result = true;
                break;
            }
        }

        if (result)
            return result;
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, date) uri" and wraps it in the "listening to" string, leaving
     * out missing parts. For example, a title "Ep 1" with no album, artist "Ann" and a year gives
     * "Ep 1 (Ann, <formatted date>) <uri>". Without a title only the URI is used; a null item
     * gives the wrapper around an empty string.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveDate = date != null && date.length() > 0;

                if (haveAlbum || haveArtist || haveDate) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;

                        if (haveArtist) {
                            title += ", " + artist;
                        }

                        if (haveDate) {
                            // The stored year is parsed by DateParser and shown as an abbreviated
                            // date.
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (haveArtist) {
                        title += artist;

                        if (haveDate) {
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (haveDate) {
                        title += DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }

                    title += ")";
                }

                // The title is non-empty on this path, so a space always separates it from the
                // URI.
                description = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else {
                // With no title, the description is the URI alone, or empty when the URI is empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    @Override
    public void onClick(View v) {
        // Dispatches the player control buttons by view id; a null view is ignored.
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play) {
            // Play hands the playlist to the service and starts its current index, or index 0 when
            // there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);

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
            // When the service owns this playlist it moves the track itself; otherwise the
            // playlist moves locally and the list is redrawn without any playback.
            if (isPlayingThisPlaylist()) {
                /* service controls the now playing playlist */
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                /* no now playing playlist - have activity do job */
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap cycles the repeat mode: OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // showing a toast for the new mode. A null mode on the playlist counts as OFF.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            String toastText;

            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, toastText);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, toastText);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    toastText = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, toastText);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        // -1 is ignored so a previously received colour is kept.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    /******* REFRESH ACTION - INDETERMINATE PROGRESS INDICATOR ********/

    private void showRefreshAction() {
        // Expands the refresh item's action view if the menu exists; otherwise records the request
        // so onCreateOptionsMenu() can expand it later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Collapses the action view if present, and always drops any deferred request.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /******* PLAYLIST SAVING/LOADING VIA PLAYLIST MANAGER SERVICE ********/

    private void loadPlaylist(long maxAge) {
        // Asks the manager service to load the JSON playlist file, passing maxAge in milliseconds;
        // the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent loadIntent = new Intent("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.action.LOAD",
                null, this, Podcast37337_PlaylistManager.class);
        loadIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME",
                "Podcast37337_playlist.json");
        loadIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    private void saveCurrentPlaylist() {
        // The playlist is published to the manager's static slot just before the SAVE intent,
        // which names only the file.
        Intent saveIntent = new Intent("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.action.SAVE",
                null, this, Podcast37337_PlaylistManager.class);
        saveIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME",
                "Podcast37337_playlist.json");

        Podcast37337_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view cannot be found, so it can still be saved and
        // restored later.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean cachedFileExists(String uri) {
        // True only when the cache service is bound, the URI is not empty and the file at the
        // cache's path for it exists on disk.
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getFilePath(uri)).exists();
    }

    /* keeps the audio service's playlist and current track in step with a newly loaded playlist */
    private void playlistChanged(Playlist newPlaylist) {
        // Keeps the audio service in step with a newly loaded playlist. When the service's
        // playlist holds different content but is the same playlist, the playing item is located
        // in the new list, first by item and then by URI, and becomes its current index. The
        // service's state is copied over and the new list is handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist nowPlayingPlaylist = audioService.getPlaylist();
            if (nowPlayingPlaylist != null) {
                Playlist.sync();
                if (!nowPlayingPlaylist.isEqualTo(playlist)) {
                    if (!nowPlayingPlaylist.isSameAs(newPlaylist)) {
                        // The service is playing a different playlist, so it is left untouched.
                        return;
                    }
                    int index = nowPlayingPlaylist.getCurrentIndex();
                    // The old index is reused only if it still points at the playing item.
                    // Example: the service reports index 2 but the playing item is now at 5 in the
                    // new list; indexOf() finds 5 and the new playlist's current index becomes 5.
                    if (index == -1 ||
                            !AudioItem.areSame(nowPlayingPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /******** RECEIVERS AND HANDLERS ********/

    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Copied from the activity at the start of doInBackground(), so the pass keeps one
         * reference even if the field changes meanwhile.
         */
        private AudioCacheService audioCacheService;

        /**
         * Same check as the activity's method, but against the task's own copy of the service.
         */
        private boolean cachedFileExists(String uri) {
            return audioCacheService != null && uri != null && uri.length() > 0 &&
                    new File(audioCacheService.getFilePath(uri)).exists();
        }

        public CacheUpdateTask() {
            super();
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean fileChanged) {
            // The list is redrawn only when the pass changed something and the task was not
            // cancelled.
            if (!isCancelled()) {
                if (fileChanged) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Walks every playlist item and aligns its cache entry with the files on disk and the
            // current playback; the result says whether the adapter must redraw.
            boolean fileChanged = false;
            audioCacheService = Podcast37337.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlaylistNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, items are compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem activeAudioItem = isPlaylistNowPlaying ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        boolean isCurrentTrack = audioItem.matches(activeAudioItem);

                        if (audioCacheService.hasEntry(uri)) {
                            CacheItem dbItem = audioCacheService.getItem(uri);
                            // A pinned entry whose file is gone, or with caching disabled, is
                            // unpinned. A DOWNLOADED unpinned entry is pinned when its file
                            // exists, or reset to NONE when it does not; either way the list
                            // changes.
                            if (dbItem.pinned) {
                                if (!(cacheEnabled && cachedFileExists(dbItem.uri))) {
                                    audioCacheService.setPinned(uri, false);
                                    fileChanged = true;
                                }
                            }
                            else if (dbItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && cachedFileExists(dbItem.uri)) {
                                    audioCacheService.setPinned(uri, true);
                                }
                                else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                fileChanged = true;
                            }

                            // The old state comes from the entry fetched at the start of this
                            // iteration.
                            CacheItem.CacheState oldState = dbItem.state;
                            // With auto-download on, queued remote non-live items are started.
                            if (autoDownload && oldState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                            }
                            else if ((oldState == CacheItem.CacheState.PLAYING ||
                                    oldState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlaylistNowPlaying || !isCurrentTrack)) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                fileChanged = true;
                            }
                        }

                        // The active track's status is set from the service's live state:
                        // STREAMING or PLAYING while it plays, PAUSED while paused.
                        if (isPlaylistNowPlaying && isCurrentTrack) {
                            /* the currently active track is STREAMING, PLAYING or PAUSED */
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                fileChanged = true;
                            }
                            else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                fileChanged = true;
                            }
                        }
                    }   /* end for */
                }
                else {
                    // Without the audio service, only the pinning and file checks run; playback
                    // states are left as they are.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String uri = audioItem.uri;
                        if (audioCacheService.hasEntry(uri)) {
                            CacheItem dbItem = audioCacheService.getItem(uri);
                            if (dbItem.pinned) {
                                if (!(cacheEnabled && cachedFileExists(dbItem.uri))) {
                                    audioCacheService.setPinned(uri, false);
                                    fileChanged = true;
                                }
                            }
                            else if (dbItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && cachedFileExists(dbItem.uri)) {
                                    audioCacheService.setPinned(uri, true);
                                }
                                else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                fileChanged = true;
                            }
                        }
                    }   /* end for */
                }
            }

            return fileChanged;
        }
    }   /* end CacheUpdateTask */

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone broadcasts are recognised but need no handling here.
            String action = intent.getAction();

            /* no action needed for either broadcast */
            if ("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's results: a load or expansion replaces the displayed playlist,
            // a failed load starts an expansion, and an expansion error hides the spinner.
            String action = intent.getAction();
            String statusName;
            PlaylistStatus status;

            if ("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service has no playlist or is already using this one, so it should
                // receive the new instance.
                boolean isCurrentPlaylistPlaying = false;
                if (audioService != null) {
                    Playlist nowPlayingPlaylist =
                            audioService.getPlaylist();
                    if (nowPlayingPlaylist == null ||
                            nowPlayingPlaylist.isSameAs(playlist)) {
                        isCurrentPlaylistPlaying = true;
                    }
                }

                // Every playlist delivered by the manager gets repeat OFF and the screen's shuffle
                // mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast37337_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    playlistChanged(playlist);

                    /* makes the playlist available to the
                       adapter for the recycler view
                     */
                    refreshAdapter();

                    // The loaded playlist is written back to its file under the manager.
                    saveCurrentPlaylist();

                    if (isCurrentPlaylistPlaying) {
                        /* refresh the audio service's copy of the playlist */
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without saving, since the expansion was asked to
                // save itself, and the spinner is hidden afterwards.
                boolean isCurrentPlaylistPlaying = false;
                if (audioService != null) {
                    Playlist nowPlayingPlaylist =
                            audioService.getPlaylist();
                    if (nowPlayingPlaylist == null ||
                            nowPlayingPlaylist.isSameAs(playlist)) {
                        isCurrentPlaylistPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast37337_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    playlistChanged(playlist);

                    /* makes the playlist available to the
                       adapter for the recycler view
                     */
                    refreshAdapter();

                    if (isCurrentPlaylistPlaying) {
                        /* refresh the audio service's copy of the playlist */
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            }
            else if ("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.zenririo.aluthsongslk.Podcast37337.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusName = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf() throws for
                    // any other string. Only ERROR_EXPANDING needs handling, to hide the spinner.
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }   /* end switch */
                }
            }

        }   /* end onReceive */
    }   /* end class PlaylistManagerReceiver */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Routes cache broadcasts: status changes redraw the list, deletions of tracks in this
            // playlist show a toast, and a load of this screen's cache files starts a
            // reconciliation pass.
            String action = intent.getAction();

            if ("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String uri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            }
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        // A toast is shown only when the deleted URI belongs to the displayed
                        // playlist.
                        int deletedIndex = playlist.indexOfUri(uri);
                        if (deletedIndex != -1) {
                            Toast.makeText(Podcast37337.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED".equals(action)) {
                /* the cache has been loaded
                 */
                String filename = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FILENAME");
                // Only the shared cache file and this screen's own file start a new reconciliation
                // pass.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast37337_cache.dat"))) {

                    cacheUpdateTask = new CacheUpdateTask();
                    if (cacheUpdateTask != null)
                        cacheUpdateTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");

                // Empty or missing error messages are not shown.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast37337.this, errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }

        }   /* end onReceive */
    }   /* end class AudioCacheServiceReceiver */

    /**
     Receiver for receiving updates from audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every audio broadcast is ignored unless the service is playing this playlist.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time text only while the seek bar is
                // attached.
                if (progressSeekBar != null) {
                    int position =
                            intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            }
            else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                // A playback error replaces the title text and is saved as statusText.
                String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    Podcast37337.this.setTrackTitle(errorMessage);
                }
            }
        }   /* end onReceive */
    }   /* end class AudioServiceReceiver */

    /**
     Connection to the audio service
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder and reconciles playlists: a matching non-empty service
        // playlist replaces the displayed one so both share one instance, and an empty or missing
        // one receives ours. A non-empty playlist that does not match is left alone. Then cache
        // states are refreshed and any pending autoplay runs.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist nowPlayingPlaylist = audioService.getPlaylist();
                if (nowPlayingPlaylist != null &&
                        nowPlayingPlaylist.size() != 0) {
                    if (playlist.isSameAs(nowPlayingPlaylist)) {
                        playlist = nowPlayingPlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        PlaylistAdapter2 adapter =
                                (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(nowPlayingPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                cacheUpdateTask = new CacheUpdateTask();
                if (cacheUpdateTask != null)
                    cacheUpdateTask.execute();

                // Unlike refreshAdapter(), this path plays the requested track whatever the
                // service is doing.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so "go to current track" reflects the connected service.
            supportInvalidateOptionsMenu();
        } /* end onServiceConnected */

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy().
            audioServiceBound = false;
        }
    };

    /**
     Connection to the audio cache service
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Loads the shared cache file and merges this screen's file, points the adapter at the
            // service and starts a reconciliation pass.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast37337_cache.dat");

            if (audioService != null) {
                if (playlist != null) {
                    Playlist nowPlayingPlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(nowPlayingPlaylist)) {
                        audioService.setAutoPlay(true);
                    }
                }
            }

            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener(audioCacheService);
            }

            /* refresh the cache states of the playlist items */
            cacheUpdateTask = new CacheUpdateTask();
            if (cacheUpdateTask != null)
                cacheUpdateTask.execute();

        } /* end onServiceConnected */

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The adapter stops listening to a service that is gone.
            cacheDialogItem = null;

            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener(null);
            }
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs only while the service and seek bar are present; it posts itself again every
            // 1000 ms while playback continues, and stops rescheduling once the service is not
            // playing.
            if (audioService == null) {
                return;
            }
            if (progressSeekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            // A position of -1 is passed to the seek bar as is, while the time text shows "0:00".
            if (position == -1) {
                progressSeekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }
            else {
                progressSeekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(position));
                }
            }

            if (audioService.isPlaying()) {
                progressSeekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private boolean isDifferentFromLastBad(String uriString) {
        // A null URI counts as not different, so the stream lookup is skipped.
        boolean result = uriString != null && !uriString.equals(lastBadHtml);

        return result;
    }

    /**
     Dialog creation with one time initialization
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Builds each managed dialog once; DIALOG_TRACK_INFO keeps its inflated view in
        // trackInfoView for onPrepareDialog(), and both OK and cancel clear showingTrackInfo so
        // the dialog is not restored after recreation.
        Dialog dialog = null;

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface,
                                                        int which) {
                                        showingTrackInfo = false;
                                    }
                                } )
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                } );
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and discards the dialog; when no
                // task exists, the dialog is left as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    /**
     Dialog creation for subsequent initialization
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // For the info dialog, fills each section from the trackInfo* fields and hides headings,
        // lines and text of empty ones; for the progress dialog, starts the lookup for
        // pendingTrackItem.
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section follows the same rule: a non-empty value shows heading, line and
                // text; an empty or null value hides all three.
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout, through post(), since
                        // scrolling before the text is measured would have no effect.
                        final ScrollView scroll =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Live streams query stream status, unless the URI matches lastBadHtml, in which case
            // an empty result is used at once. Other tracks read file metadata, from an asset file
            // descriptor or over HTTP.
            if (pendingTrackItem != null) {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(trackItem.uri)) {
                        pendingTrackItem = trackItem;

                        StreamInfoTask.LoadListener callback = new StreamInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(DownloadResult result) {
                                onTrackInfoReady(trackItem, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // onLoaded follows with DownloadResult.empty(), which closes the dialog.
                            }
                        };
                        StreamInfoTask streamInfoTask =
                                new StreamInfoTask(callback);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(trackItem.uri);
                    }
                    else {
                        onTrackInfoReady(trackItem, DownloadResult.empty());
                    }
                }
                else {
                    pendingTrackItem = trackItem;

                    // On success the dialog is swapped directly: title and description come from
                    // the item, artist, album and year from the info or "" when the info is null,
                    // and the shoutcast section is left empty.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = trackItem.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Asset paths are joined with the playlist folder: folder "audio" and URI
                    // "ep1.mp3" open "audio/ep1.mp3"; an empty folder uses the URI alone.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask =
                                new AssetInfoTask(callback);
                        metadataTask = assetInfoTask;

                        AssetManager assetManager = getAssets();
                        AssetFileDescriptor fileDescriptor = null;
                        try {
                            String audioFileName = trackItem.uri;
                            String folder = playlist.folder;
                            String resourceName = audioFileName;
                            if (folder != null && !"".equals(folder)) {
                                resourceName = folder + "/" + audioFileName;
                            }
                            fileDescriptor = assetManager.openFd(resourceName);
                            assetInfoTask.execute(fileDescriptor);
                        } catch (IOException exception) {
                            exception.printStackTrace();

                            metadataTask = null;
                            pendingTrackItem = null;

                            /* post to main handler queue because need
                               to wait for the dialog to show first
                             */
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        onTrackInfoReady(trackItem, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other tracks are read over HTTP from their URI.
                        HttpMetadataTask httpMetadataTask =
                                new HttpMetadataTask(callback);
                        metadataTask = httpMetadataTask;
                        httpMetadataTask.execute(trackItem.uri);
                    }
                }
            }
            else {
                /* post to main handler queue because need
                   to wait for the dialog to show first
                 */
                if (mainHandler != null) {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed once it has appeared.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    private void onTrackInfoReady(final AudioItem item, final DownloadResult result) {
        // Clears the lookup state at once, then swaps the progress dialog for the info dialog in a
        // posted runnable.
        metadataTask = null;
        pendingTrackItem = null;

        /* post to main handler queue because need
           to wait for progress dialog to dismiss first
         */
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Identity comparison: only the DownloadResult.empty() instance is treated as no
                    // result.
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // A non-empty song title from the stream is added below the item title
                        // after a blank line.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine +
                                    result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The status block has five lines: online when status is non-zero, offline
                        // otherwise, then current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                getString(result.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newLine +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate,
                                                result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream status lookups give no artist, album or year, so those sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /******* EVENT PROCESSING ********/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen: if writing is now allowed the flow
        // continues to the storage permission step, otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                        pendingPermissionTrack != -1) {
                    requestWriteStorage(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // Treats the device as having telephony unless the manager reports PHONE_TYPE_NONE; a null
        // manager also counts as telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    private void setRingtone(int index, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and telephony for the ringtone type; then passes the item, its folder and the type to
        // SetRingtoneService. Each failed check shows a toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() &&
                            (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        // True only in the MEDIA_MOUNTED state; read-only and other states count as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}  /* end class Podcast37337 */
