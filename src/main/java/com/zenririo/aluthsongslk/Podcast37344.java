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
import java.util.Date;

public class Podcast37344 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {
    
    // Service receivers
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the action string. onStart registers this receiver with
         * LocalBroadcastManager for the same seven cache actions compared here, so each branch
         * matches one filter entry. When a required extra is missing or empty, handling ends
         * without side effects.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status change carries no uri, so the whole list is redrawn rather than a
                // single row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // indexOfUri gives -1 when the uri is not in this playlist, so deleting a file for
                // a track outside this list raises no toast here.
                if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast37344.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FILENAME");
                if (filename == null) {
                    return;
                }
                // LOADED is broadcast for each cache file, but only the two names this screen uses
                // trigger a reaction: the shared file passed to setCurrentFile and this screen's
                // own file passed to loadAndMerge. Both are set in onStart and in cacheConnection.
                // After either one loads, CacheStatusTask checks the entries again and the list is
                // redrawn.
                if (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast37344_cache.dat")) {
                    // A new CacheStatusTask is created each time because an AsyncTask instance can
                    // be executed only once.
                    cacheTask = new CacheStatusTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                // An error without text is ignored. Otherwise the service's message is shown
                // unchanged in a long toast.
                if (errorMessage == null || errorMessage.length() <= 0) {
                    return;
                }
                Toast.makeText(Podcast37344.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * A background pass over the playlist. For each track it reconciles the cache entry with its
     * file on disk, queues an auto-download where allowed, and copies the player's state onto the
     * current row's cache status. It runs after either service connects and after a relevant cache
     * file loads, and onStop cancels it. doInBackground returns whether any status changed, so
     * onPostExecute redraws only when something did.
     */
    class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean needsRefresh = false;
            // onStop clears this field on the main thread. Reading it once into a local keeps the
            // whole loop on one reference even if the field changes during the run.
            AudioCacheService cacheService = Podcast37344.this.cacheService;
            if (playlist != null && cacheService != null) {
                // Both settings are read once per run, so a change made while the task runs takes
                // effect on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // Two passes share the same pinned and downloaded rules. The first runs when the
                // player service is bound and also handles auto-download and the playing,
                // streaming, paused and stopped states. The second only checks files.
                if (audioService != null) {
                    boolean servicePlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds a different playlist, AudioItem.empty() becomes the
                    // current item. The player-state tests below also require
                    // servicePlaylistActive, so no row of this list receives a player state.
                    AudioItem currentItem = servicePlaylistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // isCancelled is checked before each track, so cancel(true) from onStop ends
                    // the loop between items instead of after the whole list.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists. Example: cacheEnabled is true but the file is
                                // gone, so isCachedFileAvailable returns false, the negated test
                                // becomes true, setPinned(uri, false) runs and a redraw is marked.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setPinned(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on,
                                // and only for remote items that are not live streams. The false
                                // argument is the same one the manual Download menu action passes.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaylistActive || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            // The current row of the active playlist takes its state from the
                            // service: STREAMING or PLAYING while playing, depending on
                            // isStreaming, or PAUSED while paused. A stopped player leaves the
                            // status as it is. This step runs even when the uri has no cache entry
                            // yet.
                            if (servicePlaylistActive && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needsRefresh = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only file checks run. Pinned entries whose files
                    // vanished are unpinned, and unpinned DOWNLOADED entries are either pinned or
                    // reset to NONE. There is no auto-download and no player-state handling in
                    // this pass.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setPinned(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService2 = cacheService;
            }
            return needsRefresh;
        }

        @Override
        protected void onPostExecute(Boolean needsRefresh) {
            // Runs on the main thread. The redraw is skipped when the task was cancelled, when the
            // pass changed nothing, or when the list view is missing.
            if (!isCancelled() && needsRefresh && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every player broadcast is ignored unless this screen's playlist is the one loaded in the
         * bound service, so events about another playlist never move this seek bar or change this
         * title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            
            // A state change redraws every row, so the play, pause and stop indicators follow the
            // service.
            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                int servicePlayerType = intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is absent. The same value drives
                    // the seek bar and, through TimeFormatter, the elapsed-time text.
                    int seekPosition = intent.getIntExtra(
                            "com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    showCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                // The error text replaces the track title line. showTrackTitle also stores it in
                // statusText, so the message survives recreation.
                if (errorMessage != null) {
                    showTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests this screen
         * sends. The refresh spinner started by expandPlaylist is stopped either on
         * PLAYLIST_EXPANDED or on an ERROR whose status is ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The loaded playlist is pushed to the service only when the service is bound and
                // either holds no playlist or holds one isSameAs the current list; note that &&
                // binds tighter than ||. Example: the service holds another playlist, so
                // getPlaylist() is non-null and not the same, the test is true, and the flag
                // becomes false.
                boolean isServicePlaylistActive = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isServicePlaylistActive = false;
                }
                // Repeat is reset to OFF and shuffle is taken from getShuffleMode on every load,
                // overwriting whatever modes the loaded object carries.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over the playlist through its static current-playlist holder,
                // not in the intent. A null holder leaves the screen unchanged.
                Playlist savedPlaylist = Podcast37344_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters. syncWithServicePlaylist copies the service's current
                    // index and player state onto the new object before setupAdapter binds it.
                    // savePlaylistState then publishes and saves that same object.
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylistState();
                    if (isServicePlaylistActive) {
                        audioService.setPlaylist(playlist);
                        // Every playerType assignment and every PLAYER_TYPE extra in this class
                        // uses the value 2.
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so the go-to-current-track item is evaluated again
                    // against the new playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the screen falls back to expanding the track
                // resources and waits for the PLAYLIST_EXPANDED branch below.
                expandPlaylist();
            } else if ("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylistActive = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isServicePlaylistActive = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same handling as PLAYLIST_LOADED, with two differences: no save is requested
                // here, because expandPlaylist already asks the manager to save after expanding,
                // and the refresh spinner is stopped at the end.
                Playlist expandedPlaylist = Podcast37344_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    if (isServicePlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect, which is to
                    // stop the spinner; the other statuses return silently.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_SAVING:
                            return;
                        default:
                            return;
                    }
                }
            }
        }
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
     * A non-null receiver field means that receiver is registered. onStart creates and registers
     * each receiver only while its field is null, and onStop unregisters it and sets the field
     * back to null, so repeated start and stop cycles never register a receiver twice.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    
    // UI controls
    private View trackInfoView;
    /**
     * Also read by the receivers and by CacheStatusTask, which call notifyDataSetChanged on its
     * adapter.
     */
    protected RecyclerView recyclerView;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    
    /**
     * The last text written to the title line by showTrackTitle. It is saved under StatusText and
     * shown again in onCreate.
     */
    private String statusText;
    
    // Track info
    boolean showingTrackInfo;
    /**
     * These fields hold the content of the track info dialog. onPrepareDialog reads them,
     * onSaveInstanceState stores them and onCreate restores them, so a dialog rebuilt after
     * recreation shows the same text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is captured only while the dialog is
     * showing and reset to 0 for each new fetch.
     */
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched. The track-info context action sets it, preparing
     * the progress dialog reads it, and it is cleared when a fetch finishes or is cancelled. If a
     * non-null value is restored in onCreate, the saved playlist loads with a max age of 0.
     */
    AudioItem pendingItem;
    
    /**
     * The running metadata task. It is cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    MetadataTask currentTask;
    
    /**
     * Compared by isNewHtml with a live-stream uri before a new stream lookup starts. It is saved
     * and restored under the LastBad7Html key.
     */
    volatile String lastHtml;
    
    // Permissions
    private boolean canSetRingtone = false;
    /**
     * These flags gate context and menu entries. Groups 1 to 3 do nothing unless the matching
     * sound flag is set. canShareTrack controls the per-track share entry and canShareMenu
     * controls the toolbar share item. The constructor sets the sound flags to false and both
     * share flags to true.
     */
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShareTrack = false;
    private boolean canShareMenu = false;
    /**
     * -1 means no request is pending. pendingRequestCode holds the sound kind (1 ringtone, 2
     * notification, 3 alarm) and pendingTrackIndex holds the track index. Both survive the trip
     * through the settings screen and the permission dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * refreshNeeded keeps the refresh item in the options menu and is set from playlistExpandable
     * in onCreate. refreshPending records that the spinner was requested before the menu item
     * existed, so onCreateOptionsMenu can start it once the item is found.
     */
    private boolean refreshNeeded;
    private boolean refreshPending;
    
    private MenuItem refreshMenuItem;
    
    private int toolbarColor;
    
    private boolean configChanging;
    
    /**
     * True when the track resources must go through the playlist manager. It decides whether the
     * playlist is loaded or expanded by the manager or built in place, and whether onRestart and
     * onStop talk to the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the playlist and the player service are available.
     * setupAdapter and onServiceConnected each act on it and then clear it.
     */
    private boolean pendingAutoPlay;
    
    private int displayRotation;
    
    // Activity state
    private AudioService audioService;
    private Playlist playlist;
    private PlayerType playerType;
    /**
     * serviceBinding is set when bindService is called, and serviceBound once the connection
     * arrives. onStart binds only when both are false, so starting again while a bind is in flight
     * does not bind a second time.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private Toast toast;
    protected LinearLayoutManager layoutManager;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    
    /**
     * Ids of the activity-managed dialogs that onCreateDialog and onPrepareDialog handle.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    private static boolean showDownloadOptions = true;
    
    /**
     * The track to play automatically, read from the AutoPlayTrack intent extra; -1 means none. It
     * is used once, by whichever of setupAdapter and onServiceConnected first has both the
     * playlist and the service.
     */
    private int autoPlayIndex;
    /**
     * Passed to AppUtils.getAppName when building a fallback share message.
     */
    int selectedIndex = -1;

    /**
     * Created in the constructor, so it is tied to the looper of the thread that constructs the
     * activity. The fetch callbacks post through it to update the dialogs.
     */
    private final Handler handler;
    private static AndromoActivity.ParentChecker parentChecker;
    
    private AudioCacheService cacheService;
    private AudioCacheListener cacheInfo;
    /**
     * cacheBinding and cacheBound follow the same scheme as serviceBinding and serviceBound,
     * guarding the cache service bind in onStart.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    
    private CacheStatusTask cacheTask;
    
    private boolean titleBlinkOn;
    /**
     * Each tick flips titleBlinkOn and shows or hides the elapsed-time view, which makes that view
     * blink.
     */
    private BlinkTimer statusBlinker;
    
    // Updates the seek bar and elapsed time once a second while playing
    private Runnable positionUpdater = new Runnable() {
        // Reschedules itself with a 1000 ms delay only while the service reports playing, so the
        // loop ends on its own after a pause or stop. A position of -1 is still passed to the seek
        // bar, but the text shows 0:00 instead of a formatted time.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast37344.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    static {
        // One parent checker is shared by every instance of this screen.
        parentChecker = new AndromoActivity.ParentChecker();
    }
    
    /**
     * Sets the field defaults. The permission flags set here decide which context and menu entries
     * appear.
     */
    public Podcast37344() {
        playerType = PlayerType.STREAM;
        toast = null;
        autoPlayIndex = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        serviceBound = false;
        serviceBinding = false;
        canSetRingtone = false;
        canSetNotificationSound = false;
        canSetAlarmSound = false;
        canShareTrack = true;
        canShareMenu = true;
        selectedIndex = -1;
        titleBlinkOn = false;
        
        handler = new Handler();
        
        statusBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (titleBlinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
        
        // Stays -1 until onCreate reads the display rotation.
        displayRotation = -1;
    }

    /**
     * Asks the shared checker whether the parent screen can be reached, passing the material key.
     */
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
        return getString(R.string.Podcast37344_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Sets up the list, restores the dialog and refresh state from the bundle, and reads the
     * autoplay extra. It then takes one of three playlist paths: wait for a manager that is
     * already busy, ask the manager to load an expandable playlist, or build a fixed playlist from
     * resources right away. Results of the manager paths arrive through the receivers registered
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast37344_activity_title);
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, which lets it skip a full
        // relayout when the content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        boolean restoringInstance = false;
        
        if (savedInstanceState != null) {
            Bundle savedState = savedInstanceState;
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastHtml = savedState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A fetch that was in flight when the activity went away counts as restoring, and that
            // changes the max age passed to loadPlaylist below.
            if (pendingItem != null) {
                restoringInstance = true;
            }
            trackTitle = savedState.getString("TrackInfoTitle");
            trackAlbum = savedState.getString("TrackInfoAlbum");
            trackArtist = savedState.getString("TrackInfoArtist");
            trackYear = savedState.getString("TrackInfoYear");
            trackShoutcast = savedState.getString("TrackInfoShoutcast");
            trackDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // Shows the last status or error text again in the title line.
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            refreshPending = savedState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            autoPlayIndex = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }
        
        pendingAutoPlay = false;
        
        // When the manager is already working, no new request is sent. On first creation the
        // expandable flag is computed here; after recreation it comes from the bundle. The spinner
        // is shown if the running work is an expansion.
        if (Podcast37344_PlaylistManager.isBusy(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast37344_track_types, R.array.Podcast37344_track_files);
                refreshNeeded = playlistExpandable;
            }
            
            if (Podcast37344_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast37344_track_types, R.array.Podcast37344_track_files);
            
            if (playlistExpandable) {
                refreshNeeded = true;
                
                // 86,400,000 ms is 24 × 60 × 60 × 1000. The limit becomes 0 when the track-info
                // dialog was showing or a fetch was pending.
                long maxAge = 86400000; // 24 hours
                if (showingTrackInfo || restoringInstance) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                int tracksResId = R.array.Podcast37344_track_files;
                int titlesResId = R.array.Podcast37344_track_titles;
                int descriptionsResId = R.array.Podcast37344_track_descriptions;
                int trackTypesResId = R.array.Podcast37344_track_types;
                
                // Builds the playlist in place from four parallel string arrays, using the same
                // id, origin, modes and episode class as expandPlaylist, so the adapter can be set
                // up immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast37344/podcast_playlist_8";
                expander = expander.addTracks(this,
                        tracksResId, titlesResId, descriptionsResId, trackTypesResId);
                expander.origin = Playlist.PlaylistOrigin.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.episodeClassName = "com.zenririo.aluthsongslk.Podcast37344_Episode";
                playlist = expander.build();
                
                setupAdapter();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into the content ad layout; onDelayedAdLoad repeats the same call.
        AdManager.loadBanner(this, adLayout);
        
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Binds the player and cache services and registers the four local receivers. The cache
     * service is started before it is bound, which keeps it running after onStop unbinds. If the
     * cache service is still bound, its two cache files are set and merged again instead.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        // Read again on every start, so a change made in the preferences screen applies when the
        // user returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.zenririo.aluthsongslk.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // BIND_AUTO_CREATE creates the service if needed, and BIND_IMPORTANT marks it as
            // important to this client.
            bindService(cacheIntent, cacheConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast37344_cache.dat");
        }
        
        if (cacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(
                    "com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
            }
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }
    
    /**
     * For expandable playlists, returning to a stopped screen refreshes the ad and reads the
     * manager's recorded status again. EXPANDED triggers a new expansion and SAVED triggers a load
     * with the 24-hour max age; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Podcast37344_PlaylistManager.readStatus(this);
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
    protected void onUserLeaveHint() {
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // The scroll position and player state are written to preferences on every pause, so
        // restoreScrollPosition can return to the same row.
        saveListState();
        
        configChanging = false;
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Tear-down mirrors onStart. The playlist is saved only when the manager is idle, so a running
     * load or expansion is not overwritten. CacheStatusTask is cancelled before the cache service
     * is unbound, the adapter drops its cache listener, and a cache save is requested before the
     * service reference is cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        if (playlistExpandable && !Podcast37344_PlaylistManager.isWorking(this)) {
            savePlaylistState();
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
        // The adapter is detached from the cache service here because the service reference is
        // cleared a few steps later.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((PlaylistAdapter2) adapter).setCacheListener((AudioCacheListener) null);
        }
        
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        
        if (audioServiceReceiver != null) {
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
        
        // Cached view references are dropped; showTrackTitle looks the title view up again on its
        // next use.
        titleView = null;
        seekBar = null;
        
        // Clears the spinner and refreshPending.
        stopRefreshAnimation();
    }
    
    @Override
    public void onDestroy() {
        // Cancels any running metadata task, then drops the pending item and the service
        // reference.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        
        pendingItem = null;
        audioService = null;
        
        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate. The scroll offset is stored only while
        // the track-info dialog is showing; otherwise onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Asks the manager to rebuild the playlist from the track resources. A playlist with an id,
     * origin, modes and episode class but no tracks is placed in the manager's static holder. The
     * resource ids travel as extras, together with the file name and a request to save after
     * expanding. The spinner starts here and is stopped by the PLAYLIST_EXPANDED or
     * ERROR_EXPANDING reply.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent(
                "com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast37344_PlaylistManager.class);
        
        int tracksResId = R.array.Podcast37344_track_files;
        int titlesResId = R.array.Podcast37344_track_titles;
        int descriptionsResId = R.array.Podcast37344_track_descriptions;
        int trackTypesResId = R.array.Podcast37344_track_types;
        
        Playlist.PlaylistOrigin origin = Playlist.PlaylistOrigin.MANUAL;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast37344/podcast_playlist_8";
        expander.origin = origin;
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = repeatMode;
        expander.episodeClassName = "com.zenririo.aluthsongslk.Podcast37344_Episode";
        Playlist p = expander.build();
        
        Podcast37344_PlaylistManager.setCurrentPlaylist(p);
        
        managerIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", tracksResId);
        managerIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        managerIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        managerIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        managerIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37344_playlist.json");
        managerIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(managerIntent);
        startRefreshAnimation();
    }
    
    /**
     * On the first call it creates the adapter; after that it only swaps in the current playlist
     * and cache listener. It then restores the saved scroll row. When both the playlist and the
     * service are ready it also handles autoplay: a pending index or pendingAutoPlay starts
     * playback only if the service is stopped, or paused on a different playlist. Example: with
     * autoPlayIndex 3 while the service is playing, nothing starts, yet the index is still reset
     * to -1.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            
            if (adapter == null) {
                int layoutResourceId = R.layout.podcast_list_row_podcast37344;
                RecyclerView.Adapter newAdapter = new PlaylistAdapter2(
                        this, this, this, playlist, cacheService, layoutResourceId);
                recyclerView.setAdapter(newAdapter);
            } else {
                PlaylistAdapter2 playlistAdapter = (PlaylistAdapter2) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        playlistAdapter.setCacheListener(cacheService);
                    }
                }
            }
            
            restoreScrollPosition();
            
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayIndex >= 0) {
                    boolean isMatch = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(autoPlayIndex);
                    } else if (audioService.isPaused() && !isMatch) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    boolean isMatch = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused() && !isMatch) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }
    
    /**
     * Negative indexes are ignored. The episode screen receives the index as TRACK_INDEX and the
     * playlist through the manager's static holder. It opens only after AdManager's interstitial
     * step, through ActivityLauncher.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        
        Intent episodeIntent = new Intent(this, Podcast37344_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", index);
        
        Podcast37344_PlaylistManager.setCurrentPlaylist(playlist);
        
        AdManager.showInterstitial(this, new ActivityLauncher(this, episodeIntent));
    }
    
    /**
     * Sets the playlist's current index, fetches the item through the adapter, hands the playlist
     * to the service with autoplay on, and sends a play intent. A saved listening position of 0 or
     * more from the cache service is passed as SEEK_TO, so playback resumes there. Nothing is sent
     * when the adapter has no item or the service is unbound.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter2) adapter).getItem(index);
        }
        
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
            
            if (cacheService != null) {
                int seekPosition = cacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    playIntent.putExtra("com.zenririo.aluthsongslk.extra.SEEK_TO", seekPosition);
                }
            }
            
            startService(playIntent);
            // Cleared so the next showTrackTitle looks the view up again.
            titleView = null;
            
            // If the service is not bound yet, a bind starts with the same intent so the screen
            // receives the connection callbacks.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * Applies the mode to the service and to the playlist, stores it under REPEAT_MODE, and shows
     * the message if one is given. A null message, as the menu items pass, shows nothing. A single
     * Toast is reused, so repeated taps replace its text instead of stacking toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        SharedPreferences prefs = getSharedPreferences("com.zenririo.aluthsongslk.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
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
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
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
    
    /**
     * Scrolls to the row that saveListState stored under listIndex, or to row 0 when nothing was
     * stored. getPreferences returns a file private to this activity.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
     * player state name and current index, in this activity's preferences. commit writes them
     * synchronously before returning.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Inflates the list menu, shows share as an action when allowed, and keeps the refresh item
     * only when refreshNeeded is set. A spinner requested earlier through refreshPending starts
     * once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        if (canShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * The go-to-current-track item is visible only when the service holds this playlist and the
     * playlist has a current index. Otherwise, including before the service binds, the item is
     * hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            Playlist p = playlist;
            if (p != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isPlaylistActive && currentTrackIndex != -1);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Most items set handled. Anything left unhandled, including the shuffle items, falls through
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                handled = true;
                break;
                
            // Saves the scroll position first, so the restoreScrollPosition call in setupAdapter
            // returns to the same row when the expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                
                handled = true;
                break;
                
            case R.id.share:
                String s = "";
                String message = "";
                
                // The share text prefers the service's now-playing text plus its current uri, then
                // the list's current track through describeTrack, then a generic line with the app
                // name. Example: now-playing text Episode 5 and uri ep5.mp3 give the listening_to
                // text for Episode 5, followed by a space and ep5.mp3. A now-playing text equal to
                // the no_track string counts as empty.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, trackTitle);
                    } else {
                        s = "";
                    }
                    
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += serviceItem.uri;
                    }
                    message = s;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeTrack(currentItem);
                } else {
                    message = "";
                }
                
                if (message.length() == 0) {
                    s = AppUtils.getAppName(this, selectedIndex);
                    message = getString(R.string.listening_to, s);
                }
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                
                handled = true;
                break;
                
            case R.id.stop:
                // Stop is sent to the service as an intent. Nothing happens while the service is
                // unbound, but the item still counts as handled.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
                
            // The repeat items need a playlist; without one they fall through to the base class.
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
                
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
                
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOffMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
                
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOnMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
                
            case R.id.goto_current_track:
                // Opens the episode screen at the current track when the service holds this
                // playlist and it has a current index. Otherwise it shows no_current_track.
                if (playlist != null && audioService != null) {
                    boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    
                    if (isPlaylistActive && currentTrackIndex != -1) {
                        Intent gotoIntent = new Intent(this, Podcast37344_Episode.class);
                        gotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        gotoIntent.putExtra("TRACK_INDEX", currentTrackIndex);
                        
                        Podcast37344_PlaylistManager.setCurrentPlaylist(playlist);
                        
                        startActivity(gotoIntent);
                        handled = true;
                        break;
                    }
                    
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                }
                
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    /**
     * True only when the service is bound, a playlist exists, and the service holds a playlist
     * isSameAs it.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Every entry uses its group as the action and its item id as the track index.
     * onContextItemSelected decodes them the same way, so both methods must agree on these
     * numbers: 11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17
     * stop, 18 rewind, 19 delete, 4 share, 6 track info.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // An invalid index builds no menu at all. A null item gets the generic header and no
        // track-info entry.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // Every cache-related entry needs the bound cache service; without it, only track info
            // and share can appear.
            if (cacheService != null) {
                boolean addedItem = false;
                // Remote tracks that are not yet cached get download, cancel and stream choices.
                // Local, asset and cached tracks take the else branch, which offers play and
                // delete.
                if (item != null && item.isRemote() && !item.isAsset()
                        && !cacheService.isCached(item.uri)) {
                    if (showDownloadOptions) {
                        int itemId1 = 11;
                        int itemId2 = 12;
                        String uri2 = item.uri;
                        boolean enqueueShouldShow = false;
                        if (cacheService != null) {
                            CacheItem.CacheState status = cacheService.getStatus(uri2);
                            // The download entries are hidden while the track is QUEUED,
                            // DOWNLOADING, DOWNLOADED or PLAYING, and Download and play is also
                            // hidden while STREAMING. Example: a STREAMING track shows Download
                            // but not Download and play.
                            enqueueShouldShow = !((((status == CacheItem.CacheState.QUEUED) ||
                                    (status == CacheItem.CacheState.DOWNLOADING)) ||
                                    (status == CacheItem.CacheState.DOWNLOADED)) ||
                                    (status == CacheItem.CacheState.PLAYING));
                        }
                        if (enqueueShouldShow) {
                            CacheItem.CacheState status = cacheService.getStatus(item.uri);
                            if (status != CacheItem.CacheState.STREAMING) {
                                menu.add(itemId1, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            
                            menu.add(itemId2, index, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    
                    int itemId7 = 13;
                    String uri = item.uri;
                    boolean cancelShouldShow = false;
                    if (cacheService != null) {
                        CacheItem.CacheState status = cacheService.getStatus(uri);
                        // Cancel appears only while a download is running.
                        if (status == CacheItem.CacheState.DOWNLOADING) cancelShouldShow = true;
                    }
                    if (cancelShouldShow) {
                        menu.add(itemId7, index, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    
                    int itemId8 = 14;
                    uri = item.uri;
                    CacheItem.CacheState status;
                    boolean streamShouldShow = false;
                    if (cacheService != null) {
                        status = cacheService.getStatus(uri);
                        // Stream is offered unless the track is already streaming, downloading,
                        // downloaded or playing.
                        streamShouldShow = !((((status == CacheItem.CacheState.STREAMING) ||
                                (status == CacheItem.CacheState.DOWNLOADING)) ||
                                (status == CacheItem.CacheState.DOWNLOADED)) ||
                                (status == CacheItem.CacheState.PLAYING));
                    }
                    if (streamShouldShow) {
                        menu.add(itemId8, index, 0,
                                R.string.audio_context_menu_stream);
                    }
                    
                    // addedItem marks this row as the current track of the playlist the service
                    // holds; the pause, stop and rewind entries depend on it.
                    boolean isPlaylistActive = (audioService != null)
                            && playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaylistActive && playlist.isCurrentIndex(index)) {
                        addedItem = true;
                    }
                    
                    int itemId16 = 16;
                    int itemId17 = 17;
                    int itemId18 = 18;
                    // For the current remote track, pause needs the player to be playing, stop
                    // needs it playing or paused, and rewind additionally needs a position above
                    // 0. Otherwise rewind appears only when the cache service has saved progress
                    // above 0.
                    if (addedItem && audioService.isPlaying()) {
                        menu.add(itemId16, index, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (addedItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(itemId17, index, 0,
                                R.string.audio_context_menu_stop);
                        
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(itemId18, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(itemId18, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isPlaylistActive = (audioService != null)
                            && playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaylistActive && playlist.isCurrentIndex(index)) {
                        addedItem = true;
                    }
                    
                    int itemId15 = 15;
                    int itemId16 = 16;
                    int itemId17 = 17;
                    int itemId18 = 18;
                    AudioService.PlayerState playerState = playlist.playerState;
                    // Play is offered on every row except the current one while it is Playing.
                    // Pause is offered while Playing or Preparing, and stop in any state other
                    // than Stopped.
                    if (!addedItem || playerState != AudioService.PlayerState.Playing) {
                        menu.add(itemId15, index, 0,
                                R.string.audio_context_menu_play);
                    }
                    
                    if (addedItem) {
                        if ((playerState == AudioService.PlayerState.Playing ||
                                playerState == AudioService.PlayerState.Preparing)) {
                            menu.add(itemId16, index, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(itemId17, index, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(itemId18, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(itemId18, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                    
                    // Delete is offered only for a track that has a cached file.
                    if (item != null && cacheService.isCached(item.uri)) {
                        int itemId19 = 19;
                        menu.add(itemId19, index, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            
            if (canShareTrack) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes each entry the same way onCreateContextMenu built it: the item id is the track index
     * and the group is the action. An item id of -1, or a group not handled here, goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        
        int group = item.getGroupId();
        
        // Track info only stores the item and shows the progress dialog; onPrepareDialog starts
        // the actual fetch.
        if (group == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        } else if ((group == 13)) {
            if ((playlist != null) && (cacheService != null)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
        } else if ((group == 12)) {
            // Download goes straight to the bound cache service. When that service is not bound, a
            // DOWNLOAD intent with the uri and autoplay false is sent instead. Live streams and
            // local tracks are skipped.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    Intent intent;
                    
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri, false);
                    } else {
                        intent = new Intent(
                                "com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(
                                "com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                        intent.putExtra(
                                "com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
        } else if ((group == 11)) {
            // Download and play attaches a PendingIntent that plays this track from this playlist.
            // Each call takes a fresh code from RequestCodes.next(), so two requests for the same
            // intent do not collapse into one PendingIntent. A null PendingIntent shows an error
            // toast instead.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                
                if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    PendingIntent pendingIntent = createPlayPendingIntent(
                            this, playlist, index, audioItem.title, requestCode);
                    
                    if (pendingIntent != null) {
                        Intent intent;
                        
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false,
                                    true, pendingIntent);
                        } else {
                            intent = new Intent(
                                    "com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.zenririo.aluthsongslk.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                            intent.putExtra(
                                    "com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(intent);
                        }
                        
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if ((group == 1)) {
            // The sound actions need write-settings access first. With it, the storage-permission
            // step runs. Without it, the user is sent to the system settings page and the flow
            // resumes in onActivityResult. The group number doubles as the request code: 1
            // ringtone, 2 notification, 3 alarm.
            if (canSetRingtone) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, index);
                } else {
                    requestSettingsPermission(1, index);
                }
            }
        } else if ((group == 2)) {
            if (canSetNotificationSound) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, index);
                } else {
                    requestSettingsPermission(2, index);
                }
            }
        } else if ((group == 3)) {
            if (canSetAlarmSound) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, index);
                } else {
                    requestSettingsPermission(3, index);
                }
            }
        } else if ((group == 4)) {
            // Share builds its text with describeTrack and falls back to the app name if that text
            // is empty. A missing item or playlist shows an error toast and opens no chooser.
            if (canShareTrack) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String s = describeTrack(audioItem);
                        
                        if (s.length() == 0) {
                            String s2 = AppUtils.getAppName(this, selectedIndex);
                            s = getString(R.string.listening_to, s2);
                        }
                        
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, s);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                
                if (intent != null) {
                    startActivity(intent);
                }
            }
        } else if ((group == 14)) {
            // Stream and play both go through playTrack.
            playTrack(index);
            
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if ((group == 15)) {
            playTrack(index);
            
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if ((group == 16)) {
            // Pause and stop act only on the row that is the service's current track in this
            // playlist; on any other row they do nothing.
            boolean isCurrentTrack = false;
            
            if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                isCurrentTrack = true;
            }
            
            if (isCurrentTrack) {
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if ((group == 17)) {
            boolean isCurrentTrack = false;
            
            if ((audioService != null) && (playlist != null)
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                isCurrentTrack = true;
            }
            
            if (isCurrentTrack) {
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
                Intent stopIntent;
                stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if ((group == 18)) {
            // On the current track, rewind seeks the player to 0 and clears the saved progress. On
            // any other row it only clears the saved progress, which needs the cache service. The
            // list is redrawn whenever something was reset.
            boolean isCurrentTrack = false;
            
            if ((audioService != null) && (playlist != null)) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        isCurrentTrack = true;
                    }
                }
                
                if (isCurrentTrack) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(
                                playlist.getUri(index), 0);
                    }
                } else if (cacheService != null) {
                    cacheService.setProgress(
                            playlist.getUri(index), 0);
                    isCurrentTrack = true;
                } else {
                    isCurrentTrack = false;
                }
                
                if (isCurrentTrack) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if ((group == 19)) {
            // Delete goes to the bound cache service. When that service is not bound, a DELETE
            // intent carrying the uri is sent instead.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteFile(audioItem.uri);
                    } else {
                        Intent intent = new Intent(
                                "com.zenririo.aluthsongslk.AudioCache.action.DELETE", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(
                                "com.zenririo.aluthsongslk.extra.FROM_URI",
                                audioItem.uri);
                        startService(intent);
                    }
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    /**
     * Wraps the play intent in a service PendingIntent with the caller's request code and no
     * flags.
     */
    static PendingIntent createPlayPendingIntent(
            Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for the player service carrying the track index, player type, playlist
     * id, the manager's action prefix and, when present, the title. It also carries a second
     * PendingIntent, with its own fresh request code, that sends the manager a load request for
     * the saved playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null,
                context, AudioService.class);
        
        intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
        
        if (playlist != null) {
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID",
                    playlist.id);
        }
        
        String playlistPrefix = Podcast37344_PlaylistManager.getActionPrefix();
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX",
                playlistPrefix);
        
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
        }
        
        String filename = "Podcast37344_playlist.json";
        Intent managerIntent = Podcast37344_PlaylistManager.createLoadIntent(context, filename);
        int requestCode = RequestCodes.next();
        PendingIntent pendingIntent =
                PendingIntent.getService(context, requestCode,
                        managerIntent, 0);
        
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * The first step of setting a sound. It records the kind and the track, then does one of three
     * things: acts at once when storage permission is already granted, shows a rationale dialog
     * whose OK sends the request, or asks the system directly. The permission request code is the
     * sound kind, which onRequestPermissionsResult switches on.
     */
    private void requestStoragePermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemId;
        
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast37344.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                // OK keeps the pending fields, because onRequestPermissionsResult
                                // reads pendingTrackIndex.
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                
                showConfirmDialog(message, okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Kinds 1, 2 and 3 map to the ringtone, notification and alarm types. Any other kind
            // sets nothing but still clears the pending fields.
            switch (requestCode) {
                case 1:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Both buttons share okListener, which tells them apart by the which argument. Back or a tap
     * outside the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Acts only when the first result is granted; an empty result array does nothing. The pending
     * fields are cleared after every result, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Explains why access is needed and, on OK, opens the system write-settings page for this
     * package with request code 50. The pending fields survive that trip so onActivityResult can
     * continue. The negative button, any other button and cancel all clear them.
     */
    private void requestSettingsPermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemId;
        
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        String packageName = "package:com.zenririo.aluthsongslk";
                        Uri packageUri = Uri.parse(packageName);
                        intent.setData(packageUri);
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        
        showConfirmDialog(message, okListener, cancelListener);
    }
    
    /**
     * Before API 23 there is no runtime write-settings check, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Finishes a live-stream lookup. It clears the task and the pending item, then, on the
     * handler, closes the progress dialog, fills the dialog fields and shows the track-info
     * dialog. Artist, album and year are always blanked here.
     */
    void fetchTrackInfo(final AudioItem item, final DownloadResult result) {
        currentTask = null;
        pendingItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Podcast37344.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    
                    // The comparison with DownloadResult.empty() is by reference, so only that
                    // exact instance or null counts as no result. Example: a result with song
                    // title Live now and status 1 gives the item title, two line separators and
                    // Live now, followed by the online, listener and bitrate lines.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        
                        if (result.getSongTitle().length() > 0) {
                            Podcast37344.this.trackTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            Podcast37344.this.trackTitle = item.title;
                        }
                        
                        String info = "";
                        info = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
                        
                        info += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep;
                        info += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep;
                        info += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep;
                        info += getString(R.string.metadata_bitrate, result.bitrate);
                        
                        Podcast37344.this.trackShoutcast = info;
                    } else {
                        Podcast37344.this.trackTitle = item.title;
                        
                        Podcast37344.this.trackShoutcast = "";
                    }
                    
                    Podcast37344.this.trackArtist = "";
                    Podcast37344.this.trackAlbum = "";
                    Podcast37344.this.trackYear = "";
                    Podcast37344.this.trackDescription = item.description;
                    Podcast37344.this.trackInfoScrollY = 0;
                    Podcast37344.this.showingTrackInfo = true;
                    
                    Podcast37344.this.showDialog(DIALOG_TRACK_INFO);
                    
                    isNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * True for a non-null string that differs from lastHtml; null is never treated as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null)
                && !html.equals(lastHtml);
    }
    
    /**
     * Called once per id until removeDialog, and later showDialog calls reuse the result. The
     * track-info view is kept in trackInfoView because onPrepareDialog and onSaveInstanceState
     * read it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        if (id == DIALOG_TRACK_INFO) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            
            DialogInterface.OnClickListener okListener =
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closing the dialog with OK or by cancelling clears showingTrackInfo, so
                    // onCreate can use the 24-hour max age after recreation.
                    Podcast37344.this.showingTrackInfo = false;
                }
            };
            
            DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Podcast37344.this.showingTrackInfo = false;
                }
            };
            
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, okListener)
                    .setOnCancelListener(cancelListener)
                    .create();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the running fetch and removes the
                    // dialog, so the next request builds a fresh one.
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
        }
        
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    /**
     * Runs before every showDialog. For track info it fills each section from the fields. Each
     * section has a heading, a divider line and a text, and all three are hidden when the field is
     * empty. For the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title;
                
                title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        title.setText(trackTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                
                if ((trackAlbum != null) && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                
                if ((trackYear != null) && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                
                if ((trackShoutcast != null) && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                
                if ((trackDescription != null) && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        
                        if (scrollView != null) {
                            // Posted to the view's queue so the saved offset is applied after
                            // layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Podcast37344.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                
                // A live stream starts a stream-information lookup unless its uri equals lastHtml.
                // In that case the dialog is shown at once with an empty result.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.LoadListener streamCallback = new StreamInfoTask.LoadListener() {
                            @Override
                            public void onLoaded(DownloadResult result) {
                                fetchTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // onLoaded follows with DownloadResult.empty(), which closes the dialog.
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    } else {
                        fetchTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    // Shared by the asset task and the HTTP task. It closes the progress dialog
                    // and shows track info. It falls back to the item's title when the task found
                    // none, and to blank album, artist and year when info is null.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackTitle = info != null && info.title.length() > 0 ? info.title : item.title;
                            trackAlbum = info != null ? info.album : "";
                            trackArtist = info != null ? info.artist : "";
                            trackYear = info != null ? info.year : "";
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        currentTask = assetTask;
                        try {
                            String filename = item.uri;
                            // An asset path is the playlist folder plus the uri when a folder is
                            // set. Example: folder audio and uri ep1.mp3 open audio/ep1.mp3; an
                            // empty folder opens ep1.mp3.
                            String audioFolder = playlist.folder;
                            String pathname;
                            
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                pathname = audioFolder + "/" + filename;
                            } else {
                                pathname = filename;
                            }
                            
                            AssetFileDescriptor afd = getAssets().openFd(pathname);
                            
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException ioEx) {
                            ioEx.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        fetchTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote tracks that are not live streams read their tags over HTTP.
                        HttpMetadataTask httpTask = new HttpMetadataTask(callback);
                        currentTask = httpTask;
                        httpTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending item, the progress dialog is closed on the next pass of the
                // message loop and an error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Podcast37344.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Podcast37344.this.pendingItem = null;
                            Toast.makeText(Podcast37344.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Continues a sound request after the write-settings screen. When access is now granted and
     * both a kind and a track are pending, the storage step runs; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(
        int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                        && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode,
                            pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * A missing TelephonyManager counts as phone hardware. Only PHONE_TYPE_NONE means no phone,
     * and that blocks setting a ringtone.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Checks, in order: external storage is mounted, a playlist is present, the index is valid and
     * has an item, the item is not a live stream, and, for ringtones only, a phone radio exists.
     * When every check passes, SetRingtoneService receives the item, the folder and the type. Each
     * failure shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean isStorageMounted = isStorageMounted();
        
        if (isStorageMounted) {
            if (playlist != null) {
                AudioItem item = null;
                
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneLabel(ringtoneType);
                        String message = getString(
                                R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneLabel(ringtoneType);
            String message = getString(
                    R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps a RingtoneManager type to its label for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(ringtoneType));
        }
        return typeName;
    }
    
    /**
     * Storage counts as available only in the MEDIA_MOUNTED state, so a read-only mount fails the
     * check.
     */
    private static boolean isStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }
    
    /**
     * Builds share text from the title, then album, artist and a formatted date in parentheses,
     * then the uri, all wrapped in listening_to. Example: title Episode 5 with artist Host and no
     * album or date gives Episode 5 (Host) ep5.mp3. Without a title only the uri is used, and a
     * null item gives listening_to with empty text.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        
        if (item != null) {
            String audioTitle = item.title;
            title = "";
            if (audioTitle != null && audioTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                
                title = audioTitle;
                
                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    
                    if (hasAlbum) {
                        title += album;
                        
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        
                        if (hasDate) {
                            // Dates are parsed by DateParser and formatted by DateUtils in
                            // abbreviated form, showing the date only.
                            Date d = DateParser.parse(date);
                            String formattedDate = DateUtils.formatDateTime(
                                    this, d.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL
                                    | DateUtils.FORMAT_SHOW_DATE);
                            title += ", " + formattedDate;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            String formattedDate = DateUtils.formatDateTime(
                                    this, d.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL
                                    | DateUtils.FORMAT_SHOW_DATE);
                            title += ", " + formattedDate;
                        }
                    } else if (hasDate) {
                        Date d = DateParser.parse(date);
                        String formattedDate = DateUtils.formatDateTime(
                                this, d.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL
                                | DateUtils.FORMAT_SHOW_DATE);
                        title += formattedDate;
                    }
                    
                    title += ")";
                }
                
                if (title.length() > 0) {
                    // A space separates the title part from the uri.
                    title += " ";
                }
                
                title += item.uri;
            } else {
                String uri = item.uri;
                
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, title);
    }
    
    /**
     * Handles the transport buttons. Play, pause and stop always go to the service. Previous and
     * next go to the service only when it holds this playlist; otherwise they just move the list's
     * own current index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (i == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (i == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode. A missing playlist counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                if (repeatMode == Playlist.RepeatMode.OFF) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }
        }
    }
    
    /**
     * Expands the refresh action view as a spinner when the menu item exists. Otherwise it records
     * refreshPending so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }
    
    /**
     * Collapses the spinner if it is shown and always clears refreshPending, so a spinner
     * requested before the menu existed will not start afterwards.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        refreshPending = false;
    }
    
    /**
     * Asks the manager to load the saved playlist file, passing the maximum age of that file in
     * milliseconds. The answer arrives in PlaylistManagerReceiver.
     */
    private final void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.action.LOAD",
                null, this, Podcast37344_PlaylistManager.class);
        
