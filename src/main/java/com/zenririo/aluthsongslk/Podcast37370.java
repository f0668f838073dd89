/*
 * Shows one podcast's episode list and drives its playback through a bound AudioService, while a
 * bound AudioCacheService tracks download state. The playlist is built straight from four resource
 * arrays, or, when those need expansion, comes from Podcast37370_PlaylistManager, which answers
 * with local broadcasts that PlaylistManagerReceiver turns into a new playlist, a service sync and
 * a fresh adapter. onStart binds both services and registers four receivers, and onStop saves,
 * unbinds and unregisters them again; the bound and pending flags keep repeated starts from
 * binding twice. Row taps open the episode screen, the context menu routes playback, cache, share
 * and track-info actions by group id, and track info is fetched by a background task and shown in
 * two managed dialogs.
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
import android.support.v4.content.ContextCompat;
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
 * Acts as the adapter's item-click, context-menu and ad callback target, and as the click listener
 * for the player buttons, so PlaylistAdapter2 rows call straight back into the methods below.
 * Almost all state lives in fields, because service connections, broadcast receivers, dialogs and
 * background tasks each finish at different times and must find the same playlist and service
 * references.
 */
public class Podcast37370 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback
{
  /**
   * Shared by every instance because it is static; isParentReachable asks it about this activity
   * with the "material" key.
   */
  private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
  private LocalBroadcastManager broadcastManager;
  private Podcast37370.PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private Podcast37370.AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * The most recent cache-state pass started by startCacheUpdate. onStop is the only place that
   * cancels it, and it then drops the reference.
   */
  private Podcast37370.PlaylistCacheUpdater playlistCacheTask;
  private View trackInfoView;
  /**
   * The trackInfo fields hold what the track-info dialog (id 2) shows. applyTrackInfo fills them,
   * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across recreation
   * so a dialog that was open can be refilled. trackInfoScrollY is the dialog's scroll offset in
   * pixels; it is reset to 0 for each new track.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched. It is set before showDialog(3) and read when dialog 3 is
   * prepared. After recreation, a non-null value restored from the bundle makes onCreate treat a
   * lookup as still in progress.
   */
  AudioItem pendingTrackItem;
  /**
   * The running metadata fetch, if any. The progress dialog's cancel listener and onDestroy cancel
   * it, while showTrackInfo and dismissProgress only drop the reference once a result has arrived.
   */
  MetadataTask metadataTask;
  /**
   * Compared against a live stream's uri by isNewBadHtml: a stream whose uri equals this value
   * gets an empty result without a network fetch. It is carried across recreation under the key
   * "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * Static, so it is shared by every instance; when false, the context menu leaves out the
   * download and download-and-play entries.
   */
  private static boolean cacheMenuEnabled = true;
  /**
   * True when the track resources need expansion by the playlist manager instead of being built in
   * place. It decides whether onCreate loads, onRestart reloads or re-expands, and onStop saves
   * the playlist.
   */
  private boolean playlistExpandable;
  /**
   * Set when the first track should start once both the playlist and the service are ready.
   * onServiceConnected or setupAdapter, whichever runs with both present, consumes and clears it.
   */
  private boolean autoPlayPending;
  private boolean retainingConfig;
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh animation asked for before the refresh menu item existed;
   * onCreateOptionsMenu replays it once the item is created.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh entry in the options menu. It is set only for expandable playlists and
   * survives recreation through the saved bundle.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * Only read here, as the argument to AppUtils.getAppName in the share fallback text.
   */
  int nowPlayingIndex = -1;
  private Playlist playlist;
  /**
   * Together with pendingTrackIndex, carries a ringtone request across the rationale dialog, the
   * write-settings screen and the permission callback. The type is 1 for ringtone, 2 for
   * notification and 3 for alarm, the same numbers used as context-menu groups and permission
   * request codes; -1 means no request is pending.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerMode = PlayerType.STREAM;
  private TextView currentTimeView;
  private Toast toast = null;
  private int lastChangedFlags = -536870913;
  private int lastChangedMask = -536870913;
  /**
   * serviceBound is set when the connection arrives and serviceBindRequested when bindService is
   * called, so onStart does not bind again while a bind is still in flight. onStop clears both
   * after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Same pairing as for the player service: cacheBindPending guards the gap between bindService
   * and onServiceConnected, and onStop resets both.
   */
  private boolean cacheBound;
  private boolean cacheBindPending;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioCacheListener cacheSnapshot;
  private TextView trackTitleView;
  private SeekBar seekBar;
  /**
   * The last text put in the track title view. It is saved with the instance state so a recreated
   * screen shows the same status line.
   */
  private String statusText;
  /**
   * These three flags start false and are not changed here, so context groups 1 to 3 do nothing.
   * onCreateContextMenu never adds those groups either.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  /**
   * shareAllowed gates both the share context entry and its action. shareMenuVisible decides
   * whether onCreateOptionsMenu keeps the share action.
   */
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  private boolean blinkVisible = false;
  /**
   * Created with the thread that builds the activity, so posts to it run on the UI thread.
   * Metadata callbacks use it to touch dialogs and views.
   */
  private final Handler mainHandler = new Handler();
  private int toolbarColor;
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It takes
   * priority over autoPlayPending and is cleared once used.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * On connect, reconciles the playlist held here with the service's. A matching service playlist
   * replaces the local one, and an empty service gets the local one. Then cache states are
   * refreshed and any requested auto-play runs.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder holds only a reference to the service, so get() can yield null; the null check
      // below then skips all playlist work.
      Podcast37370.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      Podcast37370.this.serviceBound = true;
      if ((Podcast37370.this.playlist != null) && (Podcast37370.this.audioService != null))
      {
        Playlist servicePlaylist = Podcast37370.this.audioService.getPlaylist();
        // Only a non-empty service playlist that is the same list is adopted, so the service's
        // current index and player state drive the rows. For example, if the service is already
        // playing track 4 of this podcast, the adapter is switched to that instance and row 4
        // shows as current. A non-empty but different service playlist is left alone.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Podcast37370.this.playlist.isSameAs(servicePlaylist))
          {
            Podcast37370.this.playlist = servicePlaylist;
            Podcast37370.this.audioService.playerType = 2;
            Podcast37370.this.audioService.setAutoPlay(true);
            PlaylistAdapter2 adapter = (PlaylistAdapter2)Podcast37370.this.recycler.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service has no tracks yet, so it receives the local playlist and the player type
          // used throughout this screen.
          Podcast37370.this.audioService.setPlaylist(Podcast37370.this.playlist);
          Podcast37370.this.audioService.playerType = 2;
          Podcast37370.this.audioService.setAutoPlay(true);
        }
        Podcast37370.this.startCacheUpdate();
        // An explicit index from the intent wins over the generic first-track request. Both are
        // cleared so that setupAdapter, which checks the same fields, does not start playback a
        // second time.
        if (Podcast37370.this.autoPlayTrackIndex >= 0)
        {
          Podcast37370.this.playTrack(Podcast37370.this.autoPlayTrackIndex);
          Podcast37370.this.autoPlayTrackIndex = -1;
          Podcast37370.this.autoPlayPending = false;
        }
        else if (Podcast37370.this.autoPlayPending)
        {
          Podcast37370.this.playTrack(0);
          Podcast37370.this.autoPlayPending = false;
        }
      }
      // The goto-current-track entry depends on audioService, which has just become available, so
      // the menu is rebuilt.
      Podcast37370.this.supportInvalidateOptionsMenu();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; the audioService reference stays until onDestroy, so later null
      // checks on it still pass.
      Podcast37370.this.serviceBound = false;
    }
  };
  /**
   * On connect, points the cache service at the shared cache file and merges this screen's own
   * file into it. It then hands the service to the adapter and refreshes cache states. On
   * disconnect, the adapter loses its listener so rows stop asking a dead service.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Podcast37370.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      Podcast37370.this.cacheBound = true;
      // The same two calls run in onStart when the service is already bound, so each start reloads
      // "Podcast37370_cache.dat" into "audio_cache.dat".
      Podcast37370.this.audioCacheService.setCurrentFile("audio_cache.dat");
      Podcast37370.this.audioCacheService.loadAndMerge("Podcast37370_cache.dat");
      // Re-enables auto-play on the player only when it already holds this screen's playlist.
      if ((Podcast37370.this.audioService != null) && (Podcast37370.this.playlist != null) && (Podcast37370.this.playlist.isSameAs(Podcast37370.this.audioService.getPlaylist()))) {
        Podcast37370.this.audioService.setAutoPlay(true);
      }
      PlaylistAdapter2 adapter = (PlaylistAdapter2)Podcast37370.this.recycler.getAdapter();
      if (adapter != null) {
        adapter.setCacheListener(Podcast37370.this.audioCacheService);
      }
      Podcast37370.this.startCacheUpdate();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Podcast37370.this.cacheBound = false;
      Podcast37370.this.cacheSnapshot = null;
      PlaylistAdapter2 adapter = (PlaylistAdapter2)Podcast37370.this.recycler.getAdapter();
      if (adapter != null) {
        adapter.setCacheListener(null);
      }
    }
  };
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each tick applies blinkVisible and then flips it, so the time text alternates between
      // VISIBLE and INVISIBLE. INVISIBLE keeps the layout space, so the row does not jump.
      if (Podcast37370.this.currentTimeView != null)
      {
        if (Podcast37370.this.blinkVisible) {
          Podcast37370.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Podcast37370.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Podcast37370.this.blinkVisible = !Podcast37370.this.blinkVisible;
      }
    }
  });
  /**
   * Moves the seek bar and the time label to the service's position and re-posts itself on the
   * seek bar every 1000 ms, but only while the service reports playing. Pausing or stopping
   * therefore ends the loop until something posts it again. A position of -1 shows "0:00" in place
   * of a formatted time.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if ((Podcast37370.this.audioService != null) && (Podcast37370.this.seekBar != null))
      {
        int position = Podcast37370.this.audioService.getPosition();
        if (position != -1)
        {
          Podcast37370.this.seekBar.setProgress(position);
          Podcast37370.this.setCurrentTime(Podcast37370.formatTime(position));
        }
        else
        {
          Podcast37370.this.seekBar.setProgress(position);
          Podcast37370.this.setCurrentTime("0:00");
        }
        if (Podcast37370.this.audioService.isPlaying()) {
          Podcast37370.this.seekBar.postDelayed(Podcast37370.this.progressUpdater, 1000L);
        }
      }
    }
  };
  
  @Override
  protected boolean isParentReachable()
  {
    return reachabilityChecker.isReachable(this, "material");
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast37370_activity_title);
  }
  
  /**
   * Returns "podcast_event" by lower-casing the literal and appending a suffix.
   */
  private static String eventName()
  {
    return "Podcast".toLowerCase() + "_event";
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Sets up the list, then restores dialog and menu state from the bundle, reads the auto-play
   * request, and gets a playlist in one of three ways: load a saved expanded list, build one
   * synchronously from resources, or wait for manager work already running. The banner ad and
   * display rotation come last.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast37370_activity_title);
    this.recycler = ((RecyclerView)findViewById(R.id.recycler));
    this.recycler.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recycler.setLayoutManager(this.layoutManager);
    boolean gettingTrackInfo;
    if (savedInstanceState != null)
    {
      // gettingTrackInfo ends up true when the info dialog was open or a lookup was in flight. In
      // that case loadPlaylist below is given 0 as the maximum age instead of 86400000 ms (24 h).
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = gettingTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackItem != null) {
        gettingTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // Puts the saved status line back into the title view right away, before any broadcast can
      // replace it.
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      gettingTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 is the default, so a launch without the extra leaves auto-play off.
      this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // When the manager is idle, an expandable list is loaded from "Podcast37370_playlist.json" and
    // arrives later through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A plain list is built here
    // from the four arrays and shown at once through setupAdapter.
    if (!Podcast37370_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37370_track_types, R.array.Podcast37370_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        loadPlaylist((!this.showingTrackInfo) && (!gettingTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id string that expandPlaylist gives its template, so a built and an expanded list
        // carry one identity.
        expander.id = "Podcast37370/podcast_playlist_45";
        Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Podcast37370_track_files, R.array.Podcast37370_track_titles, R.array.Podcast37370_track_descriptions, R.array.Podcast37370_track_types);
        tracks.origin = Playlist.PlaylistOrigin.MANUAL;
        tracks.shuffleMode = currentRepeatMode();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        // Names the same episode activity that onItemClick and the goto action open.
        tracks.episodeClassName = "com.zenririo.aluthsongslk.Podcast37370_Episode";
        this.playlist = tracks.build();
        setupAdapter();
      }
    }
    else
    {
      // The manager is already busy. A fresh start recomputes both flags from the resources, while
      // a restored bundle already supplied them; the playlist then arrives by broadcast.
      if (savedInstanceState == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37370_track_types, R.array.Podcast37370_track_files);
      }
      // The refresh item does not exist yet at this point, so this only sets
      // startProgressWhenReady for onCreateOptionsMenu to act on.
      if (Podcast37370_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // getDefaultDisplay can be null, in which case displayRotation stays -1.
    Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.displayRotation = defaultDisplay.getRotation();
    }
  }
  
  /**
   * Binds the player and cache services and registers the four local receivers. Every step checks
   * its flag or field first, so a second onStart without an onStop in between changes nothing
   * beyond reloading the cache file.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
    if ((!this.serviceBound) && (!this.serviceBindRequested))
    {
      this.serviceBindRequested = true;
      Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
      // Binding creates the service when it is not running.
      intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
      bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if ((!this.cacheBound) && (!this.cacheBindPending))
    {
      this.cacheBindPending = true;
      // The cache service is both started and bound, so by Android's service rules it keeps
      // running after onStop unbinds; downloads can then continue while the screen is hidden. The
      // intent uses the application context.
      Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if ((this.cacheBound) && (this.audioCacheService != null))
    {
      this.audioCacheService.setCurrentFile("audio_cache.dat");
      this.audioCacheService.loadAndMerge("Podcast37370_cache.dat");
    }
    // Registered through LocalBroadcastManager, so only broadcasts sent inside this process reach
    // these receivers. The null checks make registration happen once per start, and onStop
    // unregisters each receiver and nulls its field.
    if (this.audioCacheServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED");
      filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED");
      filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioCacheServiceReceiver = new Podcast37370.AudioCacheServiceReceiver();
      if (this.audioCacheServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
      }
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
      filter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
      filter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
      filter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
  }
  
  /**
   * For an expandable playlist, a restart re-expands when the manager reports EXPANDED and reloads
   * with a 24 h maximum age when it reports SAVED. Any other status leaves the current list as it
   * is.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Podcast37370_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Saves the scroll position and player state on every pause, so restoreScrollPosition has a
   * recent value even if the process is killed later.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    savePlayerState();
    this.retainingConfig = false;
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Tears down in a fixed order: save an expandable playlist unless the manager is already saving
   * or expanding, cancel the cache pass, unbind the player, detach the cache listener from the
   * adapter, request a cache save, unbind the cache service, then unregister all four receivers.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Podcast37370_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.playlistCacheTask != null)
    {
      this.playlistCacheTask.cancel(true);
      this.playlistCacheTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recycler.getAdapter();
    if (adapter != null) {
      // The adapter stops using the cache service before it is unbound and its reference cleared
      // just below.
      adapter.setCacheListener(null);
    }
    // Runs before the reference is set to null, so the save request is made with the service that
    // was bound.
    AudioCacheService.requestSave(this, this.audioCacheService);
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheBindPending = false;
      this.audioCacheService = null;
    }
    if (this.audioCacheServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
      this.audioCacheServiceReceiver = null;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Cached views are dropped so setTrackTitle and the progress updater look them up again after
    // a restart.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }
  
  /**
   * Cancels a metadata fetch still running and drops references to the item and the service before
   * the activity goes away.
   */
  @Override
  public void onDestroy()
  {
    if (this.metadataTask != null)
    {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  /**
   * Marks that the activity is being recreated for a configuration change; onPause resets the
   * flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Every key written here is read back in onCreate under the same name, so a change to one must
   * be matched in the other.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live dialog view only while it is showing; otherwise the
    // stored field value is written only if it was saved before.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  /**
   * A color of -1 is ignored and the previous toolbar color is kept.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int textColor)
  {
    if (color != -1) {
      this.toolbarColor = color;
    }
  }
  
  /**
   * Hands the manager a template playlist through its static setter, then starts the EXPAND action
   * with the four resource ids, the JSON file name and a request to save afterwards. The result
   * comes back as PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation started here.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37370_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Podcast37370/podcast_playlist_45";
    expander.origin = Playlist.PlaylistOrigin.MANUAL;
    expander.shuffleMode = currentRepeatMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.episodeClassName = "com.zenririo.aluthsongslk.Podcast37370_Episode";
    Podcast37370_PlaylistManager.setPlaylist(expander.build());
    intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37370_track_files);
    intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37370_track_titles);
    intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37370_track_descriptions);
    intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37370_track_types);
    intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37370_playlist.json");
    intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  
  /**
   * The first call creates the adapter with this activity as every callback target; later calls
   * swap in the new playlist and, when bound, the cache service. Auto-play then starts only if the
   * service is stopped, or paused on a different playlist, so playback of this same list is never
   * interrupted. For example, with the service paused on this podcast and autoPlayTrackIndex 2,
   * nothing plays and the index is simply cleared.
   */
  private void setupAdapter()
  {
    if (this.recycler == null) {
      return;
    }
    if (this.recycler.getAdapter() == null)
    {
      this.recycler.setAdapter(new PlaylistAdapter2(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast37370));
    }
    else
    {
      PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recycler.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(this.playlist);
        if (this.audioCacheService != null) {
          adapter.setCacheListener(this.audioCacheService);
        }
      }
    }
    restoreScrollPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrackIndex >= 0)
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayTrackIndex);
        }
        // Cleared whether or not playback started, so a later setupAdapter call does not retry it.
        this.autoPlayTrackIndex = -1;
      }
      else
      {
        if (!this.autoPlayPending) {
          return;
        }
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }
  
  /**
   * Negative indexes are ignored. The playlist reaches the episode screen through the manager's
   * static setter rather than the intent, and the interstitial ad is shown first, with
   * ActivityLauncher starting the screen afterwards.
   */
  @Override
  public final void onItemClick(int index)
  {
    if (index < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast37370_Episode.class);
    // An episode screen already in the task is brought
    // forward rather than stacked again.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", index);
    Podcast37370_PlaylistManager.setPlaylist(this.playlist);
    AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
  }
  
  /**
   * Marks index as current, then looks the item up through the adapter, so nothing plays until an
   * adapter exists. It gives the service this playlist and sends a play intent. If the cache holds
   * a position of zero or more for the uri, it is sent as SEEK_TO so playback resumes there. When
   * the service is not bound yet, the same intent is also used to bind.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter2 adapter = (PlaylistAdapter2)this.recycler.getAdapter();
    AudioItem item;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(index);
    } else {
      item = null;
    }
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setAutoPlay(true);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
      if (this.audioCacheService != null)
      {
        int progress = this.audioCacheService.getProgress(item.uri);
        if (progress >= 0) {
          intent.putExtra("com.zenririo.aluthsongslk.extra.SEEK_TO", progress);
        }
      }
      startService(intent);
      // Forces setTrackTitle to look the view up again on its next call.
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.serviceBindRequested = true;
        bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }
  
  /**
   * True when both references exist and the service holds this same playlist; the play state is
   * not checked.
   */
  private boolean isCurrentPlaylistPlaying()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  /**
   * Applies the mode to the service and the local playlist, and persists its enum name under
   * REPEAT_MODE in the "com.zenririo.aluthsongslk.SoundBoardActivity" preferences file.
   * commit() writes synchronously. A null or empty message shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getSharedPreferences("com.zenririo.aluthsongslk.SoundBoardActivity", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0) && (message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  private Playlist.ShuffleMode currentRepeatMode()
  {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null)
    {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  /**
   * Reads "listIndex" from this activity's private preferences, as written by savePlayerState, and
   * defaults to the top row.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int index = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(index);
      }
    }
  }
  
  /**
   * Stores the first completely visible row, using 0 when no row is fully visible (-1), plus the
   * playlist's player state name and current index. commit() writes synchronously before the
   * method returns.
   */
  private void savePlayerState()
  {
    if (this.layoutManager != null)
    {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * The share action is forced into the toolbar (show-as-action value 2, always) or removed
   * entirely. The refresh item is kept only when needRefreshAction is set, and a stored reference
   * to it lets the refresh animation expand it; an animation asked for earlier is started now that
   * the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (this.shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }
  
  /**
   * The goto-current-track entry is visible only when the service holds this playlist and it has a
   * current index, which is the same test the action applies before opening the episode.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
    if (gotoItem != null)
    {
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        int current = this.playlist.getCurrentIndex();
        gotoItem.setVisible((samePlaylist) && (current != -1));
      }
      else
      {
        gotoItem.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    // Opens the episode screen directly, without the interstitial used by row taps, and reports no
    // current track with a toast when the test fails.
    case R.id.goto_current_track:
    {
      if ((this.playlist != null) && (this.audioService != null))
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        int current = this.playlist.getCurrentIndex();
        if ((samePlaylist) && (current != -1))
        {
          Intent intent = new Intent(this, Podcast37370_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", current);
          Podcast37370_PlaylistManager.setPlaylist(this.playlist);
          startActivity(intent);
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
    case R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      handled = true;
      break;
    // Saves the scroll position first so the list can return to it once the expanded playlist
    // replaces the adapter's data.
    case R.id.refresh:
      savePlayerState();
      expandPlaylist();
      eventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    // The repeat entries report unhandled when there is no playlist, which lets the superclass see
    // the selection.
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    // Builds the share text from the service's now-playing text, unless that is empty or the
    // no-track string, followed by a space and the current item's uri. Without a service track it
    // falls back to describeItem on the playlist's current item, and when everything is empty it
    // uses the listening-to string filled with the app name.
    case R.id.share:
    {
      String shareText = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          shareText = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if (currentItem != null)
        {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        shareText = describeItem(this.playlist.getCurrentItem());
      }
      String text = shareText.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.nowPlayingIndex)) : shareText;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", text);
      startActivity(intent);
      handled = true;
      break;
    }
    case R.id.shuffle_mode_off:
    {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      handled = false;
      break;
    }
    case R.id.shuffle_mode_on:
    {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      handled = false;
      break;
    }
    // Stop goes through a service intent rather than a direct method call.
    case R.id.stop:
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    // Unhandled items, and the repeat entries when no playlist exists, go to the superclass.
    return (handled) || (super.onOptionsItemSelected(item));
  }
  
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    // Each entry's group id names its action and its item id carries the playlist position.
    // onContextItemSelected dispatches on the same numbers, so both must change together. Without
    // a bound cache service, only the track info and share entries can appear.
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.audioCacheService != null)
      {
        boolean isCurrent = true;
        // Remote, non-asset, uncached items get the download-oriented entries. Local, asset or
        // cached items fall to the else branch with play, pause, stop, rewind and delete. The item
        // null check comes first, so a null item also takes the else branch.
        if ((item != null) && (item.isRemote()) && (!item.isAsset()) && (!this.audioCacheService.isCached(item.uri)))
        {
          if (cacheMenuEnabled)
          {
            String uri = item.uri;
            CacheItem.CacheState state;
            boolean canDownload;
            // Download is offered unless the uri is queued, downloading, downloaded or playing;
            // download-and-play is also hidden while the uri is streaming.
            if ((this.audioCacheService != null) && ((state = this.audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING)) {
              canDownload = true;
            } else {
              canDownload = false;
            }
            if (canDownload)
            {
              if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }
          String uri = item.uri;
          if ((this.audioCacheService != null) && (this.audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING)) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          }
          String streamUri = item.uri;
          CacheItem.CacheState state;
          boolean canStream;
          // Stream is offered unless the uri is streaming, downloading, downloaded or playing.
          if ((this.audioCacheService != null) && ((state = this.audioCacheService.getStatus(streamUri)) != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING)) {
            canStream = true;
          } else {
            canStream = false;
          }
          if (canStream) {
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          }
          // isCurrent stays true only when the service exists, holds this playlist and this
          // position is its current index.
          if ((this.audioService == null) || (!this.playlist.isSameAs(this.audioService.getPlaylist())) || (!this.playlist.isCurrentIndex(position))) {
            isCurrent = false;
          }
          if ((isCurrent) && (this.audioService.isPlaying())) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          // For the current track, stop appears while playing or paused, and rewind only once the
          // service position is past 0. For any other track, rewind appears when the cache has a
          // saved position above 0.
          if ((isCurrent) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
          {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if ((this.audioService != null) && (this.audioService.getPosition() > 0)) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (this.audioCacheService.getProgress(item.uri) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          if ((this.audioService == null) || (!this.playlist.isSameAs(this.audioService.getPlaylist())) || (!this.playlist.isCurrentIndex(position))) {
            isCurrent = false;
          }
          // This branch reads the player state stored on the playlist rather than asking the
          // service. Play is offered unless this row is current and Playing, and pause also covers
          // Preparing.
          AudioService.PlayerState state = this.playlist.playerState;
          if ((!isCurrent) || (state != AudioService.PlayerState.Playing)) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          }
          if (isCurrent)
          {
            if ((state == AudioService.PlayerState.Playing) || (state == AudioService.PlayerState.Preparing)) {
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlayerState.Stopped) {
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if ((this.audioService != null) && (this.audioService.getPosition() > 0)) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (this.audioCacheService.getProgress(item.uri) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          // Delete appears only for items the cache service reports as cached.
          if ((item != null) && (this.audioCacheService.isCached(item.uri))) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      if (this.shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * The item id is the playlist position and the group id is the action, as set by
   * onCreateContextMenu. Group 6 opens the track-info flow, unknown groups go to the superclass,
   * and an id of -1 is passed up without handling.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId != -1)
    {
      int groupId = menuItem.getGroupId();
      if (groupId != 6)
      {
        Intent intent = null;
        boolean changed = false;
        switch (groupId)
        {
        // A ringtone request first needs write-settings access; with it, the request moves on to
        // the storage-permission step, and without it, the system settings screen is offered
        // first.
        case 1:
          if (this.ringtoneAllowed)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(1, itemId);
              break;
            }
            requestWriteSettings(1, itemId);
          }
          break;
        case 2:
          if (this.notificationAllowed)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(2, itemId);
              break;
            }
            requestWriteSettings(2, itemId);
          }
          break;
        case 3:
          if (this.alarmAllowed)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(3, itemId);
              break;
            }
            requestWriteSettings(3, itemId);
          }
          break;
        case 4:
          if (this.shareAllowed)
          {
            if (this.playlist != null)
            {
              AudioItem item = this.playlist.getItem(itemId);
              if (item != null)
              {
                String description = describeItem(item);
                String text = description.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.nowPlayingIndex)) : description;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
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
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // Only remote, non-live items can be downloaded and played. The play PendingIntent, with a
        // fresh request code, is handed to the download so playback can follow. A bound cache
        // service takes it directly, and otherwise a DOWNLOAD intent carrying the same data starts
        // the service.
        case 11:
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(itemId);
            if ((item != null) && (item.isRemote()) && (!item.type.isLiveStream()))
            {
              int requestCode = RequestCodes.next();
              PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, itemId, item.title, requestCode);
              if (playIntent != null)
              {
                if (this.audioCacheService != null)
                {
                  this.audioCacheService.startDownload(item.uri, false, true, playIntent);
                }
                else
                {
                  Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", playIntent);
                  startService(downloadIntent);
                }
                eventName();
                getActivityTitleForAnalytics();
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        // Plain download with no playback, sent through the bound service when there is one or as
        // a DOWNLOAD intent with autoplay set false.
        case 12:
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(itemId);
            if ((item != null) && (item.isRemote()) && (!item.type.isLiveStream()))
            {
              if (this.audioCacheService != null)
              {
                this.audioCacheService.download(item.uri, false);
              }
              else
              {
                Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          break;
        case 13:
          if ((this.playlist != null) && (this.audioCacheService != null))
          {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
              this.audioCacheService.cancelDownload(item.uri);
            }
          }
          break;
        // Stream and play both call playTrack, which itself passes a saved cache position as
        // SEEK_TO.
        case 14:
          playTrack(itemId);
          eventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          playTrack(itemId);
          eventName();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop act only when the selected row is the service's current track in this
        // playlist, so a stale menu on another row does nothing.
        case 16:
          if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
          {
            this.audioService.playerType = 2;
            this.audioService.setAutoPlay(true);
            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          }
          break;
        case 17:
          if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
          {
            this.audioService.playerType = 2;
            this.audioService.setAutoPlay(true);
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          }
          break;
        // On the current track, rewinding seeks the player to 0 and also resets the saved cache
        // position. On any other track, only the saved position is reset. The adapter is then
        // redrawn so the row's progress display updates.
        case 18:
          if ((this.audioService != null) && (this.playlist != null))
          {
            if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
            {
              this.audioService.playerType = 2;
              this.audioService.setAutoPlay(true);
              this.audioService.seekTo(0);
              if (this.audioCacheService != null) {
                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
              }
              changed = true;
            }
            else if (this.audioCacheService != null)
            {
              this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
              changed = true;
            }
            if (changed)
            {
              RecyclerView.Adapter adapter = this.recycler.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes the cached file through the bound service, or by a DELETE intent when unbound;
        // the DELETED broadcast later produces the toast.
        case 19:
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null)
            {
              if (this.audioCacheService != null)
              {
                this.audioCacheService.deleteFile(item.uri);
              }
              else
              {
                Intent deleteIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", item.uri);
                startService(deleteIntent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(menuItem);
        }
      }
      else if (this.playlist != null)
      {
        // Stores the item and shows the progress dialog; preparing dialog 3 is what starts the
        // actual fetch.
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null)
        {
          this.pendingTrackItem = item;
          showDialog(3);
        }
      }
      // Reports handled for every known group, even when a guard made the action do nothing.
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }
  
  /**
   * Wraps the play intent so another component can start playback later. Each call uses its own
   * request code, because Android returns one shared PendingIntent for equal intents with the same
   * code.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode)
  {
    return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, title), 0);
  }
  
  /**
   * The play intent carries the track index, player type 2, the playlist id, the manager's action
   * prefix and, when non-empty, the title. It also carries a PendingIntent for the manager's load
   * of "Podcast37370_playlist.json".
   */
  private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title)
  {
    Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Podcast37370_PlaylistManager.getActionPrefix());
    if ((title != null) && (!title.isEmpty())) {
      intent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
    }
    Intent loadIntent = Podcast37370_PlaylistManager.createLoadIntent(context, "Podcast37370_playlist.json");
    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
    return intent;
  }
  
  /**
   * Records the request, then, when storage permission is missing, either explains through a
   * dialog or asks directly, with the request type as the request code so
   * onRequestPermissionsResult can resume it. When permission is already granted, the ringtone is
   * set at once and the pending request cleared.
   */
  private void requestStoragePermission(int requestType, int trackIndex)
  {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // -1 is DialogInterface.BUTTON_POSITIVE; every other button clears the pending
            // request.
            case -1: 
              ActivityCompat.requestPermissions(Podcast37370.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast37370.this.pendingRequestType);
              return;
            default: 
              Podcast37370.this.pendingRequestType = -1;
              Podcast37370.this.pendingTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Podcast37370.this.pendingRequestType = -1;
            Podcast37370.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
      return;
    }
    switch (requestType)
    {
    case 1: 
      setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: 
      setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default: 
      break;
    }
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * The same click listener serves both buttons, telling them apart by the which value; cancelling
   * the dialog clears the request through cancelListener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Request codes 1 to 3 come from requestStoragePermission. The track index is taken from
   * pendingTrackIndex because the callback carries only the code. A denied request or an unknown
   * code still clears the pending request.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      // grantResults can be empty when the request is interrupted, hence the length check.
      // The pending request is cleared whatever the outcome.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }
  
  /**
   * Records the request and asks the user before opening the system write-settings screen for this
   * package; the answer returns through onActivityResult with code 50.
   */
  private void requestWriteSettings(int requestType, int trackIndex)
  {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
          Podcast37370.this.startActivityForResult(intent, 50);
          return;
        default: 
          Podcast37370.this.pendingRequestType = -1;
          Podcast37370.this.pendingTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Podcast37370.this.pendingRequestType = -1;
        Podcast37370.this.pendingTrackIndex = -1;
      }
    });
  }
  
  /**
   * Below API 23 there is no runtime write-settings grant, so access counts as given.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }
  
  /**
   * Can be called from a background task, so the task references are cleared at once and the
   * dialog work is posted to the UI thread. There the progress dialog is removed, the fields are
   * filled, scrolling starts from the top and the info dialog is shown.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult result)
  {
    this.metadataTask = null;
    this.pendingTrackItem = null;
    if (this.mainHandler != null) {
      this.mainHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Podcast37370.this.removeDialog(3);
          Podcast37370.this.applyTrackInfo(item, result);
          Podcast37370.this.trackInfoScrollY = 0;
          Podcast37370.this.showingTrackInfo = true;
          Podcast37370.this.showDialog(2);
          Podcast37370.this.isNewBadHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null, every non-null
   * uri counts as new.
   */
  private boolean isNewBadHtml(String html)
  {
    return (html != null) && (!html.equals(this.lastBadHtml));
  }
  
  /**
   * Builds the two managed dialogs: 2 shows track info and 3 shows progress. Dialog 2 inflates its
   * view into trackInfoView for onPrepareDialog and onSaveInstanceState, and both its OK button
   * and cancelling clear showingTrackInfo so it is not reopened after recreation.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          Podcast37370.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Podcast37370.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
    {
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling while a fetch runs stops the task and removes dialog 3 entirely, so the next
      // request builds a fresh one.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (Podcast37370.this.metadataTask != null)
          {
            Podcast37370.this.metadataTask.cancel(true);
            Podcast37370.this.metadataTask = null;
            Podcast37370.this.pendingTrackItem = null;
            Podcast37370.this.removeDialog(3);
          }
        }
      });
      break;
    }
    default: 
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 fills each section from the trackInfo fields. When a value is null or empty, its
    // heading, rule and text are set to GONE; otherwise they are set to VISIBLE. Dialog 3
    // starts a metadata fetch for pendingTrackItem every time it is prepared.
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          // An empty or missing title shows the no-title string, so the title line is never blank.
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
            titleText.setText(this.trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new text has been laid out; scrolling
            // earlier could be clamped to the old content height.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Podcast37370.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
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
    else if (id == 3)
    {
      final AudioItem item = this.pendingTrackItem;
      if (item != null)
      {
        // Live streams query stream info only when their uri differs from lastBadHtml; otherwise
        // they show the item's own details with an empty result straight away.
        if (item.type.isLiveStream())
        {
          if (isNewBadHtml(item.uri))
          {
            this.pendingTrackItem = item;
            StreamInfoTask.LoadListener shoutcastListener = new StreamInfoTask.LoadListener()
            {
              @Override
              public void onLoaded(DownloadResult result)
              {
                Podcast37370.this.showTrackInfo(item, result);
              }

              @Override
              public void onError(String url, int code)
              {
                // onLoaded follows with DownloadResult.empty(), which closes the dialog.
              }
            };
            StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
            this.metadataTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, DownloadResult.empty());
          return;
        }
        this.pendingTrackItem = item;
        // Assets and remote files share this callback and differ only in the task that reads their
        // metadata.
        TrackInfoCallback listener = new Podcast37370TrackInfoCallback(this, item);
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          this.metadataTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = this.playlist.folder;
            // The asset path joins the playlist folder and the uri: folder "audio" with uri
            // "a.mp3" gives "audio/a.mp3", while a null or empty folder uses the uri alone.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // When the asset cannot be opened, the dialog is still closed and info is shown from
            // the item alone, since applyTrackInfo treats a null result as no stream data.
            e.printStackTrace();
            this.metadataTask = null;
            this.pendingTrackItem = null;
            if (this.mainHandler != null) {
              this.mainHandler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Podcast37370.this.showTrackInfo(item, null);
                }
              });
            }
            return;
          }
        }
        HttpMetadataTask remoteTask = new HttpMetadataTask(listener);
        this.metadataTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      // With no pending item there is nothing to fetch, so the progress dialog is removed on a
      // later pass.
      if (this.mainHandler != null) {
        this.mainHandler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Podcast37370.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  /**
   * Code 50 returns from the write-settings screen. If access is now granted and a request is
   * pending, it moves on to the storage-permission step; otherwise the request is dropped. The
   * superclass always sees the result.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestType != -1) && (this.pendingTrackIndex != -1)) {
          requestStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // True when there is no TelephonyManager, or the device reports a phone type other than
    // PHONE_TYPE_NONE.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
   * and, for the ringtone type, a device with telephony. Each failure shows its own toast; a pass
   * hands the item, folder and type to SetRingtoneService.
   */
  private void setAsRingtone(int index, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(index)) {
          item = this.playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }
  
  /**
   * Maps the three RingtoneManager types to their display names; any other value throws
   * IllegalArgumentException. Callers here pass only those three types.
   */
  private String ringtoneTypeName(int ringtoneType)
  {
    if (ringtoneType != RingtoneManager.TYPE_ALARM)
    {
      switch (ringtoneType)
      {
      case RingtoneManager.TYPE_RINGTONE: 
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION: 
        return getString(R.string.notification_sound);
      default: 
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }
    }
    return getString(R.string.alarm_sound);
  }
  
  private static boolean isExternalStorageMounted()
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * Returns the listening-to string filled with a description. A titled item with any extra field
   * becomes "title (artist, album, date) uri", where missing fields and their commas are left out
   * and the date is abbreviated. For example, title "Ep 1" with only an album "Live" gives "Ep 1
   * (Live) " followed by the uri. Without a title the uri is used alone, and with neither the
   * string is filled with empty text.
   */
  private String describeItem(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String date = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasDate = (date != null) && (date.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasDate))
        {
          String details = title + " (";
          if (hasArtist)
          {
            String withArtist = details + artist;
            details = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasDate) {
              details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasDate) {
              details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasDate)
          {
            details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          title = details + ")";
        }
        text = (title.length() > 0 ? title + " " : title) + item.uri;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Dispatches the player buttons by view id. Previous and next go through the service when it
   * holds this playlist, and otherwise only move the local cursor and redraw the rows.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 2;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // Without a playlist, the play intent asks for track 0.
        intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
        startService(intent);
        eventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      if (currentRepeatMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        getString(R.string.audio_shuffle_is_on);
        return;
      }
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      getString(R.string.audio_shuffle_is_off);
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step; a
      // missing playlist or mode counts as OFF.
      Playlist.RepeatMode repeatMode = (this.playlist != null) && (this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode)
      {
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
  
  /**
   * Expands the refresh item's action view when the item exists; otherwise it records the request
   * for onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressWhenReady = false;
      return;
    }
    this.startProgressWhenReady = true;
  }
  
  /**
   * Always clears the pending flag, so an animation asked for earlier does not start later when
   * the menu is rebuilt.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenReady = false;
  }
  
  /**
   * Asks the manager to load the saved JSON. The maximum age is in milliseconds, so 86400000 is 24
   * hours. The answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
   * expansion.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.action.LOAD", null, this, Podcast37370_PlaylistManager.class);
    intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37370_playlist.json");
    intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * The playlist reaches the manager through its static setter before the SAVE intent starts, so
   * the service saves what this screen holds at that moment.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.action.SAVE", null, this, Podcast37370_PlaylistManager.class);
    intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37370_playlist.json");
    Podcast37370_PlaylistManager.setPlaylist(this.playlist);
    startService(intent);
  }
  
  /**
   * statusText is stored even when the view cannot be found, so the text is still saved and shown
   * after recreation.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }
  
  /**
   * True only with a bound cache service, a non-empty file name and an existing file at the
   * service's path for it.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    AudioCacheService service = this.audioCacheService;
    return (service != null) && (fileName != null) && (fileName.length() > 0) && (new File(service.getFilePath(fileName)).exists());
  }
  
  // Clears the finished lookup, as showTrackInfo does, so the progress dialog's cancel listener
  // finds no task to cancel.
  void dismissProgress()
  {
    this.metadataTask = null;
    this.pendingTrackItem = null;
  }

  // New track info is shown from the top.
  void prepareTrackInfoDialog()
  {
    this.trackInfoScrollY = 0;
  }

  // A dialog 2 left from an earlier track is dropped, so it is built afresh.
  void cancelFade()
  {
    removeDialog(2);
  }

  /**
   * With a real stream result, the title becomes the item title, a blank line and the stream's
   * song title when it has one. The stream section lists online status (status != 0), current and
   * unique listeners, peak, maximum and bitrate, one per line. Otherwise the stream section is
   * empty. Artist, album and year are always empty, so onPrepareDialog hides those sections, and
   * the description comes from the item.
   */
  private void applyTrackInfo(AudioItem item, DownloadResult result)
  {
    if ((result != null) && (result != DownloadResult.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0) {
        this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
      } else {
        this.trackInfoTitle = item.title;
      }
      this.trackInfoShoutcast = new StringBuilder()
        .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }
  
  private static String formatTime(int position)
  {
    return TimeFormatter.format(position);
  }
  
  private void setCurrentTime(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }
  
  /**
   * Runs on each cache connect, each player connect and each LOADED broadcast for one of the two
   * cache files, reading playlist and service fields from a background thread.
   */
  private void startCacheUpdate()
  {
    this.playlistCacheTask = new PlaylistCacheUpdater();
    if (this.playlistCacheTask != null) {
      this.playlistCacheTask.execute(new Void[0]);
    }
  }
  
  // Hands the new playlist to the audio service, keeping the service's current track selected in it
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.sync();
        // When the service already holds a list equal to the current one, the index search is
        // skipped. A different list with another identity is left alone, with no state copy and no
        // setPlaylist.
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is kept when it still points at the playing item; otherwise the
          // item is found by identity, then by uri. For example, if the playing episode moved from
          // position 3 to 5 in the new list, indexOf finds 5 and that becomes current.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 2;
    }
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Adopts the manager's playlist when a load or expansion finishes, with repeat forced to OFF.
   * keepService is false when there is no service or it holds a different non-null list; only when
   * it is true is the new list pushed to the service again.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean keepService = true;
      if ("com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        if ((Podcast37370.this.audioService == null) || ((Podcast37370.this.audioService.getPlaylist() != null) && (!Podcast37370.this.audioService.getPlaylist().isSameAs(Podcast37370.this.playlist)))) {
          keepService = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Podcast37370.this.currentRepeatMode();
        Playlist loadedPlaylist = Podcast37370_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null)
        {
          Podcast37370.this.playlist = loadedPlaylist;
          Podcast37370.this.playlist.repeatMode = repeatMode;
          Podcast37370.this.playlist.shuffleMode = shuffleMode;
          Podcast37370.this.syncServicePlaylist(Podcast37370.this.playlist);
          Podcast37370.this.setupAdapter();
          // Loaded lists are saved again at once; expanded lists are not, because the expand
          // request already asked the manager to save after expanding.
          Podcast37370.this.savePlaylist();
          if (keepService)
          {
            Podcast37370.this.audioService.setPlaylist(Podcast37370.this.playlist);
            Podcast37370.this.audioService.playerType = 2;
          }
          Podcast37370.this.supportInvalidateOptionsMenu();
        }
        return;
      }
      if ("com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Nothing saved could be loaded, so the list is rebuilt from the resources.
        Podcast37370.this.expandPlaylist();
        return;
      }
      if ("com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Podcast37370.this.audioService == null) || ((Podcast37370.this.audioService.getPlaylist() != null) && (!Podcast37370.this.audioService.getPlaylist().isSameAs(Podcast37370.this.playlist)))) {
          keepService = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Podcast37370.this.currentRepeatMode();
        Playlist expandedPlaylist = Podcast37370_PlaylistManager.getPlaylist();
        if (expandedPlaylist != null)
        {
          Podcast37370.this.playlist = expandedPlaylist;
          Podcast37370.this.playlist.repeatMode = repeatMode;
          Podcast37370.this.playlist.shuffleMode = shuffleMode;
          Podcast37370.this.syncServicePlaylist(Podcast37370.this.playlist);
          Podcast37370.this.setupAdapter();
          if (keepService)
          {
            Podcast37370.this.audioService.setPlaylist(Podcast37370.this.playlist);
            Podcast37370.this.audioService.playerType = 2;
          }
          Podcast37370.this.supportInvalidateOptionsMenu();
        }
        Podcast37370.this.stopRefreshAnimation();
        return;
      }
      if ((!"com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.zenririo.aluthsongslk.Podcast37370.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Enum.valueOf throws IllegalArgumentException for a status name it does not know. Of
          // the error statuses, only ERROR_EXPANDING changes anything here, by stopping the
          // refresh animation.
          switch (PlaylistStatus.valueOf(status))
          {
          case ERROR_SAVING: 
            return;
          case ERROR_LOADING: 
            return;
          case ERROR_EXPANDING: 
            Podcast37370.this.stopRefreshAnimation();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  /**
   * Keeps rows in step with the cache: status changes redraw the list. DELETED toasts only when
   * the uri belongs to this playlist. LOADED for either cache file reruns the state pass and
   * redraws. ERROR shows its message when it is non-empty.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = Podcast37370.this.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ((!"com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED".equals(action)) && (!"com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
      {
        if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED".equals(action))
        {
          String uri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
          if ((uri != null) && (uri.length() > 0) && (Podcast37370.this.playlist != null) && (Podcast37370.this.playlist.indexOfUri(uri) != -1)) {
            Toast.makeText(Podcast37370.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
          return;
        }
        if ("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED".equals(action))
        {
          String fileName = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FILENAME");
          if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast37370_cache.dat"))))
          {
            Podcast37370.this.startCacheUpdate();
            RecyclerView.Adapter adapter = Podcast37370.this.recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          return;
        }
        if ((!"com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED".equals(action)) && ("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR".equals(action)))
        {
          String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
          if ((errorMessage != null) && (errorMessage.length() > 0)) {
            Toast.makeText(Podcast37370.this, errorMessage, Toast.LENGTH_LONG).show();
          }
        }
        return;
      }
      String uri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (Podcast37370.this.playlist != null)) {
        Podcast37370.this.playlist.indexOfUri(uri);
      }
    }
  }
  
  /**
   * Ignores every broadcast unless the service holds this playlist, so playback of another list
   * never moves this screen's seek bar or rows. State changes redraw the rows, position changes
   * move the seek bar and time, and errors replace the title text.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Podcast37370.this.isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
        intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = Podcast37370.this.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Podcast37370.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
          Podcast37370.this.seekBar.setProgress(position);
          Podcast37370.this.setCurrentTime(Podcast37370.formatTime(position));
        }
        return;
      }
      if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        return;
      }
      if ((!"com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) && ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Podcast37370.this.setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  /**
   * Runs the cache-state pass off the UI thread and returns whether any entry changed;
   * onPostExecute redraws only then.
   */
  final class PlaylistCacheUpdater
    extends AsyncTask<Void, Void, Boolean>
  {
    public PlaylistCacheUpdater() {}
    
    // Brings the cache states of the playlist's items in line with the files on disk and the player
    @Override
    protected final Boolean doInBackground(Void... params)
    {
      Playlist currentPlaylist = Podcast37370.this.playlist;
      AudioCacheService cacheService = Podcast37370.this.audioCacheService;
      boolean changed = false;
      // With a service, each row's cache entry is checked: a pinned entry loses its pin when
      // caching is off or its file is gone, and an unpinned DOWNLOADED entry is pinned when its
      // file exists or reset to NONE. QUEUED remote non-live items start downloading when
      // auto-download is on, and PLAYING or STREAMING entries on rows other than the current track
      // become STOPPED.
      if ((currentPlaylist != null) && (cacheService != null))
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (Podcast37370.this.audioService != null)
        {
          boolean samePlaylist = Podcast37370.this.playlist.isSameAs(Podcast37370.this.audioService.getPlaylist());
          // When the service holds another list, an empty item takes the place of the current
          // item, so the playing and streaming states on these rows are reset.
          AudioItem currentItem = samePlaylist ? Podcast37370.this.audioService.getCurrentItem() : AudioItem.empty();
          int count = Podcast37370.this.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem item = Podcast37370.this.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentItem = item.matches(currentItem);
              if (cacheService.hasEntry(uri))
              {
                CacheItem cacheItem = cacheService.getItem(uri);
                if (cacheItem.pinned)
                {
                  if (!((cacheEnabled) && (Podcast37370.this.isCachedFileAvailable(cacheItem.fileName))))
                  {
                    cacheService.setPinned(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((cacheEnabled) && (Podcast37370.this.isCachedFileAvailable(cacheItem.fileName))) {
                    cacheService.setPinned(uri, true);
                  } else {
                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isRemote()) && (!item.type.isLiveStream())) {
                    cacheService.download(item.uri, false);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrentItem)))
                {
                  cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track is marked STREAMING or PLAYING while playing and PAUSED while
              // paused; a stopped current track is left as it is and does not count as a change.
              if ((samePlaylist) && (isCurrentItem))
              {
                if (Podcast37370.this.audioService.isPlaying())
                {
                  if (Podcast37370.this.audioService.isStreaming()) {
                    cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                }
                else
                {
                  if (!Podcast37370.this.audioService.isPaused()) {
                    continue;
                  }
                  cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the pin and file checks run; play states are not touched.
          int count = Podcast37370.this.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem item = Podcast37370.this.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              if (cacheService.hasEntry(uri))
              {
                CacheItem cacheItem = cacheService.getItem(uri);
                if (cacheItem.pinned)
                {
                  if ((cacheEnabled) && (Podcast37370.this.isCachedFileAvailable(cacheItem.fileName))) {
                    continue;
                  }
                  cacheService.setPinned(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cacheEnabled) && (Podcast37370.this.isCachedFileAvailable(cacheItem.fileName))) {
                    cacheService.setPinned(uri, true);
                  } else {
                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (Podcast37370.this.playlist != null)
      {
        AudioCacheService service = Podcast37370.this.audioCacheService;
      }
      return changed;
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Boolean result)
    {
      // A cancelled pass, or one that changed nothing, leaves the list as it is.
      if ((!isCancelled()) && (result) && (Podcast37370.this.recycler != null))
      {
        RecyclerView.Adapter adapter = Podcast37370.this.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
