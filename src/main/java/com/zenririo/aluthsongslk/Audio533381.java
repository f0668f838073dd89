/*
 * Presents a fixed list of audio tracks taken from resource arrays, binds to a playback service to
 * drive play, pause, seek, previous, next, shuffle and repeat, and keeps the on-screen controls in
 * step with local broadcasts from that service. When the track list is expandable, a separate
 * playlist manager service loads, expands and saves it as a JSON file, and PlaylistManagerReceiver
 * adopts the results. Shuffle and repeat choices persist in shared preferences and are reapplied
 * to every playlist this screen adopts. Context-menu actions set ringtones through a separate
 * service after write-settings and storage permission checks, share text, manage cached downloads
 * and fetch track metadata into a dialog. Binding and receiver registration happen in onStart and
 * are undone in onStop.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

import com.zenririo.aluthsongslk.AudioService.PlayerState;
import com.zenririo.aluthsongslk.CacheItem.CacheState;
import com.zenririo.aluthsongslk.Playlist.AdvanceReason;
import com.zenririo.aluthsongslk.Playlist.PlaylistExpander;
import com.zenririo.aluthsongslk.Playlist.PlaylistOrigin;
import com.zenririo.aluthsongslk.Playlist.RepeatMode;
import com.zenririo.aluthsongslk.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity registers itself as the listener for control buttons, row taps and row context
 * menus, so every user action on the list and controls comes back into the handlers below.
 */
public class Audio533381 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {

