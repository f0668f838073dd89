/*
 * Runs a podcast track list screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter2, and drives playback and downloads by binding to AudioService and
 * AudioCacheService and sending them action intents. State comes back through four local broadcast
 * receivers, registered in onStart and unregistered in onStop, which redraw the rows, move the
 * seek bar and set the status text. When the track resources are expandable, a playlist manager
 * service loads, expands and saves the playlist in the background. The playlist is handed across
 * through the manager's static loaded-playlist slot before each request and after each result
 * broadcast. Context-menu actions, ringtone setting with its two permission steps, and a track
 * info dialog fed by background metadata tasks complete the screen.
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
 * The activity is its own click, context-menu and ad listener: refreshAdapter passes it three
 * times into the PlaylistAdapter2 constructor, so row taps arrive in onItemClick and long presses
 * arrive in onCreateContextMenu with a playlist position.
 */
public class Podcast37384 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {

    /**
     * Beyond naming the context-menu action, the ringtone, notification and alarm values double as
     * permission request codes and as pendingType. onRequestPermissionsResult switches on the same
     * constants to map a granted request back to a RingtoneManager type.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_FROM_CACHE = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Ids for the legacy showDialog mechanism. The progress id triggers the metadata fetch in
     * onPrepareDialog, and the info id shows the fetched result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Gates the download-and-play and download-only context entries; the cancel, stream and
     * playback entries do not depend on it.
     */
    private static boolean downloadEnabled = true;

    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The most recent cache reconciliation pass. A new one is created on each service connection
     * and on each cache LOADED broadcast; onStop cancels the current one and clears the reference.
     */
    private Podcast37384.CacheRefreshTask refreshTask;
    /**
     * Last message shown in the track title. It is saved with instance state and written back to
     * the title view in onCreate, so an error message survives a rotation.
     */
    private String statusText;
    private int toolbarColor;

    private Toast toast = null;

    private int flagsA = 0xdfffffff;
    private int flagsB = 0xdfffffff;
    /**
     * playerBinding is raised when bindService is requested and playerBound when the connection
     * arrives; onStart checks both so a bind still in flight is not requested twice. onStop clears
     * both after unbinding.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    private AudioService audioService;
    /**
     * Same two-flag scheme as the player connection, for AudioCacheService; onStop also nulls
     * cacheService after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    private AudioCacheListener cacheListener;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * These start false, and onContextItemSelected checks them before acting on the ringtone,
     * notification or alarm groups.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * contextShare controls both adding and handling the row share entry; optionsShare decides in
     * onCreateOptionsMenu whether the toolbar share item is kept or removed.
     */
    private boolean contextShare = true;
    private boolean optionsShare = true;
    /**
     * Read by blinkTask to decide the next visibility of the time label, then flipped.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; stays -1 if no default display was
     * returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * once, by whichever of playerConnection or refreshAdapter first sees both a playlist and the
     * audio service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Inflated in onCreateDialog for the info dialog; onSaveInstanceState reads its scroll view to
     * keep the scroll offset.
     */
    private View trackInfoView;
    /**
     * The item whose details are being fetched. It is set before the progress dialog is shown and
     * saved as a parcelable, so a recreated activity sees it in onCreate and its prepared progress
     * dialog starts the fetch again.
     */
    private AudioItem trackInfoItem;
    /**
     * The running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it,
     * and hideProgress and showTrackInfo clear it when it finishes.
     */
    private MetadataTask metadataTask;
    /**
     * isNewHtml compares a live stream uri with this value; when they are equal, the progress
     * dialog skips the stream fetch and shows empty details. It is kept across recreation through
     * the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager service rather than being built in onCreate;
     * it decides whether onStop saves and onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    private boolean startPlayback;
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * Set when startProgress is called before the refresh menu item exists; onCreateOptionsMenu
     * then starts the progress indicator. Saved with instance state so a recreated menu resumes
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; true whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up; its OK and cancel handlers clear it, and it is saved so
     * the scroll offset is captured only while the dialog shows.
     */
    boolean showingTrackInfo;

