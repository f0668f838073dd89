/*
 * Shows one podcast playlist in a RecyclerView and drives playback, downloads, track info and
 * ringtone setting for its items. The playlist is either built at once from resource arrays or
 * loaded and expanded by the Podcast37350_PlaylistManager service. That service hands the result
 * back through its static current playlist and a local broadcast, which PlaylistManagerReceiver
 * handles. onStart binds AudioService and AudioCacheService and registers four local broadcast
 * receivers; onStop saves the playlist, cancels the cache task, unbinds and unregisters them, so
 * the bindings and receivers exist only between those two calls. The connection callbacks,
 * refreshAdapter and the receivers share the playlist and service fields, and each may start
 * autoplay, a CacheUpdateTask run or an adapter redraw.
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
 * The activity is its own listener for the player buttons and for the adapter's item clicks,
 * context menus and ad callbacks, which is why refreshAdapter passes this to PlaylistAdapter2
 * three times.
 */
public class Podcast37350 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    /**
     * Name of the saved playlist file. loadPlaylist, savePlaylist, expandPlaylist and the load
     * intent built in buildPlayIntent all pass this name, so they must agree for a saved playlist
     * to be found again.
     */
    private static final String PLAYLIST_FILENAME = "Podcast37350_playlist.json";
    /**
     * This activity's own cache index file. The cache service is first switched to the shared
     * "audio_cache.dat" and this file is then merged into it, and a LOADED broadcast naming either
     * file reruns the cache reconciliation.
     */
    private static final String CACHE_FILENAME = "Podcast37350_cache.dat";
    /**
     * Static switch read by onCreateContextMenu; while it is true, remote uncached items can get
     * the download entries (groups 11 and 12).
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker instance is shared by all instances of this activity through the static field.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound is true from onServiceConnected until onStop or a disconnect. cacheBindRequested
     * covers the gap after bindService, so a second onStart before the callback does not bind
     * twice. onStop resets both flags after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheUpdateTask cacheUpdateTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the texts of the track info dialog (id 2), so onPrepareDialog can
     * refill it and onSaveInstanceState can carry it across recreation. trackInfoScrollY is the
     * description's scroll offset, applied after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3) and cleared when the
     * result arrives, when the asset cannot be opened, or on cancel. It is saved under
     * "GettingTrackInfo", and a restored non-null value makes onCreate pass a max age of 0 to
     * loadPlaylist.
     */
    AudioItem pendingTrackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * isNewBadHtml compares a live stream's URI with this value; a stream whose URI equals it gets
     * an empty result with no network fetch. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set when Playlist.isExpandable reports that the resource tracks need expanding. In that case
     * the playlist comes from the manager, onStop saves it, onRestart reloads or re-expands it,
     * and onCreate turns on the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or refreshAdapter that sees both a playlist and
     * the service plays track 0 and clears the flag. A non-negative autoPlayTrackIndex takes
     * precedence.
     */
    private boolean pendingAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Saved across recreation under "StartProgressWhenActionReady", so a refresh animation that
     * was requested before a rotation starts again once the new menu exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. On a fresh start it follows
     * playlistExpandable; after recreation the saved value is restored.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfoDialog until the dialog's OK button or a cancel. While it is true,
     * onSaveInstanceState records the scroll offset, and after recreation onCreate loads the
     * playlist with max age 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheListener cacheSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    /**
     * Passed to AppUtils.getAppName when the share text falls back to the app name.
     */
    int resumeIndex = -1;
    /**
     * pendingRequestCode and pendingTrackIndex remember which sound type (1 ringtone, 2
     * notification, 3 alarm) and which row a permission request is for. -1 in either means no
     * request, and each dialog outcome or permission result resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType defaultPlayMode = PlayerType.STREAM;
    /**
     * setRepeatMode reuses this one Toast and only changes its text, instead of creating a new
     * toast on each tap of the repeat indicator.
     */
    private Toast toast = null;
    private int savedScrollTop = -536870913;
    private int savedScrollBottom = -536870913;
    /**
     * Same scheme as the cache flags. audioBound is set by the connection callback;
     * audioBindRequested is set by onStart or playTrack just before bindService. onStop clears
     * both after unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean titleVisible = false;
    /**
     * Created with the activity on the main thread. Runnables posted here by showTrackInfoDialog
     * and onPrepareDialog therefore handle dialogs on the main thread, whatever thread a metadata
     * task's callback runs on.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is used up
     * by whichever of onServiceConnected or refreshAdapter first has both a playlist and the
     * service.
     */
    private int autoPlayTrackIndex = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service instance, so the activity calls
            // AudioService methods directly for queries and playlist hand-over.
            Podcast37350.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Podcast37350.this.audioBound = true;
            // Reconciles the two playlists once the service is up. If the service already holds a
            // non-empty playlist that isSameAs this one, the activity adopts the service's object,
            // with its current index, and points the adapter at it. A different non-empty service
            // playlist is left alone, and an empty or missing one is replaced by this activity's
            // playlist. Example: the service is already playing episode 4 of this podcast, so the
            // list shows the service's copy with episode 4 current.
            if (Podcast37350.this.playlist != null && Podcast37350.this.audioService != null) {
                Playlist servicePlaylist = Podcast37350.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast37350.this.playlist.isSameAs(servicePlaylist)) {
                        Podcast37350.this.playlist = servicePlaylist;
                        Podcast37350.this.audioService.playerType = 2;
                        Podcast37350.this.audioService.setAutoPlay(true);
                        PlaylistAdapter2 playlistAdapter2 = (PlaylistAdapter2) Podcast37350.this.recyclerView.getAdapter();
                        if (playlistAdapter2 != null) {
                            playlistAdapter2.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Podcast37350.this.audioService.setPlaylist(Podcast37350.this.playlist);
                    Podcast37350.this.audioService.playerType = 2;
                    Podcast37350.this.audioService.setAutoPlay(true);
                }
                // Cache row states depend on the service's current item, so the reconciliation
                // runs again now that the service is known.
                Podcast37350.this.startCacheUpdate();
                // Autoplay runs only after the playlist reconciliation above, so playTrack hands
                // the service the same playlist object that the list shows. An explicit index wins
                // over pendingAutoPlay, and both are cleared so a later reconnect does not start
                // playback again.
                if (Podcast37350.this.autoPlayTrackIndex >= 0) {
                    Podcast37350.this.playTrack(Podcast37350.this.autoPlayTrackIndex);
                    Podcast37350.this.autoPlayTrackIndex = -1;
                    Podcast37350.this.pendingAutoPlay = false;
                } else if (Podcast37350.this.pendingAutoPlay) {
                    Podcast37350.this.playTrack(0);
                    Podcast37350.this.pendingAutoPlay = false;
                }
            }
            // Re-runs onPrepareOptionsMenu, because goto_current_track is shown only when
            // audioService is known and plays this playlist.
            Podcast37350.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Podcast37350.this.audioBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // setCurrentFile comes before loadAndMerge, so the service works on the shared
            // "audio_cache.dat" and this activity's CACHE_FILENAME entries are merged into it.
            // onStart repeats the same pair when the service is already bound.
            Podcast37350.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Podcast37350.this.cacheBound = true;
            Podcast37350.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Podcast37350.this.audioCacheService.loadAndMerge(CACHE_FILENAME);
            // Autoplay is switched on again only when the service already plays this same
            // playlist.
            if (Podcast37350.this.audioService != null && Podcast37350.this.playlist != null
                    && Podcast37350.this.playlist.isSameAs(Podcast37350.this.audioService.getPlaylist())) {
                Podcast37350.this.audioService.setAutoPlay(true);
            }
            // The adapter may have been created before this binding completed, so it receives the
            // cache listener here in order to show per-row download states.
            PlaylistAdapter2 playlistAdapter2 = (PlaylistAdapter2) Podcast37350.this.recyclerView.getAdapter();
            if (playlistAdapter2 != null) {
                playlistAdapter2.setCacheListener(Podcast37350.this.audioCacheService);
            }
            Podcast37350.this.startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Podcast37350.this.cacheBound = false;
            // On an unexpected disconnect the adapter stops reading the cache, while
            // audioCacheService itself stays assigned until onStop.
            Podcast37350.this.cacheSnapshot = null;
            PlaylistAdapter2 playlistAdapter2 = (PlaylistAdapter2) Podcast37350.this.recyclerView.getAdapter();
            if (playlistAdapter2 != null) {
                playlistAdapter2.setCacheListener((AudioCacheListener) null);
            }
        }
    };
    /**
     * Each run flips currentTimeView between visible and invisible, which makes the time display
     * blink. The runnable does nothing until setCurrentTimeText has looked the view up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast37350.this.currentTimeView != null) {
                if (Podcast37350.this.titleVisible) {
                    Podcast37350.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Podcast37350.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Podcast37350.this.titleVisible = !Podcast37350.this.titleVisible;
            }
        }
    });
    /**
     * Reads the service position in milliseconds and puts it on the seek bar and the time text; a
     * position of -1 shows "0:00". The repost stops once seekBar is cleared in onStop or the
     * service stops playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast37350.this.audioService != null && Podcast37350.this.seekBar != null) {
                int millis = Podcast37350.this.audioService.getPosition();
                if (millis != -1) {
                    Podcast37350.this.seekBar.setProgress(millis);
                    Podcast37350.this.setCurrentTimeText(TimeFormatter.format(millis));
                } else {
                    Podcast37350.this.seekBar.setProgress(millis);
                    Podcast37350.this.setCurrentTimeText("0:00");
                }
                // Keep polling the position while playback runs
                if (Podcast37350.this.audioService.isPlaying()) {
                    Podcast37350.this.seekBar.postDelayed(Podcast37350.this.progressUpdater, 1000L);
                }
            }
        }
    };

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
        return getString(R.string.Podcast37350_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list and restores dialog and menu state, then chooses how the playlist arrives.
     * If the manager is idle, an expandable playlist is requested from it and a fixed playlist is
     * built at once from resource arrays. If the manager is busy, the activity waits for its
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37350_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // True when a track info dialog was showing or being fetched before recreation
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was under way before recreation counts like an open dialog, so the
            // playlist load below is requested with max age 0.
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Puts the restored status text back into the track title view at once.
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // 86400000 ms is 24 × 60 × 60 × 1000, one day. With no track info dialog showing or being
        // fetched, the saved playlist is requested with that maximum age; otherwise 0 is passed.
        if (!Podcast37350_PlaylistManager.isBusyLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37350_track_types, R.array.Podcast37350_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays, with
                // repeat OFF and the shuffle mode from getShuffleMode, and refreshAdapter shows
                // it. It uses the same id and episode class as expandPlaylist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast37350/podcast_playlist_14";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Podcast37350_track_files, R.array.Podcast37350_track_titles, R.array.Podcast37350_track_descriptions, R.array.Podcast37350_track_types);
                expander.origin = Playlist.PlaylistOrigin.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.episodeClassName = "com.zenririo.aluthsongslk.Podcast37350_Episode";
                this.playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, the playlist arrives later as a broadcast. On a fresh
            // start the expandable flag is computed here; after recreation the restored flags are
            // kept.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37350_track_types, R.array.Podcast37350_track_files);
            }
            // Only an expansion in progress shows the refresh animation; a plain load does not.
            if (Podcast37350_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys change the music stream, the playback volume, on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Builds the analytics event name "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the receivers. The bound/requested flags and the null
     * checks let onStart run again after each onStop without doubling anything.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
        // Player type 2 goes with every request this activity sends to AudioService, both as this
        // extra and as the service's playerType field.
        if (!this.audioBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent bindIntent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so the unbind in onStop does not by
        // itself end it. BIND_IMPORTANT raises the priority of the bound service.
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent bindIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(bindIntent);
            bindService(bindIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.loadAndMerge(CACHE_FILENAME);
        }
        // Receivers are registered through LocalBroadcastManager, so only broadcasts sent inside
        // this app process reach them. Each is created once per start, because onStop unregisters
        // it and sets the field back to null.
        if (this.audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        // LOADED and EXPANDED deliver a new playlist, NOT_LOADED leads to an expansion, and ERROR
        // can stop the refresh animation.
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zenririo.aluthsongslk.Podcast37350.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zenririo.aluthsongslk.Podcast37350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zenririo.aluthsongslk.Podcast37350.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zenririo.aluthsongslk.Podcast37350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zenririo.aluthsongslk.Podcast37350.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
    }

    /**
     * Only for an expandable playlist, the manager's stored status decides what happens after a
     * stop. EXPANDED runs the expansion again, and SAVED reloads the file, accepting a copy up to
     * one day old (86400000 ms). Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Podcast37350_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    /**
     * Each pause writes the scroll position and player state to preferences; restoreScrollPosition
     * reads them on the next adapter refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        this.configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The order of steps matters. The playlist is saved unless the manager is already saving or
     * expanding. The adapter drops its cache listener before the cache is saved and unbound.
     * Receivers are unregistered so broadcasts stop reaching the stopped activity. The title and
     * seek bar views are dropped so later code looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast37350_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheUpdateTask != null) {
            // doInBackground checks isCancelled between items, and onPostExecute skips the redraw
            // for a cancelled task.
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        if (this.audioBound) {
            unbindService(this.audioServiceConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
        }
        PlaylistAdapter2 playlistAdapter2 = (PlaylistAdapter2) this.recyclerView.getAdapter();
        if (playlistAdapter2 != null) {
            playlistAdapter2.setCacheListener((AudioCacheListener) null);
        }
        // requestSave receives the current field, which may be null, before the unbind below
        // clears it.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running track info task and drops the pending item and the service reference
     * before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back. The scroll offset is taken from the live dialog view
     * only while the dialog is showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Seeds the manager with a playlist built without tracks but carrying the id, modes and
     * episode class. It then asks the manager to expand the four resource arrays and save the
     * result to PLAYLIST_FILENAME. The outcome comes back as PLAYLIST_EXPANDED or ERROR, and the
     * refresh animation runs until one of them arrives.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.zenririo.aluthsongslk.Podcast37350.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37350_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast37350/podcast_playlist_14";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = "com.zenririo.aluthsongslk.Podcast37350_Episode";
        Podcast37350_PlaylistManager.setCurrentPlaylist(builder.build());
        msgIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37350_track_files);
        msgIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37350_track_titles);
        msgIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37350_track_descriptions);
        msgIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37350_track_types);
        msgIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        msgIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use; otherwise it swaps in the current playlist and cache. It
     * then scrolls to the saved row and handles autoplay, which starts only when the service is
     * stopped, or is paused on a different playlist. Example: with AutoPlayTrack 3 while the
     * service is paused on this same playlist, nothing plays and the index is cleared.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // audioCacheService may still be null here; the cache connection callback supplies it to
        // the adapter later.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast37350));
        } else {
            PlaylistAdapter2 playlistAdapter2 = (PlaylistAdapter2) this.recyclerView.getAdapter();
            if (playlistAdapter2 != null) {
                playlistAdapter2.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    playlistAdapter2.setCacheListener(this.audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                // Without a pending autoplay the method returns before clearing anything.
                if (!this.pendingAutoPlay) {
                    return;
                }
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * A negative index is ignored. The episode screen takes its playlist from the manager's static
     * slot, so that slot is set before the launch. The launch is handed to
     * AdManager.showInterstitial wrapped in an ActivityLauncher.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast37350_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast37350_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Marks the index as current, then sends AudioService the play action for it. The item is
     * looked up through the adapter, so nothing is sent before an adapter exists or when the index
     * has no item. A stored cache progress of 0 or more is sent as SEEK_TO. Binding with the same
     * intent covers the case where the service is not bound yet.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter2 playlistAdapter2 = (PlaylistAdapter2) this.recyclerView.getAdapter();
        AudioItem currentItem = playlistAdapter2 != null ? (AudioItem) playlistAdapter2.getItem(index) : null;
        if (currentItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setAutoPlay(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
            if (this.audioCacheService != null) {
                int progress = this.audioCacheService.getProgress(currentItem.uri);
                if (progress >= 0) {
                    intent.putExtra("com.zenririo.aluthsongslk.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Dropped so that setStatusText looks the title view up again.
            this.trackTitleView = null;
            if (!this.audioBound) {
                this.audioBindRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist. It stores the enum name under
     * "REPEAT_MODE" in the shared preferences file "com.zenririo.aluthsongslk.SoundBoardActivity"
     * with a synchronous commit. It shows a toast only for non-empty text; the menu items pass
     * null and get none.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.zenririo.aluthsongslk.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(toastText);
                    this.toast.show();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (this.playlist != null) {
                shuffle = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffle = this.audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Scrolls to the "listIndex" that savePlaybackState wrote to the activity's own preferences,
     * or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int currentTrack = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(currentTrack);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1). With a playlist
     * present it also stores the player state name and the current index. commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int currentTrack = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentTrack == -1) {
                currentTrack = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentTrack);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Show-as-action value 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar.
     * refreshMenuItem is the handle that startRefreshAnimation and stopRefreshAnimation use, so it
     * is set to null whenever the refresh item is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * goto_current_track is visible only when the service plays this playlist and the playlist has
     * a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                item.setVisible(isSamePlaylist && currentTrack != -1);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every branch sets result; false passes the item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Uses the same test as onPrepareOptionsMenu. The episode screen opens at the current
            // track; otherwise a no_current_track toast appears.
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    int currentTrack = this.playlist.getCurrentIndex();
                    if (isSamePlaylist && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast37350_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast37350_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        result = true;
                        break;
                    }
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    result = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                result = true;
                break;
            // The scroll position is saved first because the expanded playlist reaches
            // refreshAdapter, which scrolls to the saved row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // The repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.share: {
                String whatsPlaying = "";
                // Example: the service holds a track with now-playing text "Song", so the text is
                // listening_to with "Song", a space, then the current item's URI. A text equal to
                // no_track is skipped, leaving only the URI. Without a service track, the
                // playlist's current item is described by buildListeningToText. An empty result
                // falls back to the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        whatsPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentStream = this.audioService.getCurrentItem();
                    if (currentStream != null) {
                        if (whatsPlaying.length() > 0) {
                            whatsPlaying = whatsPlaying + " ";
                        }
                        whatsPlaying = whatsPlaying + currentStream.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    whatsPlaying = buildListeningToText(this.playlist.getCurrentItem());
                }
                String textToShare = whatsPlaying.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, this.resumeIndex)) : whatsPlaying;
                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", textToShare);
                startActivity(share);
                result = true;
                break;
            }
            // Both shuffle items report false, so the superclass handles them.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                result = false;
                break;
            }
            // Sends the stop action whenever the service is known, and reports the item as handled
            // either way.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service plays a playlist that isSameAs this one. AudioServiceReceiver and the
     * prev and next buttons use it to decide whether to talk to the service.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Context menu rows use the group id as the action and the item id as the playlist position;
     * onContextItemSelected decodes both. Groups: 4 share, 6 track info, 11 download and play, 12 download, 13
     * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete cached file.
     * Without a bound cache service only track info and share can appear.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // A position outside the playlist gets no entries at all. A null item still gets a generic
        // header and the share entry.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The first branch covers remote items that are not assets and are not cached yet;
            // these can be downloaded or streamed. The else branch covers local, asset or cached
            // items, which are played from storage.
            if (this.audioCacheService != null) {
                boolean currentTrack = true;
                if (item != null && item.isRemote() && !item.isAsset() && !this.audioCacheService.isCached(item.uri)) {
                    if (downloadEnabled) {
                        String uri = item.uri;
                        CacheItem.CacheState state;
                        // Download entries appear only when the item is not queued, downloading,
                        // downloaded or playing. "Download and play" is also withheld while the
                        // item streams. Example: state STREAMING passes canDownload, so only group
                        // 12 is added.
                        boolean canDownload = this.audioCacheService != null
                                && (state = this.audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.audioCacheService != null && this.audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Stream is offered unless the item already streams, downloads, is downloaded
                    // or plays. Unlike the download entries, a QUEUED item can still be streamed.
                    boolean canStream = this.audioCacheService != null
                            && (streamState = this.audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // currentTrack stays true only when the service plays this playlist and this
                    // position is its current index.
                    if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        currentTrack = false;
                    }
                    // On the current track, rewind needs a service position past 0. For other
                    // tracks it is offered when the cache service holds a progress above 0.
                    if (currentTrack && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (currentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        currentTrack = false;
                    }
                    // Here the state comes from the playlist's playerState, which
                    // syncServicePlaylist copies from the service. Play is offered for any other
                    // track, and for the current one unless it is Playing. Pause also covers
                    // Preparing, and stop appears for any state other than Stopped.
                    AudioService.PlayerState state = this.playlist.playerState;
                    if (!currentTrack || state != AudioService.PlayerState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (currentTrack) {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items whose file is in the cache.
                    if (item != null && this.audioCacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for each valid position while shareEnabled holds, with or without the
            // cache service.
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the playlist position, and -1 means there is none. Group 6 is handled on
     * its own, groups 1 to 4 in the outer switch and 11 to 19 in the inner one; unknown groups go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            if (group != 6) {
                Intent intent = null;
                switch (group) {
                    case 1:
                        // Ringtone flow: write-settings access is checked first. With it,
                        // setRingtoneWithPermission goes on to the storage permission step.
                        // Without it, the user is sent to the system settings screen and
                        // onActivityResult picks the flow up again.
                        if (this.canSetRingtone) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, index);
                                break;
                            }
                            requestWriteSettingsPermission(1, index);
                        }
                        break;
                    case 2:
                        if (this.canSetNotificationSound) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, index);
                                break;
                            }
                            requestWriteSettingsPermission(2, index);
                        }
                        break;
                    case 3:
                        if (this.canSetAlarmSound) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, index);
                                break;
                            }
                            requestWriteSettingsPermission(3, index);
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(index);
                                if (audioItem != null) {
                                    String whatsPlaying = buildListeningToText(audioItem);
                                    String textToShare = whatsPlaying.length() == 0
                                            ? getString(R.string.listening_to, AppUtils.getAppName(this, this.resumeIndex)) : whatsPlaying;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", textToShare);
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
                    default:
                        switch (group) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(index);
                                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        // A fresh request code from RequestCodes.next gives this
                                        // PendingIntent its own identity, since the system treats
                                        // PendingIntents with equal intents and equal request
                                        // codes as the same one.
                                        int requestCode = RequestCodes.next();
                                        PendingIntent pendingIntent = createPlayPendingIntent(this, this.playlist, index, audioItem.title, requestCode);
                                        if (pendingIntent != null) {
                                            // With the cache service bound, the download starts
                                            // directly and carries the play PendingIntent for
                                            // autoplay. Otherwise the same request goes out as a
                                            // DOWNLOAD intent with AUTOPLAY true, which also
                                            // starts the service.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                            } else {
                                                Intent paramsIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                paramsIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                                                paramsIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                                paramsIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", pendingIntent);
                                                startService(paramsIntent);
                                            }
                                            getAnalyticsEventName();
                                            getActivityTitleForAnalytics();
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(index);
                                    // A plain download uses the same filter on remote, non-live
                                    // items and has autoplay off.
                                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.download(audioItem.uri, false);
                                        } else {
                                            Intent paramsIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            paramsIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                                            paramsIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                                            startService(paramsIntent);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                // Cancelling a download needs the bound service; there is no
                                // intent fallback here.
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(index);
                                    if (audioItem != null) {
                                        this.audioCacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                                break;
                            case 14:
                                playTrack(index);
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                break;
                            case 15:
                                playTrack(index);
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                break;
                            case 16:
                                // Pause and stop act only on the current track of the playlist the
                                // service plays, so choosing them for any other row does nothing.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setAutoPlay(true);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                }
                                break;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                    this.audioService.playerType = 2;
                                    this.audioService.setAutoPlay(true);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                }
                                break;
                            case 18:
                                // Example: for the playing track the service seeks to 0 and the
                                // stored progress is reset, so a later playTrack sends SEEK_TO 0.
                                // For another track only the stored progress is reset, which needs
                                // the cache service. The list is redrawn when either path ran.
                                if (this.audioService != null && this.playlist != null) {
                                    boolean rewound = false;
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                        this.audioService.playerType = 2;
                                        this.audioService.setAutoPlay(true);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                                        }
                                        rewound = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                                        rewound = true;
                                    }
                                    if (rewound) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            case 19:
                                // Deletes through the bound service, or through a DELETE intent
                                // when it is not bound. The DELETED broadcast then shows a toast
                                // if the URI belongs to this playlist.
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(index);
                                    if (audioItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteFile(audioItem.uri);
                                        } else {
                                            Intent paramsIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                            paramsIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                                            startService(paramsIntent);
                                        }
                                    }
                                }
                                break;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else if (this.playlist != null) {
                // Group 6 shows the track info dialog for the selected item
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    // The item is kept in pendingTrackInfoItem and dialog 3 is shown;
                    // onPrepareDialog for id 3 then starts the fetch.
                    this.pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            // Any item with a position counts as handled, including ringtone groups whose enabling
            // flags are off.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0; the "download and play" path
     * hands it to the cache service for autoplay.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Besides the track index and player type 2, the intent carries the playlist id and the
     * manager's action prefix. It also holds a PendingIntent for the manager's load intent of
     * PLAYLIST_FILENAME, through which the saved playlist can be requested. The title is added
     * only when it is non-empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Podcast37350_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
        }
        Intent loadIntent = Podcast37350_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // The load PendingIntent also gets its own fresh request code.
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Stores the request, then needs WRITE_EXTERNAL_STORAGE (0 is
     * PackageManager.PERMISSION_GRANTED). If the user has denied it before, a rationale dialog
     * asks first; otherwise the system prompt appears directly. The request code equals the media
     * type, so onRequestPermissionsResult can map 1, 2 and 3 back. With the permission granted,
     * the sound is set and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int mediaType, int selectedIndex) {
        this.pendingRequestCode = mediaType;
        this.pendingTrackIndex = selectedIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 and -2 are the dialog's positive and negative buttons. Only the
                        // positive button keeps the pending request, for
                        // onRequestPermissionsResult to use.
                        switch (which) {
                            case -2:
                                Podcast37350.this.pendingRequestCode = -1;
                                Podcast37350.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Podcast37350.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast37350.this.pendingRequestCode);
                                return;
                            default:
                                Podcast37350.this.pendingRequestCode = -1;
                                Podcast37350.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast37350.this.pendingRequestCode = -1;
                        Podcast37350.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, mediaType);
            return;
        }
        // Media types 1, 2 and 3 map to ringtone types 1, 2 and 4
        switch (mediaType) {
            case 1:
                setAsRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers the back key and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * A grant for code 1, 2 or 3 sets the stored row as ringtone, notification sound or alarm
     * sound; a denial or an empty result does nothing. The pending fields are cleared for every
     * code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The positive button opens the system write-settings screen for this package with request
     * code 50, which onActivityResult checks. The other outcomes drop the pending request.
     */
    private void requestWriteSettingsPermission(int mediaType, int selectedIndex) {
        this.pendingRequestCode = mediaType;
        this.pendingTrackIndex = selectedIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Podcast37350.this.pendingRequestCode = -1;
                        Podcast37350.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent settings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settings.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                        Podcast37350.this.startActivityForResult(settings, 50);
                        return;
                    default:
                        Podcast37350.this.pendingRequestCode = -1;
                        Podcast37350.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast37350.this.pendingRequestCode = -1;
                Podcast37350.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 there is no per-app write-settings grant, so access is taken as given.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Clears the task and pending item at once, then does the dialog work on the main thread
     * through handler. The progress dialog 3 is removed, the trackInfo fields are filled, and
     * dialog 2 is shown. Artist, album and year are set empty, so onPrepareDialog hides those
     * sections.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final DownloadResult downloadResult) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast37350.this.removeDialog(3);
                    // Example: song title "Live now" for item "Radio X" gives "Radio X", two line
                    // separators, then "Live now". The stream block lists online or offline status
                    // (a non-zero status counts as online), current and unique listeners, peak,
                    // maximum and bitrate, one per line. A null result, or the value
                    // DownloadResult.empty() returns, shows only the item title and no stream
                    // block.
                    if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (downloadResult.getSongTitle().length() > 0) {
                            Podcast37350.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + downloadResult.getSongTitle();
                        } else {
                            Podcast37350.this.trackInfoTitle = audioItem.title;
                        }
                        Podcast37350.this.trackInfoShoutcast = new StringBuilder().append(Podcast37350.this.getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator).append(Podcast37350.this.getString(R.string.metadata_current_listeners, Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners))).append(lineSeparator).append(Podcast37350.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(downloadResult.peakListeners))).append(lineSeparator).append(Podcast37350.this.getString(R.string.metadata_max_listeners, Integer.valueOf(downloadResult.maxListeners))).append(lineSeparator).append(Podcast37350.this.getString(R.string.metadata_bitrate, Integer.valueOf(downloadResult.bitrate))).toString();
                    } else {
                        Podcast37350.this.trackInfoTitle = audioItem.title;
                        Podcast37350.this.trackInfoShoutcast = "";
                    }
                    Podcast37350.this.trackInfoArtist = "";
                    Podcast37350.this.trackInfoAlbum = "";
                    Podcast37350.this.trackInfoYear = "";
                    Podcast37350.this.trackInfoDescription = audioItem.description;
                    Podcast37350.this.trackInfoScrollY = 0;
                    Podcast37350.this.showingTrackInfo = true;
                    Podcast37350.this.showDialog(2);
                    Podcast37350.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null URI qualifies.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Id 2 inflates the track info layout and keeps it in trackInfoView, which onPrepareDialog
     * fills and onSaveInstanceState reads; OK and cancel both end showingTrackInfo. Id 3 is an
     * indeterminate progress dialog whose cancel stops the running fetch. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast37350.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast37350.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Podcast37350.this.trackInfoTask != null) {
                            Podcast37350.this.trackInfoTask.cancel(true);
                            Podcast37350.this.trackInfoTask = null;
                            Podcast37350.this.pendingTrackInfoItem = null;
                            Podcast37350.this.removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, divider and text are VISIBLE when its value is non-empty and
        // GONE otherwise, so empty fields take no space.
        if (id == 2) {
            // The view is filled only while showingTrackInfo is true and the layout exists. An
            // empty or null title shows track_has_no_title instead.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleTextView.setText(this.trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable, so it runs after the
                        // new description text has been laid out; scrolling earlier would be
                        // limited by the old content height.
                        final ScrollView scrollview = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, Podcast37350.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == 3) {
            // Id 3 starts the fetch for pendingTrackInfoItem. Live streams query the stream,
            // assets are read through a file descriptor, and everything else goes over HTTP. A
            // stream result ends in showTrackInfoDialog, a file's tags in
            // Podcast37350TrackInfoDialogCallback.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                // A live stream is queried only if its URI differs from lastBadHtml. Otherwise
                // showTrackInfoDialog runs at once with the empty result and shows just the title.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        StreamInfoTask.LoadListener streamListener = new StreamInfoTask.LoadListener() {
                            @Override
                            public final void onLoaded(DownloadResult result) {
                                Podcast37350.this.showTrackInfoDialog(audioItem, result);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // onLoaded follows with DownloadResult.empty(), which closes the dialog.
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfoDialog(audioItem, DownloadResult.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                TrackInfoCallback listener = new Podcast37350TrackInfoDialogCallback(this, audioItem);
                // Assets are opened as file descriptors under the playlist folder. Example: folder
                // "audio" and URI "ep1.mp3" give "audio/ep1.mp3"; a null or empty folder leaves
                // the URI as it is.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String fromUri = audioItem.uri;
                        String audioFolder = this.playlist.folder;
                        String assetFile = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fromUri : fromUri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                        return;
                    } catch (IOException ie) {
                        // If the asset cannot be opened, the fetch state is cleared. Then, on the
                        // main thread, the progress dialog is removed and an error_no_track_info
                        // toast names the item.
                        ie.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast37350.this.removeDialog(3);
                                    Toast.makeText(Podcast37350.this, Podcast37350.this.getString(R.string.error_no_track_info, audioItem.title), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is read over HTTP with the
                // same callback.
                HttpMetadataTask httpMetadataTask = new HttpMetadataTask(listener);
                this.trackInfoTask = httpMetadataTask;
                httpMetadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, as after a cancel, the progress dialog is only removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast37350.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Request 50 returns from the write-settings screen. If access is now granted and a request is
     * pending, the ringtone flow restarts at the storage permission step; otherwise the request is
     * dropped. Every result is still passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE marks devices without
     * telephony.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid index with an item, an
     * item that is not a live stream, and, for the ringtone type, a phone. Each failure shows its
     * own toast. SetRingtoneService does the actual setting with the item, the playlist folder and
     * the type, and reports back by local broadcast.
     */
    private void setAsRingtone(int selectedIndex, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem selectedAudioItem = this.playlist.isValidIndex(selectedIndex) ? this.playlist.getItem(selectedIndex) : null;
                if (selectedAudioItem != null) {
                    if (selectedAudioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
                    intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three types that setAsRingtone receives have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED: storage is present with read and write
     * access.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Example: title "Ep 1", artist "Ann", no album and a year that DateParser reads gives "Ep 1
     * (Ann, <abbreviated date>) " followed by the URI. A title alone gives "Ep 1 " plus the URI,
     * and no title gives just the URI. The result is wrapped in listening_to; a null item wraps an
     * empty string.
     */
    private String buildListeningToText(AudioItem audioItem) {
        String listeningToText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                listeningToText = trackTitle;
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    listeningToText = listeningToText + " (";
                    if (hasArtist) {
                        listeningToText = listeningToText + trackArtist;
                        if (hasAlbum) {
                            listeningToText = listeningToText + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            listeningToText = listeningToText + ", " + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        listeningToText = listeningToText + trackAlbum;
                        if (hasYear) {
                            listeningToText = listeningToText + ", " + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        listeningToText = listeningToText + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    listeningToText = listeningToText + ")";
                }
                if (listeningToText.length() > 0) {
                    listeningToText = listeningToText + " ";
                }
                listeningToText = listeningToText + audioItem.uri;
            } else {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    listeningToText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningToText);
    }

    /**
     * Play hands the service this playlist and starts its current index, or 0 without a playlist.
     * Prev and next go through the service when it plays this playlist; otherwise only the
     * playlist's index moves and the list is redrawn. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, with a toast each time; a null mode counts as OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                    return;
                }
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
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
        // The menu item may not exist yet; remember to start once it is created
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Collapses the action view if there is one and clears the deferred start, so a menu rebuilt
     * later does not start the animation again.
     */
    void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * maxAge is in milliseconds. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and on NOT_LOADED the receiver starts an expansion instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent msgIntent = new Intent("com.zenririo.aluthsongslk.Podcast37350.PlaylistManager.action.LOAD", null, this, Podcast37350_PlaylistManager.class);
        msgIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        msgIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(msgIntent);
    }

    /**
     * The save intent names only the file, so the playlist itself reaches the manager through its
     * static current playlist, which is set just before the service starts.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.zenririo.aluthsongslk.Podcast37350.PlaylistManager.action.SAVE", null, this, Podcast37350_PlaylistManager.class);
        msgIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast37350_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(msgIntent);
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in track_title, looking the view up
     * again after onStop or playTrack dropped it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * A value of -1 means no colour was found, so the previous swatch is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int i) {
        if (swatchColor != -1) {
            this.toolbarSwatch = swatchColor;
        }
    }

    /**
     * True only with a bound cache service and a non-empty file name whose resolved path exists on
     * disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService service = this.audioCacheService;
        return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Each call starts a new task and replaces the field; onStop cancels whichever task the field
     * holds at that time.
     */
    private void startCacheUpdate() {
        this.cacheUpdateTask = new CacheUpdateTask();
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.execute(new Void[0]);
        }
    }

    // Carries the service's current track and state over to a freshly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Example: the service plays episode 5 from an older copy of this playlist. If the service
        // playlist's index still points at the item it plays, that index is reused. Otherwise the
        // new playlist is searched by item and then by URI, and a valid result becomes current. A
        // service playlist that isEqualTo the activity's playlist, which callers have already set
        // to the new one, skips the search. One for another podcast leaves the service untouched.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newTrack = servicePlaylist.getCurrentIndex();
                    if (newTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrack), this.audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = this.audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            newTrack = newPlaylist.indexOf(currentAudioItem);
                            if (newTrack == -1) {
                                newTrack = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            newTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newTrack)) {
                        newPlaylist.setCurrentIndex(newTrack);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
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
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * shouldSetPlaylist is computed before this.playlist is replaced, so it compares the service
     * with the old playlist: it is true when the service has no playlist or plays that one. A
     * loaded playlist gets repeat OFF and the shuffle mode from getShuffleMode, is synced with the
     * service, shown, and saved back. An expanded playlist goes through the same steps without the
     * save and also ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.Podcast37350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shouldSetPlaylist = Podcast37350.this.audioService != null && (Podcast37350.this.audioService.getPlaylist() == null || Podcast37350.this.audioService.getPlaylist().isSameAs(Podcast37350.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast37350.this.getShuffleMode();
                Playlist newPlaylist = Podcast37350_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast37350.this.playlist = newPlaylist;
                    Podcast37350.this.playlist.repeatMode = repeatMode;
                    Podcast37350.this.playlist.shuffleMode = shuffleMode;
                    Podcast37350.this.syncServicePlaylist(Podcast37350.this.playlist);
                    Podcast37350.this.refreshAdapter();
                    Podcast37350.this.savePlaylist();
                    // The service gets the new playlist here only if it had none or had the old
                    // one, so a service playing another podcast keeps its own.
                    if (shouldSetPlaylist) {
                        Podcast37350.this.audioService.setPlaylist(Podcast37350.this.playlist);
                        Podcast37350.this.audioService.playerType = 2;
                    }
                    Podcast37350.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            // When the manager reports that no playlist was loaded, the activity asks it to expand
            // the resource tracks instead.
            if ("com.zenririo.aluthsongslk.Podcast37350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast37350.this.expandPlaylist();
                return;
            }
            if ("com.zenririo.aluthsongslk.Podcast37350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldSetPlaylist = Podcast37350.this.audioService != null && (Podcast37350.this.audioService.getPlaylist() == null || Podcast37350.this.audioService.getPlaylist().isSameAs(Podcast37350.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast37350.this.getShuffleMode();
                Playlist newPlaylist = Podcast37350_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast37350.this.playlist = newPlaylist;
                    Podcast37350.this.playlist.repeatMode = repeatMode;
                    Podcast37350.this.playlist.shuffleMode = shuffleMode;
                    Podcast37350.this.syncServicePlaylist(Podcast37350.this.playlist);
                    Podcast37350.this.refreshAdapter();
                    if (shouldSetPlaylist) {
                        Podcast37350.this.audioService.setPlaylist(Podcast37350.this.playlist);
                        Podcast37350.this.audioService.playerType = 2;
                    }
                    Podcast37350.this.supportInvalidateOptionsMenu();
                }
                Podcast37350.this.stopRefreshAnimation();
                return;
            }
            // Among the remaining actions only ERROR is handled. A status name that is not a
            // PlaylistStatus constant makes valueOf throw IllegalArgumentException, and only
            // ERROR_EXPANDING changes the screen, by stopping the animation.
            if (!"com.zenririo.aluthsongslk.Podcast37350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zenririo.aluthsongslk.Podcast37350.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Podcast37350.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the list. DELETED shows a toast only for URIs in this playlist. LOADED
     * for either cache file reruns the reconciliation and redraws, and ERROR shows a toast with a
     * non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast37350.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!"com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && Podcast37350.this.playlist != null && Podcast37350.this.playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast37350.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED".equals(action)) {
                    String fileName = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FILENAME");
                    if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals(CACHE_FILENAME))) {
                        Podcast37350.this.startCacheUpdate();
                        RecyclerView.Adapter adapter = Podcast37350.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                if (!"com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Toast.makeText(Podcast37350.this, error, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String fromUri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && Podcast37350.this.playlist != null) {
                Podcast37350.this.playlist.indexOfUri(fromUri);
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service plays this playlist. STATE_CHANGED redraws the
     * list so row states follow the player, POSITION_CHANGED moves the seek bar and time text to
     * SEEK_POSITION, and ERROR puts the message in the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast37350.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast37350.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast37350.this.seekBar != null) {
                    int seekPos = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    Podcast37350.this.seekBar.setProgress(seekPos);
                    Podcast37350.this.setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                return;
            }
            if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if (message != null) {
                    Podcast37350.this.setStatusText(message);
                }
            }
        }
    }

    /**
     * Runs the reconciliation off the main thread and redraws the list afterwards only when
     * something changed.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        public CacheUpdateTask() {
        }

        /**
         * A cancelled task or a run that changed nothing leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Boolean changedObj) {
            if (!isCancelled() && changedObj && Podcast37350.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast37350.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Reconciles the cache states of the playlist's items with the files and the player
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = Podcast37350.this.playlist;
            AudioCacheService cacheService = Podcast37350.this.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // Both settings are read once per run, so a change made during the loop takes
                // effect on the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (Podcast37350.this.audioService != null) {
                    boolean playlistMatch = Podcast37350.this.playlist.isSameAs(Podcast37350.this.audioService.getPlaylist());
                    // With the service on another playlist, the comparison item is
                    // AudioItem.empty(), and currentTrack comes from audioItem.matches against it.
                    AudioItem currentItem = playlistMatch ? Podcast37350.this.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = Podcast37350.this.playlist.size();
                    changed = false;
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = Podcast37350.this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean currentTrack = audioItem.matches(currentItem);
                            // Pin rules: a pinned entry is unpinned when caching is off or its
                            // file is gone. An unpinned DOWNLOADED entry is pinned when the file
                            // exists and reset to NONE otherwise. Example: a DOWNLOADED entry
                            // whose file was deleted becomes NONE, and the list is redrawn.
                            if (cacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && Podcast37350.this.isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setPinned(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && Podcast37350.this.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setPinned(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // cacheState is taken from cacheItem as fetched above. QUEUED
                                // entries are downloaded when auto-download is on and the item is
                                // remote and not live. PLAYING or STREAMING entries that are not
                                // the service's current track are reset to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistMatch || !currentTrack)) {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // entry as it is and does not count as a change.
                            if (playlistMatch && currentTrack) {
                                if (Podcast37350.this.audioService.isPlaying()) {
                                    if (Podcast37350.this.audioService.isStreaming()) {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!Podcast37350.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin rules run; entries that need no
                    // change are skipped, so they do not set changed.
                    int trackCount = Podcast37350.this.playlist.size();
                    changed = false;
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = Podcast37350.this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (cacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && Podcast37350.this.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setPinned(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && Podcast37350.this.isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setPinned(fromUri, true);
                                    } else {
                                        cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Podcast37350.this.playlist != null) {
                AudioCacheService service = Podcast37350.this.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