        String filename = "Podcast37344_playlist.json";
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        
        startService(intent);
    }
    
    /**
     * Publishes the current playlist in the manager's static holder, then asks the manager to save
     * it to the same file that loadPlaylist reads.
     */
    private final void savePlaylistState() {
        Intent intent = new Intent(
                "com.zenririo.aluthsongslk.Podcast37344.PlaylistManager.action.SAVE",
                null, this, Podcast37344_PlaylistManager.class);
        
        String filename = "Podcast37344_playlist.json";
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", filename);
        
        Podcast37344_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }
    
    /**
     * Stores the text in statusText even when the view cannot be found, so onSaveInstanceState
     * still keeps it.
     */
    private void showTrackTitle(String title) {
        statusText = title;
        
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    
    /**
     * Looks up the elapsed-time view once and keeps it. positionUpdater and the player receiver
     * call this method.
     */
    private void showCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    // Checks that a cached file still exists on disk
    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service is unbound or the name is empty. Otherwise the service maps
        // the name to a path, and the result is whether that file exists.
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }
    
    // Carries the service's current track and player state over to a newly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Works only when the service already has a playlist; Playlist.sync() is called before
            // the comparisons.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's playlist is not equal to the screen's current one, it must
                // still be the same list as newPlaylist, or nothing is synced or handed over. The
                // index comes from the service's own playlist unless it is -1 or points at a
                // different item than the service's current one; in that case the current item is
                // searched for in newPlaylist, first by item and then by uri. Example: the service
                // is playing ep3.mp3, indexOf fails, indexOfUri finds 2, and newPlaylist's current
                // index becomes 2.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The player state is copied even when the index search was skipped, so the rows
                // show the service's state.
                newPlaylist.playerState = audioService.getState();
            }
            // The new playlist becomes the service's playlist whenever the service is bound,
            // including when the service had none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
    
    /**
     * A dark colour of -1 is ignored, which keeps the previous toolbar colour.
     */
    @Override
    protected void onToolbarSwatchReady(int darkColor, int lightColor) {
        if (darkColor != -1) {
            toolbarColor = darkColor;
        }
    }
    
    /**
     * Player connection. On connect it takes the service from the binder and reconciles the
     * playlists: an empty service gets this playlist, and a service holding the same list replaces
     * the screen's copy so both work on one object. It then starts CacheStatusTask, acts on any
     * pending autoplay and rebuilds the menu.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance means index and player-state changes made on
                    // that object by the service also appear in this list.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter2) adapter).setPlaylist(servicePlaylist);
                    }
                }
                
                cacheTask = new CacheStatusTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
                
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            
            supportInvalidateOptionsMenu();
        }
        
        // Only the bound flag is reset; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    /**
     * Cache connection. On connect it selects the shared cache file, merges this screen's file,
     * attaches the service to the adapter and starts CacheStatusTask. onStart repeats the file
     * setup when the service is still bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            
            cacheService.setCurrentFile("audio_cache.dat");
            
            String cacheFilename = "Podcast37344_cache.dat";
            cacheService.loadAndMerge(cacheFilename);
            
            if ((audioService != null) && (playlist != null)) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setAutoPlay(true);
                }
            }
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter2) adapter).setCacheListener(cacheService);
            }
            
            cacheTask = new CacheStatusTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }
        
        // On disconnect the adapter loses its cache listener, but cacheService itself is cleared
        // only in onStop.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheInfo = null;
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter2) adapter).setCacheListener((AudioCacheListener) null);
            }
        }
    };

}
