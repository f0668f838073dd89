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

/**
 * The activity passes itself to PlaylistAdapter2 as item click, context menu and ad listener, so
 * row taps arrive in onItemClick and long presses in onCreateContextMenu with the row's list
 * index; player buttons in the layout arrive in onClick.
 */
public class Podcast37385 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.AdCallback {
    /**
     * Static, so the value is shared by every instance; it gates the download and
     * download-and-play items in the context menu.
     */
    private static boolean downloadAllowed = true;  //  Allow option to download file if not already cached?
    /**
     * Checked in onContextItemSelected before group 1 starts the ringtone flow; groups 2 and 3
     * have their own flags below.
     */
    private boolean ringtoneAllowed = false;  //  Allow option to set ringtone?
    private boolean notificationAllowed = false;  //  Allow option to set notification sound?
    private boolean alarmAllowed = false;     //  Allow option to set alarm sound?
    /**
     * Gates both adding the share item to the context menu and acting on it when it is chosen.
     */
    private boolean shareAllowed = true;     //  Allow option to share item?
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu altogether.
     */
    private boolean showShareAction = true;  //  Put Share Action in ActionBar?

    /**
     * Static and shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; most callers check it
     * for null because the bind is asynchronous.
     */
    private AudioService audioService;
    /**
     * Set when the connection completes and cleared in onStop when unbound or when the service
     * disconnects.
     */
    private boolean audioServiceBound;  //  Is the service bound?
    /**
     * Marks that a bind has been requested, so onStart does not bind a second time before the
     * connection arrives.
     */
    private boolean audioServiceStarted;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects and cleared in onStop after unbinding; while it is null,
     * download and delete requests are sent as intents instead.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Mirrors audioServiceBound for the cache service; onStart uses it to decide between binding
     * and reloading the cache files directly.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * Background pass over the playlist that brings cache entries in line with the files on disk
     * and with what the audio service is doing, reporting whether any entry changed so the UI
     * thread can redraw.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Fields are copied into locals once, so the loop keeps one reference even if onStop
            // clears the field meanwhile.
            AudioCacheService audioCacheService = Podcast37385.this.audioCacheService;

