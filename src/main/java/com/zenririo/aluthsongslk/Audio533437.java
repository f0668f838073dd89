/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, which it starts with intents and whose state it reflects in a seek bar, play and
 * pause buttons, a title line and a blinking time label. The playlist is either built at once from
 * resource arrays or loaded or expanded by the Audio533437_PlaylistManager service, which answers
 * through local broadcasts that PlaylistManagerReceiver turns back into the `playlist` field and
 * the adapter. Binding, receiver registration and cache reconciliation begin in onStart or on
 * connection and are undone in onStop, so each visible period gets a fresh set. Shuffle and repeat
 * modes live in shared preferences and are pushed to both the local and the service playlist. A
 * per-row context menu offers track info dialogs, sharing, cache downloads, and a permission chain
 * (write settings, then storage) that ends in SetRingtoneService.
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

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the player control buttons through onClick, and row taps and context menu
 * requests from the playlist adapter through onItemClick and onCreateContextMenu.
 */
public class Audio533437 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener,
PlaylistAdapter2.AdLoadListener,
PlaylistAdapter2.AdCallback {

    /**
     * Broadcast receiver whose onReceive body is empty, so any broadcast delivered to it changes
     * nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * One checker is shared by every instance of this activity, because the field is static.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean sFirstRun = true;

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker under the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with what the audio service is playing, returning true when any entry was changed so
     * onPostExecute can redraw the list. The owner field must be assigned before execute, because
     * doInBackground reads every field through it.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Activity whose playlist, cache service and audio service the task reads; it is
         * dereferenced without a null check, so it has to be set before the task runs.
         */
        Audio533437 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Becomes true as soon as any pin or status is rewritten; a started download alone
            // leaves it false.
            boolean modified = false;
            // Both a playlist and a bound cache service are required; without them the pass
            // changes nothing and returns false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both settings are read once, so every item in this pass is judged against the
                // same values.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // True only when the service holds this same playlist; only then does the
                    // service's current track count as one of our rows.
                    final boolean IS_OUR_AUDIO_ACTIVE = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service is on another playlist, an empty placeholder item is
                    // compared instead of the service's current track.
                    AudioItem active = IS_OUR_AUDIO_ACTIVE ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    // Size is taken once before the loop, so the pass visits the items present
                    // when it started.
                    final int COUNT = owner.playlist.size();

                    for (int i = 0; i < COUNT; ++i) {
                        // cancel(true) from onStop is seen here between items, so a long playlist
                        // stops early; onPostExecute then skips the refresh.
                        if (isCancelled()) {
                            break;
                        }

                        // Null items are skipped, both for the cache checks and for the playback
                        // status update below.
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String URI = item.uri;

                            final boolean IS_ACTIVE_AUDIO = item.matches(active);

                            // Only items that already have a cache entry are reconciled; items
                            // without one can still receive a playback status below.
                            if (owner.audioCacheService.hasEntry(URI)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(URI);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file still exists; otherwise it is unpinned and the pass is
                                // marked modified.
                                if (cacheItem.pinned) {
                                    // Short-circuit order matters: a null or empty fileName stops
                                    // evaluation before a path is built, and disabled caching
                                    // counts as a missing file.
                                    boolean hasExtFile = cacheEnabled &&
                                    owner.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!hasExtFile) {
                                        owner.audioCacheService.setPinned(URI, false);
                                        modified = true;
                                    }
                                } else {
                                    // An unpinned entry marked DOWNLOADED is pinned when its file
                                    // exists, or reset to NONE when it is gone; either way the row
                                    // needs redrawing.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasExtFile = cacheEnabled &&
                                        owner.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                        if (hasExtFile) {
                                            // The file still exists
                                            owner.audioCacheService.setPinned(URI, true);
                                        } else {
                                            // The file was deleted
                                            owner.audioCacheService.setStatus(URI, CacheItem.CacheState.NONE);
                                        }

                                        modified = true;
                                    }
                                }

                                // The state is read from the cacheItem object fetched at the top
                                // of this item.
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a QUEUED entry starts downloading, but
                                // only for remote tracks that are not live streams.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                status == CacheItem.CacheState.STREAMING) &&
                                (!IS_OUR_AUDIO_ACTIVE || !IS_ACTIVE_AUDIO)) {
                                    // An entry still marked PLAYING or STREAMING whose track is
                                    // not the service's current track in this playlist is set to
                                    // STOPPED. For example, after switching from track 2 to track
                                    // 5, track 2's entry changes from PLAYING to STOPPED.
                                    owner.audioCacheService.setStatus(URI, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // For our current track, the service decides the status: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A service that is
                            // neither playing nor paused leaves the entry as it is.
                            if (IS_OUR_AUDIO_ACTIVE && IS_ACTIVE_AUDIO) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(URI, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(URI, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(URI, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the pin and downloaded-file checks run,
                    // and no playback statuses are touched.
                    final int COUNT = owner.playlist.size();
                    for (int i = 0; i < COUNT; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String URI = item.uri;
                            if (owner.audioCacheService.hasEntry(URI)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(URI);
                                if (cacheItem.pinned) {
                                    boolean hasExtFile = cacheEnabled &&
                                    owner.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (hasExtFile) {
                                        // A pinned entry whose file still exists needs no change,
                                        // so the loop moves on to the next item.
                                        continue;
                                    }
                                    owner.audioCacheService.setPinned(URI, false);
                                    modified = true;
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasExtFile = cacheEnabled &&
                                        owner.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                        if (hasExtFile) {
                                            // The file still exists
                                            owner.audioCacheService.setPinned(URI, true);
                                        } else {
                                            // The file was deleted
                                            owner.audioCacheService.setStatus(URI, CacheItem.CacheState.NONE);
                                        }
                                        // A DOWNLOADED entry is always rewritten here, either
                                        // pinned or reset, so the pass counts as modified.
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
                }
            }
            // False when nothing needed changing, which lets onPostExecute skip a full list
            // rebind.
            return modified;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A full notifyDataSetChanged is issued only when a cache state changed and the list
            // and its adapter exist.
            if (!isCancelled()) {
                if (changed && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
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
    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's current
     * playlist into this activity and the service, NOT_LOADED falls back to an expand, and an
     * ERROR whose status is ERROR_EXPANDING only hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.Audio533437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old one. It is also true when the service holds no
                // playlist at all.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap, so the loaded playlist takes the user's
                // saved shuffle and repeat choice instead of whatever it arrived with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio533437_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track is carried into the new playlist before the
                    // adapter binds, so the playing row is marked from the first draw.
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIndicators();
                    // Only the LOADED path saves here; the EXPANDED path skips it because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (wasPlaying) {
                        // Hands the fresh playlist to the service when it was playing the old one
                        // or held none.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // Re-reads duration, position and button state from the service for the new
                    // playlist.
                    refreshPlayerUi();
                    // A paused track of this playlist keeps its blinking time label after the
                    // reload.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startTitleBlink();
                    }
                }
            } else if ("com.zenririo.aluthsongslk.Audio533437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so the track list is rebuilt from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.zenririo.aluthsongslk.Audio533437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio533437_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    updateModeIndicators();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand back.
                hideRefreshItem();
            } else if ("com.zenririo.aluthsongslk.Audio533437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.Audio533437.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other string.
                String statusText = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    // Only an expand error changes the UI, by hiding the spinner; save and load
                    // errors leave the screen as it is.
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Kept so onStop can cancel the running reconciliation pass.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Set when the cache service connects; several context menu actions fall back to startService
     * intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheListener cacheListener;

    /**
     * On connect, the service's current cache file is set first and the activity's own cache file
     * is then loaded and merged.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in its serviceRef, which is unwrapped here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio533437_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnection clears the bound flag and the listener; audioCacheService keeps its
            // last reference.
            cacheBound = false;
            cacheListener = null;
        }
    };


    /**
     * Used both to register and to unregister every receiver in this activity, so all of them
     * receive only in-app broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set in onServiceConnected and cleared in onDestroy; almost every control path checks it for
     * null first.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or disconnection.
     */
    private boolean audioServiceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart before the connection callback
     * does not bind twice.
     */
    private boolean audioBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    /**
     * Read from preferences in onStart; every intent and field assignment to the service in this
     * class uses 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared in onCreate; when true, showPlaylist or the service connection plays track 0.
     */
    private boolean autoPlayPending;
    /**
     * Last text put in the track title view; saved and restored across recreation, and compared
     * with the no_track string to decide whether to replace it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int toolbarTheme = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once it has been handled.
     */
    private int pendingAutoPlayTrack = -1;
    private TextView trackTitleView;
    /**
     * Null until the options menu is built, and also when the menu drops the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * All four menu switches start true and are only read in this class, so every context menu
     * item and the share action are offered.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationSoundMenuEnabled = true;
    private boolean alarmSoundMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blink tick to alternate the time label between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * True when the track arrays need expanding through the playlist manager rather than being
     * built directly; restored from saved state.
     */
    private boolean playlistExpandable;
    /**
     * Created with the activity on the main thread, so posted runnables touch views safely.
     */
    private final Handler handler = new Handler();
    private int toolbarSwatchColor;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int orientation = -1;

    /**
     * One toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;

    // Context menu stuff
    private int pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType, remembers the context menu group id and track index
     * across the permission dialog, the system settings screen and the permission result; -1 means
     * nothing pending, and each outcome resets both.
     */
    private int pendingRingtoneIndex = -1;

    /**
     * The trackInfo fields hold the text of the track info dialog and go into the saved state, so
     * the dialog can be refilled after recreation.
     */
    boolean trackInfoShowing;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Volatile because it may be read from a thread other than the one that writes it;
     * isNewTrackInfo compares a stream URI against it.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched; it is parcelled into the saved state, and on recreation it
     * makes onCreate skip the playlist age check.
     */
    AudioItem pendingItem;
    /**
     * Fetch task behind the progress dialog; it is cancelled when that dialog is cancelled and in
     * onDestroy.
     */
    MetadataTask trackInfoTask;


    @Override
    protected String getActivityTitleForAnalytics() {
        // Both analytics strings are fixed for this activity: its title resource and the type
        // "Audio".
        return getString(R.string.Audio533437_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // The layout supplies the recycler, the music_controls stub, the seek bar views and
        // contentAdLayout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen classes are listed in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533437_activity_title);

        // Inflate the music controls into their stub
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // NO_ID as the inflated id lets the inflated root keep the id from its own layout
            // instead of taking the stub's.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because setPlayPauseVisibility toggles them many
        // times; the null check keeps any earlier lookup.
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

        // Each control routes to onClick, which tells the buttons apart by view id.
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }


        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the recycler's own size, so the layout can skip re-measuring the list
        // when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // -1 marks the theme as not yet resolved.
        if (toolbarTheme == -1) {
            toolbarTheme = AppUtils.getThemeResId(this);
        }

        // Set when a track info fetch was in flight at save time, so the playlist is reloaded
        // without an age limit.
        boolean needPlaylistRefresh = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The "LastBad7Html" key must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needPlaylistRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed straight into the title view, so it shows before
            // the service reconnects.
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            // -1 means the launching intent asked for no auto-play.
            pendingAutoPlayTrack = incomingIntent.getIntExtra("AutoPlayTrack", -1);
            incomingIntent.getBooleanExtra("fromNotification", false);
        }

        // A fresh activity never auto-plays track 0 unless something later sets this.
        autoPlayPending = false;

        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist.
        if (!Audio533437_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track types and files arrays alone.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio533437_track_types,
                    R.array.Audio533437_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Skip the age check while track info is shown or pending
                long maxAge = ((trackInfoShowing || needPlaylistRefresh) ? 0L : 86400000L);
                loadPlaylist(maxAge);
            } else {
                // For a fixed list the playlist is built synchronously from the resource arrays,
                // with the same id that expandPlaylist uses.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio533437/playlist_61";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio533437_track_files,
                        R.array.Audio533437_track_titles,
                        R.array.Audio533437_track_descriptions,
                        R.array.Audio533437_track_types);
                // The new playlist takes the saved modes and records this class as its owner
                // before it is built.
                tracks.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                // Shown at once, since no broadcast will arrive for a playlist built locally.
                showPlaylist();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are computed here; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio533437_track_types,
                        R.array.Audio533437_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner at once when the manager is mid-expand.
            if (Audio533437_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner ad into the content ad layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is read from the default display and stored in orientation.
            orientation = display.getRotation();
        }

        // -1 asks updateControlColors to take the color from the toolbar theme.
        updateControlColors(-1);
    }

    /**
     * Starting tint for the controls, replaced as soon as updateControlColors finds a theme or
     * swatch color.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Derives a primary tint from the argument or the toolbar theme and a secondary tint from the
     * theme, then tints the player controls. -1 means "use the theme", so opaque white, which is
     * -1 as an int, also takes the theme path.
     */
    private void updateControlColors(final int color) {
        if (color == -1) {
            // See if we can determine the color from the theme
            final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute (id 0), primaryColor keeps its previous value.
            if (themeId != 0) {
                final int defaultPrimaryColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, themeId));
                primaryColor = defaultPrimaryColor;
            }
        } else {
            primaryColor = color;
        }

        // The secondary tint equals the primary unless the toolbar theme supplies one computed
        // from the primary.
        secondaryColor = primaryColor;
        final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            final int defaultSecondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeId), primaryColor);
            secondaryColor = defaultSecondaryColor;
        }

        {
            final ImageView v = (ImageView) findViewById(R.id.play);
            if (v != null) {
                // SRC_IN paints the icon's shape in the tint color, so the whole glyph takes the
                // color while its transparency is kept.
                v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            final ImageView v = (ImageView) findViewById(R.id.pause);
            if (v != null) {
                v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            final TextView tv = (TextView) findViewById(R.id.track_title);
            if (tv != null) {
                tv.setTextColor(primaryColor);
            }
        }
        {
            final TextView tv = (TextView) findViewById(R.id.time_current);
            if (tv != null) {
                tv.setTextColor(primaryColor);
            }
        }
        {
            final ImageView v = (ImageView) findViewById(R.id.prev);
            if (v != null) {
                v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            final ImageView v = (ImageView) findViewById(R.id.next);
            if (v != null) {
                v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            // Shuffle and repeat start in the secondary tint; the indicator updates switch them to
            // primary while their mode is on.
            final ImageView v = (ImageView) findViewById(R.id.indicator_shuffle);
            if (v != null) {
                v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            final ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
            if (v != null) {
                v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            final TextView tv = (TextView) findViewById(R.id.time_total);
            if (tv != null) {
                tv.setTextColor(primaryColor);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarPrimaryColor, int toolbarSecondaryColor) {
        // -1 means no swatch color, in which case the controls' background is left alone.
        if (toolbarPrimaryColor != -1) {
            toolbarSwatchColor = toolbarPrimaryColor;

            LinearLayout musicControls = null;
            // The inflated controls are found by the stub's former id, which their root keeps
            // because the inflated id was set to NO_ID.
            musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        // Called in every case; a secondary color of -1 falls back to the theme.
        updateControlColors(toolbarSecondaryColor);
    }

    private static String getAnalyticsEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on each start from preferences.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds once per visible period; BIND_AUTO_CREATE creates the service if it is not
        // running. The intent carries the START action and player type 0.
        if ((! audioServiceBound) && (! audioBindRequested)) {
            audioBindRequested = true;
            Intent audioServiceIntent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null,
                    this, AudioService.class);
            audioServiceIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null; onStop unregisters it and clears
        // the field, so every start registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            // An intent matches a filter when all of its categories are in the filter, so
            // broadcasts with no category or with DEFAULT both get through.
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        statusIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneStatusIntentFilter = new IntentFilter(
                    "com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            ringtoneStatusIntentFilter.addAction(
                    "com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            ringtoneStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        ringtoneStatusIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistStatusIntentFilter = new IntentFilter(
                    "com.zenririo.aluthsongslk.Audio533437.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistStatusIntentFilter.addAction(
                    "com.zenririo.aluthsongslk.Audio533437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistStatusIntentFilter.addAction(
                    "com.zenririo.aluthsongslk.Audio533437.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistStatusIntentFilter.addAction(
                    "com.zenririo.aluthsongslk.Audio533437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistStatusIntentFilter.addAction(
                    "com.zenririo.aluthsongslk.Audio533437.PlaylistManager.broadcast.ERROR");
            playlistStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistStatusIntentFilter);
            }
        }


        // Syncs the controls on every start; before the service connects this shows the no_track
        // state.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. EXPANDED starts a new expand, SAVED
        // reloads with a one-day age limit, and any other status leaves the playlist alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio533437_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Saves the list position and player state whenever the screen loses focus.
        savePosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same layout onCreate used.
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio533437_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            // cancel(true) may interrupt the worker; the task checks isCancelled between items.
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Both flags are reset, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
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

        // Clearing these forces fresh lookups. A null seekBar also stops progressUpdater from
        // rescheduling, and a null trackTitleView makes refreshPlayerUi rewrite the status.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and drops any pending spinner request.
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and pendingItem cleared, so a late result finds no pending work.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        // The blinker is stopped before super.onDestroy so it no longer toggles the label of a
        // destroyed activity.
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only raises the flag; the retained object is whatever the superclass returns.
        retainingInstance = true;
        // Data is saved in onSaveInstanceState
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a fetch is in flight; onCreate treats its presence as a reason to reload
        // without an age limit.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // The dialog's scroll offset can only be read while its view exists and the dialog is
        // showing; otherwise the last stored value is kept.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        // These flags let a recreated activity restore the refresh item and spinner without asking
        // the manager again.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Publishes an empty shell playlist (id, modes, owner) as the manager's current playlist, then
     * asks the manager service to fill it from the four resource arrays with the
     * save-after-expanding flag set; PlaylistManagerReceiver handles the resulting EXPANDED
     * broadcast.
     */
    private void expandPlaylist() {
        // The application context is used so the service request does not hold onto this activity.
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533437.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio533437_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio533437/playlist_61";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The shell has to be set before startService, so the manager finds it when the request
        // arrives.
        Audio533437_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio533437_track_files);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio533437_track_titles);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio533437_track_descriptions);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio533437_track_types);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533437_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner now, or records the request if the menu is not built yet.
        showRefreshItem();
    }

    /**
     * Each tick shows the time label if blinkVisible is true and hides it otherwise, then flips
     * the flag. Starting from false, the first tick hides the label and the second shows it again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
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

    /**
     * Updates the seek bar and time label from the service, then reschedules itself every 1000 ms
     * while playing. The loop ends when playback stops or when the service or seek bar becomes
     * null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int time = audioService.getPosition();
                // A position of -1 means none; ProgressBar clamps the -1 to 0, and the label shows
                // "0:00".
                if (time != -1) {
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                } else {
                    seekBar.setProgress(time);
                    setCurrentTime("0:00");
                }

                boolean playing = audioService.isPlaying();
                if (playing) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }

    };

    /**
     * Attaches a PlaylistAdapter the first time and swaps the playlist into it afterwards, scrolls
     * to the saved row, then handles any pending auto-play once both playlist and service exist.
     */
    private void showPlaylist() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // This activity is passed for all three listener arguments, together with the row
            // layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio533437));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the first row saved by savePosition, defaulting to 0.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // The requested track plays only if the service is stopped, or is paused on another
            // playlist; the request is dropped either way.
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (! samePlaylist))) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (! samePlaylist))) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so autoPlayPending is left unchanged.
                return;
            }
            autoPlayPending = false;
        }
    }


    @Override
    public final void onItemClick(int index) {
        // Negative indexes, which the adapter may report for a row that is no longer bound, are
        // ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index current, hands the whole playlist to the service and starts its play action
     * for that index. If the service is not bound yet, the same intent is also used to bind, and
     * UI refresh waits for the connection.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter, so nothing plays when no adapter is attached or it
        // has no item at that index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the view makes refreshPlayerUi rewrite the title with the new track's
                // text.
                trackTitleView = null;

                if (! audioServiceBound) {
                    audioBindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * On connection, stores the service, syncs the controls and reconciles playlists. A non-empty
     * service playlist that is the same as ours replaces our object, a missing or empty one
     * receives ours, and a pending auto-play then runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            refreshPlayerUi();

            // A paused track of this playlist resumes blinking when the activity reconnects.
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // After this, activity and service share one Playlist object, so index and
                    // mode changes made on either side reach both.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Reached when the service has no playlist or an empty one; a non-empty
                    // playlist from another screen is left in place.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // Unlike showPlaylist, this plays the pending track whatever the service's current
                // state.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Mode settings use this named preferences file, while list position uses the activity's own
     * preferences in restoreListPosition and savePosition.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.zenririo.aluthsongslk.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, stores the
     * mode name under REPEAT_MODE and shows msg when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Immediate effect
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save for future app launches
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the choice is on disk before any toast appears.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reorders the local playlist when shuffle is turned on, mirrors the mode to the service's
     * playlist and shuffles that one only when its order does not already match ours, or when
     * there is no local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Immediate effect
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle off only changes the mode; no reorder is done here.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? (! servicePlaylist.hasSameOrder(playlist)) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save for future app launches
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The stored value, defaulting to OFF, wins. The playlist, the service and OFF are consulted
     * only when loadRepeatMode returns null, which happens when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatMode();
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
     * Same precedence as getRepeatMode, with SEQUENTIAL as the final default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadShuffleMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // constant name.
            return Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            // The shuffle mode is stored under the key PLAYLIST_MODE.
            return Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Defaults to the top row when nothing was saved.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePosition() {
        if (layoutManager != null) {
            // NO_POSITION, returned for example when no row is fully visible, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Along with the row, the playlist's player state name and current index
                        // are written when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the menu, promotes share to an always-visible action or removes it, keeps the
     * refresh item only for expandable playlists, and replays a spinner request made before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }


        // The refresh item is captured here, so showRefreshItem and hideRefreshItem can act on it
        // later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current play mode in the shuffle mode menu
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" item.
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the current repeat mode in the repeat mode menu
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                // Starts with the off item, so any mode not listed in the switch shows as off.
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave handled false, such as the shuffle items, are also passed to super.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt.
                savePosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share: {
                String listeningTo = "";
                // Share text comes from the service's now-playing text when a track is loaded,
                // else from the local playlist's current item, else the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        // Remote tracks get their URI appended after a space, for example the
                        // formatted title for "Song" followed by " " and the stream URL.
                        if (audioItem.isRemote()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningToText(playlist.getCurrentItem());
                }

                // With no usable track text, the share names the app instead.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppUtils.getAppName(this, toolbarTheme));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);

                handled = true;
            } break;
            case R.id.goto_current_track:
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // Stop is sent through the service's stop action, so the service changes its own
                // state and broadcasts it.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat changes from the menu need a playlist; without one, the item falls
                // through to super.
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the service is holding this same playlist; most UI updates are
     * gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist index, which
     * onContextItemSelected reads back. Rows with a null item get a generic header and no track
     * info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(ITEM_GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is offered only on devices that report telephony.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(ITEM_GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundMenuEnabled) {
                    menu.add(ITEM_GROUP_ID_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundMenuEnabled) {
                    menu.add(ITEM_GROUP_ID_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(ITEM_GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The group ids also serve as permission request codes, so onRequestPermissionsResult can tell
     * which sound type was being set.
     */
    private static final int ITEM_GROUP_ID_RINGTONE    =  1;
    private static final int ITEM_GROUP_ID_NOTIFICATION_SOUND =  2;
    private static final int ITEM_GROUP_ID_ALARM_SOUND =  3;
    private static final int ITEM_GROUP_ID_SHARE       =  4;
    private static final int ITEM_GROUP_ID_TRACK_INFO  =  6;
    private static final int ITEM_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int ITEM_GROUP_ID_DOWNLOAD    = 12;
    private static final int ITEM_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int ITEM_GROUP_ID_PLAY        = 14;
    private static final int ITEM_GROUP_ID_RESUME      = 15;
    private static final int ITEM_GROUP_ID_PAUSE       = 16;
    private static final int ITEM_GROUP_ID_STOP        = 17;
    private static final int ITEM_GROUP_ID_RESET_PROGRESS = 18;
    private static final int ITEM_GROUP_ID_DELETE_CACHE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index put there by onCreateContextMenu.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            int id = item.getGroupId();
            switch (id) {
            case ITEM_GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(menuItemIndex);
                    if (selected != null) {
                        pendingItem = selected;
                        // The fetch itself starts in onPrepareDialog once the progress dialog is
                        // shown.
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case ITEM_GROUP_ID_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs write-settings access first, then storage permission;
                    // each step continues the chain when granted.
                    if (! canWriteSettings()) {
                        requestWriteSettingsPermission(ITEM_GROUP_ID_RINGTONE, menuItemIndex);
                    } else {
                        requestStoragePermission(ITEM_GROUP_ID_RINGTONE, menuItemIndex);
                    }
                }
                break;
            case ITEM_GROUP_ID_NOTIFICATION_SOUND:
                if (notificationSoundMenuEnabled) {
                    if (! canWriteSettings()) {
                        requestWriteSettingsPermission(ITEM_GROUP_ID_NOTIFICATION_SOUND, menuItemIndex);
                    } else {
                        requestStoragePermission(ITEM_GROUP_ID_NOTIFICATION_SOUND, menuItemIndex);
                    }
                }
                break;
            case ITEM_GROUP_ID_ALARM_SOUND:
                if (alarmSoundMenuEnabled) {
                    if (! canWriteSettings()) {
                        requestWriteSettingsPermission(ITEM_GROUP_ID_ALARM_SOUND, menuItemIndex);
                    } else {
                        requestStoragePermission(ITEM_GROUP_ID_ALARM_SOUND, menuItemIndex);
                    }
                }
                break;
            case ITEM_GROUP_ID_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(menuItemIndex);
                        if (selected != null) {
                            String listeningTo = buildListeningToText(selected);

                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, toolbarTheme));
                            }

                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
            case ITEM_GROUP_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(menuItemIndex);
                    // Only remote tracks that are not live streams can be downloaded.
                    if (selected != null && selected.isRemote() && (! selected.type.isLiveStream())) {
                        PendingIntent pendingIntent = null;

                        // Two separate request codes keep the play intent and the nested load
                        // intent as distinct PendingIntents, so one does not replace the other.
                        int requestCode = RequestCodes.next();
                        Playlist current = playlist;
                        String itemTitle = selected.title;

                        // Intent that starts playback once the download is ready
                        Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", menuItemIndex);
                        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", current.id);
                        }
                        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio533437_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && ! itemTitle.isEmpty()) {
                            intent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", itemTitle);
                        }
                        // The nested intent lets the service reload the saved playlist file before
                        // playing.
                        Intent loadIntent = Audio533437_PlaylistManager.createLoadIntent(this, "Audio533437_playlist.json");
                        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        pendingIntent = PendingIntent.getService(this, requestCode,
                                intent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes through a DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case ITEM_GROUP_ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(menuItemIndex);
                    if (selected != null && selected.isRemote() && (! selected.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case ITEM_GROUP_ID_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(menuItemIndex);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case ITEM_GROUP_ID_PLAY:
                // Play and resume both go through playTrack.
                playTrack(menuItemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case ITEM_GROUP_ID_RESUME:
                playTrack(menuItemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case ITEM_GROUP_ID_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing; other rows are ignored.
                    if (samePlaylist && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case ITEM_GROUP_ID_STOP:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case ITEM_GROUP_ID_RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean audioChanged = false;
                    // For the current track the playback is also rewound to 0; for any other row
                    // only the stored progress is cleared, which needs the cache service.
                    if (samePlaylist && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(menuItemIndex), 0);
                        }
                        audioChanged = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(menuItemIndex), 0);
                            audioChanged = true;
                        }
                    }
                    // Rows are redrawn so the cleared progress shows.
                    if (audioChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case ITEM_GROUP_ID_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(menuItemIndex);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selected.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Unknown group ids go to super; every handled group returns true.
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }


    /**
     * Records the pending request, then either applies the sound at once when storage permission
     * is already granted, or asks for it, with a rationale dialog first when the system suggests
     * one. The group id is the request code.
     */
    private void requestStoragePermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    // Declining clears the pending request, so nothing is applied
                                    // later.
                                    pendingRingtoneType = -1;
                                    pendingRingtoneIndex = -1;
                                } break;

                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The request code is the stored group id, which
                                    // onRequestPermissionsResult maps to a RingtoneManager type.
                                    ActivityCompat.requestPermissions(Audio533437.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                } break;
                                default: {
                                    pendingRingtoneType = -1;
                                    pendingRingtoneIndex = -1;
                                } break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingRingtoneIndex = -1;
                        }

                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        } else {
            // Maps the group id to the RingtoneManager type; the pending fields are cleared
            // because the request is complete.
            switch (ringtoneType) {
                case ITEM_GROUP_ID_RINGTONE: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                } break;
                case ITEM_GROUP_ID_NOTIFICATION_SOUND: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                } break;
                case ITEM_GROUP_ID_ALARM_SOUND: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                } break;
                default: break;
            }
            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        // grantResults can be empty when the request was interrupted, so length is checked before
        // reading element 0.
        switch (requestCode) {
            case ITEM_GROUP_ID_RINGTONE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case ITEM_GROUP_ID_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case ITEM_GROUP_ID_ALARM_SOUND: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after any result, granted or not.
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package; its return arrives in onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                            } break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intentSetting = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intentSetting.setData(Uri.parse(
                                        "package:com.zenririo.aluthsongslk"));
                                startActivityForResult(intentSetting, 50);
                            } break;
                            default: {
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                            } break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                    }

                });
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) no runtime check exists, so writing settings counts as allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Called with fetched metadata. It clears the task and pendingItem, then on the main thread
     * removes the progress dialog, builds the dialog text and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item,
            final DownloadResult metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new Runnable() {

            @Override
            public void run() {
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                // A null result or the DownloadResult.empty() instance means the title alone and
                // no stream section.
                if ((metadata == null) || (metadata == DownloadResult.empty())) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String eol = System.getProperty("line.separator");
                    String description = metadata.getSongTitle();
                    if (description.length() > 0) {
                        // The song title from metadata follows a blank line, for example "Song",
                        // blank line, "Live set".
                        trackInfoTitle = item.title + eol + eol + description;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    StringBuilder sb = new StringBuilder();
                    // A non-zero status is shown as online, zero as offline, followed by lines for
                    // listeners, peak, maximum and bitrate.
                    sb.append(Audio533437.this.getString(
                            metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(eol);
                    sb.append(Audio533437.this.getString(
                            R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners)).append(eol);
                    sb.append(Audio533437.this.getString(
                                    R.string.metadata_peak_listeners,
                        metadata.peakListeners)).append(eol);
                    sb.append(Audio533437.this.getString(
                                    R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(eol);
                    sb.append(Audio533437.this.getString(
                                    R.string.metadata_bitrate,
                        metadata.bitrate));

                    trackInfoShoutcast = sb.toString();
                }
                // Artist, album and year are emptied, so onPrepareDialog hides those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                trackInfoShowing = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewTrackInfo(item.uri);
            }

        });

    }

    /**
     * True when the URI is non-null and differs from lastBadHtml.
     */
    private boolean isNewTrackInfo(String uri) {
        return ((uri != null) && (! uri.equals(lastBadHtml)));
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or by cancel clears the flag, so a
                                // recreated activity does not show it again.
                                trackInfoShowing = false;
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                })
                .create();
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch and removes the dialog, but
                        // only when a fetch is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }

                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills or hides each section
     * from the saved fields. For the progress dialog it starts the right fetch for the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (trackInfoShowing && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (tv != null) {
                        // An empty title falls back to the track_has_no_title string.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingTv = null;
                    View line = null;

                    headingTv = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text of a section are shown or hidden together; the
                    // same pattern repeats for album, year, stream and description.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingTv != null) {
                            headingTv.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingTv != null) {
                            headingTv.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingTv = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingTv != null) {
                            headingTv.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingTv != null) {
                            headingTv.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingTv = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingTv != null) {
                            headingTv.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingTv != null) {
                            headingTv.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingTv = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingTv != null) {
                            headingTv.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingTv != null) {
                            headingTv.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headingTv = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingTv != null) {
                            headingTv.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the view has laid out its text;
                                // an immediate scroll would have no content height to move
                                // through.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (headingTv != null) {
                            headingTv.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            } break;
            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried with StreamInfoTask unless their URI equals
                    // lastBadHtml, in which case an empty result shows the title alone.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.LoadListener receiver =
                                new TrackResultListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(receiver);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback receiver =
                        new TrackInfoReceiver(this, item);

                        // Bundled assets are read from an asset file descriptor; anything else
                        // goes through HttpMetadataTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(receiver);
                            trackInfoTask = task;

                            try {
                                // Get the asset file
                                String path = item.uri;
                                // A playlist folder is prefixed to the asset path; folder "music"
                                // with "a.mp3" opens "music/a.mp3".
                                if ((playlist.folder != null) && (! "".equals(playlist.folder))) {
                                    path = playlist.folder + "/" + path;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(path);
                                task.execute(assetFd);
                            } catch (IOException e) {
                                // Can't open asset
                                e.printStackTrace();
                                // On failure the pending work is cleared; the toast and dialog
                                // removal are posted, so they run after the current showDialog
                                // call returns.
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            showToast(getString(R.string.unable_to_get_track_info));
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        }

                                    });
                                }
                            }
                        } else {
                            HttpMetadataTask task = new HttpMetadataTask(receiver);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after a restore that lost it, the spinner
                    // is removed with an error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                showToast(getString(R.string.unable_to_get_track_info));
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }

                        });
                    }
                }

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Request code 50 is the write-settings screen. The permission is checked again instead of
        // trusting resultCode, and when granted the chain continues to storage permission.
        switch (requestCode) {
        // Returning from the write settings screen
        case 50: {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) &&
                        (pendingRingtoneIndex != -1)) {
                    requestStoragePermission(pendingRingtoneType, pendingRingtoneIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        } break;
        default: break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise only PHONE_TYPE_NONE means
     * none.
     */
    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            result = true;
        } else {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, and telephony when setting a ringtone. It then hands the item, folder and type
     * to SetRingtoneService. Each failed check shows its own toast.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (! item.type.isLiveStream()) {
                        // Notification and alarm sounds can be set without telephony; only
                        // ringtones need it.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every caller in this class passes one of the three RingtoneManager types; any other value
     * throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Formats a track for sharing. Title "Song" with artist "A" and album "B" gives "Song (A, B)";
     * a remote track adds " " and its URI; with no title the URI alone is used. The result is then
     * wrapped in the listening_to string.
     */
    private String buildListeningToText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, and commas go only between the parts present.
                boolean hasExtra = (artist != null && artist.length() > 0) ||
                        (album != null && album.length() > 0) ||
                        (year != null && year.length() > 0);
                if (hasExtra) {
                    listeningTo = title + " (";
                    boolean needComma = false;
                    if (artist != null && artist.length() > 0) {
                        listeningTo = listeningTo + artist;
                        needComma = true;
                    }
                    if (album != null && album.length() > 0) {
                        if (needComma) {
                            listeningTo = listeningTo + ", ";
                        }
                        listeningTo = listeningTo + album;
                        needComma = true;
                    }
                    if (year != null && year.length() > 0) {
                        if (needComma) {
                            listeningTo = listeningTo + ", ";
                        }
                        listeningTo = listeningTo + year;
                    }
                    listeningTo = listeningTo + ")";
                } else {
                    listeningTo = title;
                }
                if (item.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        listeningTo = getString(R.string.listening_to, listeningTo);

        return listeningTo;
    }

    // Points the service at the newly loaded playlist, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no bound service or no new playlist, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's playlist is not equal to the field, and is not even the same
                // playlist, the method returns and the service keeps its own.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the playing item.
                    // Otherwise the playing item is looked up in the new playlist, first as an
                    // item, then by URI. For example, an item at 3 that moved to 5 yields 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem activeTrack = audioService.getCurrentItem();
                        if (activeTrack != null) {
                            trackIndex = newPlaylist.indexOf(activeTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(activeTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Carries the service's player state into the new playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or was on this same one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Both indicators are redrawn from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void resetSeekBar() {
        // seekBar is looked up again after onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Reflects the audio service's broadcasts into the controls, ignoring all of them unless the
     * service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlayerState constant name; valueOf throws for anything
                // else.
                switch (AudioService.PlayerState.valueOf(stateText)) {
                    case Preparing: {
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        // Preparing shows the pause button, stops any blink and rewinds the bar
                        // and label.
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    } break;
                    case Stopped: {
                        resetSeekBar();
                        setPlayPauseVisibility(false);
                        resetTitleBlink();
                        // A stop clears the title unless it already shows the no_track text.
                        if (statusText != null && (! statusText.equals(getString(R.string.no_track)))) {
                            setStatusText("");
                        }
                    } break;
                    case Paused: {
                        setPlayPauseVisibility(false);
                        startTitleBlink();
                    }
                    break;
                    case Playing: {
                        // Playing re-reads duration and position and restarts the progress
                        // updater.
                        refreshPlayerUi();
                        setPlayPauseVisibility(true);
                        resetTitleBlink();
                    } break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so the playing marker moves.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates from the service move the bar and the label together.
                    int currentPosition = intent.getIntExtra(
                            "com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; when the service is stopped and the title shows
                // something else, the title is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && (! statusText.equals(getString(R.string.no_track)))) {
                                text = "";
                            }
                        }
                    }
                }
                setStatusText(text);
            } else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                // Errors are shown in the title line and replace the track text.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The handler reads the action and does nothing else with it.
            intent.getAction();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Dispatches player control clicks by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the activity's playlist to the service and starts the
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this playlist is playing, previous and next go to the service; otherwise
                // only the local current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each change.
                switch (repeatMode) {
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
     * Expands the refresh item's action view to show progress, or records the request for when the
     * menu is built.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the spinner if present, and in any case drops a pending request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Rebuilds the player controls from the service. With this playlist active, the bar is enabled
     * with max set to the duration, position and time labels are filled, the progress loop starts
     * if playing and a seek listener is attached. Otherwise everything is reset to the no_track
     * state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten when its view was cleared, when nothing has been set,
                    // or when it still shows no_track.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int time = audioService.getPosition();

                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    time = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (time != -1) {
                        setTotalTime(TimeFormatter.format(time));
                    } else {
                        setTotalTime("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // User drags seek the service only while this playlist plays; the time
                        // label follows the thumb as long as a service is bound.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                // Play or pause visibility follows the service's playing flag.
                setPlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                resetTitleBlink();

                // The rows are redrawn so no row stays marked as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
     }

    private void setPlayPauseVisibility(boolean playing) {
        // The pause button shows only while playing this playlist; exactly one of the two buttons
        // is visible.
        playing = playing && isPlayingThisPlaylist();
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

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            // SHUFFLE only retints the current icon in the primary color; SEQUENTIAL and any other
            // value reset the icon and use the secondary color.
            switch (shuffleMode) {
            case SEQUENTIAL:
                v.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                v.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK use the primary
            // tint, OFF the secondary.
            switch (repeatMode) {
            case OFF:
                v.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                v.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_one_black_24dp));
                v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                v.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                v.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                v.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void showToast(String msg) {
        // Empty or null messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // The view is looked up once and then cached in totalTimeView.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Also the view the title blinker toggles; null until setCurrentTime first finds it.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setStatusText(String text) {
        // The text is remembered even when the view is missing, so later comparisons and the saved
        // state still see it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Set by refreshPlayerUi and resetSeekBar and cleared in onStop; a null value ends the
     * progress updater loop.
     */
    private SeekBar seekBar;

    private void resetTitleBlink() {
        // Stops the blinker and forces the label visible; this does nothing until currentTimeView
        // has been found.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the manager to load the saved playlist file, rejecting one older than maxAge; the
     * answer comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533437.PlaylistManager.action.LOAD", null,
                this, Audio533437_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533437_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    private void savePlaylist() {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533437.PlaylistManager.action.SAVE", null,
                this, Audio533437_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533437_playlist.json");
        // The manager saves whatever current playlist it holds, so this must be set before the
        // SAVE request starts.
        Audio533437_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

}
