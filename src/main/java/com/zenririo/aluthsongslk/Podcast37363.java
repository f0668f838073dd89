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

 //========================================================================
public class Podcast37363 extends AndromoActivity implements
        android.view.View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.AdCallback {

    // == CONSTANTS ===========================================================

    // menu item groups
    private static final int ctxMenuSetRingtone = 1;
    /**
     * Each ctxMenu constant is used as a context-menu group id, while the item id of the same
     * entry carries the playlist index; onContextItemSelected switches on the group. The ringtone,
     * notification and alarm values also serve as runtime permission request codes and as
     * pendingRequestCode, so they must stay distinct from each other and from RC_WRITE_SETTINGS.
     */
    private static final int ctxMenuSetNotification = 2;
    private static final int ctxMenuSetAlarm = 3;
    private static final int ctxMenuShare = 4;
    private static final int ctxMenuTrackInfo = 6;
    private static final int ctxMenuDownloadAndPlay = 11;
    private static final int ctxMenuDownloadOnly = 12;
    private static final int ctxMenuCancelDownload = 13;
    private static final int ctxMenuStartStreaming = 14;
    private static final int ctxMenuPlay = 15;
    private static final int ctxMenuPause = 16;
    private static final int ctxMenuStop = 17;
    private static final int ctxMenuRewind = 18;
    private static final int ctxMenuDeleteDownload = 19;

    // dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for showDialog and removeDialog, switched on by onCreateDialog and onPrepareDialog.
     * PROGRESS_DIALOG is shown first while metadata loads and is then replaced by
     * TRACK_INFO_DIALOG.
     */
    private static final int PROGRESS_DIALOG = 3;

    // activity request codes
    private static final int RC_WRITE_SETTINGS = 50;

    // == MEMBER VARIABLES ====================================================

    /* run-time state: */

    int shareTargetId = -1;

    /**
     * The playlist shown in the list. The playlist receiver replaces it whole, and audioConnection
     * swaps in the service's own instance when both hold the same list, so code must re-read the
     * field rather than keep a copy. CacheRefreshTask reads it from a background thread.
     */
    private Playlist playlist;

    private AudioCacheListener cacheSource;

    /**
     * Last text passed to setStatusText. It is kept in the saved state bundle so onCreate can put
     * it back in the track title view after recreation.
     */
    private String statusText;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /** cache sync state */
    private CacheRefreshTask cacheRefreshTask;

    /** service objects */
    private AudioService audioService;

    /**
     * Set by cacheConnection and cleared in onStop, and handed to the adapter as its cache
     * listener. While it is null the context menu shows no cache entries, and download or delete
     * selections fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;

    /** broadcast receiver objects */

    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Every receiver in this class is registered through this local broadcast manager, so only
     * broadcasts sent within the app process through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /** track info */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState while
     * the dialog shows, restored in onCreate, applied by onPrepareDialog and reset to 0 whenever
     * new track info is loaded.
     */
    int trackInfoScrollY;

    /**
     * Text for the info dialog's sections. A null or empty value hides that section's heading,
     * divider and text view in onPrepareDialog.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear;

    String trackInfoShoutcast, trackInfoDescription;

    /**
     * Track whose info is being fetched. It is set before showDialog(PROGRESS_DIALOG), read by
     * onPrepareDialog to start the task, and cleared when the info arrives or the fetch is
     * cancelled. While it is non-null it is parcelled into the saved state.
     */
    AudioItem pendingTrackItem;

    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask trackInfoTask;

    /**
     * Compared by isNewHtml with a stream uri; a live stream whose uri equals it gets no new
     * StreamInfoTask. It is declared volatile so a write from any thread is visible to the others,
     * and it is carried through the saved state bundle.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable says the track arrays need expanding by
     * Podcast37363_PlaylistManager. It decides between going through that service for loading,
     * expanding and saving, and building the list in place. Its value survives recreation.
     */
    private boolean playlistExpandable;

    /**
     * resumePlayback asks for track 0 to start once both the playlist and the audio service exist;
     * onCreate clears it on every creation. configChanging is set in
     * onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean resumePlayback, configChanging;

    /**
     * The refresh action, held only while needRefreshAction is true and the options menu exists.
     * When it is null, startRefreshAnimation defers through startProgressWhenReady instead of
     * animating.
     */
    private MenuItem refreshMenuItem;

    /**
     * startProgressWhenReady records a refresh animation requested before the menu existed.
     * needRefreshAction keeps the refresh item in the menu. Both survive recreation through the
     * bundle.
     */
    private boolean startProgressWhenReady, needRefreshAction;

    /**
     * True while the track info dialog is open; its OK button and cancel listener clear it. When
     * it is restored as true, onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The ringtone-type request and the track index, held across the permission and write-settings
     * dialogs; -1 means nothing is pending. The dialogs' cancel paths, the permission result and a
     * denied settings result all reset both.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;

    private int toolbarColor;

    private int primaryTextColor = -536870913;

    private int secondaryTextColor = -536870913;

    /**
     * Visibility the blinker applies on its next run; it flips right after being applied.
     */
    private boolean blinkVisible = false;

    /**
     * Display rotation read at the end of onCreate; it stays -1 when no default display is
     * returned.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. refreshAdapter or
     * audioConnection consumes it once, whichever first finds both the playlist and the audio
     * service, and then sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Gates for the ringtone, notification and alarm actions in onContextItemSelected. While a
     * gate is false, that selection is accepted but does nothing.
     */
    private boolean canSetRingtone = false;

    private boolean canSetNotification = false;

    private boolean canSetAlarm = false;

    /**
     * Controls both whether the Share entry is added to the context menu and whether its selection
     * is acted on.
     */
    private boolean canShareTrack = true;

    /**
     * When true the toolbar share item is forced into an always-shown action with its icon; when
     * false it is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Created together with the activity, so runnables posted through it run on the thread that
     * constructed the activity. onTrackInfoLoaded and onPrepareDialog post dialog changes through
     * it instead of running them inline.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so all instances share it. When false the context menu leaves out the two download
     * entries but still offers cancel and streaming.
     */
    private static boolean showDownloadOptions = true;

    // == ANDROMO FRAMEWORK METHODS ========================================

    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37363_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Lowercases the activity type and appends a suffix, giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int colorA, int colorB) {
        // A swatch value of -1 leaves the previous toolbar color in place.
        if (colorA != -1) {
            toolbarColor = colorA;
        }
    }

    /**
     * Empty body, and the base class version is not called.
     */
    @Override
    protected void onUserLeaveHint() {}

    // == HOOKS ===============================================================

    @Override
    protected void setContentView() {
        // onCreate looks up the recycler and contentAdLayout views in this layout, so audio_main
        // has to contain both ids.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37363_activity_title);

        // RecyclerView setup
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // needed if item size is fixed
        recyclerView.setHasFixedSize(true);

        // layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the bundle holds a track whose info was still being fetched; it then
        // also forces a playlist load with a max age of 0 below.
        boolean canResumeTrackInfoTask = false;
        // Restores the values onSaveInstanceState wrote, so each key here must match the key
        // written there. Missing keys yield false, null or the given default. A first launch has
        // no bundle and skips this block.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                canResumeTrackInfoTask = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");

            statusText = savedInstanceState.getString("StatusText");
            // Only a non-null status text is pushed back into the title view; setStatusText also
            // stores it again in statusText.
            if (statusText != null) {
                setStatusText(statusText);
            }
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePlayback = false;
        // When the playlist manager is idle, the playlist is either requested from it or built
        // right here. When the manager is already loading or expanding, its broadcast will deliver
        // the playlist, so no new request is sent.
        if (! Podcast37363_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast37363_track_types,
                    R.array.Podcast37363_track_files);

            // Expandable lists go through the manager. maxAge is one day, 86400000 ms (24 × 60 ×
            // 60 × 1000), the same value as the DAY_IN_MILLIS used in onRestart. It drops to 0
            // when the info dialog is open or a fetch is pending.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (showingTrackInfo || canResumeTrackInfoTask)
                        ? 0 : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the same id, origin, modes and episode class that expandPlaylist uses, and shown
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast37363/podcast_playlist_30";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Podcast37363_track_files,
                        R.array.Podcast37363_track_titles,
                        R.array.Podcast37363_track_descriptions,
                        R.array.Podcast37363_track_types);
                withTracks.origin = Playlist.PlaylistOrigin.MANUAL;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.episodeClassName = "com.zenririo.aluthsongslk.Podcast37363_Episode";
                playlist = withTracks.build();
                // cacheService and audioService are still null on this pass because binding starts
                // in onStart. The adapter therefore gets no cache listener yet, and auto-play
                // waits for audioConnection.
                refreshAdapter();
            }
        }
        else {
            // Without a bundle the expandable flag is computed again; with one, the restored flag
            // is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast37363_track_types,
                        R.array.Podcast37363_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the refresh spinner for an expansion already under way. Since no menu exists
            // yet, this only sets startProgressWhenReady.
            if (Podcast37363_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Register the control stream so that volume keys are always handled
        // correctly.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same load later.
        AdManager.loadBanner(this, adLayout);

        WindowManager windowManager =
                (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start, so a change made in PodcastPreferences applies after
        // returning here.
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        // The starting flag blocks a second bind while an earlier one has not connected yet.
        // audioConnection sets audioServiceBound, and onStop clears both flags. PLAYER_TYPE 2
        // matches the value this class writes to audioService.playerType everywhere else.
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent intent = new Intent(
                    "com.zenririo.aluthsongslk.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection,
                    BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so under the standard Service rules it
        // keeps running after onStop unbinds it. BIND_IMPORTANT raises the importance of the bound
        // service.
        if (!cacheServiceBound && !cacheServiceStarting) {
            cacheServiceStarting = true;

            Intent intent = new Intent(
                    "com.zenririo.aluthsongslk.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null) {
            // Already bound from an earlier start: reload the same two files cacheConnection loads
            // on its first connect, so the shared cache and this podcast's cache are merged again.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast37363_cache.dat");
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // and nulls all four, so every start registers exactly one of each.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(
                    "com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction(
                    "com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction(
                    "com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction(
                    "com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED");
            cacheFilter.addAction(
                    "com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED");
            cacheFilter.addAction(
                    "com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction(
                    "com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // These reach AudioServiceReceiver, which ignores them unless the service is playing this
        // activity's playlist.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            audioFilter.addAction(
                    "com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction(
                    "com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            audioFilter.addAction(
                    "com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            audioFilter.addAction(
                    "com.zenririo.aluthsongslk.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction(
                    "com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        ringtoneFilter);
            }
        }

        // Results from the playlist manager. This is how the load and expand requests sent from
        // onCreate, onRestart and the refresh action come back.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.zenririo.aluthsongslk.Podcast37363.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.zenririo.aluthsongslk.Podcast37363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.zenririo.aluthsongslk.Podcast37363.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.zenririo.aluthsongslk.Podcast37363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.zenririo.aluthsongslk.Podcast37363.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        playlistFilter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Non-expandable playlists were built in onCreate and need nothing here. For expandable
        // ones the manager status picks the step: EXPANDED expands again from resources, SAVED
        // reloads the saved file with a one-day max age, and any other status leaves the playlist
        // as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                    Podcast37363_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1 * DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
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

        // Stores the list scroll position and the playback state in preferences each time the
        // activity leaves the foreground.
        savePlaybackState();

        // Reset here; onRetainCustomNonConfigurationInstance sets it to true when a configuration
        // change retains state.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the playlist while the services are still bound. It skips the save when the
        // manager is already saving or expanding, so a request in flight is not overlapped.
        if (playlistExpandable &&
            ! Podcast37363_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The refresh task reads the service fields from a background thread. Cancelling it stops
        // its loop between tracks and suppresses the redraw in onPostExecute.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        // The adapter's cache listener is dropped before cacheService is nulled below, so the
        // adapter keeps no reference to the unbound service.
        PlaylistAdapter2 adapter =
                (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListener((AudioCacheListener) null);
        }

        // The save is requested while cacheService still refers to the bound instance; the field
        // is set to null only after unbinding.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarting = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the title view reference makes setStatusText look the view up again on its next
        // use.
        trackTitleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a metadata fetch that is still running and forgets the pending track and the
        // service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The pending track is parcelled only while a fetch is in progress, which is how onCreate
        // tells whether one needs resuming.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the dialog is shown. Otherwise the key is not
        // written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks Podcast37363_PlaylistManager to rebuild the playlist from the four resource arrays and
     * save the result to Podcast37363_playlist.json. A playlist built from an expander with only
     * the id, origin, modes and episode class set is published through setCurrentPlaylist first.
     * The finished list comes back in the PLAYLIST_EXPANDED broadcast, which also stops the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37363.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast37363_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast37363/podcast_playlist_30";
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.zenririo.aluthsongslk.Podcast37363_Episode";
        Podcast37363_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast37363_track_files);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast37363_track_titles);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast37363_track_descriptions);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast37363_track_types);

        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME",
                "Podcast37363_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list and then, once both the playlist and the audio
     * service exist, handles any pending auto-play or resume. The first call creates
     * PlaylistAdapter2 with this activity as its click, context menu and ad listener. Later calls
     * swap the playlist, and the cache listener when one is bound, into the existing adapter. The
     * saved list position is applied again every time.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            // Initialize the adapter and set it to RecyclerView
            PlaylistAdapter2 adapter = new PlaylistAdapter2(
                    this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast37363);

            recyclerView.setAdapter(adapter);

        }
        else {
            PlaylistAdapter2 adapter =
                    (PlaylistAdapter2) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheListener(cacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto-play starts the requested track when the service is stopped, or paused on
            // another playlist: by precedence the test reads isStopped() || (isPaused() &&
            // !playingPlaylist). For example, when the service is paused on this same playlist
            // nothing starts, but autoPlayTrack is still reset to -1 so the request is not
            // repeated.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        ||
                            (audioService.isPaused())
                                && ! playingPlaylist)
                                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (resumePlayback) {

                // Same test as above, but a resume always starts from track 0.
                boolean playingPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        ||
                            (audioService.isPaused())
                                    && ! playingPlaylist)
                                    {
                    playTrack(0);
                }
            }
            else {

                // Nothing is pending, so resumePlayback is left as it is.
                return;
            }

            // Clears the resume request after either pending case is handled, whether or not
            // playback started.
            resumePlayback = false;
        }
    }

    // == PLAYBACK METHODS ======== ===========================================

    @Override
    public final void onItemClick(int itemIndex) {

        // Negative indexes are ignored.
        if (itemIndex < 0) {
            return;
        }

        // Launch the show activity to begin playback.
        Intent intent = new Intent(this, Podcast37363_Episode.class);
        // CLEAR_TOP closes any activities above an existing Podcast37363_Episode in the task
        // instead of stacking a new one. The playlist is published through the manager before the
        // launch, and the launch goes through AdManager.showInterstitial with an ActivityLauncher
        // that holds the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", itemIndex);
        Podcast37363_PlaylistManager.setCurrentPlaylist(playlist);

        final ActivityLauncher launcher = new ActivityLauncher(this, intent);
        AdManager.showInterstitial(this, launcher);
    }

    /**
     * Starts one row through an explicit start of the audio service. The playlist cursor moves
     * first, so the index is recorded even when the adapter has no item or the service is not
     * bound; in those cases nothing else happens. The service receives the playlist, auto-play and
     * the track index. If the cache service holds a saved position of 0 or more for the item's
     * uri, SEEK_TO carries it so playback resumes there.
     */
    private void playTrack(int itemIndex) {
        if (playlist !=  null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter2 adapter =
                (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item =
                adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (item !=  null && audioService !=  null) {

            // Set the play list and start playing.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX",
                    itemIndex);

            if (cacheService != null) {
                int seekPosition = cacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.zenririo.aluthsongslk.extra.SEEK_TO",
                            seekPosition);
                }
            }

            startService(intent);
            // Forgets the title view so the next setStatusText looks it up again.
            trackTitleView = null;

            // Binds with the same intent when no binding is recorded yet.
            if (! audioServiceBound) {
                audioServiceStarting = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * One Toast reused by setRepeatMode; each change sets new text on it and shows it again.
     */
    private Toast toast = null;

    /**
     * Applies the repeat mode to the service and the playlist when present, and stores its enum
     * name under REPEAT_MODE in the SoundBoardActivity preferences file with a synchronous commit.
     * A null or empty message shows no toast, which is how the options menu items call it; the
     * repeat indicator button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,
                                     String toastMessage) {
        if (audioService !=  null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences(
                "com.zenririo.aluthsongslk.SoundBoardActivity",
                android.content.Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }


        // Notify the user.
        if (toastMessage != null && toastMessage.length() > 0) {

            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Yields SEQUENTIAL, the mode that onCreate, expandPlaylist and the playlist receiver assign
     * to each new playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null){
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Fixed at OFF; the playlist receiver copies it onto each newly loaded or expanded playlist.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // == SAVED PLAYBACK STATE ================================================

    private void restoreListPosition() {
        // Reads the row that savePlaybackState stored under listIndex, defaulting to 0, and
        // scrolls so that row is shown.
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        if (sharedPref != null) {
            int listIndex = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Writes the list position to this activity's private preferences, along with the player state
     * name and current index when a playlist exists. If no row is fully visible,
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION and 0 is stored instead. Nothing
     * is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // == OPTIONS MENU ========================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is forced into the toolbar as an always-shown action with the share icon.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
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


        // The refresh item is kept only while needRefreshAction is set. Holding its reference lets
        // startRefreshAnimation act at once, and a request that arrived earlier while the menu was
        // missing is carried out now.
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



        // Finishes through the base class's three-argument onCreateOptionsMenu with the inflater,
        // the menu and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is shown only while the service plays this same playlist and the
        // playlist has a current index. The check runs each time the menu is prepared, which the
        // supportInvalidateOptionsMenu calls in the connection and playlist handlers trigger.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;

            // both are required to show the "goto current track" option
            if ((playlist != null) && (audioService != null)) {

                boolean playingIt =
                        playlist.isSameAs(
                                audioService.getPlaylist());
                int index = playlist.getCurrentIndex();

                visible = playingIt && (index != -1);

            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the episode screen on the current track the same way a row tap does, but
            // without the interstitial. Each failing condition shows no_current_track and still
            // counts as handled.
            case R.id.goto_current_track:

                // both are required to show the "goto current track" option
                if ((playlist != null) && (audioService != null)) {
                    if (playlist.isSameAs(
                            audioService.getPlaylist())) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            Intent intent = new Intent(this,
                                    Podcast37363_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", index);
                            Podcast37363_PlaylistManager.setCurrentPlaylist(
                                    playlist);
                            startActivity(intent);
                            handled = true;
                        }
                        else {
                            Toast.makeText(this, R.string.no_current_track,
                                    Toast.LENGTH_LONG).show();
                            handled = true;
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));

                handled = true;
                break;
            // Saves the list position, then asks the manager to rebuild the playlist. The refresh
            // animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }

                handled = true;
                break;
            // Both shuffle items leave handled false, so the item is passed on to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            // Each repeat item applies its mode only when a playlist exists; with no playlist the
            // item goes to the base class.
            case R.id.repeat_mode_off:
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
            case R.id.share: {

                // The share text is built in up to three steps: the service's now-playing text
                // when the service has a track, otherwise the playlist's current item, and finally
                // a listening_to message about the app name.
                String nowPlayingText = "";
                if ((audioService !=  null) &&
                        audioService.hasTrack()) {
                    // We're currently playing something, so get the
                    // now-playing text first.
                    String st = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title. For example,
                    // now-playing text X with current uri u becomes listening_to(X), a space, then
                    // u; with only the uri available, the text is just u.
                    if (st != null && st.length() > 0 &&
                            ! st.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, st);
                    }

                    // Append the address of the current item.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(currentItem);
                    }
                }

                if (nowPlayingText.length() == 0) {
                    // If we get here it means we don't know what's playing, so
                    // just send a "listening to ..." message about the default
                    // activity title.
                    final String title =
                            AppUtils.getAppName(this, shareTargetId);
                    nowPlayingText = getString(R.string.listening_to, title);
                }

                // Launch the share activity.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        // Unhandled items, including the shuffle entries, go to the base class.
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    // == CONTEXT MENU ========================================================

    private boolean isPlayingPlaylist() {
        // True when the service's playlist is the same list as the activity's by
        // Playlist.isSameAs. The audio receiver and the previous and next buttons route commands
        // to the service only in that case.
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(
                        audioService.getPlaylist());
    }

    /**
     * Builds the per-track menu. Only valid indexes get entries. Without a bound cache service,
     * only the header, the track info entry and the share entry can appear.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {

        // only items in playlist goes here
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ctxMenuTrackInfo, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // With a cache service bound, the entries split on whether the item is a remote,
            // non-asset track not yet in the cache. Such tracks get download, cancel, stream,
            // pause, stop and rewind entries; every other item gets play, pause, stop, rewind and
            // delete entries.
            if (cacheService != null) {

                if (// can download and play this item
                        (item != null) &&
                                item.isRemote() &&
                                !item.isAsset() &&
                                !cacheService.isCached(
                                        item.uri)) {

                    // show options for downloading only if that will do anything
                    if (showDownloadOptions) {
                        // Download is offered only from states where no download or playback is
                        // under way, meaning not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
                        // Download-and-play is also withheld while the item is streaming, which
                        // leaves only the plain download entry.
                        boolean canDownload = false;
                        if (cacheService != null) {
                            CacheItem.CacheState cacheState = cacheService.getStatus(item.uri);
                            canDownload =
                                    cacheState != CacheItem.CacheState.QUEUED &&
                                            cacheState != CacheItem.CacheState.DOWNLOADING &&
                                            cacheState != CacheItem.CacheState.DOWNLOADED &&
                                            cacheState != CacheItem.CacheState.PLAYING;
                        }

                        if (canDownload) {
                            // offer to download and play unless it is already
                            // being streamed
                            if (cacheService.getStatus(item.uri) !=
                                    CacheItem.CacheState.STREAMING) {

                                menu.add(ctxMenuDownloadAndPlay,
                                        itemIndex, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(ctxMenuDownloadOnly,
                                    itemIndex, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // is this track in the middle of being downloaded already?
                    boolean isDownloading =
                            (cacheService != null) &&
                                    (cacheService.getStatus(
                                            item.uri)) ==
                                            CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(ctxMenuCancelDownload, itemIndex, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // can this item be streamed?
                    boolean canStream = false;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing, so a QUEUED item can still be streamed.
                    if (cacheService != null) {
                        CacheItem.CacheState cacheState = cacheService.getStatus(item.uri);
                        canStream =
                                cacheState != CacheItem.CacheState.STREAMING &&
                                        cacheState != CacheItem.CacheState.DOWNLOADING &&
                                        cacheState != CacheItem.CacheState.DOWNLOADED &&
                                        cacheState != CacheItem.CacheState.PLAYING;
                    }

                    if (canStream) {
                        // this item isn't cached, offer option to stream
                        menu.add(ctxMenuStartStreaming, itemIndex, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // The row counts as the service's current track only when the service holds
                    // this same playlist and the row is its current index. Pause, stop and rewind
                    // on the service apply only in that case.
                    boolean itemIsPlaylistItem =

                            (audioService != null &&
                                    playlist.isSameAs(audioService.getPlaylist())) &&
                                    playlist.isCurrentIndex(itemIndex);

                    if (itemIsPlaylistItem &&
                            audioService.isPlaying()) {
                        // in playing player state
                        menu.add(ctxMenuPause, itemIndex, 0,
                                R.string.audio_context_menu_pause);
                    }

                    // can stop the track while it is playing or paused
                    if (itemIsPlaylistItem &&
                            (
                                    audioService.isPlaying()
                                            ||
                                            audioService.isPaused())
                                    ) {
                        menu.add(ctxMenuStop, itemIndex, 0,
                                R.string.audio_context_menu_stop);

                        if (audioService != null) {
                            // can rewind if the position is past the start
                            if (audioService.getPosition() > 0) {
                                menu.add(ctxMenuRewind, itemIndex, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else if (cacheService.getProgress(
                            item.uri) > 0) {
                        // if item isn't currently being played, then we can rewind if it has a saved position
                        menu.add(ctxMenuRewind, itemIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // current player state (play only when not playing,
                    // pause only when playing or preparing to play,
                    // stop when not stopped)
                    boolean itemIsPlaylistItem =
                            (audioService != null &&
                                    playlist.isSameAs(audioService.getPlaylist())) &&
                                    playlist.isCurrentIndex(itemIndex);

                    // The state here comes from the playlist's playerState, which
                    // syncAudioServicePlaylist copies from the service. Play is offered unless
                    // this row is current and Playing; pause while Playing or Preparing; stop
                    // whenever the state is not Stopped.
                    AudioService.PlayerState state = playlist.playerState;
                    if (! itemIsPlaylistItem || (state != AudioService.PlayerState.Playing)) {
                        menu.add(ctxMenuPlay, itemIndex, 0,
                                R.string.audio_context_menu_play);
                    }

                    if (itemIsPlaylistItem) {
                        if (state == AudioService.PlayerState.Playing ||
                                state == AudioService.PlayerState.Preparing) {
                            menu.add(ctxMenuPause, itemIndex, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(ctxMenuStop, itemIndex, 0,
                                    R.string.audio_context_menu_stop);
                        }

                        if (audioService != null) {
                            // can rewind if the position is past the start
                            if (audioService.getPosition() > 0) {
                                menu.add(ctxMenuRewind, itemIndex, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else if (cacheService.getProgress(
                            item.uri) > 0) {
                        // if item isn't currently being played, then we can rewind if it has a saved position
                        menu.add(ctxMenuRewind, itemIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for items the cache holds.
                    if ((item != null) &&
                            (cacheService.isCached(
                                    item.uri))) {
                        menu.add(ctxMenuDeleteDownload,
                                itemIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for every valid row, with or without a cache service.
            if (canShareTrack) {
                // offer to share the item
                menu.add(ctxMenuShare, itemIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id carries the playlist index and the group id carries the action, as set by
        // onCreateContextMenu. For example, Rewind on row 3 arrives as group 18 with id 3. An id
        // of -1 belongs to no row and goes to the base class.
        int itemIndex = menuItem.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Remembers the item and shows the progress dialog; onPrepareDialog then starts the
            // fetch for pendingTrackItem.
            case ctxMenuTrackInfo:
                if (playlist !=  null) {
                    AudioItem selectedItem =
                            playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            // Setting a sound needs two permissions in turn: system write settings first, through
            // a settings screen and onActivityResult, then external storage through
            // requestStoragePermissionForTrack, which finally calls setAsRingtone.
            case ctxMenuSetRingtone:
                if (canSetRingtone) {
                    if (! canWriteSettings()) {
                        // request permission to write settings then try again
                        requestWriteSettingsForTrack(ctxMenuSetRingtone,
                                itemIndex);
                    }
                    else {
                        // request permission to write to external storage then try again
                        requestStoragePermissionForTrack(ctxMenuSetRingtone,
                                itemIndex);
                    }
                }
                break;
            case ctxMenuSetNotification:
                if (canSetNotification) {
                    if (! canWriteSettings()) {
                        // request permission to write settings then try again
                        requestWriteSettingsForTrack(ctxMenuSetNotification,
                                itemIndex);
                    }
                    else {
                        // request permission to write to external storage then try again
                        requestStoragePermissionForTrack(ctxMenuSetNotification,
                                itemIndex);
                    }
                }
                break;
            case ctxMenuSetAlarm:
                if (canSetAlarm) {
                    if (! canWriteSettings()) {
                        // request permission to write settings then try again
                        requestWriteSettingsForTrack(ctxMenuSetAlarm,
                                itemIndex);
                    }
                    else {
                        // request permission to write to external storage then try again
                        requestStoragePermissionForTrack(ctxMenuSetAlarm,
                                itemIndex);
                    }
                }
                break;
            case ctxMenuShare:
                if (canShareTrack) {
                    Intent sendIntent = null;
                    if (playlist !=  null) {
                        AudioItem selectedItem =
                                playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            String nowPlayingText =
                                    buildNowPlayingText(selectedItem);
                            // The app-name fallback applies only when buildNowPlayingText returns
                            // an empty string.
                            if (nowPlayingText.length() == 0) {
                                // If we get here it means we can't determine
                                // the track name. Just send an "I'm listening
                                // to ..." message about the activity title.
                                String stn =
                                        AppUtils.getAppName(this, shareTargetId);
                                nowPlayingText = getString(R.string.listening_to, stn);
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Live streams are skipped because they cannot be cached. The cache service receives a
            // pending intent that starts AudioService on this track when fired. Without a binding,
            // the same request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set
            // and the pending intent attached.
            case ctxMenuDownloadAndPlay:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    // ignore this menu if this is an uncacheable radio stream
                    if (selectedItem != null && selectedItem.isRemote() &&
                            ! selectedItem.type.isLiveStream()) {

                        // start playback as soon as the download begins
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent =
                                Podcast37363.createDownloadPendingIntent(
                                        this, playlist, itemIndex, selectedItem.title,
                                        requestCode);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                // use cache service reference
                                cacheService.startDownload(selectedItem.uri, false,
                                        true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // A null pending intent is reported as an audio service start error.
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same filtering as download-and-play, but without autoplay.
            case ctxMenuDownloadOnly:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    // ignore this menu if this is an uncacheable radio stream
                    if (selectedItem != null && selectedItem.isRemote() &&
                            ! selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // just download as requested
                            cacheService.download(selectedItem.uri, false);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI",
                                    selectedItem.uri);
                            intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case ctxMenuCancelDownload:
                // Cancelling needs the bound cache service; without it the selection is accepted
                // and nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Streaming and play both start the row through playTrack.
            case ctxMenuStartStreaming:
                playTrack(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case ctxMenuPlay:
                playTrack(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the service's current row of this playlist. Both set
            // player type 2 and auto-play again before sending the service action.
            case ctxMenuPause:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(
                            audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case ctxMenuStop:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSameAs(
                            audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(stopIntent);
                    }
                }
                break;
            // For the playing track, rewind seeks to 0 and clears its saved cache position; for
            // any other row only the saved position is cleared. In either case the rows are
            // redrawn.
            case ctxMenuRewind:
                if ((audioService != null) && (playlist != null)) {
                    boolean dirty = false;
                    if (playlist.isSameAs(
                            audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        dirty = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        dirty = true;
                    }

                    if (dirty) {
                        // synchronize views
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion goes to the bound cache service directly, or as a DELETE intent to
            // AudioCacheService. The DELETED broadcast then shows a toast when the track belongs
            // to this playlist.
            case ctxMenuDeleteDownload:
                if (playlist != null) {
                     AudioItem selectedItem =
                            playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            // use cache service reference
                            cacheService.deleteFile(selectedItem.uri);
                        }
                        else {
                            // send intent to cache service
                            Intent intent = new Intent(
                                    "com.zenririo.aluthsongslk.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every case that breaks out of the switch reports true, even when its conditions left
        // nothing to do.
        return true;
    }

    /**
     * Wraps buildPlayIntent in a PendingIntent that starts AudioService; the caller supplies a
     * fresh request code.
     */
    static PendingIntent createDownloadPendingIntent(Context context,
                                                     Playlist playlist, int itemIndex, String fileTitle,
                                                     int requestCode)                                {
        final Intent playIntent =
                Podcast37363.buildPlayIntent(context, playlist, itemIndex,
                        fileTitle);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService that needs no live reference to this activity. It
     * carries the track index, player type 2, the playlist id, the playlist manager's action
     * prefix and the title when it is non-empty. It also carries a PendingIntent, with its own
     * request code from RequestCodes, that loads Podcast37363_playlist.json through the manager.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                          int itemIndex, String trackTitle)
    {
        Intent playIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY",
                null, context, AudioService.class);
        playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", itemIndex);
        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast37363_PlaylistManager.getActionPrefix());

        if (trackTitle != null && ! trackTitle.isEmpty()) {
            playIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE",
                    trackTitle);
        }

        Intent loadIntent = Podcast37363_PlaylistManager.createLoadIntent(
                context, "Podcast37363_playlist.json");

        final PendingIntent loadPendingIntent = PendingIntent.getService(context,
                RequestCodes.next(),
                loadIntent, 0);
        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT",
                loadPendingIntent);
        return playIntent;
    }

    /**
     * Runs the sound action right away when WRITE_EXTERNAL_STORAGE is already granted, then clears
     * the pending state. Otherwise it keeps requestCode and itemIndex pending and asks for the
     * permission, either behind a confirmation dialog when the platform advises showing a
     * rationale or directly. The ctxMenu value is used as the permission request code, and
     * onRequestPermissionsResult switches on it.
     */
    private void requestStoragePermissionForTrack(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Only the three sound codes act; any other code just clears the pending state.
            switch (requestCode) {
                case ctxMenuSetRingtone:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ctxMenuSetNotification:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ctxMenuSetAlarm:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // After denying this request previously, we now get "never ask again" option in the system dialog
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending code doubles as the permission request code.
                                        ActivityCompat.requestPermissions(Podcast37363.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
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
                        });
            }
            else {
                // We haven't requested this permission yet, or we did, and the user denied it with the "don't show me again"
                // option checked. So just request permission and see what the system dialog does.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * OK and Cancel share one click listener that tells them apart by which. Dismissal by back or
     * an outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * An empty grantResults array, which the platform delivers when the request is interrupted,
     * counts as denied. The track comes from pendingTrackIndex, not from the result. Both pending
     * fields are cleared afterwards for every request code, including codes passed on to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case ctxMenuSetRingtone:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ctxMenuSetNotification:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ctxMenuSetAlarm:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then on OK opens the system screen for this package's
     * modify-system-settings permission. The answer arrives in onActivityResult with
     * RC_WRITE_SETTINGS, which moves on to the storage permission. Cancel or dismissal clears the
     * pending state.
     */
    private void requestWriteSettingsForTrack(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                                startActivityForResult(intent, RC_WRITE_SETTINGS);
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
                });
    }

    /**
     * Before Android M (API 23) this permission is granted at install, so true is returned; from M
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Reacts to cache service broadcasts: status changes and reloads redraw the rows, while
     * deletions of this playlist's tracks and non-empty cache errors show toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
            final String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((playlist != null) &&
                            (playlist.indexOfUri(fromUri) != -1)) {
                        Toast.makeText(Podcast37363.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED".equals(action)) {
                // act upon the data we just loaded from disk
                String filename = intent.getStringExtra(
                        "com.zenririo.aluthsongslk.extra.FILENAME");
                // Only the two files this activity merges, audio_cache.dat and
                // Podcast37363_cache.dat, trigger a resync; loads of other files are ignored.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast37363_cache.dat")))
                {
                    // sync adapter's state with that of the newly-loaded
                    // cache
                    startCacheRefresh();

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast37363.this, message,
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        public AudioCacheServiceReceiver() {
            super();
        }
    }

    /**
     * Handles audio service broadcasts only while the service plays this activity's playlist;
     * anything for another playlist is dropped before the action is checked.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (! isPlayingPlaylist()) {
                return;
            }

            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {

                final String playerState = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                final int playerType = intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates go to the seek bar and the time text only when a seek bar
                // reference exists.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
                else {
                    hasProgressBar();
                }

            }
            else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
            }
            else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                // An error message replaces the status text in the track title view.
                String message = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies results from Podcast37363_PlaylistManager. A loaded or expanded playlist replaces
     * the field, takes the fixed repeat and shuffle modes, is handed to the audio service and is
     * shown. A load that fails falls back to expanding from resources, and the end or failure of
     * an expansion stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.Podcast37363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before the field is replaced: true when the
                // service holds no playlist or the same list. For example, an idle service with no
                // playlist gives true, so the new list is set on it below.
                boolean audioServicePlayingThis =

                        (audioService != null) &&
                                (audioService.getPlaylist() == null ||
                                        (audioService.getPlaylist().isSameAs(playlist)));

                // store info about the previous playlist we were using
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast37363_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // update the current playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the list to the service when its tracks match. The later setPlaylist
                    // also covers a service that held the previous list or none, even when this
                    // step returned early.
                    syncAudioServicePlaylist(playlist);

                    refreshAdapter();

                    // The loaded list is written back at once through savePlaylist.
                    savePlaylist();

                    if (audioServicePlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    autoPlayOnLoad();
                    hasProgressBar();
                    usesAudioCache();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.zenririo.aluthsongslk.Podcast37363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded, so it is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.zenririo.aluthsongslk.Podcast37363.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioServicePlayingThis =
                        (audioService != null) &&
                                (audioService.getPlaylist() == null ||
                                        (audioService.getPlaylist().isSameAs(playlist)));

                // store info about the previous playlist we were using
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast37363_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // update the current playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncAudioServicePlaylist(playlist);

                    refreshAdapter();

                    if (audioServicePlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    usesAudioCache();
                    supportInvalidateOptionsMenu();
                }
                // Stopped whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.zenririo.aluthsongslk.Podcast37363.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.zenririo.aluthsongslk.Podcast37363.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus name. Of the listed statuses, only ERROR_EXPANDING has an
                    // effect: it ends the refresh animation.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);

                    switch (statusEnum) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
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

    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when it is the same list of tracks.
     */
    private void syncAudioServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {

            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();
                // Callers pass the playlist field, so isEqualTo compares the service's list with
                // the new one. A list that is neither equal nor the same list is left alone: the
                // method returns before setPlaylist, and the service keeps its own playlist.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // attempt to set its position to the same track
                    // as the service's playlist
                    int position = oldPlaylist.getCurrentIndex();
                    // The old index is kept if it points at the service's current item. Otherwise
                    // the current item is searched in the new list, first by item and then by uri.
                    // For example, if the service plays B at index 2 of the old list and the new
                    // list has B at 4 by uri only, position becomes 4. When nothing is found, -1
                    // fails isValidIndex and the new list's index is left unchanged.
                    if (position == -1 || !AudioItem.areSame(
                            oldPlaylist.getItem(position),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            position = newPlaylist.indexOf(currentTrack);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(
                                        currentTrack.uri);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // The service's player state is copied whenever the service held a playlist, which
                // is where the context menu reads it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Tracks the audio service binding. On connect it reconciles the two playlists, starts a cache
     * refresh and runs any pending auto-play or resume. On disconnect only the bound flag is
     * cleared, and audioService keeps its last value.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            hasProgressBar();

            // If the service already holds the same non-empty list, the activity adopts the
            // service's instance so both refer to one object. If the service holds nothing or an
            // empty list, it is preloaded with this one. A different non-empty list is left as it
            // is.
            if ((playlist != null) && (audioService != null)) {
                Playlist newPlaylist = audioService.getPlaylist();
                if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                    if (playlist.isSameAs(newPlaylist)) {
                        // the service is already using this playlist, so
                        // adopt its instance
                        playlist = newPlaylist;
                        audioService.playerType = 2;
                        // usesAudioCache() returns true, so auto-play is switched on.
                        audioService.setAutoPlay(usesAudioCache());
                        usesAudioCache();

                        PlaylistAdapter2 adapter =
                                (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                else {
                    // pre-load the service with this playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(usesAudioCache());
                }
                usesAudioCache();

                startCacheRefresh();

                // A pending auto-play wins over a resume, and both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePlayback = false;
                }
                else if (resumePlayback) {

                    playTrack(0);
                    resumePlayback = false;
                }
            }

            // refresh the options menu now that the service is bound
            supportInvalidateOptionsMenu();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            audioServiceBound = false;
        }
        };

    /**
     * Tracks the cache service binding. On connect it makes audio_cache.dat current, merges
     * Podcast37363_cache.dat into it, attaches the service to the adapter and starts a resync. On
     * disconnect the adapter loses its listener, while cacheService keeps its last value until
     * onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;


            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast37363_cache.dat");
            usesAudioCache();

            // If this playlist is the one the audio service holds, its auto-play is switched on.
            if ((audioService != null) && (playlist != null)) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setAutoPlay(true);
                }
            }

            PlaylistAdapter2 adapter =
                    (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener(cacheService);
            }

            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            cacheServiceBound = false;
            cacheSource = null;
            usesAudioCache();

            PlaylistAdapter2 adapter =
                    (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener((AudioCacheListener) null);
            }
        }
        };

    /** Starts a task that syncs the cache state with the playlist. */
    private void startCacheRefresh() {
        // Each call starts a fresh task and keeps only the latest in cacheRefreshTask, the one
        // onStop cancels.
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
        }
    }

    /** Tells whether the cached file with the given name is on disk. */
    private boolean isCachedFilePresent(String filename) {
        // Reads cacheService once into a local. A null service, or a null or empty name, gives
        // false without touching the file system; otherwise the file at the service's path for
        // that name is checked.
        AudioCacheService service = cacheService;
        return service != null && filename != null && filename.length() > 0 &&
                new File(service.getFilePath(filename)).exists();
    }

    /**
     * Reconciles cache entries with the playlist and the player on an AsyncTask worker thread. It
     * returns whether anything changed, so that onPostExecute, on the main thread, can redraw the
     * list once.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected final Object doInBackground(Object... params) {
            // Runs on a background thread and reads playlist and audioService straight from the
            // activity; cacheService is read once, since onStop sets its field to null. The
            // Boolean returned tells onPostExecute whether the rows must be redrawn.
            final AudioCacheService cacheService = Podcast37363.this.cacheService;
            boolean notifyModelChanged = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned.
            if ((playlist != null) && (cacheService != null)) {
                // With caching disabled every file-exists check fails, so all pinned entries are
                // unpinned and downloaded ones are reset to NONE.
                boolean cacheEnabled =
                        CacheSettings.isCacheEnabled();
                boolean autoDownload =
                        CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // get the currently playing track if this playlist is playing
                    boolean playingPlaylist =
                            playlist.isSameAs(
                                    audioService.getPlaylist());
                    // When this playlist is not the one playing, track is AudioItem.empty().
                    // isCurrentTrack is then only used together with playingPlaylist, which is
                    // false.
                    AudioItem track =
                            playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    final int size = playlist.size();
                    for (int index = 0; (index < size) && ! isCancelled();
                         ++index)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        // sync the cached state between services
                        String fromUri = item.uri;
                        boolean isCurrentTrack = item.matches(track);
                        // A pinned entry loses its pin only when its file is missing. An unpinned
                        // DOWNLOADED entry is pinned when its file exists and reset to NONE when
                        // it does not, and either outcome counts as a change. For example, a
                        // DOWNLOADED entry whose file was removed from storage becomes NONE.
                        if (cacheService.hasEntry(fromUri)) {
                            CacheItem cacheItem = cacheService.getItem(fromUri);
                            if (cacheItem.pinned) {
                                boolean cacheFileExists = cacheEnabled &&
                                        isCachedFilePresent(cacheItem.fileName);
                                if (! cacheFileExists) {
                                    // the file is gone from the filesystem,
                                    // so update cache state
                                    cacheService.setPinned(fromUri, false);
                                    notifyModelChanged = true;
                                }
                            }
                            else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheFileExists = cacheEnabled &&
                                        isCachedFilePresent(cacheItem.fileName);
                                if (cacheFileExists) {

                                    // the cached media item exists, so just mark it as
                                    // pinned (not subject to auto purge)
                                    cacheService.setPinned(fromUri, true);
                                }
                                else {

                                    // remove from cache
                                    cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }
                                notifyModelChanged = true;
                            }

                            CacheItem.CacheState cacheState =
                                    cacheItem.state;

                            // With auto-download on, a queued entry starts downloading unless it
                            // is local or a live stream. A PLAYING or STREAMING entry that is not
                            // the service's current track of this playlist is marked STOPPED.
                            if (autoDownload &&
                                    (cacheState == CacheItem.CacheState.QUEUED)) {
                                // start a queued download
                                if (item.isRemote() && ! item.type.isLiveStream()) {
                                    cacheService.download(item.uri,
                                            false);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING
                                    ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                            {
                                if (! playingPlaylist || ! isCurrentTrack) {
                                    // not playing this playlist or not the current track,
                                    // so mark as stopped
                                    cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.STOPPED);
                                    notifyModelChanged = true;
                                }
                            }
                        }

                        // sync the player state between services
                        if (playingPlaylist && isCurrentTrack) {
                            // The current track takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // it unchanged.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                notifyModelChanged = true;
                            }
                            else if (audioService.isPaused()) {
                                cacheService.setStatus(fromUri,
                                        CacheItem.CacheState.PAUSED);
                                notifyModelChanged = true;
                            }
                        }
                    }
                }
                else {
                    // audio service isn't currently running

                    final int size = playlist.size();
                    // Without the audio service only the pin and download checks run, and no play
                    // states are touched.
                    for (int i = 0; (i < size) && ! isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        if (cacheService.hasEntry(fromUri)) {
                            CacheItem cacheItem = cacheService.getItem(fromUri);
                            if (cacheItem.pinned) {
                                boolean cacheFileExists = cacheEnabled &&
                                        isCachedFilePresent(cacheItem.fileName);
                                if (! cacheFileExists) {
                                    // the file is gone from the filesystem,
                                    // so update cache state
                                    cacheService.setPinned(fromUri, false);
                                    notifyModelChanged = true;
                                }
                            }
                            else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheFileExists = cacheEnabled &&
                                        isCachedFilePresent(cacheItem.fileName);
                                if (cacheFileExists) {
                                    // the cached media item exists, so just mark it as
                                    // pinned (not subject to auto purge)
                                    cacheService.setPinned(fromUri, true);
                                }
                                else {
                                    // remove from cache
                                    cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }
                                notifyModelChanged = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return Boolean.valueOf(notifyModelChanged);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws are skipped when the task was cancelled or nothing changed.
            boolean notifyModelChanged = ((Boolean) result).booleanValue();
            if (! isCancelled() && notifyModelChanged) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        public CacheRefreshTask() {
            super();
        }

    }

    /**
     * Delivery point for stream metadata. The task state is cleared at once, and the dialog switch
     * is posted to the handler: the progress dialog is removed, the fields are filled, the scroll
     * is reset and the info dialog is shown.
     */
    void onTrackInfoLoaded(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Fills the track info fields from the item and its stream metadata. */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        // Metadata is used only when the result is neither null nor DownloadResult.empty().
        // Otherwise the else branch keeps just the item title and an empty stream section, which
        // hides that section in the dialog.
        if (result != null && result != DownloadResult.empty()) {
            final String newline = System.getProperty("line.separator");

            // With a song title, the dialog title is the item title, two line separators and then
            // the song title; for example T, a blank line, then S.
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            final int listenerCount = result.currentListeners;
            final int uniqueListeners = result.uniqueListeners;
            final int peakListeners = result.peakListeners;
            final int maxListeners = result.maxListeners;
            final int bitRate = result.bitrate;

            // Five lines: online or offline (any non-zero status counts as online), current
            // and unique listeners, peak and maximum listeners, and bitrate.
            trackInfoShoutcast =
                    (result.status != 0 ?
                            getString(
                            R.string.metadata_status_online) :
                                    getString(
                                    R.string.metadata_status_offline) ) +
                            newline + getString(
                            R.string.metadata_current_listeners,
                            listenerCount, uniqueListeners) +
                            newline + getString(
                            R.string.metadata_peak_listeners,
                            peakListeners) +
                            newline + getString(
                            R.string.metadata_max_listeners,
                            maxListeners) +
                            newline + getString(
                            R.string.metadata_bitrate, bitRate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are set to empty here, so those sections are hidden for live
        // streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True when the string is non-null and differs from lastBadHtml; while lastBadHtml is null,
     * any non-null value counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = (html != null &&
                !html.equals(lastBadHtml));

        return newHtml;
    }

    /**
     * Creates the two managed dialogs. The info dialog keeps trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and its OK and cancel paths both clear showingTrackInfo. The progress
     * dialog is removed after each fetch, so it is rebuilt for the next one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case PROGRESS_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // With a running task, cancelling stops it, drops the pending
                                // track and removes the dialog.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(PROGRESS_DIALOG);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it shows each section only when its text is
     * non-empty. For the progress dialog it starts the metadata fetch for pendingTrackItem, so
     * each showing of that dialog starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Content is filled only while showingTrackInfo is set; trackInfoView comes from
            // onCreateDialog.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows track_has_no_title instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else {
                        titleTextView.setText(getString( R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a divider line and a text view that are
                // shown or hidden together, and any of the three may be missing from the layout.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the view has been laid out with the new text.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == PROGRESS_DIALOG) {
            // All three fetch paths end by closing the progress dialog. Live streams use
            // StreamInfoTask unless isNewHtml rejects the uri, assets use AssetInfoTask on a file
            // descriptor, and other items use HttpMetadataTask.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        StreamInfoTask.LoadListener listener =
                                new StreamInfoTask.LoadListener() {
                                    @Override
                                    public void onLoaded(DownloadResult result) {
                                        onTrackInfoLoaded(item, result);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // onLoaded follows with DownloadResult.empty(), which closes the dialog.
                                    }
                                };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                    else {
                        // no new metadata necessary
                        onTrackInfoLoaded(item, DownloadResult.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    TrackInfoCallback listener =
                            new TrackInfoCallback() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    // Fills the fields from the tag info. A null info leaves
                                    // artist, album and year empty, and the stream section is
                                    // always empty on this path.
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(PROGRESS_DIALOG);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            };

                    if (item.isAsset()) {
                        // this is an asset, load the track info from the asset
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetPath = item.uri;

                            // Asset paths are taken relative to the playlist folder when one is
                            // set; for example, folder audio and uri a.mp3 open audio/a.mp3.
                            String rootFolder = playlist.folder;
                            if (rootFolder != null &&
                                    ! "".equals(rootFolder))
                            {
                                assetPath = rootFolder + "/" + assetPath;
                            }

                            AssetFileDescriptor fd =
                                    getAssets().openFd(assetPath);
                            assetInfoTask.execute(fd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            // If the asset cannot be opened, the fetch is abandoned and the
                            // progress dialog is removed through the handler.
                            trackInfoTask = null;

                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(PROGRESS_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        HttpMetadataTask httpMetadataTask = new HttpMetadataTask(listener);
                        trackInfoTask = httpMetadataTask;
                        httpMetadataTask.execute(item.uri);
                    }
                }
            }
            else {
                // With no pending track there is nothing to fetch, so the progress dialog is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }


    /**
     * Only the write-settings round trip is handled here. The permission is checked again rather
     * than read from resultCode. When it is granted and both pending values are set, the flow
     * moves on to the storage permission; when it is not, the pending state is cleared. The base
     * class receives every result as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case RC_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingTrackIndex != -1)
                    {
                        // now try to get permission to write to external storage
                        requestStoragePermissionForTrack(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    // permission denied
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Counts the device as having telephony unless a TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager also yields true.
     */
    private boolean hasCellularSupport() {
        boolean result = false;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * Last step of the sound flow. It checks in order that external storage is mounted, that a
     * playlist exists, that the index is valid with an item, that the item is not a live stream,
     * and for the ringtone type that telephony is present. Each failure shows its own toast. On
     * success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        String ringtoneTypeName = null;

        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    selectedItem = playlist.getItem(itemIndex);
                }
                if (selectedItem != null) {
                    if (! selectedItem.type.isLiveStream()) {
                        if (hasCellularSupport() || ringtoneType !=
                                RingtoneManager.TYPE_RINGTONE) {
                            // asynchronously start the media downloader and
                            // install process, if the file isn't downloaded
                            // yet
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            // cannot set ringtones on devices without telephony
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                    else {
                        ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName);
                        Toast.makeText(this, message,
                                Toast.LENGTH_LONG).show();
                    }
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
            ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName);
            Toast.makeText(this, message,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // get a description of the ringtone we're setting
        String ringtoneTypeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        +
                               ringtoneType
                );
        }
        return ringtoneTypeName;
    }

    /**
     * True only for the MEDIA_MOUNTED state; a read-only mount gives false.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()));
    }

    /**
     * Builds the "listening to ..." text for the given item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item !=  null) {
            final String songTitle = item.title;
            if (songTitle != null && songTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.year;

                title = songTitle;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveDate = (date != null) && (date.length() > 0);

                // Artist, album and date are joined in that order inside parentheses, skipping
                // missing ones, and the date is parsed by DateParser and formatted as an
                // abbreviated date. For example, title Intro, artist Band, album Live, no date and
                // uri track.mp3 give "Intro (Band, Live) track.mp3" inside listening_to.
                if (haveArtist || haveAlbum || haveDate) {
                    String builder =
                            title + " (";

                    if (haveArtist) {

                        builder += artist;
                        if (haveAlbum) {
                            builder += ", " + album;
                        }

                        if (haveDate) {

                            builder += ", " +
                                    DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL |
                                            DateUtils.FORMAT_SHOW_DATE);


                        }
                    }
                    else if (haveAlbum) {

                        builder += album;
                        if (haveDate) {

                            builder += ", " +
                                    DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL |
                                            DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (haveDate) {

                        builder += DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL |
                                        DateUtils.FORMAT_SHOW_DATE);
                    }


                    builder += ")";

                    title = builder;
                }

                if (title.length() > 0) {

                    title += " ";
                }
                title += item.uri;
            }
            else {
                // With no title the uri alone is used; with neither, an empty title is passed to
                // listening_to.
                final String uriString = item.uri;
                if (uriString != null && uriString.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);

    }

    /**
     * Handles the transport and indicator buttons. Play, pause and stop go to the service when it
     * is bound. Previous and next go to the service only while it plays this playlist; otherwise
     * the playlist's own cursor moves and the rows are redrawn.
     */
    @Override
    public void onClick(View view) {
        if (view !=  null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Starts at the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {

                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String toastMessage =
                            getString(R.string.audio_shuffle_is_on);
                }
                else {

                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String toastMessage =
                            getString(R.string.audio_shuffle_is_off);
                }

            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step. A playlist without a mode starts from getRepeatMode's OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh action view when the item exists. Otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu starts the animation after inflating.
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

    /**
     * Collapses the action view if present and always drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem !=  null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load Podcast37363_playlist.json with the given max age in milliseconds;
     * the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
                "com.zenririo.aluthsongslk.Podcast37363.PlaylistManager.action.LOAD", null,
                this, Podcast37363_PlaylistManager.class);
        loadIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME",
                "Podcast37363_playlist.json");
        loadIntent.putExtra(
                "com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself is handed over through
     * setCurrentPlaylist just before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent =  new Intent(
                "com.zenririo.aluthsongslk.Podcast37363.PlaylistManager.action.SAVE", null,
                this, Podcast37363_PlaylistManager.class);
        saveIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME",
                "Podcast37363_playlist.json");

        Podcast37363_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the text and shows it in track_title. The view is looked up lazily because onStop and
     * playTrack clear the cached reference; if no such view exists, only the field changes.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the time view up on first use and keeps the reference; without that view the text is
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private static boolean hasProgressBar() {
        return false;
    }

    private static boolean hasNowPlayingText() {
        return false;
    }

    private static boolean usesAudioCache() {
        return true;
    }

    private static boolean autoPlayOnLoad() {
        return false;
    }

    private TextView trackTitleView;

    private SeekBar progressBar;

    private TextView currentTimeView;

    private boolean cacheServiceBound;

    private boolean cacheServiceStarting;

    /**
     * The bound flags are set by the connection callbacks and cleared on disconnect or in onStop.
     * The starting flags cover the gap between bindService and onServiceConnected, so onStart does
     * not bind twice.
     */
    private boolean audioServiceBound = false;

    private boolean audioServiceStarting = false;

    private BlinkTimer blinker;

    {
        // Each run shows or hides the current time view according to blinkVisible and then flips
        // the flag, so successive runs alternate. Without that view nothing happens.
        blinker = new BlinkTimer(new Runnable() {

            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = ! blinkVisible;
                }
            }
        });
    }

    /**
     * Default source, replaced in each onStart by PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playbackSource =
            PlayerType.STREAM;


    /**
     * Refreshes the seek bar and time text from the service position. It then posts itself on the
     * seek bar again one second later while the service is playing, so it stops on its own once
     * playback halts. A position of -1 is passed to the bar unchanged and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(
                                progressUpdater, 1000L);
                    }
                    return;
                }
                hasProgressBar();
            }
        }

    };

}