    /**
     * Text for the sections of the info dialog; onPrepareDialog hides a section whose text is null
     * or empty. All of them are saved and restored with instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Passed unchanged to AppUtils.getAppName when share text falls back to the app name.
     */
    int shareTitleResId = -1;
    /**
     * The ringtone request waiting on permission dialogs or the system settings screen: the menu
     * group and the playlist position. -1 in both means nothing is pending; every path that
     * completes or abandons the request resets both.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    // Toggles the visibility of the current time label
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkOn holds what the next tick shows: true makes the label visible, false
                // hides it, and the flip below alternates them, so repeated ticks make the time
                // label blink.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position once per second while playback runs: it sets the seek bar and the
     * time label, then reposts itself on the seek bar. It stops rescheduling as soon as the
     * service is not playing, so it has to be posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // The service returns -1 when it has no position; the label then shows "0:00"
                    // while the bar receives the -1 unchanged.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the next tick to that view's handler;
                        // with the service paused or stopped the chain ends here.
                        seekBar.postDelayed(Podcast37384.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37384_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Restores the dialog and status state, reads the auto-play extra, then picks how the playlist
     * arrives. If the manager service is already loading or expanding, this waits for its
     * broadcast; if the track resources are expandable, it asks the service to load the saved
     * file; otherwise it builds a fixed playlist from resource arrays and fills the adapter at
     * once. Binding to the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37384_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the restored state shows, or was fetching, track info; it sets the
        // maximum file age passed to loadPlaylist below to 0.
        boolean refreshed = false;

        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            refreshed = showingTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");
            trackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                refreshed = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");

            // The title view is looked up lazily by setTrackTitle, so the restored message lands
            // on the current layout.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        startPlayback = false;

        // A load or expansion still running from before a recreation is not restarted; its result
        // arrives through playlistReceiver once onStart registers it. Expandability is computed
        // again only on a fresh start, because otherwise it comes from the saved state.
        if (Podcast37384_PlaylistManager.isLoadingOrExpanding(this)) {
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37384_track_types, R.array.Podcast37384_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only expansion shows progress. refreshItem is still null this early, so
            // startProgress just raises startProgressWhenReady for onCreateOptionsMenu.
            if (Podcast37384_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37384_track_types, R.array.Podcast37384_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age for the saved playlist file: 86,400,000 ms, one day, on a normal
                // start, and 0 when the activity is recreated with track info shown or being
                // fetched. The value goes to the manager as MAX_AGE_MILLISECS.
                long maxWaitMillis = (!showingTrackInfo && !refreshed) ? 86400000L : 0L;
                loadPlaylist(maxWaitMillis);
            } else {
                // Create a playlist that does not get expanded at runtime
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // Uses the same id, origin, modes and episode class as the seed playlist in
                // startExpandingPlaylist, so both paths produce playlists described the same way.
                pe.id = "Podcast37384/podcast_playlist_72";
                pe = pe.addTracks(this, R.array.Podcast37384_track_files, R.array.Podcast37384_track_titles,
                        R.array.Podcast37384_track_descriptions, R.array.Podcast37384_track_types);
                pe.origin = Playlist.PlaylistOrigin.MANUAL;
                pe.shuffleMode = currentShuffleMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.episodeClassName = "com.zenririo.aluthsongslk.Podcast37384_Episode";
                playlist = pe.build();
                // cacheService is usually still null here, since binding starts in onStart;
                // cacheConnection attaches it to the adapter once it connects.
                refreshAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }
    }

    private static String eventName() {
        return "Podcast".toLowerCase() + "_" + "event";
    }

    /**
     * Binds the player with the START action and player-type extra, and starts and binds the cache
     * service, guarded by the bound and binding flags. It then registers the four local receivers
     * if they are not registered yet. onStop undoes each step, so start and stop stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!playerBound && !playerBinding) {
            playerBinding = true;
            Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
            bindService(intent, Podcast37384.this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // startService before bindService keeps the cache service running after onStop
            // unbinds, as a started service runs until it is stopped; BIND_IMPORTANT raises its
            // priority while bound.
            Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, Podcast37384.this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast37384_cache.dat");
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so repeated start and stop cycles never register it twice.
        if (Podcast37384.this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            Podcast37384.this.cacheReceiver = new AudioCacheServiceReceiver();
            if (Podcast37384.this.cacheReceiver != null)
                broadcastManager.registerReceiver(Podcast37384.this.cacheReceiver, cacheFilter);
        }

        if (Podcast37384.this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            Podcast37384.this.audioServiceReceiver = new AudioServiceReceiver();
            if (Podcast37384.this.audioServiceReceiver != null)
                broadcastManager.registerReceiver(Podcast37384.this.audioServiceReceiver, audioServiceFilter);
        }

        if (Podcast37384.this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            Podcast37384.this.ringtoneReceiver = new SetRingtoneReceiver();
            if (Podcast37384.this.ringtoneReceiver != null)
                broadcastManager.registerReceiver(Podcast37384.this.ringtoneReceiver, ringtoneFilter);
        }

        if (Podcast37384.this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zenririo.aluthsongslk.Podcast37384.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zenririo.aluthsongslk.Podcast37384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zenririo.aluthsongslk.Podcast37384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zenririo.aluthsongslk.Podcast37384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zenririo.aluthsongslk.Podcast37384.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Podcast37384_PlaylistManager.readStatus(Podcast37384.this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startExpandingPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast37384_PlaylistManager.isSavingOrExpanding(Podcast37384.this)) {
            savePlaylist();
        }

        if (Podcast37384.this.refreshTask != null) {
            Podcast37384.this.refreshTask.cancel(true);
            Podcast37384.this.refreshTask = null;
        }

        if (playerBound) {
            unbindService(Podcast37384.this.playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCacheListener((AudioCacheListener) null);
        }

        // The save request is made while cacheService still points at the bound service; the block
        // below nulls it.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound) {
            unbindService(Podcast37384.this.cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (Podcast37384.this.cacheReceiver != null) {
            broadcastManager.unregisterReceiver(Podcast37384.this.cacheReceiver);
            Podcast37384.this.cacheReceiver = null;
        }

        if (Podcast37384.this.audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(Podcast37384.this.audioServiceReceiver);
            Podcast37384.this.audioServiceReceiver = null;
        }

        if (Podcast37384.this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(Podcast37384.this.ringtoneReceiver);
            Podcast37384.this.ringtoneReceiver = null;
        }

        if (Podcast37384.this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(Podcast37384.this.playlistReceiver);
            Podcast37384.this.playlistReceiver = null;
        }

        // Nulling the views makes setTrackTitle and the receivers look them up again from the
        // layout after the next start.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance is being retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Seeds the manager's static loaded-playlist slot with a playlist carrying this screen's id,
     * origin, modes and episode class, without adding tracks itself. It then sends EXPAND with the
     * four resource array ids and the file name, asking for a save afterwards. The
     * PLAYLIST_EXPANDED broadcast later reads the result back through getLoadedPlaylist.
     */
    private void startExpandingPlaylist() {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37384.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37384_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Podcast37384/podcast_playlist_72";
        pe.origin = Playlist.PlaylistOrigin.MANUAL;
        pe.shuffleMode = currentShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.episodeClassName = "com.zenririo.aluthsongslk.Podcast37384_Episode";
        Podcast37384_PlaylistManager.setLoadedPlaylist(pe.build());
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37384_track_files);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37384_track_titles);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37384_track_descriptions);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37384_track_types);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37384_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * On connection this adopts the service's playlist when it is the same as this screen's. If
     * the service has no playlist or an empty one, it hands this screen's playlist over; if the
     * service holds a different non-empty playlist, that one is left alone. It then starts a cache
     * reconciliation pass and handles pending auto-play.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playerBound = true;

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Taking the service's own instance lets the activity and the service
                        // share one object, so index and state changes made by the service show up
                        // in the list.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                    }

                    refreshTask = new CacheRefreshTask();

                    if (refreshTask != null) {
                        refreshTask.execute();
                    }

                    // An explicit track from the intent takes priority over startPlayback; both
                    // are cleared once used.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startPlayback = false;

                    } else if (startPlayback) {
                        playTrack(0);
                        startPlayback = false;
                    }
                }
            }

            // goto_current_track's visibility depends on audioService, which has just become
            // available.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; the audioService reference is kept until onDestroy.
            playerBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast37384_cache.dat");

            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Auto-play is switched on only when the service is already working on this
                // screen's playlist.
                if (playlist.isSameAs(servicePlaylist)) {
                    audioService.setAutoPlay(true);
                }
            }

            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheListener(cacheService);
            }

            refreshTask = new CacheRefreshTask();

            if (refreshTask != null) {
                refreshTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The cacheService field is left set here; only the adapter's listener is detached.
            cacheBound = false;
            cacheListener = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheListener((AudioCacheListener) null);
            }
        }
    };

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved row. Pending auto-play starts only when the service is stopped, or paused on
     * another playlist, so a track already paused here is not restarted. For example, with
     * autoPlayTrack 3 and the service paused on this playlist, nothing plays and autoPlayTrack
     * still drops to -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast37384));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheListener(cacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (startPlayback) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither auto-play request is pending, so there is nothing to clear.
                return;
            }

            startPlayback = false;
        }
    }

    /**
     * Opens the episode screen at the tapped row. The playlist is handed over through the
     * manager's static slot rather than the intent, and the launch runs through ActivityLauncher
     * after the interstitial call. CLEAR_TOP brings back an existing episode screen instead of
     * stacking another.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast37384_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast37384_PlaylistManager.setLoadedPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Moves the playlist cursor, then looks up the item through the adapter, so adapter positions
     * must match playlist indices. It hands the playlist to the service and sends its play action
     * with the index, adding a seek position when the cache holds one. Without an adapter item or
     * a bound service, nothing is sent, though the cursor has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        String action;
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem audio;

        if (adapter != null) {
            audio = (AudioItem) adapter.getItem(position);
        } else {
            audio = null;
        }

        if (audio != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
                action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", position);

                if (cacheService != null) {
                    // A stored progress of 0 or more becomes SEEK_TO; for example 90000 resumes
                    // 90,000 ms in, while a negative value starts from the service's default.
                    int seekMillis = cacheService.getProgress(audio.uri);

                    if (seekMillis >= 0) {
                        intent.putExtra("com.zenririo.aluthsongslk.extra.SEEK_TO", seekMillis);
                    }
                }

                startService(intent);
                // Dropped so the next setTrackTitle call looks the view up again.
                trackTitleView = null;

                // If the connection is down, the play intent itself is used to bind again, and
                // playerConnection re-syncs when it arrives.
                if (!playerBound) {
                    playerBinding = true;
                    bindService(intent, Podcast37384.this.playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Applies the mode to the service and to the playlist, and stores its enum name under
     * REPEAT_MODE with a synchronous commit. One Toast is reused, so quick repeated taps replace
     * its text instead of queueing new toasts; null or empty text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences p = getSharedPreferences("com.zenririo.aluthsongslk.SoundBoardActivity", MODE_PRIVATE);

        if (p != null) {
            SharedPreferences.Editor e = p.edit();

            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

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

    private Playlist.ShuffleMode currentShuffleMode() {
        // As written this yields SEQUENTIAL, the value that the built, seeded and reloaded
        // playlists on this screen receive.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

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
     * Reads the row saved by saveListState from this activity's own preferences; 0 when none was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, which the layout manager returns when no row is fully
     * visible, is stored as 0. The playlist's player state and current index are saved alongside,
     * and the commit is synchronous.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences p = getPreferences(MODE_PRIVATE);

            if (p != null) {
                SharedPreferences.Editor e = p.edit();

                if (e != null) {
                    e.putInt("listIndex", index);

                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * The share item is forced into the toolbar with its icon, or removed when optionsShare is
     * off. The refresh item is kept only for expandable playlists and remembered in refreshItem,
     * so a startProgress request deferred before the menu existed is carried out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (optionsShare) {
            MenuItem shareActionProviderItem = menu.findItem(R.id.share);

            if (shareActionProviderItem != null) {
                shareActionProviderItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareActionProviderItem != null) {
                    shareActionProviderItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionProviderItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    /**
     * Shows goto_current_track only when the service is playing this screen's playlist and that
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);

        if (gotoCurrentTrack != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoCurrentTrack.setVisible(isCurrentPlaylist && index != -1);
            } else {
                gotoCurrentTrack.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String action;
        boolean handled;

        // Items left unhandled, including both shuffle entries, fall through to the superclass on
        // the last line.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                break;

            // Repeat changes need a playlist; without one they count as unhandled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Counted as handled even when no service is bound, so the superclass never sees a
            // stop.
            case R.id.stop:
                if (audioService != null) {
                    action = audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    if (isCurrentPlaylist && index != -1) {
                        intent = new Intent(this, Podcast37384_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast37384_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            // Builds share text in order of preference: the service's now-playing text plus the
            // current item's uri; else the listening text for this playlist's current item; else a
            // listening line naming the app.
            case R.id.share:
                String playInfo = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    // The no_track placeholder is not quoted as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !(nowPlaying.equals(getString(R.string.no_track)))) {
                        playInfo = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    if (track != null) {
                        if (playInfo.length() > 0) {
                            playInfo += " ";
                        }

                        playInfo += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playInfo = getListeningText(playlist.getCurrentItem());
                }

                if (playInfo.length() == 0) {
                    playInfo = getString(R.string.listening_to, AppUtils.getAppName(Podcast37384.this, shareTitleResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playInfo);
                startActivity(intent);
                handled = true;
                break;

            // Saves the scroll row before re-expanding, so refreshAdapter can scroll back once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                startExpandingPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each row menu entry uses its action as the group id and the playlist position as the item
     * id, and onContextItemSelected reads both back. With no cache service, only the header and
     * the track info and share entries are added.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem track = playlist.getItem(position);

                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (cacheService != null) {
                    String trackUri;
                    CacheItem.CacheState cacheState;
                    boolean ok;
                    boolean isPlayingThisTrack;

                    // Tracks that can play without downloading get playback entries: null items,
                    // non-remote items, assets, or remote items already in the cache. Remote
                    // tracks not yet cached get the download, cancel and stream entries in the
                    // else branch.
                    if (track == null || !track.isRemote() || track.isAsset() || cacheService.isCached(track.uri)) {
                        isPlayingThisTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        AudioService.PlayerState state = playlist.playerState;

                        // Play is offered unless this very track is the one the service is playing
                        // now.
                        if (!(isPlayingThisTrack && state == AudioService.PlayerState.Playing)) {
                            menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                        }

                        if (isPlayingThisTrack) {
                            // Pause appears while the track plays or prepares, Stop whenever it is
                            // not stopped, and Rewind only when the service reports a position
                            // above 0.
                            if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                                menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                            }

                            if (state != AudioService.PlayerState.Stopped) {
                                menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                            }

                            if (audioService != null) {
                                int length = audioService.getPosition();

                                if (length > 0) {
                                    menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                                }
                            }
                        } else if (track != null && cacheService.getProgress(track.uri) > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }

                        if (track != null && cacheService.isCached(track.uri)) {
                            menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                        }
                    } else {
                        // Download entries appear only when the cache status is none of QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING. Download-and-play is further held
                        // back while the track streams.
                        if (downloadEnabled) {
                            trackUri = track.uri;
                            ok = false;

                            if (cacheService != null) {
                                cacheState = cacheService.getStatus(trackUri);
                                ok = cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING
                                        && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                            }

                            if (ok) {
                                if (cacheService.getStatus(track.uri) != CacheItem.CacheState.STREAMING) {
                                    menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                                }

                                menu.add(MENU_GROUP_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
                            }
                        }

                        trackUri = track.uri;
                        // An active download gets a cancel entry.
                        if (cacheService != null && cacheService.getStatus(trackUri) == CacheItem.CacheState.DOWNLOADING) {
                            menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                        }

                        trackUri = track.uri;
                        ok = false;

                        // Streaming is offered unless the track is already streaming, downloading,
                        // downloaded or playing; a QUEUED track can still be streamed.
                        if (cacheService != null) {
                            cacheState = cacheService.getStatus(trackUri);
                            ok = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING
                                    && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                        }

                        if (ok) {
                            menu.add(MENU_GROUP_PLAY_FROM_CACHE, position, 0, R.string.audio_context_menu_stream);
                        }

                        // This branch asks the service for live playing and paused state, while
                        // the first branch reads the playlist's stored playerState.
                        isPlayingThisTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (isPlayingThisTrack && audioService.isPlaying()) {
                            menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }

                        // Stop and Rewind go together for the current track; for others, a stored
                        // cache progress above 0 gives Rewind alone.
                        if (isPlayingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                            }
                        } else if (cacheService.getProgress(track.uri) > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }

                if (contextShare) {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int playlistPosition = item.getItemId();

        if (playlistPosition == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        String listeningText;
        int requestCode;
        boolean handled;
        String action;
        boolean isCurrentTrack;

        switch (item.getGroupId()) {
            // On API 23 and later, the write-settings grant comes first: a dialog, the system
            // settings screen, onActivityResult with code 50, then setRingtoneWithPermission for
            // the storage permission, and finally setRingtone.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_RINGTONE, playlistPosition);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, playlistPosition);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_NOTIFICATION, playlistPosition);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, playlistPosition);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MENU_GROUP_ALARM, playlistPosition);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, playlistPosition);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (contextShare) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistPosition);

                        if (audioItem != null) {
                            listeningText = getListeningText(audioItem);

                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppUtils.getAppName(Podcast37384.this, shareTitleResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the fetch. A recreated activity with trackInfoItem restored therefore starts
            // the fetch again when the dialog is re-shown.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistPosition);

                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            // Only remote, non-live items download. Each PendingIntent gets a fresh request code
            // from RequestCodes, so intents for different tracks are not merged by the system.
            // With no bound cache service, the DOWNLOAD action with autoplay extras is started
            // directly.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistPosition);

                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                requestCode = RequestCodes.next();
                                PendingIntent pendingIntent = createPlayPendingIntent
                                        (this, playlist, playlistPosition, audioItem.title, requestCode);

                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                        intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }

                                    eventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

            // Same remote and non-live checks as download-and-play, without a play intent; the
            // direct service intent marks AUTOPLAY false.
            case MENU_GROUP_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistPosition);

                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false);
                                } else {
                                    intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the entry does nothing.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(playlistPosition);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Uses the bound service when present, otherwise sends the DELETE action with the uri.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistPosition);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Play and stream share playTrack; choosing between the cached file and the remote uri
            // is left to the service.
            case MENU_GROUP_PLAY:
                playTrack(playlistPosition);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PLAY_FROM_CACHE:
                playTrack(playlistPosition);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                // Acts only when the row is the service's current track in this screen's playlist;
                // other rows are ignored silently.
                isCurrentTrack = false;

                if (audioService != null) {
                    if (playlist != null) {
                        boolean same = playlist.isSameAs(audioService.getPlaylist());

                        if (same) {
                            isCurrentTrack = playlist.isCurrentIndex(playlistPosition);
                        }
                    }
                }

                if (isCurrentTrack) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    action = audioService.getPauseAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_GROUP_STOP:
                isCurrentTrack = false;

                if (audioService != null) {
                    if (playlist != null) {
                        boolean same = playlist.isSameAs(audioService.getPlaylist());

                        if (same) {
                            isCurrentTrack = playlist.isCurrentIndex(playlistPosition);
                        }
                    }
                }

                if (isCurrentTrack) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    action = audioService.getStopAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the current track this seeks the player to 0 and clears the stored progress; for
            // other tracks only the stored progress is reset. The rows are then redrawn so rewind
            // entries and progress indicators update.
            case MENU_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPosition);

                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(playlistPosition), 0);
                        }

                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(playlistPosition), 0);
                        handled = true;
                    } else {
                        handled = false;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Wraps the play intent in a service PendingIntent with no flags, under the caller's request
     * code, so the cache service can start playback later.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;
    }

    /**
     * The play intent names the track index, player type, playlist id, manager action prefix and
     * an optional title. It also carries a second PendingIntent that asks the manager to load the
     * saved playlist file, created under its own fresh request code.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        String action = "com.zenririo.aluthsongslk.audio.action.PLAY";
        Intent intent = new Intent(action, null, context, AudioService.class);
        intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Podcast37384_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
        }

        Intent loadIntent = Podcast37384_PlaylistManager.createLoadIntent(context, "Podcast37384_playlist.json");
        int requestCode = RequestCodes.next();
        PendingIntent loadPendingIntent = PendingIntent.getService(context, requestCode, loadIntent, 0);
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Records the request, then checks the storage permission. If a rationale is due, a dialog
     * asks first; otherwise the system request starts at once, with the menu group as request
     * code. When already granted, the group maps to its RingtoneManager type and the pending
     * request clears.
     */
    private void setRingtoneWithPermission(int type, int playlistPosition) {
        pendingType = type;
        pendingPosition = playlistPosition;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast37384.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                return;

                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case MENU_GROUP_RINGTONE:
                    setRingtone(playlistPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setRingtone(playlistPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setRingtone(playlistPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; the
     * cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Podcast37384.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int code, String permissions[], int[] results) {
        switch (code) {
            case MENU_GROUP_RINGTONE: {
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case MENU_GROUP_NOTIFICATION: {
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case MENU_GROUP_ALARM: {
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(code, permissions, results);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Asks with a dialog; OK opens the system write-settings page for this package with request
     * code 50, and onActivityResult picks the flow up from there.
     */
    private void requestWriteSettingsPermission(int type, int playlistPosition) {
        pendingType = type;
        pendingPosition = playlistPosition;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int result) {
                switch (result) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.zenririo.aluthsongslk");
                        intent.setData(uri);
                        Podcast37384.this.startActivityForResult(intent, 50);
                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        return;

                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        return;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Write-settings access needs no runtime grant below API 23.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Clears the finished fetch, as showTrackInfo does, so the progress dialog's cancel listener
     * finds no task.
     */
    void hideProgress() {
        metadataTask = null;
        trackInfoItem = null;
    }

    /**
     * New track info is shown from the top.
     */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The track info dialog is built afresh for the new track.
     */
    void refreshUi() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Called with a fetch result. It clears the task state at once, then posts the dialog work
     * through handler, which was created with the activity and so runs the work on the main
     * thread. A real result fills the title and the stream status block; the empty result leaves
     * just the item title.
     */
    void showTrackInfo(final AudioItem info, final DownloadResult result) {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // Compared by reference with the shared empty result.
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // A song title is placed after a blank line; for example, title T with
                        // song S gives T, a line break, an empty line, then S.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = info.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = info.title;
                        }

                        String statusString;

                        // A non-zero status picks the online label, and 0 picks the offline label.
                        if (result.status != 0) {
                            statusString = getString(R.string.metadata_status_online);
                        } else {
                            statusString = getString(R.string.metadata_status_offline);
                        }

                        StringBuilder builder = new StringBuilder(statusString)
                                .append(newLine)
                                .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                                .append(newLine)
                                .append(getString(R.string.metadata_bitrate, result.bitrate));

                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = info.title;
                        trackInfoShoutcast = "";
                    }

                    // These sections are blanked, so onPrepareDialog hides artist, album and year.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = info.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(info.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null gives false.
     */
    private boolean isNewHtml(String html) {
        boolean result = (html != null && !html.equals(lastBadHtml));
        return result;
    }

    /**
     * The info dialog view is inflated once per creation; refreshUi removes the dialog so the next
     * showDialog inflates it afresh. Its OK and cancel handlers clear showingTrackInfo so saved
     * state does not keep the scroll offset of a closed dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int result) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                result = builder.create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        // After hideProgress or showTrackInfo the task is already null, so a late
                        // cancel leaves the dialog to its default dismissal.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });

                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * For the info dialog, each section shows its text or hides its heading, divider and text
     * together. For the progress dialog, preparing it starts a fetch that depends on the item: a
     * stream query for live streams, an asset read for bundled files, or an HTTP metadata fetch
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading, line, artistView;
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                artistView = trackInfoView.findViewById(R.id.artist_text);
                TextView artistTextView = (TextView) artistView;

                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading, albumLine, albumView;
                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumView = trackInfoView.findViewById(R.id.album_text);
                TextView albumTextView = (TextView) albumView;

                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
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

                View yearHeading, yearLine, yearView;
                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearView = trackInfoView.findViewById(R.id.year_text);
                TextView yearTextView = (TextView) yearView;

                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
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

                View shoutcastHeading, shoutcastLine, shoutcastView;
                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                TextView shoutcastTextView = (TextView) shoutcastView;

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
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

                View descriptionHeading, descriptionLine, descriptionView;
                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionView = trackInfoView.findViewById(R.id.description_text);
                TextView descriptionTextView = (TextView) descriptionView;

                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the text has been laid
                        // out; it happens only when a description is shown.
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
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            AudioItem info = trackInfoItem;

            if (info != null) {
                if (info.type.isLiveStream()) {
                    // A stream uri equal to lastBadHtml is not queried; the dialog goes straight
                    // to empty details.
                    if (isNewHtml(info.uri)) {
                        trackInfoItem = info;
                        String streamUrl = info.uri;
                        Podcast37384StreamLoadListener listener = new Podcast37384StreamLoadListener(this, info);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{streamUrl});
                    } else {
                        showTrackInfo(info, DownloadResult.empty());
                    }
                } else {
                    trackInfoItem = info;
                    Podcast37384TrackInfoCallback listener = new Podcast37384TrackInfoCallback(this, info);
                    if (info.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;

                        try {
                            String path = info.uri;
                            String rootFolder = playlist.folder;

                            // The playlist folder prefixes the asset path; for example folder
                            // "audio" with uri "a.mp3" opens "audio/a.mp3".
                            if (rootFolder != null && !("".equals(rootFolder))) {
                                path = rootFolder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Podcast37384ShowTrackInfoRunnable(this, info));
                            }
                        }
                    } else {
                        HttpMetadataTask task = new HttpMetadataTask(listener);
                        metadataTask = task;
                        String pageUrl = info.uri;
                        task.execute(new String[]{pageUrl});
                    }
                }
            } else {
                // With no item recorded, an error runnable is posted instead of a fetch.
                if (handler != null) {
                    handler.post(new Podcast37384TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingPosition != -1) {
                        setRingtoneWithPermission(pendingType, pendingPosition);
                    }
                } else {
                    pendingType = -1;
                    pendingPosition = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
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
     * Returns false only when the telephony manager exists and reports no phone radio; a null
     * manager counts as phone support.
     */
    private boolean hasPhoneSupport() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * phone support for the ringtone type. The work then goes to SetRingtoneService with the item,
     * folder and type. Notification and alarm sounds skip the phone check.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem info = null;

                if (playlist.isValidIndex(position)) {
                    info = playlist.getItem(position);
                }

                if (info != null) {
                    if (info.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneSupport() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", info);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
     * other value.
     */
    private String getRingtoneTypeName(int type) {
        String result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts; a read-only mount reports a different state and
        // returns false.
        boolean result = Environment.MEDIA_MOUNTED.equals(state);
        return result;
    }

    /**
     * Ignores broadcasts unless the service's playlist is this screen's, so playback started
     * elsewhere does not move this seek bar or redraw these rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                    int playerType = intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only while a seek bar view is held; the time
                    // label is looked up lazily.
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(seekPos));
                        }
                    }
                } else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                    // An error message from the service replaces the track title and is saved as
                    // statusText.
                    String message = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Status changes redraw the rows; a deletion shows a toast when the uri belongs to this
     * playlist. A LOADED broadcast for the shared or per-screen cache file starts a new
     * reconciliation pass and redraws; errors with a message become a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(fromUri);

                    if (index != -1) {
                        Toast.makeText(Podcast37384.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FILENAME");

                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast37384_cache.dat"))) {
                    refreshTask = new CacheRefreshTask();
                    if (refreshTask != null) {
                        refreshTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast37384.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Moves the current track position and player state over to a newly loaded playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // When the service plays something else, nothing is transferred: the early return skips
        // handing the new playlist over. When it plays this screen's list, its position is carried
        // to the new list by index, or by item then uri when the index disagrees with the current
        // item. The player state is copied, and the service receives the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.sync();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when the item there is the service's
                    // current item. For example, with the index at -1 and the current item's uri
                    // at position 5 of the new list, indexOf or indexOfUri finds 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();

                        if (track != null) {
                            index = newPlaylist.indexOf(track);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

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

    /**
     * LOADED and EXPANDED both replace the playlist with the manager's result, reset repeat to
     * OFF, apply the shuffle mode, sync with the service and refresh the list. Only LOADED saves
     * again, because the expansion request already asked for a save. NOT_LOADED falls back to a
     * fresh expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenririo.aluthsongslk.Podcast37384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced: true when the service has no playlist
                // or one that is the same as the old list, so the new list is handed to it.
                boolean wasPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                (audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast37384_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.zenririo.aluthsongslk.Podcast37384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startExpandingPlaylist();
            } else if ("com.zenririo.aluthsongslk.Podcast37384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                (audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast37384_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopProgress();
            } else if ("com.zenririo.aluthsongslk.Podcast37384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.Podcast37384.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name it does not
                // know. Only an expansion error stops the progress indicator, so the refresh
                // indicator does not keep running.
                String statusString = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopProgress();
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, date) uri" and wraps it in the listening_to string; missing
     * parts drop out along with their commas. A year is parsed by DateParser and shown as an
     * abbreviated date. For example, title T, artist A and uri U give "T (A) U". Without a title
     * only the uri is used, and a null track gives an empty argument.
     */
    private String getListeningText(AudioItem track) {
        String listeningTo = "";

        if (track != null) {
            listeningTo = track.title;

            if (listeningTo != null && listeningTo.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String infoString = " (";

                    if (hasArtist) {
                        infoString += artist;

                        if (hasAlbum) {
                            infoString += ", " + album;
                        }

                        if (hasYear) {
                            infoString += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        infoString += album;

                        if (hasYear) {
                            infoString += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        infoString += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    infoString += ")";
                    listeningTo += infoString;
                }

                if (listeningTo.length() > 0) {
                    listeningTo += " ";
                }

                listeningTo += track.uri;
            } else {
                listeningTo = track.uri;

                if (listeningTo == null || listeningTo.length() == 0) {
                    listeningTo = "";
                }
            }
        }

        String result = getString(R.string.listening_to, listeningTo);
        return result;
    }

    /**
     * False without both a bound service and a playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist());
        } else {
            return false;
        }
    }


    /**
     * Play, pause and stop always go to the service. Previous and next go to the service when it
     * plays this playlist; otherwise they move this playlist's cursor and redraw the rows. The
     * repeat indicator cycles the repeat mode with a toast.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        String action;

        if (v != null) {
            int resId = v.getId();
            if (resId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    action = audioService.getPlayAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    // The service gets the playlist's current index, or 0 when there is no
                    // playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
                    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (resId == R.id.pause) {
                if (audioService != null) {
                    action = audioService.getPauseAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (resId == R.id.stop) {
                if (audioService != null) {
                    action = audioService.getStopAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (resId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    action = audioService.getPreviousAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    action = audioService.getNextAction();
                    intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (resId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                String toastText;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
            } else if (resId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // cycle starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

    /**
     * Shows progress by expanding the refresh item's action view. Before the menu exists, it only
     * records the request for onCreateOptionsMenu.
     */
    private void startProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a menu created later does not start the indicator.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved file if it is no older than maxWait milliseconds; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxWait) {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37384.PlaylistManager.action.LOAD", null, this, Podcast37384_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37384_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxWait);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist goes through the manager's static
     * slot before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37384.PlaylistManager.action.SAVE", null, this, Podcast37384_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37384_playlist.json");
        Podcast37384_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reconciles cache entries with the files on disk and with the player in the background. It
     * pins downloaded entries whose file exists and unpins or resets those whose file is gone or
     * caching is off. It also re-queues auto-downloads, marks stale playing entries STOPPED, and
     * stamps the current track's live state. It returns whether anything changed.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        // Taken when the task is created, so the pass keeps the service it started with.
        private final AudioCacheService cacheService = Podcast37384.this.cacheService;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean anyUpdated = false;

            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean audioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is matched against
                    // instead, so no row counts as now playing.
                    AudioItem nowPlaying = audioServicePlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();

                    // The loop checks for cancellation before each item, so onStop's cancel ends
                    // the pass between items.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            boolean isNowPlaying = audioItem.matches(nowPlaying);

                            if (cacheService.hasEntry(trackUri)) {
                                CacheItem ci = cacheService.getItem(trackUri);
                                boolean ok;

                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists; a DOWNLOADED one is pinned if its file exists
                                // and reset to NONE otherwise.
                                if (ci.pinned) {
                                    if (!cacheEnabled || !cachedFileExists(ci.fileName)) {
                                        cacheService.setPinned(trackUri, false);
                                        anyUpdated = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    ok = cacheEnabled && cachedFileExists(ci.fileName);

                                    if (ok) {
                                        cacheService.setPinned(trackUri, true);
                                    } else {
                                        cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }

                                    anyUpdated = true;
                                }

                                CacheItem.CacheState cacheState = ci.state;
                                // With auto-download on, a QUEUED remote track that is not a live
                                // stream is sent to download again.
                                boolean savedItem = autoDownload && cacheState == CacheItem.CacheState.QUEUED;

                                if (savedItem) {
                                    if (audioItem.isRemote()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            cacheService.download(audioItem.uri, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track in this playlist is set to STOPPED.
                                    if (!audioServicePlaylist || !isNowPlaying) {
                                        cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        anyUpdated = true;
                                    }
                                }
                            }

                            // The live player state overrides the stored one for the current
                            // track; a stopped player leaves the entry as it is.
                            if (audioServicePlaylist) {
                                if (isNowPlaying) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                        }

                                        anyUpdated = true;
                                    } else if (audioService.isPaused()) {
                                        cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                        anyUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the pinning and downloaded-file checks run.
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String trackUri = audioItem.uri;

                            if (cacheService.hasEntry(trackUri)) {
                                CacheItem ci = cacheService.getItem(trackUri);

                                if (ci.pinned) {
                                    if (!cacheEnabled || !cachedFileExists(ci.fileName)) {
                                        cacheService.setPinned(trackUri, false);
                                        anyUpdated = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ok = cacheEnabled && cachedFileExists(ci.fileName);

                                    if (ok) {
                                        cacheService.setPinned(trackUri, true);
                                    } else {
                                        cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }

                                    anyUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return anyUpdated;
        }

        /**
         * Null or empty names are false before any file check; the path comes from the cache
         * service.
         */
        private boolean cachedFileExists(String filename) {
            boolean result = (cacheService != null && filename != null && filename.length() > 0 &&
                    new File(cacheService.getFilePath(filename)).exists());
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is stored even when no title view is found, so the message survives in saved
     * state; the view is looked up once and then reused until onStop or playTrack drops it.
     */
    private void setTrackTitle(String message) {
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        // A color of -1 is ignored and the previous toolbarColor is kept.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