  /**
   * Decides on connect whose playlist wins: if the service holds none, this screen's list is
   * handed over; if it already holds a list that isSameAs this one, the screen adopts the
   * service's instance so both share one current index and player state. A service holding some
   * other playlist is left untouched.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      // The binder gives access to the service only through serviceRef.get(), which can yield
      // null; every later step here guards on audioService before using it.
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;

      // The controls are refreshed before the playlist reconciliation below, so they first reflect
      // whatever the service is already doing.
      updatePlaybackUi();

      // Only for this screen's own playlist: a paused service stops the blinking current-time
      // label, the same reaction as the Paused branch of AudioServiceReceiver.
      if (audioService != null && isCurrentPlaylistPlaying()) {
        PlayerState state = audioService.getState();
        if (state == PlayerState.Paused) {
          if (blinkHelper != null)
            blinkHelper.stop();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
          // The audio service does not have a current playlist, so set it to this activity's playlist.
          audioService.setPlaylist(playlist);
          // Every handover in this file sets playerType to 0 and turns autoplay off on the service
          // along with the playlist.
          audioService.playerType = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSameAs(audioServicePlaylist)) {
          // Use the audio service's playlist instead of this activity's playlist.
          playlist = audioServicePlaylist;
          audioService.playerType = 0;
          audioService.setAutoPlay(false);

          // The adapter is pointed at the service's instance so rows draw from the shared index
          // and player state.
          PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(audioServicePlaylist);
          }
        }

        // A track request from the launch intent can only be played once the service exists, which
        // is why it is consumed here; resetting it to -1 stops a later reconnect from replaying
        // it. A specific track wins over playOnLoad, which starts at index 0.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playOnLoad = false;
        }
        else if (playOnLoad) {
          playTrack(0);
          playOnLoad = false;
        }
      }

      // The mode lookups consult saved preferences first, then the playlist, then the service, so
      // the icons are redrawn once the service is available.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * On connect, sets the cache service's active file and then merges entries from this screen's
   * own cache file; on disconnect the cache listener is dropped.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;

      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio533381_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      cacheListener = null;
    }
  };

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() { return getString(R.string.Audio533381_activity_title); }


  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  protected boolean isDetailActivity() { return false; }

  @Override
  protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

  @Override
  protected void onUserLeaveHint() { }

  /**
   * Wires the control buttons, restores track-info and refresh state from a saved bundle, then
   * takes one of three playlist paths described below before loading the banner and applying theme
   * colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio533381_activity_title);

    // The controls come from a ViewStub; NO_ID lets the inflated root keep the id from its own
    // layout, and the stub is hidden when inflation yields nothing.
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View controls = controlsStub.inflate();
      if (controls == null)
        controlsStub.setVisibility(View.GONE);
    }

    // Set click listener functions.
    if (playButton == null) {
      // Play and pause buttons are cached in fields and looked up only when still null;
      // setPlayPauseVisible relies on the same lazy lookup.
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicatorButton != null) {
      shuffleIndicatorButton.setOnClickListener(this);
    }
    ImageButton repeatIndicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicatorButton != null) {
      repeatIndicatorButton.setOnClickListener(this);
    }


    // The list view is used without a null check here and in many handlers, so the layout must
    // provide R.id.recycler; fixed size tells the RecyclerView that adapter changes never resize
    // it.
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);


    // Resolved once; the share paths pass it when looking up the app name for the fallback
    // message.
    if (toolbarTheme == -1)
      toolbarTheme = AppUtils.getThemeResId(this);

    boolean restoringState = false;
    boolean gettingItem = false;

    // Restores what onSaveInstanceState wrote under the same keys: the track-info dialog contents
    // and scroll offset, the item whose metadata was being fetched, the status text and the
    // refresh-action flags. The keys on both sides must stay identical.
    if (savedInstanceState != null) {
      restoringState = true;

      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A restored pending item means a metadata fetch was in progress, which changes the cache
      // age chosen below.
      if (pendingItem != null)
        gettingItem = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The saved title is shown at once so it does not flash to blank before the service
      // reconnects.
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 means no specific track was requested.
      autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playOnLoad = false;

    // Three paths: while the manager is busy loading or expanding, no new request is started and
    // only the flags are set (the chained assignment gives both flags the same expandability
    // result, skipped when restoring because the bundle already carries them); an idle expandable
    // list is loaded from the manager's JSON file; a non-expandable list is built right away from
    // the resource arrays.
    if (Audio533381_PlaylistManager.isLoadingOrExpanding(this)) {
      // If we are currently loading or expanding a playlist...
      if (!restoringState)
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio533381_track_types, R.array.Audio533381_track_files);
      // The spinner is shown only for an expansion in progress, not for a plain load.
      if (Audio533381_PlaylistManager.isExpanding(this))
        showRefreshAction();
    } else {
      // check for local or non-expandable playlist...
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio533381_track_types, R.array.Audio533381_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The playlist is expandable, attempt to load it from the InternalStorage.
        long maxAge = 86400000L; // expire normally if no dialog is to be shown
        // The default age limit 86400000 ms is 24 × 60 × 60 × 1000, one day; a pending dialog
        // swaps it for zero.
        if (showingTrackInfo || gettingItem)
          maxAge = 0L; // don't expire if dialog to be shown
        loadPlaylist(maxAge);
      } else {
        // The playlist is not expandable, so create it now.
        PlaylistExpander expander = new PlaylistExpander(this);
        // The same id and owner class are used by expandPlaylist, so both build paths label the
        // playlist identically.
        expander.id = "Audio533381/playlist_29";
        PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio533381_track_files, R.array.Audio533381_track_titles, R.array.Audio533381_track_descriptions, R.array.Audio533381_track_types);
        tracksExpander.origin = PlaylistOrigin.AUTOMATIC;
        tracksExpander.shuffleMode = getShuffleMode();
        tracksExpander.repeatMode = getRepeatMode();
        tracksExpander.ownerClassName = getClass().getName();
        // The list is built before any service is bound, so the handover to the service happens
        // later in onServiceConnected.
        playlist = tracksExpander.build();
        refreshPlaylistView();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();

    // -1 selects the theme-derived colour path in applyThemeColors.
    applyThemeColors(-1);
  }

  /**
   * With -1 the primary colour comes from the toolbar theme; any other value is used as is, so
   * opaque white, whose int value is also -1, takes the theme path. The accent starts equal to the
   * primary and is replaced by the theme's secondary colour when the theme attribute resolves.
   * Primary tints play, pause, previous, next and the time and title text; accent tints the
   * shuffle and repeat indicators.
   */
  private void applyThemeColors(int swatchColor) {
    if (swatchColor == -1) {
      int res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (res != 0)
        this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, res));
    } else {
      this.primaryColor = swatchColor;
    }
    this.accentColor = this.primaryColor;
    int res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (res != 0) {
      this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, res), this.primaryColor);
    }
    // The play control is an ImageButton, which is an ImageView, so the tint cast works.
    ImageView playImg = (ImageView)findViewById(R.id.play);
    if (playImg != null) {
      playImg.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImg = (ImageView)findViewById(R.id.pause);
    if (pauseImg != null) {
      pauseImg.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.primaryColor);
    }
    TextView curTime = (TextView)findViewById(R.id.time_current);
    if (curTime != null) {
      curTime.setTextColor(this.primaryColor);
    }
    ImageView prevImg = (ImageView)findViewById(R.id.prev);
    if (prevImg != null) {
      prevImg.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImg = (ImageView)findViewById(R.id.next);
    if (nextImg != null) {
      nextImg.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }


    // These accent tints are provisional: updateShuffleIcon and updateRepeatIcon retint the
    // indicators per mode afterwards.
    ImageView shuffleImg = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleImg != null) {
      shuffleImg.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImg = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImg != null) {
      repeatImg.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(this.primaryColor);
    }
  }
  /**
   * The controls background changes only for a real swatch; the accentColor argument becomes
   * applyThemeColors' swatchColor and therefore the new primary colour, and -1 falls back to the
   * theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(this.swatchColor);
    }
    applyThemeColors(accentColor);
  }

  @Override
  public void onStart() {
    super.onStart();

    // The stored default play mode goes into this screen's field; the service intents below pass
    // the literal player type 0 instead.
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);

    // bindPending stops a second bind while the first is outstanding; onStop clears it together
    // with serviceBound after unbinding. BIND_AUTO_CREATE creates the service if it is not
    // running.
    if (!serviceBound && !bindPending) {
      bindPending = true;
      Intent audioActionIntent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
      audioActionIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
      bindService(audioActionIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Receivers go through LocalBroadcastManager, so only broadcasts from this process arrive.
    // Each is registered once per start and nulled in onStop, which lets the next onStart register
    // it again.
    if (audioServiceReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }
    if (setRingtoneReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
    }
    if (playlistManagerReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.Audio533381.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.zenririo.aluthsongslk.Audio533381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.zenririo.aluthsongslk.Audio533381.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.zenririo.aluthsongslk.Audio533381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.zenririo.aluthsongslk.Audio533381.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
    }

    // Before the bind completes, audioService may still hold the reference from an earlier start,
    // because onStop does not clear it.
    updatePlaybackUi();
  }

  /**
   * On return to an expandable list, the manager's status decides what happens: EXPANDED reruns
   * the expansion, SAVED reloads the JSON copy with a one-day age limit, and any other status does
   * nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio533381_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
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
   * Saves the first fully visible row and the player state before the screen goes to the
   * background; configRetained is reset so it only marks the span between a retain request and the
   * next pause.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListState();
    configRetained = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the cache
   * task, unbinds the service and unregisters all three receivers, in that order.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Skipping the save while the manager is busy avoids starting a second job against the same
    // JSON file.
    if (playlistExpandable && !Audio533381_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindPending = false;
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

    // Cached views are dropped; the setters look them up again when next needed.
    trackTitleView = null;
    progressBar = null;
    hideRefreshAction();
  }

  /**
   * Cancels an in-flight metadata fetch so its callback does not run against a destroyed screen,
   * then clears the item and service references.
   */
  @Override
  public void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    blinkHelper.stop();
    super.onDestroy();
  }

  /**
   * Set here and cleared in onPause, so it is true only while a configuration change is retaining
   * this instance.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes everything onCreate restores; the dialog's scroll offset is captured only while the
   * track-info dialog is showing and its view exists.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Parcelable, so the pending item survives recreation and onCreate can tell a metadata fetch
    // was in progress.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
   * Builds a playlist shell carrying only id, origin, modes and owner, hands it to the manager
   * through its static setter, and starts the manager with the four track array resource ids, the
   * JSON filename and a save-after flag. The outcome arrives as a PLAYLIST_EXPANDED or ERROR
   * broadcast handled by PlaylistManagerReceiver.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.zenririo.aluthsongslk.Audio533381.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533381_PlaylistManager.class);
    PlaylistExpander expander = new PlaylistExpander(this);
    expander.id = "Audio533381/playlist_29";
    expander.origin = PlaylistOrigin.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    // The playlist object travels through the manager's static setter, not as an intent extra.
    Audio533381_PlaylistManager.setPlaylist(expander.build());
    expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533381_track_files);
    expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533381_track_titles);
    expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533381_track_descriptions);
    expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533381_track_types);
    expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533381_playlist.json");
    expandIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    showRefreshAction();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * saved scroll row. A pending autoplay starts only if the service is stopped, or paused on a
   * different playlist; for example, a service paused on this same list is not restarted, yet the
   * request is still cleared.
   */
  private void refreshPlaylistView() {
    if (playlistView == null)
      return;
    if (playlistView.getAdapter() == null) {
      playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533381));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
      }
    restoreListScroll();
    // Both requests are cleared whenever the service exists, whether or not playback started, so
    // they never fire twice.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.isSameAs(audioServicePlaylist);
        if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        playOnLoad = false;
      }
      else if (playOnLoad) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        boolean samePlaylist = playlist.isSameAs(audioServicePlaylist);
        if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
        playOnLoad = false;
      }
    }
  }

  /**
   * Lowercases "Audio" and appends a suffix, giving "audio_event".
   */
  private static String getEventName() {
    String eventName = "Audio";
    return eventName.toLowerCase() + "_event";
  }

  /**
   * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  /**
   * Moves the local current index first, then takes the item from the adapter; a missing item or
   * service returns early, leaving only the index changed. Otherwise the whole playlist goes to
   * the service and a play action carries the index.
   */
  private void playTrack(int index) {
    if (playlist != null)
      playlist.setCurrentIndex(index);

    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }
    // The adapter lookup is guarded, but the list view itself must exist.
    if (item == null || audioService == null)
      return;

    audioService.setPlaylist(playlist);
    audioService.playerType = 0;
    audioService.setAutoPlay(false);
    // The action string and class come from the service instance, so the intent always targets the
    // service's own play action.
    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
    startService(serviceIntent);
    trackInfoView = null;
    // When not yet bound, the play intent is reused for the bind so onServiceConnected refreshes
    // the UI later; when bound, the UI is refreshed immediately.
    if (!serviceBound) {
      bindPending = true;
      bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    else
      updatePlaybackUi();
  }

  /**
   * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list scroll row and player
   * state go to getPreferences instead, which is private to this activity.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.zenririo.aluthsongslk.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Pushes the mode to the service and to the local playlist, redraws the icon, persists the enum
   * name with a synchronous commit, then toasts when a message is given.
   */
  private void setRepeatMode(RepeatMode repeatMode, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Turning shuffle on reshuffles the local playlist. The service's playlist is reshuffled only
   * when there is no local playlist or hasSameOrder reports that its order differs from the local
   * one.
   */
  private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist audioServicePlaylist = null;
    if (audioService != null) {
      audioServicePlaylist = audioService.getPlaylist();
    }
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == ShuffleMode.SHUFFLE) {
        // A null local playlist forces the shuffle because there is no order to compare against.
        boolean needShuffle = playlist == null ? true : !audioServicePlaylist.hasSameOrder(playlist);
        if (needShuffle)
          audioServicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", shuffleMode.name());
        edit.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Because loadSavedRepeatMode returns OFF when nothing is stored, the stored or default
   * preference decides whenever the preferences object exists; the playlist and the service are
   * consulted only when it is null.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = loadSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = loadSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Stored values are written with name(), so valueOf maps them back; any other string in the file
   * makes valueOf throw IllegalArgumentException.
   */
  private RepeatMode loadSavedRepeatMode() {
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeStr = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
      return RepeatMode.valueOf(modeStr);
    }
    return null;
  }

  private ShuffleMode loadSavedShuffleMode() {
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeStr = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
      return ShuffleMode.valueOf(modeStr);
    }
    return null;
  }

  /**
   * Scrolls to the row saved by saveListState, or row 0 when nothing is stored.
   */
  private void restoreListScroll() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * The first completely visible row is stored; with none fully visible, for example a single row
   * taller than the screen, NO_POSITION (-1) is replaced by 0. Player state and current index are
   * stored only when a playlist exists.
   */
  private void saveListState() {
    int listIndex = 0;
    if (layoutManager != null) {
      listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", listIndex);
          if (playlist != null) {
            edit.putString("playerState", playlist.playerState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * Keeps share as an always-visible action or removes it, and keeps refresh only when the list is
   * refreshable. A spinner request that came before the menu existed (startProgressWhenReady) is
   * replayed now that refreshItem is found.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareItemVisible) {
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
    // refreshItem stays null whenever refresh is removed, so showRefreshAction then only sets the
    // deferred flag.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        showRefreshAction();
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Runs each time the menu opens, checking the submenu entries that match the current shuffle and
   * repeat modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {

        ShuffleMode shuffleMode = getShuffleMode();
        int itemResId = R.id.shuffle_mode_on;
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
          itemResId = R.id.shuffle_mode_off;
        }
        MenuItem playlistModeItem = subMenu.findItem(itemResId);
        if (playlistModeItem != null) {
          playlistModeItem.setChecked(true);
        }

      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {

        RepeatMode repeatMode = getRepeatMode();
        int itemResId = R.id.repeat_mode_off;
        // default sits on the same branch as OFF, so any unlisted mode checks the off entry.
        switch (repeatMode) {
          default:
          case OFF:
            break;
          case ONE_TRACK:
            itemResId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemResId = R.id.repeat_mode_all;
            break;
        }
        MenuItem repeatModeItem = subMenu.findItem(itemResId);
        if (repeatModeItem != null) {
          repeatModeItem.setChecked(true);
        }

      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Items left unhandled, including repeat choices made with no playlist, go to the base activity.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The current row is saved before expansion replaces the playlist, so refreshPlaylistView
        // can scroll back to it.
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.share:
        shareListening();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        handled = true;
        break;
      // Repeat choices count as handled only when a playlist exists; otherwise they fall through
      // to the base activity.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;
    }
    return handled ? true : super.onOptionsItemSelected(item);
  }

  /**
   * True whenever the service holds a playlist that isSameAs this one, regardless of whether it is
   * playing, paused or stopped.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * The menu item id carries the row position and the group id chooses the action: 6 track info, 1
   * ringtone (phones only), 2 notification sound, 3 alarm sound, 4 share.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }

    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // Ringtones are offered only on devices with telephony, matching the check in setRingtone.
    if (ringtoneAllowed && isSmartphone())
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    if (notificationAllowed)
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    if (alarmAllowed)
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

    if (shareAllowed)
      menu.add(4, position, 0, R.string.audio_context_menu_share);
  }

  /**
   * Dispatches on the group id with the row position taken from the item id. Every recognised
   * group returns true even when its checks stop it from doing anything; an id of -1 or an unknown
   * group goes to the base activity.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();
    if (index != -1) {
      switch (item.getGroupId()) {
        case 1: // ringtone
          if (!ringtoneAllowed)
            break;
          // Sound-setting groups need two grants in turn: system write-settings first, then
          // storage. Either may finish asynchronously, and the group number 1–3 is reused as the
          // permission request code.
          if (!canWriteSettings()) {
            ensureWriteSettings(1, index);
            break;
          }
          ensureStoragePermission(1, index);
          break;
        case 2: // notification sound
          if (!notificationAllowed)
            break;
          if (!canWriteSettings()) {
            ensureWriteSettings(2, index);
            break;
          }
          ensureStoragePermission(2, index);
          break;
        case 3: // alarm sound
          if (!alarmAllowed)
            break;
          if (!canWriteSettings()) {
            ensureWriteSettings(3, index);
            break;
          }
          ensureStoragePermission(3, index);
          break;
        case 4: // share with
          if (!shareAllowed)
            break;
          // Share text comes from buildNowPlayingText; an empty result falls back to a message
          // built from the app name.
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem listItem = playlist.getItem(index);
            if (listItem != null) {
              String text = buildNowPlayingText(listItem);
              if (text.length() == 0) {
                String label = AppUtils.getAppName(this, toolbarTheme);
                text = getString(R.string.listening_to, label);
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
          if (shareIntent != null)
            startActivity(shareIntent);
          break;
        // Only remote, non-live tracks qualify. A play intent naming the track index, playlist id
        // and manager prefix is wrapped in a PendingIntent and given to the cache service to fire
        // after the download, together with a second PendingIntent that reloads the playlist JSON.
        case 11: // download and play
          if (playlist != null) {
            AudioItem listItem = playlist.getItem(index);
            if (listItem != null && listItem.isRemote() && !listItem.type.isLiveStream()) {
              // Fresh request codes keep each PendingIntent distinct; with an equal request code
              // and an intent that differs only in extras, getService would return the existing
              // PendingIntent.
              int reqCode = RequestCodes.next();
              Playlist audioServicePlaylist = playlist;
              String title = listItem.title;
              Intent audioActionIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, this, AudioService.class);
              audioActionIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
              audioActionIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
              if (audioServicePlaylist != null)
                audioActionIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", audioServicePlaylist.id);
              audioActionIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Audio533381_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty())
                audioActionIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
              Intent loadIntent = Audio533381_PlaylistManager.createLoadIntent(this, "Audio533381_playlist.json");
              PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
              audioActionIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
              PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, audioActionIntent, 0);
              if (pendingIntent != null) {
                // A bound cache service is called directly; otherwise the same request is sent as
                // a DOWNLOAD intent to start the service.
                if (audioCacheService != null) {
                  audioCacheService.startDownload(listItem.uri, false, true, pendingIntent);
                } else {
                  Intent cacheServiceIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  cacheServiceIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", listItem.uri);
                  cacheServiceIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                  cacheServiceIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(cacheServiceIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case 12: // download
          if (playlist != null) {
            AudioItem listItem = playlist.getItem(index);
            if (listItem != null && listItem.isRemote() && !listItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(listItem.uri, false);
              } else {
                Intent cacheServiceIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheServiceIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", listItem.uri);
                cacheServiceIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                startService(cacheServiceIntent);
              }
            }
          }
          break;
        case 13: // cancel
          // Cancelling needs the bound cache service and has no intent fallback.
          if (playlist == null || audioCacheService == null)
            break;
          AudioItem listItem = playlist.getItem(index);
          if (listItem != null)
            audioCacheService.cancelDownload(listItem.uri);
          break;
        case 14: // play
          playTrack(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 15: // play
          playTrack(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 16: // pause
          // Pause and stop act only when the service holds this playlist and the index is
          // the current one.
          boolean isCurrentTrack = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(index);
          if (isCurrentTrack) {
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;
        // Stop, like pause, acts only when the service holds this playlist and the index is its
        // current one.
        case 17: // stop
          boolean isTrack = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(index);
          if (isTrack) {
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;
        // For the current track of the shared playlist, the service seeks to 0 and any cached
        // progress is reset; for other tracks only the cached progress is reset, and only with a
        // bound cache service. Rows redraw when something was reset.
        case 18: // reset
          boolean needRefresh = false;
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.playerType = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                String fileName = playlist.getUri(index);
                audioCacheService.setProgress(fileName, 0);
              }
              needRefresh = true;
            } else if (audioCacheService != null) {
              String fileName = playlist.getUri(index);
              audioCacheService.setProgress(fileName, 0);
              needRefresh = true;
            }
            if (needRefresh) {
              RecyclerView.Adapter adapter = playlistView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;
        case 19: // delete download
          if (playlist == null)
            break;
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteFile(audioItem.uri);
            } else {
              Intent cacheServiceIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheServiceIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
              startService(cacheServiceIntent);
            }
          }
          break;
        // Only stores the item and shows the progress dialog; onPrepareDialog for that dialog
        // starts the actual fetch.
        case 6: // track info
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(index);

            if (selectedItem != null) {
              pendingItem = selectedItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Ids for the showDialog machinery, handled in onCreateDialog and onPrepareDialog.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Request code for the system write-settings screen, kept apart from the permission codes 1–3.
   */
  static final int REQUEST_CODE_USER_CHANGE_SETTINGS = 50;
  /**
   * Remember which sound action and row wait on an asynchronous permission step; -1 means none,
   * and every finished or abandoned flow resets both.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackIndex = -1;

  /**
   * Three outcomes: with storage permission the sound is set at once and the pending state
   * cleared; with a rationale required, a dialog asks before requesting; otherwise the system
   * request is made directly and onRequestPermissionsResult finishes the job.
   */
  private void ensureStoragePermission(final int requestCode, int index) {
    permissionRequestCode = requestCode;
    permissionTrackIndex = index;
    // Check if the app currently has storage permission.
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // No storage permission. Check if a rationale should be shown first.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show the "File Save Request Permission" dialog to the user.
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case Dialog.BUTTON_POSITIVE://Yes button clicked
                    // Uses the stored request code, which equals the requestCode argument unless
                    // another flow has overwritten it in the meantime.
                    ActivityCompat.requestPermissions(Audio533381.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                    break;
                  case Dialog.BUTTON_NEGATIVE://No button clicked
                  default:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
              }
            });
      } else {
        // Storage permission has not been granted yet. Request it directly.
        // The callback method onRequestPermissionsResult gets the result of the request.
        ActivityCompat.requestPermissions(Audio533381.this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Storage permission is already available.
      // The requested action can be performed directly.
      switch (requestCode) {
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm sounds; other codes do
        // nothing but still clear the pending state.
        case 1:
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
    }
  }

  /**
   * Both buttons share one click listener that switches on which button was pressed; dismissing
   * with back or an outside tap reaches the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, confirmListener)
        .setNegativeButton(android.R.string.cancel, confirmListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Maps codes 1–3 to sound types and applies the row remembered in permissionTrackIndex; other
   * codes go to the base activity. The pending state is cleared on every path.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    switch (requestCode) {
      // Received permission result for external storage permission.
      case 1:
        // Check if the only required permission has been granted
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Only the first result is checked because just one permission was requested.
          setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        // Check if the only required permission has been granted
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        // Check if the only required permission has been granted
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  /**
   * Always shows the explanation dialog; confirming opens the system write-settings screen for
   * this package, and onActivityResult resumes the flow with REQUEST_CODE_USER_CHANGE_SETTINGS.
   */
  private void ensureWriteSettings(final int requestCode, int index) {
    permissionRequestCode = requestCode;
    permissionTrackIndex = index;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE://Yes button clicked
                // show the permission settings screen
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI opens the settings page for this app directly rather than a list
                // of all apps.
                intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                Audio533381.this.startActivityForResult(intent, REQUEST_CODE_USER_CHANGE_SETTINGS);
                break;
              case Dialog.BUTTON_NEGATIVE://No button clicked
              default:
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
          }
        });
  }

  /**
   * Before API 23 (M) writing system settings needs no runtime grant, so the method returns true;
   * from M on, Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (Settings.System.canWrite(this)) {
        canWrite = true;
      } else {
        canWrite = false;
      }
    }
    return canWrite;
  }

  /**
   * Clears the pending fetch first, then posts the dialog work to the main-thread handler so it
   * runs on the UI thread whichever thread delivered the result. Without a handler nothing is
   * shown.
   */
  void onTrackInfoLoaded(final AudioItem item, final DownloadResult result) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null)
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // A null or empty result shows only the item title with no stream statistics.
          if (result == null || result == DownloadResult.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line, for example "Station", line
            // break, line break, "Current Song".
            if (result.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSeparator +
                  lineSeparator + result.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // A non-zero status selects the online string; the remaining lines list current and
            // unique listeners, peak, maximum and bitrate, one per line.
            String onlineStatus = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast = onlineStatus + lineSeparator +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                lineSeparator +
                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                lineSeparator +
                getString(R.string.metadata_max_listeners, result.maxListeners) +
                lineSeparator +
                getString(R.string.metadata_bitrate, result.bitrate);
          }
          // Blank artist, album and year make onPrepareDialog hide those sections, so only title,
          // statistics and description appear.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
  }

  /**
   * True only for a non-null address that differs from lastBadHtml; for example, with lastBadHtml
   * null any non-null address gives true, and null gives false.
   */
  private boolean isNewBadHtml(String html) {
    if (html != null) {
      if (!html.equals(lastBadHtml)) {
        return true;
      }
    }
    return false;
  }

  /**
   * showDialog calls this once per id and reuses the dialog afterwards; removeDialog discards it
   * so the next show builds it again.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case DIALOG_TRACK_INFO: {
        // The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(trackInfoView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = builder.create();
      }
      break;
      // Cancelling the progress dialog cancels the running fetch and discards the dialog; with no
      // task running, the cancel only dismisses it.
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog getInfoDialog = new ProgressDialog(this);
        dialog = getInfoDialog;
        getInfoDialog.setMessage(getString(R.string.getting_track_info));
        getInfoDialog.setIndeterminate(true);
        getInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
      }
      break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Runs on every show. For track info, each section (artist, album, year, stream statistics,
   * description) is shown only when its text is non-empty and hidden together with its heading and
   * line otherwise. For the progress dialog it starts the metadata fetch suited to the item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Skipped unless a result has been prepared; trackInfoView must also exist.
        if (!showingTrackInfo)
          break;
        View container = trackInfoView;
        if (container == null)
          break;
        TextView titleText = (TextView)container.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            titleText.setText(trackInfoTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        }
        View artistHeading = container.findViewById(R.id.artist_heading);
        View artistLine = container.findViewById(R.id.artist_line);
        TextView artistText = (TextView)container.findViewById(R.id.artist_text);
        // Heading, divider line and text are toggled together so an empty field leaves no stray
        // label.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = container.findViewById(R.id.album_heading);
        View albumLine = container.findViewById(R.id.album_line);
        TextView albumText = (TextView)container.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = container.findViewById(R.id.year_heading);
        View yearLine = container.findViewById(R.id.year_line);
        TextView yearText = (TextView)container.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = container.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = container.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)container.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = container.findViewById(R.id.description_heading);
        View descriptionLine = container.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)container.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the text is laid out, restoring the offset
            // saved across recreation.
            final ScrollView scrollView = (ScrollView)container.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        break;
      // Live streams either complete at once with an empty result when isNewBadHtml is false, or
      // fetch the stream page with StreamInfoTask. Asset tracks open a file descriptor and use
      // AssetInfoTask; anything else uses HttpMetadataTask. Each task is stored in pendingTask so
      // it can be cancelled.
      case DIALOG_GETTING_TRACK_INFO:
        AudioItem audioItem = this.pendingItem;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            if (!isNewBadHtml(audioItem.uri)) {
              onTrackInfoLoaded(audioItem, DownloadResult.empty());
              break;
            }
            // download the stream's HTML
            pendingItem = audioItem;
            StreamInfoTask.LoadListener callback = new Audio533381StreamLoadListener(this, audioItem);
            StreamInfoTask task = new StreamInfoTask(callback);
            pendingTask = task;
            task.execute(audioItem.uri);
          } else {
            pendingItem = audioItem;
            TrackInfoCallback callback = new Audio533381TrackInfoCallback(this, audioItem);
            // Asset names are relative to the playlist folder when one is set.
            if (audioItem.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              pendingTask = task;
              try {
                String filename = audioItem.uri;
                String folder = playlist.folder;
                // For example folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
                // folder leaves the uri unchanged.
                if (folder != null && !"".equals(folder))
                  filename = folder + "/" + filename;
                AssetFileDescriptor afd = getAssets().openFd(filename);
                task.execute(afd);
              } catch (IOException e) {
                // When the asset cannot be opened, the pending state is cleared and an empty
                // result is posted, so the dialog still closes and shows the title.
                e.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (handler != null)
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      onTrackInfoLoaded(audioItem, DownloadResult.empty());
                    }
                  });
              }
            } else {
              HttpMetadataTask task = new HttpMetadataTask(callback);
              pendingTask = task;
              task.execute(audioItem.uri);
            }
          }
        } else {
          // pending item is missing, so cannot continue
          if (handler != null)
            handler.post(new Runnable() {
              @Override
              public void run() {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed from a posted runnable rather than from inside the prepare callback.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
        }
        break;
    }
  }

  /**
   * Returning from the write-settings screen: if the grant now exists and a request is pending,
   * the flow continues with the storage check; otherwise the pending state is cleared.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_USER_CHANGE_SETTINGS:
        // Both stored values must be set; a flow already cleared by a cancel does not resume.
        if (canWriteSettings()) {
          //permission granted
          if (permissionRequestCode != -1 && permissionTrackIndex != -1)
            ensureStoragePermission(permissionRequestCode, permissionTrackIndex);
        } else {
          permissionRequestCode = -1;
          permissionTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }


  /**
   * Devices reporting PHONE_TYPE_NONE count as non-phones; a missing TelephonyManager is treated
   * as a phone.
   */
  private boolean isSmartphone() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track and,
   * for ringtones, a phone; each failure shows a toast. On success, the item, its folder and the
   * sound type go to SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
   */
  private void setRingtone(int index, int ringtoneType) {
    if (Audio533381.isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            String s = getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
            return;
          }
          // Ringtones need telephony; notification and alarm sounds are allowed on any device.
          if (!isSmartphone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent serviceIntent = new Intent(this, SetRingtoneService.class);
          serviceIntent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", audioItem);
          serviceIntent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          serviceIntent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(serviceIntent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType));
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types have labels; any other value throws
   * IllegalArgumentException, and the callers here pass only those three.
   */
  private String getRingtoneLabel(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: "+ringtoneType);
    }
  }

  /**
   * Only the read-write MEDIA_MOUNTED state counts, so read-only storage is treated as
   * unavailable.
   */
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Maps playback broadcasts onto the controls: state changes toggle play and pause, reset
   * progress and start or stop blinking; position changes move the seek bar; text changes update
   * the title; errors replace the title with the message.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts are ignored unless the service holds this screen's playlist, so playback of
      // another list never drives these controls.
      if (!isCurrentPlaylistPlaying()) {
        return;
      }

      if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {

        // valueOf throws if the state extra is missing (NullPointerException) or not a PlayerState
        // name.
        PlayerState state = PlayerState.valueOf(intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE"));
        intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);

        switch (state) {
          case Paused:
            setPlayPauseVisible(false);
            if (blinkHelper != null) {
              blinkHelper.stop();
            }
            break;

          // Preparing shows the new title, switches to the pause button, starts blinking and
          // zeroes the progress display.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayPauseVisible(true);
            showBlinker();
            if (progressBar != null) {
              progressBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          case Playing:
            updatePlaybackUi();
            setPlayPauseVisible(true);
            showBlinker();
            break;

          // The seek bar is looked up again because onStop drops the cached reference.
          case Stopped:
            if (progressBar == null) {
              progressBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (progressBar != null) {
              progressBar.setProgress(0);
            }
            setCurrentTime("0:00");
            setPlayPauseVisible(false);
            showBlinker();
            // The title is blanked on stop unless it already shows the no-track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;

          default:
            break;
        }

        // Every state change redraws the rows so their play indicators follow the service.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();

      } else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {

        // Positions are applied only while the seek bar is cached; it is set by updatePlaybackUi
        // and dropped in onStop.
        if (progressBar != null) {
          int seekPosition = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
          progressBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }

      } else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

        String nowPlayingText = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no-track string; non-empty text is blanked while the service is
        // stopped and the title shows something other than that string.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == PlayerState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);

      } else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to do
      } else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Ringtone was set successfully.
      } else if ("com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * LOADED and EXPANDED both adopt the manager's playlist, reapply the saved modes, attach it to
   * the service and refresh the list; LOADED also saves it back and refreshes the playback UI,
   * while EXPANDED hides the spinner. NOT_LOADED falls back to expansion, and ERROR hides the
   * spinner only for a failed expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.zenririo.aluthsongslk.Audio533381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // Computed before the playlist is replaced: false with no service or when the service
        // holds a different playlist, true when it holds none or the same one. A null service
        // therefore never reaches the setPlaylist call below.
        boolean playlistWasSaved = true;
        if (audioService == null || (audioService.getPlaylist() != null &&
            !audioService.getPlaylist().isSameAs(playlist)))
          playlistWasSaved = false;

        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist newPlaylist = Audio533381_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {

          playlist = newPlaylist;
          // The saved modes overwrite whatever modes the loaded file carried.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // The field is assigned before this call, so inside attachPlaylistToService the field
          // and the argument are the same object.
          attachPlaylistToService(playlist);

          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Writes the adopted list back through the manager with the reapplied modes.
          savePlaylist();

          // The service receives the same instance again with player type 0.
          if (playlistWasSaved) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
          updatePlaybackUi();

          if (audioService != null) {
            if (isCurrentPlaylistPlaying()) {
              PlayerState state = audioService.getState();
              if (state == PlayerState.Paused) {
                if (blinkHelper != null)
                  blinkHelper.stop();
              }
            }
          }

        }

      } else if ("com.zenririo.aluthsongslk.Audio533381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

        // A missing or expired saved copy triggers a rebuild from the resource arrays.
        expandPlaylist();

      } else if ("com.zenririo.aluthsongslk.Audio533381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        boolean playlistWasSaved = true;
        if (audioService == null || (audioService.getPlaylist() != null &&
            !audioService.getPlaylist().isSameAs(playlist)))
          playlistWasSaved = false;
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio533381_PlaylistManager.getPlaylist();
        if (newPlaylist != null) {

          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          attachPlaylistToService(playlist);

          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());


          if (playlistWasSaved) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }
        // The spinner is hidden even when the manager supplied no playlist.
        hideRefreshAction();

      } else if ("com.zenririo.aluthsongslk.Audio533381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.zenririo.aluthsongslk.Audio533381.PlaylistManager.broadcast.ERROR".equals(action)) {

        // The status names a PlaylistStatus constant; only ERROR_EXPANDING changes the UI.
        String playlistStatusStr = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
        if (playlistStatusStr != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            default:
              break;
          }
        }

      }
    }
  }

  /**
   * Carries the service's position over to a freshly adopted list. If the service holds a playlist
   * that is not isSameAs the new one, the method returns without attaching anything. Otherwise the
   * current index is found, the service's player state is copied, and the new list is handed to
   * the service. With no service playlist at all, the new list is attached without index or state
   * changes.
   */
  private void attachPlaylistToService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        // Playlist.sync() runs before the comparisons that follow.
        Playlist.sync();
        // Index recovery is skipped when the service's list isEqualTo the local one, since nothing
        // needs to be carried over.
        if (!audioServicePlaylist.isEqualTo(playlist)) {
          if (!audioServicePlaylist.isSameAs(newPlaylist))
            return;
          // The service list's current index is kept when its item matches the service's current
          // item; otherwise the item is searched in the new list, first as an item and then by
          // uri, and -1 remains when nothing is found or the service has no current item.
          int index = audioServicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currItem = audioService.getCurrentItem();
            if (currItem != null) {
              index = newPlaylist.indexOf(currItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currItem.uri);
            } else {
              index = -1;
            }
          }
          // An index of -1 or one out of range leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // Copying the state lets rows show play or pause for the current track without waiting for
        // a broadcast.
        newPlaylist.playerState = audioService.getState();
      }

      // Attach the playlist to the audio service.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 0;
    }
  }

  /**
   * Play hands the playlist to the service and starts from the local current index, or 0 with no
   * playlist. Previous and next go through the service when it holds this playlist; otherwise only
   * the local cursor moves and the rows redraw, with no playback.
   */
  @Override
  public void onClick(View view) {
    if (view == null)
      return;

    int id = view.getId();

    Intent i;
    // Play re-attaches the whole playlist every time, so a service playing another list switches
    // to this one.
    if (id == R.id.play) {
      if (audioService != null) {

        // Attach the playlist to the audio service and start playback.
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
        startService(serviceIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {

      if (audioService != null) {
        i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(i);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(i);
      }
    } else if (id == R.id.prev) {
      if (isCurrentPlaylistPlaying()) {
        i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(i);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isCurrentPlaylistPlaying()) {
        i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(i);
      } else if (playlist != null) {
        playlist.next(AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between two modes, each with a confirming toast.
      ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == ShuffleMode.SEQUENTIAL) {
        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
      // mode.
      RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * The refresh menu item while it is in the menu; null before the menu exists or when refresh was
   * removed.
   */
  private MenuItem refreshItem;
  /**
   * A spinner request made before the menu existed; onCreateOptionsMenu replays it and the flag is
   * saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the menu keeps the refresh item; set for expandable lists and saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog has content to show; the dialog's OK button and cancel clear
   * it.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View trackInfoView;
  /**
   * The item whose metadata is being fetched; set before the progress dialog shows and cleared
   * when the fetch ends or is cancelled.
   */
  AudioItem pendingItem;
  /**
   * The running metadata task, kept so cancel paths and onDestroy can stop it.
   */
  MetadataTask pendingTask;
  /**
   * Compared by isNewBadHtml and saved across recreation; volatile makes writes from any thread
   * visible to readers on others.
   */
  volatile String lastBadHtml;
  /**
   * Whether the track list comes through the playlist manager rather than being built directly; it
   * gates load, save and refresh behaviour.
   */
  private boolean playlistExpandable;
  /**
   * Requests playback from index 0 once both playlist and service exist; consumed by
   * onServiceConnected or refreshPlaylistView.
   */
  private boolean playOnLoad;
  private boolean shareItemVisible = true;
  private boolean configRetained;

  /**
   * Expands the refresh item's action view when the item exists; otherwise it records the request
   * so onCreateOptionsMenu can replay it.
   */
  private void showRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the action view if present and always drops any deferred request.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * One Toast is reused, so rapid mode changes replace its text instead of queueing several
   * toasts.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (theToast == null)
        theToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (theToast != null) {
        theToast.setText(message);
        theToast.show();
      }
    }
  }

  private void setTotalTime(String s) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(s);
    }
  }

  private void setCurrentTime(String s) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(s);
    }
  }

  /**
   * statusText mirrors the shown title so it survives recreation and drives the no-track
   * comparisons elsewhere.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Exactly one of the two buttons is visible; pause shows only when playing is passed and the
   * service holds this playlist.
   */
  private void setPlayPauseVisible(boolean playing) {
    boolean visible = playing && isCurrentPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (visible) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (visible) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Sequential mode, like any unlisted mode, shows the shuffle icon in the accent colour; shuffle
   * keeps the current drawable and switches to the primary colour.
   */
  private void updateShuffleIcon(ShuffleMode shuffleMode) {
    ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon == null)
      return;
    switch (shuffleMode) {
      case SEQUENTIAL:
        shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIcon.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        shuffleIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIcon.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  /**
   * OFF shows the plain icon in accent; ONE_TRACK shows the single-repeat icon and ALL_TRACKS the
   * plain icon, both in the primary colour.
   */
  private void updateRepeatIcon(RepeatMode repeatMode) {
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon == null)
      return;
    switch (repeatMode) {
      case OFF:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIcon.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIcon.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  /**
   * Looks up the seek bar on every call and returns when it is missing. Controls are enabled only
   * when the service holds this playlist; otherwise everything resets to zero with the no-track
   * title, a blinking time label and a row redraw.
   */
  private void updatePlaybackUi() {
    progressBar = (SeekBar)findViewById(R.id.seekbar);
    if (progressBar == null) {
      return;
    }

    // audioService and isCurrentPlaylistPlaying together decide enablement; a service playing
    // another list counts as disabled.
    boolean enabled;
    if (audioService != null)
      if (isCurrentPlaylistPlaying())
        enabled = true;
      else
        enabled = false;
    else
      enabled = false;

    if (enabled) {
      progressBar.setEnabled(true);

      // With a track, the seek range becomes the duration in the same units the service reports
      // positions in.
      if (audioService.hasTrack()) {
        progressBar.setMax(audioService.getDuration());

        // The service's title replaces the shown one only when none is shown or it is the no-track
        // text, so error messages shown earlier stay visible.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int progress = audioService.getPosition();
        // -1 from getPosition or getDuration means unknown and is shown as 0:00.
        if (progress != -1) {
          progressBar.setProgress(progress);
          setCurrentTime(TimeFormatter.format(progress));
        } else {
          progressBar.setProgress(0);
          setCurrentTime("0:00");
        }

        int duration = audioService.getDuration();
        if (duration != -1) {
          setTotalTime(TimeFormatter.format(duration));
        } else {
          setTotalTime("0:00");
        }

        // Starts the once-a-second refresh that progressUpdater keeps reposting while playback
        // continues.
        if (audioService.isPlaying()) {
          progressBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        progressBar.setProgress(0);
      }

      // A new listener replaces the old one on each refresh.
      progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // fromUser filters out the updater's own setProgress calls, so position refreshes never
          // cause seeks; seeking happens only for the shared playlist, but the time label follows
          // the drag either way.
          if (fromUser && audioService != null) {
            if (isCurrentPlaylistPlaying())
              audioService.seekTo(progress);
            setCurrentTime(TimeFormatter.format(progress));
          }
        }
      });

      setPlayPauseVisible(audioService.isPlaying());

    } else {
      // The disabled branch also resets the title to no-track, overwriting any earlier status
      // text.
      progressBar.setEnabled(false);
      progressBar.setProgress(0);
      setPlayPauseVisible(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      showBlinker();

      RecyclerView.Adapter adapter = playlistView.getAdapter();
      if (adapter != null) adapter.notifyDataSetChanged();
    }
  }

  /**
   * Asks the manager to read the JSON copy no older than maxAge; it answers with PLAYLIST_LOADED,
   * PLAYLIST_NOT_LOADED or ERROR.
   */
  private void loadPlaylist(long maxAge) {
    Intent loadIntent = new Intent("com.zenririo.aluthsongslk.Audio533381.PlaylistManager.action.LOAD", null, this, Audio533381_PlaylistManager.class);
    loadIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533381_playlist.json");
    loadIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(loadIntent);
  }

  /**
   * The current playlist goes through the manager's static setter and only the filename travels in
   * the intent; completion is broadcast as PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.zenririo.aluthsongslk.Audio533381.PlaylistManager.action.SAVE", null, this, Audio533381_PlaylistManager.class);
    saveIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533381_playlist.json");
    Audio533381_PlaylistManager.setPlaylist(this.playlist);

    startService(saveIntent);
  }

  /**
   * Requires a bound cache service, a non-empty name and an existing file at the cache service's
   * path for that name.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheTask;
  /**
   * Reconciles cache entries with the playlist on a background thread and returns whether anything
   * changed; onPostExecute then redraws the rows. Pinned entries are unpinned when caching is off
   * or their file is gone, and downloaded entries are pinned when the file exists or reset to NONE
   * otherwise. With a service, queued items may auto-download, stale PLAYING or STREAMING marks
   * become STOPPED, and the current track is marked by its live state.
   */
  final class CacheSyncTask extends AsyncTask {

    @Override
    protected Object doInBackground(Object[] params) {
      boolean saveCache = false;
      // Without a playlist or a bound cache service nothing is checked and false is returned.
      if (playlist != null && audioCacheService != null) {

        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        // The loop checks isCancelled on each row because onStop cancels the task; rows already
        // processed keep their changes.
        if (audioService != null) {
          boolean currentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
          AudioItem currentItem;
          if (currentPlaylistPlaying) {
            currentItem = audioService.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }
          int count = playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              // The activity has stopped. Unless anything needs cleanup, this loop can break now.
              break;
            }

            AudioItem item = playlist.getItem(i);
            if (item == null)
              continue;

            String fileName = item.uri;
            boolean isCurrentTrack = item.matches(currentItem);

            boolean itemExists = audioCacheService.hasEntry(fileName);
            if (itemExists) {
              CacheItem cacheItem = audioCacheService.getItem(fileName);
              if (cacheItem.pinned) {
                // Unpinning happens when caching is disabled or the cached file has disappeared.
                if (!cacheEnabled || !isCachedFileAvailable(cacheItem.fileName)) {
                  audioCacheService.setPinned(fileName, false);
                  saveCache = true;
                }
              } else if (cacheItem.state == CacheState.DOWNLOADED) {
                // A downloaded entry whose file exists while caching is on becomes pinned;
                // otherwise it is reset to NONE.
                if (cacheEnabled && isCachedFileAvailable(cacheItem.fileName)) {
                  audioCacheService.setPinned(fileName, true);
                } else {
                  audioCacheService.setStatus(fileName, CacheState.NONE);
                }
                saveCache = true;
              }

              CacheState state = cacheItem.state;
              // Queued remote, non-live items start downloading only when auto-download is
              // enabled.
              if (autoDownload && state == CacheState.QUEUED) {
                if (item.isRemote() && !item.type.isLiveStream()) {
                  audioCacheService.download(item.uri, false);
                }
              } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!currentPlaylistPlaying || !isCurrentTrack)) {
                // A PLAYING or STREAMING mark on any entry other than the service's current track
                // of this playlist is downgraded to STOPPED.
                audioCacheService.setStatus(fileName, CacheState.STOPPED);
                saveCache = true;
              }
            }

            // The current track is marked STREAMING or PLAYING while playing and PAUSED while
            // paused; a stopped service leaves its mark unchanged.
            if (currentPlaylistPlaying && isCurrentTrack) {
              if (audioService.isPlaying()) {
                boolean streaming = audioService.isStreaming();
                if (streaming)
                  audioCacheService.setStatus(fileName, CacheState.STREAMING);
                else
                  audioCacheService.setStatus(fileName, CacheState.PLAYING);
                saveCache = true;
              } else if (audioService.isPaused()) {
                audioCacheService.setStatus(fileName, CacheState.PAUSED);
                saveCache = true;
              }
            }
          }
        } else {
          // Without a service, only the pinning rules are applied; rows without a cache entry are
          // skipped.
          int count = playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              // The activity has stopped. Unless anything needs cleanup, this loop can break now.
              break;
            }

            AudioItem item = playlist.getItem(i);
            if (item == null)
              continue;
            String fileName = item.uri;
            boolean itemExists = audioCacheService.hasEntry(fileName);
            if (!itemExists) {
              continue;
            }
            CacheItem cacheItem = audioCacheService.getItem(fileName);
            if (cacheItem.pinned) {
              if (!cacheEnabled || !isCachedFileAvailable(cacheItem.fileName)) {
                audioCacheService.setPinned(fileName, false);
                saveCache = true;
              }
            } else if (cacheItem.state == CacheState.DOWNLOADED) {
              if (cacheEnabled && isCachedFileAvailable(cacheItem.fileName)) {
                audioCacheService.setPinned(fileName, true);
              } else {
                audioCacheService.setStatus(fileName, CacheState.NONE);
              }
              saveCache = true;
            }
          }
        }
      }
      return saveCache;
    }

    @Override
    protected void onPostExecute(Object obj) {
      // A cancelled task skips the redraw even though it may already have changed entries.
      boolean needSync = (Boolean)obj;
      if (this.isCancelled())
        return;

      if (needSync && playlistView != null) {
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected void onCancelled() {

    }
  }

  /**
   * Builds the share text: the title followed by any artist, album and year in parentheses,
   * comma-separated, then a space and the uri when the item has a shareable URL, all wrapped in
   * the listening_to string. For example title "Song", artist "Band" and album "Live" with no year
   * give "Song (Band, Live)".
   */
  private String buildNowPlayingText(AudioItem item) {
    String title = "";

    if (item != null && item.title != null && item.title.length() > 0) {
      title = item.title;
      String artist = item.artist;
      String album = item.album;
      String year = item.year;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasYear = year != null && year.length() > 0;
      // The parentheses appear only when at least one of artist, album or year is non-empty.
      if (hasArtist || hasAlbum || hasYear) {
        StringBuilder sb = new StringBuilder(title);
        sb.append(" (");
        if (hasArtist) {
          sb.append(artist);
          if (hasAlbum) {
            sb.append(", ");
            sb.append(album);
          }
          if (hasYear) {
            sb.append(", ");
            sb.append(year);
          }
        } else if (hasAlbum) {
          sb.append(album);
          if (hasYear) {
            sb.append(", ");
            sb.append(year);
          }
        } else if (hasYear) {
          sb.append(year);
        }
        sb.append(")");
        title = sb.toString();
      }
      if (item.hasShareableUrl()) {
        if (title.length() > 0)
          title += " ";
        title += item.uri;
      }
    } else if (item != null && item.uri != null && item.uri.length() > 0) {
      // An item without a title falls back to its uri; a null item or one with neither field
      // passes an empty string to the format.
      title = item.uri;
    }
    return getString(R.string.listening_to, title);
  }

  /**
   * Prefers the service's now-playing text and the current item's shareable URL; with no service
   * track it uses the local current item; an empty result falls back to a message built from the
   * app name.
   */
  private void shareListening() {
    String message = "";
    String title;
    // The no-track placeholder is not shared as a title.
    if (audioService != null && audioService.hasTrack()) {
      title = audioService.getNowPlayingText();
      if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
        message = getString(R.string.listening_to, title);
      }
      AudioItem item = audioService.getCurrentItem();
      if (item != null && item.hasShareableUrl()) {
        if (message.length() > 0)
          message += " ";
        message += item.uri;
      }
    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
      // Only reached when the local playlist has a current index.
      AudioItem item = playlist.getCurrentItem();
      message = buildNowPlayingText(item);
    }
    // The app-name fallback guarantees the shared text is never empty.
    if (message.length() == 0) {
      String label = AppUtils.getAppName(this, toolbarTheme);
      message = getString(R.string.listening_to, label);
    }
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
    startActivity(shareIntent);
  }

  /**
   * -1 until onCreate resolves the theme.
   */
  int toolbarTheme = -1;
  private String statusText;
  private Toast theToast = null;
  /**
   * Defaults used until applyThemeColors runs in onCreate.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int accentColor = 0xDFFFFFFF;
  private int swatchColor;
  /**
   * serviceBound reflects a completed connection; bindPending covers the gap between bindService
   * and onServiceConnected.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;

  /**
   * Needs the current-time view to be cached already; it forces the label visible before the blink
   * timer toggles it.
   */
  private void showBlinker() {
    if (blinkHelper != null && currentTimeView != null) {
      blinkHelper.start();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Fixed flags gating the context-menu sound and share actions; onContextItemSelected checks them
   * again.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;

  private SeekBar progressBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;

  /**
   * Set from preferences in onStart; the service intents in this file pass the literal player type
   * 0.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private static boolean sDefaultEnabled = true;
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  private Playlist playlist;
  private AudioCacheListener cacheListener;

  private boolean blinkOn = false;
  /**
   * Each tick flips the current-time label between visible and invisible; blinkOn tracks the
   * phase.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          // Invisible keeps the label's space in the layout so neighbouring views do not shift
          // while it blinks.
          currentTimeView.setVisibility(View.INVISIBLE); // make it invisible not gone
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Row index requested by the launch intent's "AutoPlayTrack" extra; -1 means none and is reset
   * after use.
   */
  private int autoPlayTrack = -1;
  private static final String
      EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

  private AudioService audioService;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;

  /**
   * Created on the thread that builds the activity, the main thread, so posted metadata results
   * run on the UI thread.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Refreshes the seek bar and time label from the service and reposts itself every 1000 ms while
   * the service is playing; the chain stops once playback stops or the seek bar reference is
   * dropped in onStop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (progressBar != null) {
          int progress = audioService.getPosition();
          if (progress != -1) {
            progressBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          } else {
            progressBar.setProgress(progress);
            setCurrentTime("0:00");
          }
          // Rescheduling only while playing keeps the loop from running during pause or stop;
          // updatePlaybackUi restarts it when playback resumes.
          if (audioService.isPlaying()) {
            progressBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };
}