            Playlist playlist = Podcast37385.this.playlist;
            if (playlist != null && audioCacheService != null) {
                // Read once per run; a setting change during the pass takes effect on the next
                // refresh.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the audio service present the pass also updates playing, streaming and
                // paused markers; without it only the file checks below are made.
                if (audioService != null) {
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, every item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem selectedItem = (playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty());

                    int numItems = playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            boolean isSelected = item.matches(selectedItem);

                            // Items with no cache entry are skipped here; only the play-state
                            // update below can touch them.
                            if (audioCacheService.hasEntry(fileUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileUri);

                                //  The file was downloaded before; check that it is still there.
                                if (cacheItem.pinned) {
                                    // A pinned entry is unpinned when caching is turned off or its
                                    // file is no longer on disk.
                                    if (!cacheEnabled || !isCachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPinned(fileUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is pinned if the file exists
                                    // and caching is on, otherwise reset to NONE; both outcomes
                                    // count as a change.
                                    if (cacheEnabled && isCachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPinned(fileUri, true);
                                    }
                                    else {
                                        //  The downloaded file is missing.
                                        audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is downloaded only when auto download is on and
                                // the item is remote and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING marker left on an item that is not
                                    // the service's current one is changed to STOPPED, so at most
                                    // the current row shows as active.
                                    if (!playlistPlaying || !isSelected) {
                                        audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped service leaves the
                            // status as it is.
                            if (playlistPlaying && isSelected) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Same file checks as the branch above, without any play-state updates.
                    int numItems = playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            if (audioCacheService.hasEntry(fileUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileUri);

                                //  The file was downloaded before; check that it is still there.
                                if (cacheItem.pinned) {
                                    if (!cacheEnabled || !isCachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPinned(fileUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setPinned(fileUri, true);
                                    }
                                    else {
                                        //  The downloaded file is missing.
                                        audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            // Handed to onPostExecute on the UI thread.
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the UI thread; a cancelled or unchanged run leaves the list as it is.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Holds the latest run only; startCacheRefresh replaces the reference and onStop cancels
     * whatever it holds.
     */
    private CacheRefreshTask cacheRefreshTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Receives the manager's results; the new playlist itself is fetched from the manager's shared
     * slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds one that is the same as the old one, so the new playlist is then given to
                // the service.
                boolean playlistPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Each loaded playlist starts with repeat off, whatever the stored mode was.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast37385_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Done before the adapter is rebuilt, so the service's current track can be
                    // carried over to the new playlist first.
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();
                    // Only the load path saves here; expanding asks the manager to save afterwards
                    // through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is built again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast37385_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops whether or not a playlist arrived.
                stopRefreshAnimation();
            }
            else if ("com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that matches no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_LOADING: {
                            return;
                        }
                        // Only an expansion error stops the spinner, because only expansion starts
                        // it.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts; recyclerView is read directly because it is set in
     * onCreate, before onStart registers this receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status change may affect any row, so the whole list is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fileUri);
                    }
                }
            }
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");

                if (fileUri != null && fileUri.length() > 0) {
                    if (playlist != null) {
                        // indexOfUri gives -1 when the deleted file is not in this playlist, in
                        // which case no toast is shown.
                        int trackIndex = playlist.indexOfUri(fileUri);
                        if (trackIndex != -1) {
                            Toast.makeText(Podcast37385.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FILENAME");

                // Only the two files this activity loads, "audio_cache.dat" and
                // "Podcast37385_cache.dat", start a refresh; loads made for other screens are
                // ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast37385_cache.dat"))) {
                    startCacheRefresh();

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
                // Null or empty messages are ignored so no blank toast appears.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast37385.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Decides whether the playlist comes from the manager or is built directly, and whether onStop
     * saves and onRestart reloads it; restored from the bundle as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    @Override
    public void onDelayedAdLoad() {
        // The base class runs first, then the banner is loaded into the same layout onCreate uses.
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * "Podcast".toLowerCase() + "_event" gives "podcast_event".
     */
    private static String getAnalyticsEventName() { return "Podcast".toLowerCase() + "_event"; }

    /**
     * Set only in onCreateOptionsMenu when needRefreshAction is true, otherwise null; both
     * animation helpers check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means a spinner was asked for before the refresh item existed; onCreateOptionsMenu
     * starts it once the item is found. Saved as "StartProgressWhenActionReady".
     */
    private boolean progressAnimating;
    /**
     * Keeps the refresh item in the options menu; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Flipped on each tick of blinkTask to alternate the time view between visible and invisible.
     */
    private boolean titleVisible = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached lookup of R.id.track_title; onStop and playTrack clear it so setTrackTitle finds it
     * again.
     */
    private TextView trackTitleView;
    /**
     * May be replaced by the service's instance on connection or by a playlist the manager loaded.
     */
    private Playlist playlist;
    private AudioCacheListener cacheSession;
    /**
     * Passed to AppUtils.getAppName for the fallback share text.
     */
    int currentListIndex = -1;
    /**
     * Read again on every onStart from PodcastPreferences.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    /**
     * Created with the activity on the main thread, so posted runnables run there; metadata
     * callbacks use it to reach the UI.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Saved under "LastBad7Html"; a live stream whose uri equals it is shown without fetching
     * stream stats. Volatile because background callbacks may read it.
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo fields below hold what dialog 2 shows; they are filled by setTrackInfo or the
     * metadata callback and saved across rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info text, restored after the dialog lays out and reset to 0 for
     * new info.
     */
    int trackInfoScrollY;
    /**
     * True from when dialog 2 is shown until its OK button or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; saved as "GettingTrackInfo" so onCreate knows a fetch
     * was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch, cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    MetadataTask trackInfoTask;
    /**
     * Inflated in onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState for its
     * child views.
     */
    private View trackInfoView;
    /**
     * Last text given to setTrackTitle; onCreate shows it again from the bundle.
     */
    private String statusText;
    /**
     * Set true when a configuration-change instance is retained and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * All four receivers are registered on this manager, so they only get broadcasts sent inside
     * this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Screen rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 for none; it is consumed once, when both the
     * playlist and the audio service are ready.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once playlist and service are both ready; onCreate starts it
     * false.
     */
    private boolean autoPlayPending;
    /**
     * The pending ringtone request (1, 2 or 3) and list index carried through the permission
     * dialogs, the system request and the settings screen; -1 means none, and every outcome resets
     * both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37385_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Overridden with an empty body and no super call, so the base class's handling of this hook
     * does not run here.
     */
    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(Podcast37385.this);

        setToolbarTitle(R.string.Podcast37385_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, which lets it skip relayout when
        // rows update.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        boolean isGettingTrackInfo = false;
        // Restoring here rather than in onRestoreInstanceState, so the values are ready before the
        // playlist load below chooses its max age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parceled item in the bundle means a track info fetch was in progress when the
            // activity was destroyed.
            isGettingTrackInfo = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The status line is shown again only if one was saved.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent newIntent = getIntent();
        if (newIntent != null) {
            autoPlayTrack = newIntent.getIntExtra("AutoPlayTrack", -1);
            newIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing new is started.
        if (!Podcast37385_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37385_track_types, R.array.Podcast37385_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start asks for a saved playlist of at most 86400000 ms, which is 24
                // hours; while track info is showing or being fetched the max age is 0.
                loadPlaylist(!showingTrackInfo && !isGettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // The non-expandable list is built synchronously from the resource arrays, with
                // the same id, origin and episode class that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast37385/podcast_playlist_" + String.valueOf(74);
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Podcast37385_track_files, R.array.Podcast37385_track_titles, R.array.Podcast37385_track_descriptions, R.array.Podcast37385_track_types);
                trackExpander.origin = Playlist.PlaylistOrigin.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.episodeClassName = "com.zenririo.aluthsongslk.Podcast37385_Episode";
                playlist = trackExpander.build();

                // Built in onCreate, so the adapter may be created before the cache service
                // connects.
                setupRecyclerAdapter();
            }
        }
        else {
            // Without a bundle the flags are worked out again; with one they came from the bundle
            // above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37385_track_types, R.array.Podcast37385_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The menu usually does not exist yet, so startRefreshAnimation only records
            // progressAnimating and onCreateOptionsMenu starts the spinner later.
            if (Podcast37385_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display can be null, in which case lastRotation stays -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Picked up on every start so a change made in the preferences screen applies on return.
        preferredPlayerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound, not started, here; playTrack starts it when something
        // is played.
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;

            Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, Podcast37385.this, AudioService.class);
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so as a started service it keeps running
        // after onStop unbinds it.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;

            Intent audioCacheIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(audioCacheIntent);
            bindService(audioCacheIntent, audioCacheServiceConnection, Context.BIND_ADJUST_WITH_ACTIVITY | Context.BIND_AUTO_CREATE);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast37385_cache.dat");
        }

        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so registrations and unregistrations pair up.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR");

            // Intents with no category still match, because a filter only requires that every
            // category of the intent is in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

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

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Podcast37385_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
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
    public void onPause(){
        super.onPause();

        saveListState();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change keeps an instance.
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding, which would overwrite or replace
            // what is being written.
            if (!Podcast37385_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The task checks isCancelled between items; cancel(true) also interrupts its thread.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // audioService is left set here; it is cleared in onDestroy.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        // The adapter drops its cache listener before the cache service is unbound, so it stops
        // reading from it.
        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListener((AudioCacheListener)null);
        }

        // Called before audioCacheService is cleared below, so the save request gets the bound
        // instance when there is one.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;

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

        // Both views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled and the pending item dropped before the activity goes
        // away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Lets the activity tell a configuration change apart until the next onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is running; onCreate treats its presence as an interrupted
        // fetch.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // no offset is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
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

        // Booleans and strings here are read back by the matching keys in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", progressAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All restoring is done in onCreate, before the playlist is loaded.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Puts an empty playlist carrying the id, origin, modes and episode class in the manager's
     * shared slot, then starts the EXPAND service with the resource array ids, which answers with
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37385_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast37385/podcast_playlist_" + String.valueOf(74);
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.episodeClassName = "com.zenririo.aluthsongslk.Podcast37385_Episode";
        Podcast37385_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37385_track_files);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37385_track_titles);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37385_track_descriptions);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37385_track_types);

        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37385_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Stopped again by the PLAYLIST_EXPANDED handler or by an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the scroll position and runs any pending auto-play.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The adapter is given whatever audioCacheService holds now, possibly null; the cache
            // connection sets its listener later.
            PlaylistAdapter2 newAdapter = new PlaylistAdapter2(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast37385);
            recyclerView.setAdapter(newAdapter);
        }
        else {
            PlaylistAdapter2 adLoader = (PlaylistAdapter2)adapter;
            if (adLoader != null) {
                adLoader.setPlaylist(playlist);

                // The listener is refreshed only when the cache service is bound.
                if (audioCacheService != null) {
                    adLoader.setCacheListener(audioCacheService);
                }
            }
        }

        // Runs after every adapter setup, so a reloaded playlist returns to the saved row.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // For example, with AutoPlayTrack 3 and a stopped service, track 3 plays and
            // autoPlayTrack becomes -1; if the service is already playing, nothing plays but the
            // request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean playlistPlaying = (playlist.isSameAs(audioService.getPlaylist()));

                // A paused service is taken over only when it is paused on some other playlist; a
                // pause on this playlist is left for the user to resume.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean playlistPlaying = (playlist.isSameAs(audioService.getPlaylist()));

                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was pending, so neither flag needs clearing.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0)
            return;

        Intent intent = new Intent(this, Podcast37385_Episode.class);
        // An episode screen already on the stack is brought forward and the ones above it are
        // closed, instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);

        Podcast37385_PlaylistManager.setLoadedPlaylist(playlist);

        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Sets the playlist's index, hands the playlist to the service, and starts the service with a
     * play intent, adding a resume position when the cache service has one.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recyclerView.getAdapter();
        // The item comes from the adapter by the same index; without an adapter or service nothing
        // is played.
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast37385.this, audioService.getClass());
            intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(item.uri);
                // A saved progress of 0 or more is sent as SEEK_TO; a negative value sends no
                // position.
                if (position >= 0) {
                    intent.putExtra("com.zenririo.aluthsongslk.extra.SEEK_TO", position);
                }
            }

            // Starting the service keeps it running after this activity unbinds; binding
            // afterwards gives the activity a reference if it had none.
            startService(intent);

            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores its name as REPEAT_MODE; a
     * non-empty msg is shown in the shared toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // Stored in the "com.zenririo.aluthsongslk.SoundBoardActivity" preferences file, not this
        // activity's own preferences; commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences("com.zenririo.aluthsongslk.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                // One toast is reused, so quick repeated taps replace its text instead of queueing
                // new toasts.
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (this.toast != null) {
                    this.toast.setText(msg);
                    this.toast.show();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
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
     * Reads the first fully visible row saved by saveListState from this activity's preferences,
     * with 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example with an empty list;
            // 0 is stored then.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // The player state name and current track are stored next to the scroll
                    // position whenever there is a playlist.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem sharedMenuItem = menu.findItem(R.id.share);
            if (sharedMenuItem != null) {
                // Shown in the action bar when there is room, with the share icon.
                sharedMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (sharedMenuItem != null) {
                    sharedMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    sharedMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and any pending spinner starts
        // now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu using the same inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem goto_current_track = menu.findItem(R.id.goto_current_track);

        if (goto_current_track != null) {
            if (playlist == null || audioService == null) {
                goto_current_track.setVisible(false);
            }
            else {
                boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                goto_current_track.setVisible(playlistPlaying && currentTrackIndex != -1);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Opens the episode screen for the service's current track, or shows a toast when
            // there is none; both count as handled.
            case R.id.goto_current_track: {
                boolean noCurrentTrack    = false;

                if (playlist != null && audioService != null) {
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (playlistPlaying && currentTrackIndex != -1) {
                        Intent intent = new Intent(this, Podcast37385_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);

                        Podcast37385_PlaylistManager.setLoadedPlaylist(playlist);

                        startActivity(intent);

                        handled = true;
                    }
                    else {
                        noCurrentTrack = true;
                    }
                }
                else {
                    noCurrentTrack = true;
                }

                if (noCurrentTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }
            case R.id.preferences: {
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so it can be restored once the expanded list
                // arrives.
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // Example: with "Song" now playing, the text is listening_to formatted with
                // "Song", then a space and the track's uri; without a now-playing name only the
                // uri is used.
                String lastIntentString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as a title.
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        lastIntentString = getString(R.string.listening_to, name);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (lastIntentString.length() > 0) {
                            lastIntentString += " ";
                        }
                        lastIntentString += currentItem.uri;
                    }
                }
                else {
                    // Without a track in the service, the playlist's current item is shared
                    // through getShareText.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        lastIntentString = getShareText(currentItem);
                    }
                }
                // When nothing else gave text, the app name is shared instead.
                if (lastIntentString.length() == 0) {
                    lastIntentString = getString(R.string.listening_to, AppUtils.getAppName(this, currentListIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, lastIntentString);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Sent as an intent to the service, which does the stop.
                    startService(new Intent(audioService.getStopAction(), null, Podcast37385.this, audioService.getClass()));
                }

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    //  Is the playlist currently playing?
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info item; a null item gets a generic header and no info
                // item.
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // Downloadable means remote, not an asset, and not yet cached; such items get
                // download and stream options, the rest get the play controls in the else branch.
                boolean isDownloadable = item != null && item.isRemote() && !item.isAsset() && !audioCacheService.isCached(item.uri);

                if (isDownloadable) {
                    if (downloadAllowed) {
                        boolean showDownloadOptions = false;

                        CacheItem.CacheState status;
                        // Download options are hidden while the item is QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING; download-and-play is also hidden while STREAMING.
                        if (audioCacheService != null
                                && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING) {
                            showDownloadOptions = true;
                        }

                        if (showDownloadOptions) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, listIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while a download is running.
                    boolean isDownloading = (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);
                    if (isDownloading) {
                        menu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamStatus;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if (audioCacheService != null
                            && (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING) {
                        menu.add(14, listIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // Current means this playlist is the service's and listIndex is its current
                    // index.
                    boolean isCurrentItem = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(listIndex);
                    if (isCurrentItem && audioService.isPlaying()) {
                        menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop needs the current item to be playing or paused; rewind needs a position
                    // past 0, and other items get rewind when their saved progress is past 0.
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Here the playlist's stored playerState decides the items. Example: the
                    // current item Paused gives play and stop but not pause; Playing gives pause
                    // and stop but not play.
                    boolean isPlayingOrPaused = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(listIndex);
                    AudioService.PlayerState playbackState = playlist.playerState;

                    if (!isPlayingOrPaused || playbackState != AudioService.PlayerState.Playing) {
                        menu.add(15, listIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (isPlayingOrPaused) {
                        if (playbackState == AudioService.PlayerState.Playing || playbackState == AudioService.PlayerState.Preparing) {
                            menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlayerState.Stopped) {
                            menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for items that are in the cache.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, listIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added even when the cache service is not bound.
            if (shareAllowed) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 6: {
                    //  Show track info.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            pendingTrackInfoItem = selectedItem;
                            // Showing dialog 3 makes onPrepareDialog start the fetch for
                            // pendingTrackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 1: {
                    if (ringtoneAllowed) {
                        // When the app may already write system settings, the next step is the
                        // storage permission; otherwise the user is first sent to the settings
                        // screen.
                        if (canWriteSettings()) {
                            setAsRingtoneWithStoragePermission(1, position);
                        }
                        else {
                            setAsRingtoneAfterPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithStoragePermission(2, position);
                        }
                        else {
                            setAsRingtoneAfterPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithStoragePermission(3, position);
                        }
                        else {
                            setAsRingtoneAfterPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);

                            if (selectedItem != null) {
                                // Built from the selected item rather than from what is playing.
                                String lastIntentString = getShareText(selectedItem);
                                if (lastIntentString.length() == 0) {
                                    lastIntentString = getString(R.string.listening_to, AppUtils.getAppName(this, currentListIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, lastIntentString);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 11: {
                    //  Download and play.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            // A fresh request code keeps each PendingIntent separate, since
                            // PendingIntents that differ only in extras are treated as the same
                            // one.
                            int requestCode = RequestCodes.next();
                            PendingIntent autoPlayIntent = Podcast37385.createPlayPendingIntent(this, playlist, position, selectedItem.title, requestCode);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    // With the service bound the download starts directly;
                                    // otherwise a DOWNLOAD intent carries the uri, the autoplay
                                    // flag and the play PendingIntent.
                                    audioCacheService.startDownload(selectedItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", selectedItem.uri);

                                    cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    //  Download.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // The same split as above, without autoplay.
                                audioCacheService.download(selectedItem.uri, false);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    //  Cancel download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Only possible with a bound cache service; there is no intent
                            // fallback here.
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    //  Stream.
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    //  Play.
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    //  Pause.
                    boolean playlistPlaying = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                    if (playlistPlaying) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getPauseAction(), null, Podcast37385.this, audioService.getClass()));
                    }

                    break;
                }
                case 17: {
                    //  Stop.
                    boolean playlistPlaying = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                    if (playlistPlaying) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getStopAction(), null, Podcast37385.this, audioService.getClass()));
                    }

                    break;
                }
                case 18: {
                    //  Rewind.
                    if (audioService != null && playlist != null) {
                        // For the current track the player seeks to 0 and its saved progress is
                        // cleared; for any other track only the saved progress is cleared, and
                        // either case redraws the list.
                        boolean playlistPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        boolean changed = false;

                        if (playlistPlaying) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    //  Delete downloaded file.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                // With the service bound the file is deleted directly; otherwise a
                                // DELETE intent asks the service to do it.
                                audioCacheService.deleteFile(selectedItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // Wraps the play intent for the audio service; the caller's request code is what keeps
        // separate PendingIntents apart.
        Intent intent = Podcast37385.createPlayIntent(context, playlist, trackIndex, title);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // The intent names the track, player type, playlist id, the manager's action prefix and,
        // when given, a title, plus a PendingIntent for loading the saved playlist file.
        Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Podcast37385_PlaylistManager.getActionPrefix());

        // A null or empty title adds no TITLE extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
        }

        Intent playlistIntent = Podcast37385_PlaylistManager.createLoadIntent(context, "Podcast37385_playlist.json");
        // Gets its own request code from RequestCodes.next(), separate from the outer
        // PendingIntent's.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), playlistIntent, 0);
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * Stores the request and item, then either asks for storage permission (with an explanation
     * dialog when the system says one is due) or, if it is already granted, sets the sound at once
     * and clears the pending values.
     */
    private void setAsRingtoneWithStoragePermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //  Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored request code (1, 2 or 3) is used as the permission
                                // request code, so onRequestPermissionsResult can tell which sound
                                // type was wanted.
                                ActivityCompat.requestPermissions(Podcast37385.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Request codes map to RingtoneManager types; for example code 3 gives TYPE_ALARM.
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared after any result, including codes handed to the base class.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons and tells them apart by which; the cancel listener
        // covers back presses and touches outside.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Stores the request and item and explains that write-settings access is needed; OK opens the
     * system screen, and onActivityResult with code 50 continues the flow.
     */
    private void setAsRingtoneAfterPermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The system screen is opened for this app's own package.
                        grantIntent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                        startActivityForResult(grantIntent, 50);

                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Clears the finished fetch, as showShoutcastInfo does, so a rotation does not start a new one.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * New track info is shown from the top.
     */
    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /**
     * The track info dialog is built afresh for the new track.
     */
    void refreshTrackInfoState() {
        removeDialog(2);
    }

    void showShoutcastInfo(final AudioItem item, final DownloadResult stats) {
        // Cleared at once, since this may be called from a background callback; the UI work is
        // posted to the main thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed, not dismissed, so the next showDialog(3) creates and
                    // prepares it again.
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNotLastBadHtml(String html) {
        // A null uri is never a match, so the result is false for it.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                //  Track info.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                //  Getting track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the fetch and removes dialog 3 so it is
                        // rebuilt next time; with no running task the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        //  Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text is laid out; scrolling
                            // before that would have no height to move in.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            // Each preparation of dialog 3 starts a fetch for this item, and the result replaces
            // the spinner with dialog 2.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams get stream stats, unless the uri equals lastBadHtml, in which case
                // they are shown at once with DownloadResult.empty(), which leaves the stats
                // section out.
                if (item.type.isLiveStream()) {
                    if (isNotLastBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.LoadListener statsListener = new StreamInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(DownloadResult stats) {
                                showShoutcastInfo(item, stats);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // onLoaded follows with DownloadResult.empty(), which closes the dialog.
                            }
                        };
                        StreamInfoTask statsTask = new StreamInfoTask(statsListener);
                        trackInfoTask = statsTask;
                        statsTask.execute(new String[]{item.uri});
                        return;
                    }
                    showShoutcastInfo(item, DownloadResult.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // No tags read (null) leaves the fields empty.
                        final String title = (info != null) ? info.title : "";
                        final String album = (info != null) ? info.album : "";
                        final String artist = (info != null) ? info.artist : "";
                        final String year = (info != null) ? info.year : "";
                        // The fetch is marked finished before the UI update is posted.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileUri = item.uri;
                        String audioFolder = playlist.folder;
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; with no
                        // folder the uri is used as the asset path.
                        String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileUri : fileUri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened, dialog 2 still shows the item's own
                        // title and description without tags.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            //  Show what is known about the item without metadata.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any item that is not a live stream or an asset is read from its uri over HTTP.
                HttpMetadataTask urlTask = new HttpMetadataTask(trackInfoListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            // No pending item: the spinner is removed and nothing is fetched.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    setAsRingtoneWithStoragePermission(pendingPermissionRequest, pendingPermissionItem);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no such permission, so it counts as granted.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean isCellularPhone() {
        // A null telephony service counts as a phone; only PHONE_TYPE_NONE, as on a device with no
        // radio, gives false.
        boolean result = false;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }

        return result;
    }

    /**
     * index is a playlist index and is checked with isValidIndex. ringtoneType must be 1, 2 or
     * 4, because the error paths pass it to getRingtoneTypeName.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // Without mounted external storage nothing is set and the toast names the sound type.
        boolean externalStorageMounted = Podcast37385.isExternalStorageMounted();
        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem selectedItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (selectedItem != null) {
                    // Live streams cannot become a sound; the toast names the requested type.
                    if (selectedItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean isOnCellular = isCellularPhone();

                        // Only the ringtone type is refused on devices without a phone radio;
                        // notification and alarm sounds still go ahead.
                        if (!isOnCellular && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The service gets the item, the playlist's folder and the type, and
                            // reports back through the broadcasts SetRingtoneReceiver listens for.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            ringtoneIntent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the display name for the three RingtoneManager types and throws for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }

        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds "title (album, artist, date) uri", leaving out missing parts, and wraps the result in
     * listening_to. Example: title "Ep 1" and artist "Artist" give "Ep 1 (Artist) " followed by
     * the uri.
     */
    private String getShareText(AudioItem item) {
        String intentString = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The brackets appear only when at least one of album, artist or year is present.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            int flags = (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            // The year text is parsed by DateParser and formatted as an
                            // abbreviated date for the device's locale.
                            String yearString = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), flags);
                            title += ", " + yearString;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            int flags = (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            String yearString = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), flags);
                            title += ", " + yearString;
                        }
                    }
                    else if (hasYear) {
                        int flags = (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        String yearString = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), flags);
                        title += yearString;
                    }

                    title += ")";
                }

                if (title.length() > 0) {
                    intentString = title + " ";
                }

                intentString += item.uri;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    intentString = item.uri;
                }
            }
        }

        // Applied in every case, including a null item.
        intentString = getString(R.string.listening_to, intentString);

        return intentString;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast37385.this, audioService.getClass());
                    // Without a playlist, track 0 is requested.
                    intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Podcast37385.this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Podcast37385.this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Podcast37385.this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Moves the stored index without starting playback.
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
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, Podcast37385.this, audioService.getClass()));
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
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a matching
                // message; a missing mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String msg = "";

                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        break;
                    }
                }

                setRepeatMode(repeatMode, msg);
            }
        }
    }

    /**
     * Handles the audio service connection: the playlists are reconciled, a cache refresh and any
     * pending auto-play run, and the menu is rebuilt.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder audioBinder) {
            audioService = (AudioService) ((ServiceBinder)audioBinder).serviceRef.get();

            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that is the same as this
                // one, the service's instance is adopted so its current index and state carry
                // over; a different non-empty playlist is left in place.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.isSameAs(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                else {
                    // An empty or missing service playlist is replaced with this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                startCacheRefresh();

                // Any auto-play waiting for the service runs now and is cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The go-to-current-track item depends on the service, so the menu is prepared again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is reset; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Handles the cache service connection; the cache files are loaded, the adapter gets its
     * listener and a refresh runs.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder cacheBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)cacheBinder).serviceRef.get();
            cacheServiceBound = true;

            // The same two files onStart selects and merges when the service is already bound; the
            // LOADED broadcast for them starts another refresh.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast37385_cache.dat");

            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setAutoPlay(true);
                }
            }

            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener(audioCacheService);
            }

            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter stops using the cache service once the connection is lost.
            cacheServiceBound = false;
            cacheSession = null;

            PlaylistAdapter2 adapter = (PlaylistAdapter2)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener((AudioCacheListener) null);
            }
        }
    };

    /**
     * Expanding the refresh item's action view shows the spinner; without the item the request is
     * recorded in progressAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressAnimating = false;
        }
        else {
            progressAnimating = true;
        }
    }

    /**
     * Collapses the spinner when the item exists and clears any recorded request either way.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressAnimating = false;
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillisecs; the
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the list instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.action.LOAD", null, this, Podcast37385_PlaylistManager.class);

        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37385_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37385.PlaylistManager.action.SAVE", null, this, Podcast37385_PlaylistManager.class);

        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37385_playlist.json");

        // The playlist goes into the manager's shared slot before the SAVE intent, the same
        // hand-off expandPlaylist and onItemClick use.
        Podcast37385_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void setTrackTitle(String text) {
        // Kept in statusText even when the view is missing, so it can be saved and shown again.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int titleColor) {
        // A status bar color of -1 is ignored and the previous value kept.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
        }
    }

    /**
     * An empty or null file name, or no bound cache service, counts as no file.
     */
    private boolean isCachedFileExists(String fileName) {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * The comparison with DownloadResult.empty() is by reference, so only that exact object counts
     * as no stats. With stats, the now-playing song goes under the item title after a blank line,
     * and the status reads online for any non-zero status.
     */
    private void setTrackInfo(AudioItem item, DownloadResult stats) {
        if (stats != null && stats != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Stream info has no tags, so these are cleared and onPrepareDialog hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void startCacheRefresh() {
        // Each call starts a new run, and the field keeps the newest one for onStop to cancel.
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
        }
    }

    //  Hands the new playlist to the audio service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();
                // When the service's playlist equals this one, only the player state is copied
                // before the hand-over.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    // A playlist that is not the same one at all is left with the service, and
                    // nothing is handed over.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentTrack = oldPlaylist.getCurrentIndex();
                    // If the old index is -1 or no longer points at the service's current item,
                    // the item is looked for in the new playlist first as an item, then by uri.
                    if (currentTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            currentTrack = newPlaylist.indexOf(selectedItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    // An index not found in the new playlist leaves its current index as it was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new playlist takes the service's player state, so the context menu's state
                // checks follow the service.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistPlaying = isPlaylistPlaying();
            if (!playlistPlaying) return;

            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                int playerType = intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);

                // A state change may alter any row's icon, so the whole list is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only apply when a seek bar exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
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
                String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                // A null message is ignored; otherwise the error replaces the status line.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Moves the seek bar and time label to the service's position, showing "0:00" when the
     * position is -1, and posts itself again after 1000 ms while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
                else {
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Each tick flips the current time view between visible and invisible, using titleVisible to
     * remember which comes next.
     */
    private BlinkTimer blinkTask = new BlinkTimer(
        new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    if (titleVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    titleVisible = !titleVisible;
                }
            }
        }
    );
    /**
     * Created on first use in setRepeatMode and reused after that.
     */
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastPlaybackPosition = -536870913;
}
