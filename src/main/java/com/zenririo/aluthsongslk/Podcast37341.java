/*
 * Activity that shows a podcast playlist in a RecyclerView and drives playback and downloads
 * through two bound services: AudioService plays tracks, and AudioCacheService keeps download
 * states and saved playback positions. The playlist is built directly from four string-array
 * resources, or, when those resources need expanding, it comes from Podcast37341_PlaylistManager,
 * which loads, expands and saves a JSON file and answers by local broadcast. onStart binds the
 * services and registers four local receivers; onStop saves the playlist, unbinds and unregisters,
 * so starts and stops must stay paired. Context and option menus map to play, pause, stop, rewind,
 * download, delete, share and ringtone actions. A CacheStatusTask reconciles cache entries with
 * the playlist and player in the background, and a track-info dialog fetches metadata
 * asynchronously and keeps its text in fields that survive recreation.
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
 * Implements the adapter's click, context-menu and ad callbacks itself, which is why
 * setupRecyclerAdapter can pass this activity three times as the adapter's listeners.
 */
public class Podcast37341 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {
   /**
    * Static, so shared by every instance of this activity; onCreateContextMenu adds the download
    * entries (groups 11 and 12) only while it is true.
    */
   private static boolean downloadEnabled = true;
   /**
    * Shared by all instances; isParentReachable asks it whether the parent activity keyed
    * "material" can be reached.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   /**
    * Last text written to the track title view by setTrackTitle; saved and restored under
    * "StatusText" so an error message shown there survives recreation.
    */
   private String statusText;
   /**
    * Taken from the binder in audioConnection; null until the first connection and cleared again
    * in onDestroy, so callers check it before use.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Set once onServiceConnected runs for the cache service; onStop clears it together with
    * audioCacheRequested.
    */
   private boolean audioCacheBound;
   /**
    * Set as soon as the cache bind is issued, so a second onStart before the connection arrives
    * does not bind again.
    */
   private boolean audioCacheRequested;
   private AudioCacheService audioCacheService;
   private AudioCacheServiceReceiver cacheReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Latest CacheStatusTask started by refreshCacheStatus; onStop cancels it so it stops touching
    * the playlist after the activity stops.
    */
   private CacheStatusTask refreshTask;
   /**
    * Inflated by onCreateDialog for dialog 2 and read again by onPrepareDialog and
    * onSaveInstanceState to fill fields and capture the scroll offset.
    */
   private View trackInfoView;
   /**
    * Vertical scroll offset of the track-info dialog; saved when the dialog is up, restored in
    * onCreate, and reset to 0 when fresh info arrives.
    */
   int trackInfoScrollY;
   /**
    * This and the next four strings are the text sections of the track-info dialog; setTrackInfo
    * fills them and onSaveInstanceState persists them.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   /**
    * Item whose metadata is being fetched while progress dialog 3 is up; a non-null value in saved
    * state makes onCreate treat track info as being restored.
    */
   AudioItem pendingTrackItem;
   /**
    * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can cancel
    * it.
    */
   MetadataTask trackInfoTask;

   // Track whether the last track info request was for a known-problematic page that
   // won't return anything useful and usually returns bad HTML
   volatile String lastBadHtml;

   /**
    * True when the resource arrays describe tracks that Podcast37341_PlaylistManager must expand;
    * then the playlist arrives by broadcast instead of being built in onCreate, and onStop and
    * onRestart save and reload it.
    */
   private boolean playlistExpandable;
   /**
    * When set, track 0 is played once both the playlist and the service are available;
    * setupRecyclerAdapter and the service connection clear it after playing.
    */
   private boolean pendingAutoStart;
   /**
    * Set when the activity is handing over a non-configuration instance and cleared again in
    * onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Records that the refresh spinner was asked for before the refresh menu item existed;
    * onCreateOptionsMenu starts the spinner once the item is found.
    */
   private boolean progressPending;
   /**
    * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists
    * and it is saved as "NeedRefreshAction".
    */
   private boolean refreshNeeded;
   /**
    * True while the track-info dialog is meant to be visible; saved so the dialog state survives
    * rotation, and cleared by the dialog's OK and cancel handlers.
    */
   boolean showingTrackInfo;
   /**
    * Playlist shown in the list; replaced by the service's copy or the playlist manager's result,
    * after which the adapter is given the new instance.
    */
   private Playlist playlist;
   private AudioCacheListener cacheStatusSource;
   /**
    * The seek bar, title and current-time views are looked up lazily; onStop clears the seek bar
    * and title so they are looked up again after restart.
    */
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private int toolbarSwatch;
   /**
    * Passed to AppUtils.getAppName for the fallback share text; starts at -1.
    */
   int activeResourceId = -1;
   /**
    * Ringtone action waiting for a permission (1 ringtone, 2 notification, 3 alarm) and the track
    * it is for; -1 means nothing is waiting, and both are reset to -1 once a permission flow ends.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Refreshed from PodcastPreferences in onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One toast reused by setRepeatMode, so quick repeat-mode changes replace the message instead
    * of queueing new toasts.
    */
   private Toast toast = null;
   private int savedWindowFlags = -536870913;
   private int defaultWindowFlags = -536870913;
   /**
    * audioBinding is set when bindService is issued and audioBound when the connection arrives;
    * onStart binds only when both are false, and onStop clears both.
    */
   private boolean audioBound = false;
   private boolean audioBinding = false;
   /**
    * Ringtone, notification and alarm actions start disabled, so context groups 1 to 3 fall
    * through to a plain break; sharing is enabled.
    */
   private boolean ringtoneMenuEnabled = false;
   private boolean notificationMenuEnabled = false;
   private boolean alarmMenuEnabled = false;
   private boolean shareMenuEnabled = true;
   /**
    * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
    */
   private boolean shareVisible = true;
   /**
    * Flipped on each blink tick so the current-time view alternates between visible and invisible.
    */
   private boolean blinkVisible = false;
   /**
    * Created on the thread that constructs the activity; task callbacks post through it so dialogs
    * are changed on the main thread.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation read in onCreate; stays -1 when no default display is returned.
    */
   private int displayRotation = -1;

   // Track to auto-play once the service is connected
   private int autoPlayTrack = -1;

   // Connect to AudioService
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // The binder carries a reference to the service in serviceRef, so the cast requires the
         // binder to be the in-process ServiceBinder the service returns.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         audioBound = true;
         hasPlayerControls();

         // Did the service start up with some different tracks?
         // If so, update our playlist to match the running service instance...
         if (playlist != null && audioService != null) {
            // A service that already holds a non-empty playlist with the same identity (isSameAs)
            // wins, so its current index and state are adopted; a null or empty service playlist
            // is replaced by ours instead.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.isSameAs(servicePlaylist)) {
                  // Service has same playlist type, so pick up whatever changes it has made...
                  playlist = servicePlaylist;
                  audioService.playerType = 2;
                  audioService.setAutoPlay(isCacheEnabled());
                  isCacheEnabled();
                  PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               // Service has no playlist, is just starting, so send it ours...
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               audioService.setAutoPlay(isCacheEnabled());
            }
            isCacheEnabled();
            // Run after the playlist is settled so the background pass sees the service's current
            // track when it marks playing, streaming or paused states.
            refreshCacheStatus();

            // Autostart?
            if (autoPlayTrack >= 0) {
               // An explicit track from the intent takes precedence over pendingAutoStart; both
               // are cleared so a later reconnect does not restart playback.
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               pendingAutoStart = false;
            } else if (pendingAutoStart) {
               playTrack(0);
               pendingAutoStart = false;
            }
         }

         // Rebuilds the menu so onPrepareOptionsMenu can show goto_current_track now that the
         // service's playlist is known.
         supportInvalidateOptionsMenu();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         audioBound = false;
      }
   };

   // Connect to AudioCacheService
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // Same in-process cast as the audio connection; the bound flag lets onStart skip
         // rebinding.
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         audioCacheBound = true;

         // Points the service at the shared cache file and then merges this activity's own cache
         // file into it; a LOADED broadcast naming either file makes AudioCacheServiceReceiver
         // refresh the rows.
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.loadAndMerge("Podcast37341_cache.dat");
         isCacheEnabled();

         // See if cache has updated any last-playlist-track info
         if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            audioService.setAutoPlay(true);
         }

         // A null adapter means the playlist has not been built yet; setupRecyclerAdapter attaches
         // the cache service when it creates or updates the adapter.
         PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setCacheListener(audioCacheService);
         }

         refreshCacheStatus();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         audioCacheBound = false;
         // The listener is detached from the adapter so rows stop asking a disconnected service
         // for their download state.
         cacheStatusSource = null;
         isCacheEnabled();
         PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setCacheListener((AudioCacheListener) null);
         }
      }
   };

   // The timer for blinking the current time indicator
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (timeCurrentView != null) {
            if (blinkVisible) {
               timeCurrentView.setVisibility(View.VISIBLE);
            } else {
               timeCurrentView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   // The animation runnable used to update UI with UI state in Service
   private Runnable progressRunnable = new Runnable() {

      @Override
      public final void run() {
         if (audioService != null) {
            // Animate progress
            if (seekBar != null) {
               int position = audioService.getPosition();
               // -1 means the service has no position; the bar is still set to -1 and the label
               // shows "0:00" instead of formatting a negative time.
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(formatTime(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(Podcast37341.this.progressRunnable, 1000L);
               }
               // Returning here means hasPlayerControls is reached only when no seek bar has been
               // found.
               return;
            }
            hasPlayerControls();
         }
      }
   };

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      // Names of the activities that may act as this one's parent, read from the
      // activity_000_classes array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast37341_activity_title);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Created before anything else because onStart registers all four receivers through this
      // manager.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Podcast37341_activity_title);
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Fixed size lets the RecyclerView skip re-measuring itself when rows change, since the
      // list's own size does not depend on its contents.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean restoringTrackInfo;
      if (savedInstanceState != null) {
         // restoringTrackInfo starts from the saved dialog flag and is also forced true by a
         // pending fetch item, which makes the load below request a zero age instead of 24 hours.
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null) {
            restoringTrackInfo = true;
         }
         trackTitle = savedInstanceState.getString("TrackInfoTitle");
         trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackArtist = savedInstanceState.getString("TrackInfoArtist");
         trackYear = savedInstanceState.getString("TrackInfoYear");
         trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Puts a restored status or error message back into the title view straight away.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = getIntent();
      if (intent != null) {
         // Track to start once the service connects; -1 when the intent has no such extra.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      pendingAutoStart = false;

      // When the manager is not already loading or expanding, the playlist source is decided now;
      // otherwise its pending broadcast will deliver the playlist and only the flags and the
      // spinner are set here.
      if (!Podcast37341_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37341_track_types,
                                                    R.array.Podcast37341_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;
            // Max age 86400000 ms is 24 hours, so a cached JSON playlist younger than a day is
            // accepted; with the track-info dialog showing or being restored the age passed is 0
            // instead. Example: fresh launch gives 86400000, rotation with the info dialog open
            // gives 0.
            loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         } else {
            // Non-expandable playlists are built synchronously from the files, titles,
            // descriptions and types arrays with a fixed id, repeat off and the shuffle mode from
            // getShuffleMode, then shown at once.
            Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
            pe.id = "Podcast37341/podcast_playlist_4";
            Playlist.PlaylistExpander loaded = pe.addTracks(this, R.array.Podcast37341_track_files,
                                                                R.array.Podcast37341_track_titles,
                                                                R.array.Podcast37341_track_descriptions,
                                                                R.array.Podcast37341_track_types);
            loaded.origin = Playlist.PlaylistOrigin.MANUAL;
            loaded.shuffleMode = getShuffleMode();
            loaded.repeatMode = Playlist.RepeatMode.OFF;
            loaded.episodeClassName = "com.zenririo.aluthsongslk.Podcast37341_Episode";
            playlist = loaded.build();
            setupRecyclerAdapter();
         }
      } else {
         // With no saved state the expansion flags are recomputed; after recreation the restored
         // values are kept.
         if (savedInstanceState == null) {
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37341_track_types,
                                                                       R.array.Podcast37341_track_files);
         }
         // The spinner is requested here, and progressPending holds the request until the refresh
         // menu item exists.
         if (Podcast37341_PlaylistManager.isExpanding(this)) {
            startRefreshIndicator();
         }
      }

      // Hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null) {
         displayRotation = defaultDisplay.getRotation();
      }
   }

   /**
    * Lowercases "Podcast" and appends a suffix, giving "podcast_event".
    */
   private static String analyticsEventName() {
      return "Podcast".toLowerCase() + "_event";
   }

   @Override
   public void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getDefaultPlayMode(this);

      // Binds with the START action and a player-type extra; BIND_AUTO_CREATE creates the service
      // if needed, and audioBinding stops a second bind before onServiceConnected arrives.
      if (!audioBound && !audioBinding) {
         audioBinding = true;
         Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this,
                                    AudioService.class);
         intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache service is both started and bound, so it keeps running after onStop unbinds
      // until it is stopped; when already bound, the cache files are just reloaded and merged.
      if (!audioCacheBound && !audioCacheRequested) {
         audioCacheRequested = true;
         Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.START", null,
                                    getApplicationContext(), AudioCacheService.class);
         startService(intent);
         bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
      } else if (audioCacheBound && audioCacheService != null) {
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.loadAndMerge("Podcast37341_cache.dat");
      }

      // Each receiver is created and registered only while its field is null; onStop unregisters
      // and nulls them, so every start registers each receiver once.
      if (cacheReceiver == null) {
         IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED");
         filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED");
         filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR");
         // Local broadcasts only reach receivers in this process; the filters list every action
         // the receivers below compare against.
         filter.addCategory("android.intent.category.DEFAULT");
         cacheReceiver = new AudioCacheServiceReceiver();
         if (cacheReceiver != null) {
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
         }
      }

      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
         filter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
         filter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
         filter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.Podcast37341.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.zenririo.aluthsongslk.Podcast37341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.zenririo.aluthsongslk.Podcast37341.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.zenririo.aluthsongslk.Podcast37341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.zenririo.aluthsongslk.Podcast37341.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // For expandable playlists the manager's stored status decides what happens on restart:
      // EXPANDED expands again, SAVED reloads the JSON if younger than 24 hours, and other
      // statuses leave the playlist as is.
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Podcast37341_PlaylistManager.readStatus(this);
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

   @Override
   public void onPause() {
      super.onPause();
      // Saves the scroll position and current track on every pause, so they are kept even if the
      // process is later killed without onStop.
      savePlayerState();
      retainingInstance = false;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onStop() {
      super.onStop();
      // Skips saving while the manager is already saving or expanding, so two writes of the JSON
      // file do not overlap.
      if (playlistExpandable && !Podcast37341_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      if (refreshTask != null) {
         refreshTask.cancel(true);
         refreshTask = null;
      }
      // Unbinding and clearing both flags lets the next onStart bind again; the audioService
      // reference itself is kept until onDestroy.
      if (audioBound) {
         unbindService(audioConnection);
         audioBound = false;
         audioBinding = false;
      }
      // The cache listener is removed from the adapter before the cache service is unbound, so
      // rows stop querying it.
      PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
      if (adapter != null) {
         adapter.setCacheListener((AudioCacheListener) null);
      }
      // Asks for the cache to be saved before unbinding, while the service reference is still
      // held; the reference may already be null here.
      AudioCacheService.requestSave(this, audioCacheService);
      if (audioCacheBound) {
         unbindService(cacheConnection);
         audioCacheBound = false;
         audioCacheRequested = false;
         audioCacheService = null;
      }
      if (cacheReceiver != null) {
         localBroadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }
      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // View references are dropped so setTrackTitle and the progress runnable look them up again
      // after restart.
      trackTitleView = null;
      seekBar = null;
      stopRefreshIndicator();
   }

   @Override
   public void onDestroy() {
      // A metadata task still running is cancelled so its result is not delivered to a destroyed
      // activity.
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
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // The pending item is saved only while a fetch is under way; its presence tells onCreate to
      // treat track info as being restored.
      if (pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is captured from the live dialog view, so it is only stored while the
      // dialog is showing.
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
      outState.putBoolean("StartProgressWhenActionReady", progressPending);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   private void expandPlaylist() {
      // Builds an empty playlist shell with this playlist's id and modes, passes it to the manager
      // through its static holder, and asks the manager to expand the resource arrays and save the
      // result to the JSON file; the answer arrives as PLAYLIST_EXPANDED or ERROR.
      Intent expand = new Intent("com.zenririo.aluthsongslk.Podcast37341.PlaylistManager.action.EXPAND", null,
                                 getApplicationContext(), Podcast37341_PlaylistManager.class);

      Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
      pe.id = "Podcast37341/podcast_playlist_4";
      pe.origin = Playlist.PlaylistOrigin.MANUAL;
      pe.shuffleMode = getShuffleMode();
      pe.repeatMode = Playlist.RepeatMode.OFF;
      pe.episodeClassName = "com.zenririo.aluthsongslk.Podcast37341_Episode";
      // Stored before startService so the manager finds the shell when it handles the EXPAND
      // action.
      Podcast37341_PlaylistManager.setCurrentPlaylist(pe.build());

      expand.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37341_track_files);
      expand.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37341_track_titles);
      expand.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37341_track_descriptions);
      expand.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37341_track_types);
      expand.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37341_playlist.json");
      expand.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expand);
      startRefreshIndicator();
   }

   /**
    * First call creates the adapter with the playlist, cache service and row layout; later calls
    * only swap in the current playlist and re-attach the cache service, then the saved scroll
    * position is restored and any pending auto-play is started.
    */
   private void setupRecyclerAdapter() {
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter2(this,
                                                      this, this,
                                                      playlist, audioCacheService, R.layout.podcast_list_row_podcast37341));
      } else {
         PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
            if (audioCacheService != null) {
               adapter.setCacheListener(audioCacheService);
            }
         }
      }
      restoreScrollPosition();

      if (playlist != null && audioService != null) {
         // A requested track is played only if the service is stopped, or paused on a different
         // playlist. Example: the service is paused on this same playlist, so nothing restarts and
         // autoPlayTrack is still cleared.
         if (autoPlayTrack >= 0) {
            // Never restart a track that's already in progress
            boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
               playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
         } else if (pendingAutoStart) {
            // Never restart a track that's already in progress
            boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
               playTrack(0);
            }
         } else {
            // With neither auto-play request set, the method ends here and pendingAutoStart stays
            // as it was.
            return;
         }

         pendingAutoStart = false;
      }
   }

   // When the user taps a track item, show its episode details

   @Override
   public final void onItemClick(int position) {
      // A negative position from the adapter means the tap did not map to a track.
      if (position < 0) {
         return;
      }

      Intent episodeDetails = new Intent(this, Podcast37341_Episode.class);
      // CLEAR_TOP brings back an existing episode activity from the back stack instead of stacking
      // another copy.
      episodeDetails.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      episodeDetails.putExtra("TRACK_INDEX", position);

      // Share the playlist with the detail activity
      Podcast37341_PlaylistManager.setCurrentPlaylist(playlist);

      // The interstitial is shown first and ActivityLauncher starts the episode activity
      // afterwards.
      AdManager.showInterstitial(this, new ActivityLauncher(this, episodeDetails));
   }

   /**
    * Marks the track current in our playlist, hands the playlist to the service and starts the
    * service's play action with the track index and, when one is stored, the saved position; binds
    * if not bound yet so the UI gets updates.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      AudioItem track = null;
      // The track is taken from the adapter, so nothing plays until setupRecyclerAdapter has
      // created one.
      PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
      if (adapter != null) {
         track = (AudioItem) adapter.getItem(index);
      }

      if (track != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setAutoPlay(true);
         Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         startIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
         if (audioCacheService != null) {
            // A stored position of 0 or more is passed as SEEK_TO so playback resumes there; a
            // negative value is treated as no saved position.
            int savedPosition = audioCacheService.getProgress(track.uri);
            if (savedPosition >= 0) {
               startIntent.putExtra("com.zenririo.aluthsongslk.extra.SEEK_TO", savedPosition);
            }
         }
         startService(startIntent);

         // Dropped so the next setTrackTitle looks the view up again.
         trackTitleView = null;

         // Bind to the service so we can update the UI
         if (!audioBound) {
            audioBinding = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }

   /**
    * Applies a repeat mode to both the service and our playlist, stores its enum name under
    * "REPEAT_MODE" so it persists across restarts, and shows the message in the shared toast when
    * it is non-empty.
    */
   private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(newMode);
      }
      if (playlist != null) {
         playlist.repeatMode = newMode;
      }

      // Save repeat state so it can persist across app restarts
      SharedPreferences prefs = getSharedPreferences("com.zenririo.aluthsongslk.SoundBoardActivity", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            // Stored as the enum name, such as "ALL_TRACKS", and written synchronously with
            // commit.
            editor.putString("REPEAT_MODE", newMode.name());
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

   /**
    * Supplies the shuffle mode given to playlists this activity builds or receives; the local
    * starts as SEQUENTIAL and that is what is returned.
    */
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

   private void restoreScrollPosition() {
      int firstVisibleItem = 0;

      // Reads the "listIndex" written by savePlayerState, defaulting to 0, and scrolls the list so
      // that row is shown.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         firstVisibleItem = prefs.getInt("listIndex", 0);
         if (layoutManager != null)  {
            layoutManager.scrollToPosition(firstVisibleItem);
         }
      }
   }

   private void savePlayerState() {
      if (layoutManager != null) {
         // Get the first fully visible index, so we store a fully visible item even
         // when it comes time to reload the list.
         int firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (firstCompletelyVisiblePosition == RecyclerView.NO_POSITION) {
            firstCompletelyVisiblePosition = 0;
         }

         // Save the player prefs
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstCompletelyVisiblePosition);
               if (playlist != null) {
                  // Player state is saved by enum name and the current index as-is, which can be
                  // -1 when no track is current.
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
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
      // The share item is pinned to the toolbar with its icon; with sharing hidden it is removed
      // from the menu.
      if (shareVisible) {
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
      // The refresh item is kept only for expandable playlists and remembered so the spinner can
      // expand or collapse its action view; a spinner requested before the menu existed is started
      // now.
      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressPending) {
            startRefreshIndicator();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menuInflater, menu, true);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // The item is visible only when the service is playing this same playlist and a current
      // track is set.
      MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
      if (gotoItem != null) {
         if (playlist != null && audioService != null) {
            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            int currentTrack = playlist.getCurrentIndex();
            gotoItem.setVisible(isCurrentPlaylist && currentTrack != -1);
         } else {
            gotoItem.setVisible(false);
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
               boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
               int currentTrack = playlist.getCurrentIndex();
               // Opens the episode screen for the current track, sharing the playlist through the
               // manager's static holder; otherwise a no_current_track toast is shown.
               if (isCurrentPlaylist && currentTrack != -1) {
                  Intent episodeDetails = new Intent(this, Podcast37341_Episode.class);
                  episodeDetails.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  episodeDetails.putExtra("TRACK_INDEX", currentTrack);
                  Podcast37341_PlaylistManager.setCurrentPlaylist(playlist);
                  startActivity(episodeDetails);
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
         case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;
            break;
         case R.id.refresh:
            // Saves the scroll position before the playlist is replaced by the expansion result.
            savePlayerState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         // The three repeat items set a mode without a toast and are reported handled only when a
         // playlist exists.
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         // Share text prefers the service's now-playing text followed by the current item's uri,
         // then the playlist's current item through buildShareText, and falls back to listening_to
         // with the app name. Example: now playing "Song A" with uri "u" gives listening_to("Song
         // A") + " u".
         case R.id.share: {
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
               String nowPlaying = audioService.getNowPlayingText();
               // The no_track placeholder is not shared as a title.
               if (nowPlaying != null && nowPlaying.length() > 0
                   && !nowPlaying.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, nowPlaying);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null) {
                  if (text.length() > 0) {
                     text = text + " ";
                  }
                  text = text + currentItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               text = buildShareText(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0
                               ? getString(R.string.listening_to, AppUtils.getAppName(this, activeResourceId)) : text;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
         }
         // Both shuffle items report false, so they fall through to the superclass.
         case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
            break;
         }
         case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
            break;
         }
         case R.id.stop:
            if (audioService != null) {
               // Sends the service's stop action as a service intent rather than calling the
               // service directly.
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
         default:
            handled = false;
            break;
      }
      // A handled item stops the superclass from being asked.
      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * True only when the service exists and holds a playlist with the same identity as ours.
    */
   private boolean isPlayingCurrentPlaylist() {
      return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
   }

// Context menu

   @Override
   public final void onCreateContextMenu(
           ContextMenu menu, int position) {

      // Builds a per-track menu in which the group id names the action and the item id carries the
      // track position, which onContextItemSelected reads back; group 6 opens the track-info
      // dialog.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem audioItem = playlist.getItem(position);
         if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (audioCacheService != null) {
            boolean isCurrentTrack = true;
            // Remote tracks that are neither assets nor cached get download, cancel, stream and
            // transport entries; local, asset or cached tracks get play, pause, stop, rewind and
            // delete entries.
            if (audioItem != null && audioItem.isRemote() && !audioItem.isAsset()
                && !audioCacheService.isCached(audioItem.uri)) {
               // Download?
               if (downloadEnabled) {
                  String uri = audioItem.uri;
                  CacheItem.CacheState state;
                  boolean canDownload;
                  // Download is offered unless the track is queued, downloading, already
                  // downloaded or playing.
                  if (audioCacheService != null && (state = audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
                      && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
                      && state != CacheItem.CacheState.PLAYING) {
                     canDownload = true;
                  } else {
                     canDownload = false;
                  }
                  if (canDownload) {
                     // Play, if not already streaming
                     if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                        menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                     }

                     // Download without playing
                     menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                  }
               }

               // Cancel download?
               String uri = audioItem.uri;
               if (audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING) {
                  menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
               }

               // Stream?
               String streamUri = audioItem.uri;
               CacheItem.CacheState streamState;
               boolean canStream;
               // Streaming is offered unless the track is already streaming, downloading,
               // downloaded or playing.
               if (audioCacheService != null && (streamState = audioCacheService.getStatus(streamUri)) != CacheItem.CacheState.STREAMING
                   && streamState != CacheItem.CacheState.DOWNLOADING && streamState != CacheItem.CacheState.DOWNLOADED
                   && streamState != CacheItem.CacheState.PLAYING) {
                  canStream = true;
               } else {
                  canStream = false;
               }
               if (canStream) {
                  menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
               }

               // Is the current track paused or playing?
               if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                  isCurrentTrack = false;
               }
               // In this branch pause and stop follow the service's live state.
               if (isCurrentTrack && audioService.isPlaying()) {
                  menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
               }
               if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                  menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                  if (audioService != null && audioService.getPosition() > 0) {
                     menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                  }
               } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                  menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
               }
            } else {
               // Is the current track paused or playing?
               if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                  isCurrentTrack = false;
               }

               // Start?
               AudioService.PlayerState playerState = playlist.playerState;
               // Play is offered unless this track is current and playing.
               if (!isCurrentTrack || playerState != AudioService.PlayerState.Playing) {
                  menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
               }

               if (isCurrentTrack) {
                  // Pause?
                  if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
                     menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                  }
                  // Stop?
                  if (playerState != AudioService.PlayerState.Stopped) {
                     menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                  }
                  // Restart?
                  if (audioService != null && audioService.getPosition() > 0) {
                     menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                  }
               } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                  // Restart?
                  menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
               }

               // Currently downloaded, so add option to delete.
               if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
                  menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
               }
            }
         }

         if (shareMenuEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the track position set in onCreateContextMenu, and -1 falls through to the
      // superclass.
      int position = item.getItemId();

      if (position != -1) {
         int groupId = item.getGroupId();
         // Every group except 6 is an action on the track; group 6 at the end shows the track-info
         // dialog.
         if (groupId != 6) {
            AudioItem audioItem;
            Intent intent = null;
            boolean consumed = false;
            switch (groupId) {
               case 1:
                  // Set track as ringtone
                  if (ringtoneMenuEnabled) {
                     // Write-settings access is needed first; with it the storage permission is
                     // checked next, without it the write-settings flow starts and resumes in
                     // onActivityResult.
                     if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                        break;
                     }
                     requestWriteSettingsPermission(1, position);
                  }
                  break;

               case 2:
                  // Set track as notification sound
                  if (notificationMenuEnabled) {
                     if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                        break;
                     }
                     requestWriteSettingsPermission(2, position);
                  }
                  break;

               case 3:
                  // Set track as alarm sound
                  if (alarmMenuEnabled) {
                     if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                        break;
                     }
                     requestWriteSettingsPermission(3, position);
                  }
                  break;

               case 4:
                  // Share via intent
                  if (shareMenuEnabled) {
                     if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                           String shareText = buildShareText(audioItem);
                           if (shareText.length() == 0) {
                              shareText = getString(R.string.listening_to, AppUtils.getAppName(this, activeResourceId));
                           }
                           intent = new Intent(Intent.ACTION_SEND);
                           intent.setType("text/plain");
                           intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

               case 11:
                  // Download, then auto-play
                  if (playlist != null) {
                     audioItem = playlist.getItem(position);
                     if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // The request code comes from RequestCodes.next(); Android treats
                        // PendingIntents with the same code and equal intent as one, so distinct
                        // codes keep different tracks' play actions apart.
                        int requestCode = RequestCodes.next();

                        // Set up the action we want to perform after the download succeeds.
                        PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if (autoPlayIntent != null) {
                           // A bound cache service is called directly; otherwise a DOWNLOAD intent
                           // with the uri, auto-play flag and pending intent starts it.
                           if (audioCacheService != null) {
                              audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                           } else {
                              intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                              intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                              intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                              intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", autoPlayIntent);
                              startService(intent);
                           }
                           analyticsEventName();
                           getActivityTitleForAnalytics();
                        } else {
                           Toast.makeText(this,
                                          R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                     }
                  }
                  break;

               case 12:
                  // Download without autoplay
                  if (playlist != null) {
                     audioItem = playlist.getItem(position);
                     if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Plain download, through the bound service or a DOWNLOAD intent with
                        // auto-play false.
                        if (audioCacheService != null) {
                           audioCacheService.download(audioItem.uri, false);
                        } else {
                           intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                           startService(intent);
                        }
                     }
                  }
                  break;

               case 13:
                  // Cancel download
                  if (playlist != null && audioCacheService != null) {
                     audioItem = playlist.getItem(position);
                     if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                     }
                  }
                  break;

               case 14:
                  // Stream
                  playTrack(position);
                  analyticsEventName();
                  getActivityTitleForAnalytics();
                  break;

               case 15:
                  // Play
                  playTrack(position);
                  analyticsEventName();
                  getActivityTitleForAnalytics();
                  break;

               case 16:
                  // Pause
                  if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                     audioService.playerType = 2;
                     audioService.setAutoPlay(true);
                     startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                  }
                  break;

               case 17:
                  // Stop
                  if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                     audioService.playerType = 2;
                     audioService.setAutoPlay(true);
                     startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                  }
                  break;

               case 18:
                  // "Rewind", but really restart the track from the beginning
                  if (audioService != null && playlist != null) {
                     if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        // Seeks to 0 and also zeroes the stored position, so the next play of this
                        // track starts from the beginning.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                           audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        consumed = true;
                     } else if (audioCacheService != null) {
                        // Forget the last played position, so the track restarts from the beginning
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        consumed = true;
                     }

                     // The rows are redrawn so the cleared progress shows.
                     if (consumed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                           adapter.notifyDataSetChanged();
                        }
                     }
                  }
                  break;

               case 19:
                  // Delete the downloaded file
                  if (playlist != null) {
                     audioItem = playlist.getItem(position);
                     if (audioItem != null) {
                        if (audioCacheService != null) {
                           // Deletes through the bound service, or through a DELETE intent when
                           // the service is not bound.
                           audioCacheService.deleteFile(audioItem.uri);
                        } else {
                           intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                           startService(intent);
                        }
                     }
                  }
                  break;

               default:
                  // Groups not handled here go to the superclass.
                  return super.onContextItemSelected(item);
            }
         } else if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
               // Get and display track metadata in a modal dialog
               pendingTrackItem = audioItem;
               // Shows progress dialog 3; its onPrepareDialog starts the metadata fetch for
               // pendingTrackItem.
               showDialog(3);
            }
         }
         // Any item with a valid position is reported handled, even when its action did nothing.
         return true;
      }
      return super.onContextItemSelected(item);
   }

   static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track,
                                                String title, int requestCode) {
      // Wraps the play intent in a service PendingIntent with the given request code and no flags.
      return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, track, title), 0);
   }

   private static Intent buildPlayIntent(Context context, Playlist playlist, int track,
                                         String title) {
      // The intent names AudioService explicitly, carrying track index, player type, playlist id,
      // the manager's action prefix and an optional non-empty title.
      Intent playIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, context, AudioService.class);
      playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", track);
      playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
      if (playlist != null) {
         playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", playlist.id);
      }

      playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Podcast37341_PlaylistManager.getActionPrefix());
      if (title != null && !title.isEmpty()) {
         playIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
      }

      // Have the service reload the playlist when it runs the pending intent.
      Intent loadIntent = Podcast37341_PlaylistManager.createLoadIntent(context, "Podcast37341_playlist.json");
      // A second pending intent lets the service reload the playlist JSON itself when it runs the
      // play action; it gets its own request code.
      playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT",
                          PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
      return playIntent;
   }

   private void requestStoragePermission(int type, int position) {
      // The type and track are recorded first because the rationale dialog and the permission
      // result read them back later.
      pendingRequestCode = type;
      pendingTrackIndex = position;

      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                                 new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                       switch (which) {
                                          case DialogInterface.BUTTON_POSITIVE:
                                             ActivityCompat.requestPermissions(Podcast37341.this,
                                                                               new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                             break;
                                          case DialogInterface.BUTTON_NEGATIVE:
                                          default:
                                             // Declining or dismissing clears the pending action
                                             // so a later result cannot act on it.
                                             pendingRequestCode = -1;
                                             pendingTrackIndex = -1;
                                             break;

                                       }
                                    }
                                 },
                                 new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                       pendingRequestCode = -1;
                                       pendingTrackIndex = -1;
                                    }
                                 });
         }
         else {
            // No rationale needed, so the system prompt is shown with the type as the request
            // code.
            ActivityCompat.requestPermissions(this,
                                              new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                                              type);
         }
      }
      else {
         // Permission already granted: type 1 sets a ringtone, 2 a notification sound, 3 an alarm
         // sound, then the pending values are cleared.
         switch (type) {
            case 1:
               setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               setAsRingtone(position, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }

         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      // The same listener serves OK and Cancel and tells them apart by the which argument.
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // If request is cancelled, the result arrays are empty.
      switch (requestCode) {
         case 1:
            // A cancelled request delivers empty arrays, so the length check leaves the ringtone
            // unset.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            // Whatever this is, we didn't request it...
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Cleared after every result, including codes this activity did not request.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   private void requestWriteSettingsPermission(int type, int position) {
      // Stored so onActivityResult can continue with the storage permission once the settings
      // screen returns.
      pendingRequestCode = type;
      pendingTrackIndex = position;

      // Show the dialog with explanation and options. If we proceed, the system settings screen
      // is opened and the result arrives in onActivityResult().
      showPermissionDialog(getString(R.string.write_settings_permission_request),
                           new DialogInterface.OnClickListener() {
                              @Override
                              public final void onClick(DialogInterface dialog, int which) {
                                 switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                       Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                       // Opens the write-settings page for this package with
                                       // request code 50, which onActivityResult matches.
                                       intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                                       startActivityForResult(intent, 50);
                                       break;
                                    }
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
                              public final void onCancel(DialogInterface dialog) {
                                 pendingRequestCode = -1;
                                 pendingTrackIndex = -1;
                              }
                           });
   }

   private boolean canWriteSettings() {
      boolean result = true;
      // Before Android M no write-settings grant exists, so true is returned; from M on
      // Settings.System.canWrite decides.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }
      return result;
   }

   void onTrackInfoLoaded(final AudioItem audioItem, final DownloadResult result) {
      // May be called from a background task, so the fields are cleared at once and the dialog
      // work is posted to the main thread: the progress dialog is removed, the info stored and
      // dialog 2 shown scrolled to the top.
      trackInfoTask = null;
      pendingTrackItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
               @Override
               public final void run() {
                  removeDialog(3);
                  setTrackInfo(audioItem, result);

                  // Show result to user
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);

                  shouldUpdateTrackInfo(audioItem.uri);
               }
            });
      }
   }

   private boolean shouldUpdateTrackInfo(String filename) {
      // False for a null uri or for the uri recorded in lastBadHtml, so that stream is not fetched
      // again.
      return (filename != null && ! filename.equals(lastBadHtml));
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Dialogs are created once per id by showDialog and reused until removeDialog;
      // onPrepareDialog fills them on each show.
      Dialog dialog;
      switch(id) {
         case 2:
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
            // views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                     .setTitle(R.string.track_info_dialog_title)
                     .setView(trackInfoView)
                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialogInterface, int which) {
                  // Closing the dialog clears the flag so it is not reopened after recreation.
                  showingTrackInfo = false;
               }
            })
                     .setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  showingTrackInfo = false;
               }
            }).create();
            break;

         case 3:
            // Dialog shows while getting track info
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  // Cancelling the progress dialog cancels the fetch and removes the dialog, so
                  // the next request builds a new one.
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     removeDialog(3);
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

      if (id == 2) {
         // Each metadata section has a heading, a divider and a text view; all three are shown
         // when the value is non-empty and set GONE otherwise. Example: trackArtist is "" after
         // setTrackInfo, so the artist rows are hidden.
         if (showingTrackInfo && trackInfoView != null) {

            View metadataView = null;

            // Title

            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
               if (trackTitle != null && trackTitle.length() > 0) {
                  title.setText(trackTitle);
               } else {
                  // An empty or missing title shows the track_has_no_title text instead of a blank
                  // line.
                  title.setText(getString(R.string.track_has_no_title));
               }
            }

            metadataView = trackInfoView.findViewById(R.id.artist_heading);
            View metadataViewLine = trackInfoView.findViewById(R.id.artist_line);

            TextView metadataTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
               if (metadataView != null) {
                  metadataView.setVisibility(View.VISIBLE);
               }
               if (metadataViewLine != null) {
                  metadataViewLine.setVisibility(View.VISIBLE);
               }
               if (metadataTextView != null) {
                  metadataTextView.setText(trackArtist);
                  metadataTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (metadataView != null) {
                  metadataView.setVisibility(View.GONE);
               }
               if (metadataViewLine != null) {
                  metadataViewLine.setVisibility(View.GONE);
               }
               if (metadataTextView != null) {
                  metadataTextView.setVisibility(View.GONE);
               }
            }

            metadataView = trackInfoView.findViewById(R.id.album_heading);
            metadataViewLine = trackInfoView.findViewById(R.id.album_line);

            metadataTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
               if (metadataView != null) {
                  metadataView.setVisibility(View.VISIBLE);
               }
               if (metadataViewLine != null) {
                  metadataViewLine.setVisibility(View.VISIBLE);
               }
               if (metadataTextView != null) {
                  metadataTextView.setText(trackAlbum);
                  metadataTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (metadataView != null) {
                  metadataView.setVisibility(View.GONE);
               }
               if (metadataViewLine != null) {
                  metadataViewLine.setVisibility(View.GONE);
               }
               if (metadataTextView != null) {
                  metadataTextView.setVisibility(View.GONE);
               }
            }

            metadataView = trackInfoView.findViewById(R.id.year_heading);
            metadataViewLine = trackInfoView.findViewById(R.id.year_line);

            metadataTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
               if (metadataView != null) {
                  metadataView.setVisibility(View.VISIBLE);
               }
               if (metadataViewLine != null) {
                  metadataViewLine.setVisibility(View.VISIBLE);
               }
               if (metadataTextView != null) {
                  metadataTextView.setText(trackYear);
                  metadataTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (metadataView != null) {
                  metadataView.setVisibility(View.GONE);
               }
               if (metadataViewLine != null) {
                  metadataViewLine.setVisibility(View.GONE);
               }
               if (metadataTextView != null) {
                  metadataTextView.setVisibility(View.GONE);
               }
            }

            // ShoutCast

            metadataView = trackInfoView.findViewById(R.id.shoutcast_heading);
            metadataViewLine = trackInfoView.findViewById(R.id.shoutcast_line);

            metadataTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {

               if (metadataView != null) {
                  metadataView.setVisibility(View.VISIBLE);
               }
               if (metadataViewLine != null) {
                  metadataViewLine.setVisibility(View.VISIBLE);
               }
               if (metadataTextView != null) {
                  metadataTextView.setText(trackShoutcast);
                  metadataTextView.setVisibility(View.VISIBLE);
               }
            } else {
               if (metadataView != null) {
                  metadataView.setVisibility(View.GONE);
               }
               if (metadataViewLine != null) {
                  metadataViewLine.setVisibility(View.GONE);
               }
               if (metadataTextView != null) {
                  metadataTextView.setVisibility(View.GONE);
               }
            }

            // Description

            metadataView = trackInfoView.findViewById(R.id.description_heading);
            metadataViewLine = trackInfoView.findViewById(R.id.description_line);

            metadataTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
               if (metadataView != null) {
                  metadataView.setVisibility(View.VISIBLE);
               }
               if (metadataViewLine != null) {
                  metadataViewLine.setVisibility(View.VISIBLE);
               }
               if (metadataTextView != null) {
                  metadataTextView.setText(trackDescription);
                  metadataTextView.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Scroll to same location as last viewed, once the view has been laid out.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (metadataView != null) {
                  metadataView.setVisibility(View.GONE);
               }
               if (metadataViewLine != null) {
                  metadataViewLine.setVisibility(View.GONE);
               }
               if (metadataTextView != null) {
                  metadataTextView.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {

         // Dialog 3 starts the fetch for the item set by onContextItemSelected or restored in
         // onCreate.
         final AudioItem audioItem = pendingTrackItem;

         if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
               // Get metadata from the live stream
               if (shouldUpdateTrackInfo(audioItem.uri)) {
                  pendingTrackItem = audioItem;
                  StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener() {
                     @Override
                     public void onLoaded(final DownloadResult result) {
                        onTrackInfoLoaded(audioItem, result);
                     }

                     @Override
                     public void onError(final String url, final int code) {
                        // onLoaded follows with DownloadResult.empty(), which closes the dialog.
                     }
                  };

                  StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                  trackInfoTask = streamInfoTask;
                  streamInfoTask.execute(new String[]{ audioItem.uri });
               } else {
                  onTrackInfoLoaded(audioItem, DownloadResult.empty());
               }

            } else {

               // Get metadata from the audio file
               pendingTrackItem = audioItem;
               // For files, the callback is built with this activity and the item and receives the
               // task's result.
               TrackInfoCallback listener = new Podcast37341TrackInfoCallback(this, audioItem);

               // Bundled assets are read through an AssetFileDescriptor; other files are fetched
               // over HTTP.
               boolean resourceUri = audioItem.isAsset();
               if (resourceUri) {
                  AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                  trackInfoTask = assetInfoTask;
                  try {
                     // Combine the playlist folder with the asset Uri to get the full asset path.
                     String uri = audioItem.uri;
                     String folder = playlist.folder;
                     // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                     // folder leaves the uri as is.
                     if (folder != null && ! "".equals(folder)) {
                        uri = folder +  "/" + uri;
                     }

                     // openFd throws IOException when the asset cannot be opened, which leads to
                     // the catch below.
                     AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);

                     assetInfoTask.execute(new AssetFileDescriptor[]{ assetFileDescriptor });
                  } catch(IOException ex) {

                     ex.printStackTrace();

                     // On failure the fetch state is cleared and a null result is posted, so
                     // setTrackInfo shows the item's own title and description.
                     trackInfoTask = null;
                     pendingTrackItem = null;

                     // Show the metadata from the item, not the file
                     if (handler != null) {
                        handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              DownloadResult result = null;
                              onTrackInfoLoaded(audioItem, result);
                           }
                        });
                     }
                  }
               } else {
                  HttpMetadataTask httpTask = new HttpMetadataTask(listener);
                  trackInfoTask = httpTask;
                  httpTask.execute(new String[]{ audioItem.uri });
               }
            }
         } else {
            // With no pending item the progress dialog is just removed, posted so it happens after
            // the current prepare call finishes.
            if (handler != null) {
               handler.post(new Runnable() {
                  @Override
                  public final void run() {
                     removeDialog(3);
                  }
               });
            }
         }
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request 50 comes back from the write-settings screen; if access is now granted the stored
      // ringtone action continues with the storage permission, otherwise it is dropped.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 &&
                pendingTrackIndex != -1) {
               requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            }
         } else {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   private boolean isPhoneDevice() {
      boolean result = false;

      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing telephony manager counts as a phone; only a reported PHONE_TYPE_NONE returns
      // false, as on a device without a cellular radio.
      if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
         result = true;
      }

      return result;
   }

   private void setAsRingtone(int position, int type) {
      // Checks storage, playlist, index and item in turn, refuses live streams and refuses
      // ringtones on non-phone devices, then asks SetRingtoneService to apply the track with its
      // folder and type.
      if (isExternalStorageMounted()) {
         AudioItem audioItem = null;
         if (playlist != null) {
            if (playlist.isValidIndex(position)) {
               audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
               } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                  // only change ringtone if this is a cellular network device
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", audioItem);
                  intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   private String ringtoneTypeName(int ringtoneType) {
      String name = null;
      // Only the three RingtoneManager types are accepted; any other value throws
      // IllegalArgumentException.
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

         case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return name;
   }

   // Check whether external storage is mounted, so we can set the ringtone & alarm.
   // It's checked at runtime, since the SD card may have been mounted or unmounted meanwhile.

   private static boolean isExternalStorageMounted() {
      boolean isReadable = false;

      String state = Environment.getExternalStorageState();
      // Only MEDIA_MOUNTED counts; a card mounted read-only reports MEDIA_MOUNTED_READ_ONLY and
      // returns false.
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         isReadable = true;
      }

      return isReadable;
   }

// Share

   private String buildShareText(AudioItem track) {
      // Builds "title (album, artist, date) uri" with the missing parts left out, or just the uri
      // when the title is empty, then wraps the result in listening_to.
      String text = "";
      if (track != null) {
         String name = track.title;
         if (name != null && name.length() > 0) {
            String album = track.album;
            String artist = track.artist;
            String year = track.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Add any relevant information before the Uri.
            text = name;
            // Example: title "Ep 1", artist "Ann", no album, no year gives "Ep 1 (Ann) uri"; with
            // album "Alb" as well it gives "Ep 1 (Alb, Ann) uri".
            if (hasAlbum || hasArtist || hasYear) {
               text = name + " (";
               if (hasAlbum) {
                  text += album;
                  if (hasArtist) {
                     text += ", " + artist;
                  }
                  if (hasYear) {
                     // The year text is parsed by DateParser and formatted as an abbreviated date
                     // in the device's locale.
                     text += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
               } else {
                  if (hasArtist) {
                     text += artist;
                     if (hasYear) {
                        text += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                     }
                  } else {
                     if (hasYear) {
                        text += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                     }
                  }
               }
               text += ")";
            }
            if (text.length() > 0) {
               text += " ";
            }
            text += track.uri;
         } else {
            String uri = track.uri;
            if (uri != null && uri.length() > 0) {
               text = track.uri;
            }
         }
      }
      // Even an empty text is wrapped, so callers get the listening_to text around whatever was
      // built.
      text = getString(R.string.listening_to, text);

      return text;
   }

// Start/Pause/Previous/Next/Stop controls

   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         // Play sends the playlist's current index, or 0 when there is no playlist, together with
         // the player type.
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
               startService(intent);
               analyticsEventName();
               getActivityTitleForAnalytics();
               return;
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               return;
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               return;
            }
         } else {
            if (id == R.id.prev) {
               // When the service is playing this playlist it moves tracks itself; otherwise only
               // our playlist's index moves and the rows are redrawn, without starting playback.
               if (isPlayingCurrentPlaylist()) {
                  startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                  return;
               }
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
                  return;
               }
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }
            if (id == R.id.next) {
               if (isPlayingCurrentPlaylist()) {
                  startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                  return;
               }
               if (playlist != null) {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
                  return;
               }
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }
            if (id == R.id.indicator_shuffle) {
               if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                  getString(R.string.audio_shuffle_is_on);
                  return;
               }
               Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               getString(R.string.audio_shuffle_is_off);
               return;
            }
            if (id == R.id.indicator_repeat) {
               Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
               // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
               // each new mode.
               switch (repeatMode) {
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
   }

   private void startRefreshIndicator() {
      // With the menu built, the refresh item's action view is expanded as a spinner; before that
      // progressPending keeps the request for onCreateOptionsMenu.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressPending = false;
         return;
      }
      progressPending = true;
   }

   private void stopRefreshIndicator() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      // The pending request is cleared even when no menu item exists, so a stopped spinner is not
      // started later.
      progressPending = false;
   }

   private void loadPlaylist(long maxAge) {
      // Asks the manager to load the JSON playlist if it is not older than maxAge milliseconds;
      // the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
      Intent load = new Intent("com.zenririo.aluthsongslk.Podcast37341.PlaylistManager.action.LOAD", null, this, Podcast37341_PlaylistManager.class);
      load.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37341_playlist.json");
      load.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(load);
   }

   private void savePlaylist() {
      Intent save = new Intent("com.zenririo.aluthsongslk.Podcast37341.PlaylistManager.action.SAVE", null, this, Podcast37341_PlaylistManager.class);
      save.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37341_playlist.json");

      // The manager reads the playlist from its static holder, so it is set before the SAVE action
      // starts.
      Podcast37341_PlaylistManager.setCurrentPlaylist(playlist);
      startService(save);
   }

   private void setTrackTitle(String text) {
      // The text is kept in statusText as well, so it can be saved and shown again after
      // recreation.
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   @Override
   protected void onToolbarSwatchReady(int color, int textColor) {
      // -1 means no toolbar colour was found, and the last swatch is kept.
      if (color != -1) {
         toolbarSwatch = color;
      }
   }

   private boolean cacheFileExists(String fileName) {
      // Read once into a local because this runs from CacheStatusTask's background thread while
      // onStop may null the field.
      AudioCacheService audioCacheService = this.audioCacheService;
      return audioCacheService != null && fileName != null && fileName.length() > 0
             && new File(audioCacheService.getFilePath(fileName)).exists();
   }

   private void setTrackInfo(AudioItem audioItem, DownloadResult result) {
      // With a non-empty result the song title is added below the item title after two line
      // separators, and the stream statistics are formatted into trackShoutcast; otherwise only
      // the item title is shown. Example: title "Radio" and song "Tune" give "Radio", a blank
      // line, then "Tune".
      if (result != null && result != DownloadResult.empty()) {
         // Format metadata from its various responses
         String crlf = System.getProperty("line.separator");

         // "Now playing" metadata
         if (result.getSongTitle().length() > 0) {
            trackTitle = audioItem.title + crlf + crlf + result.getSongTitle();
         } else {
            trackTitle = audioItem.title;
         }

         // ShoutCast metadata
         int statusResId = (result.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
         trackShoutcast = new StringBuilder()
                          .append(getString(statusResId)).append(crlf)
                          .append(getString(R.string.metadata_current_listeners,
                                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(crlf)
                          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(crlf)
                          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(crlf)
                          .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
      } else {
         trackTitle = audioItem.title;
         trackShoutcast = "";
      }

      // Artist, album and year are reset to empty so their sections are hidden; the description
      // comes from the item.
      trackArtist = "";
      trackAlbum = "";
      trackYear = "";
      trackDescription = audioItem.description;
   }

   private static String formatTime(int position) {
      return TimeFormatter.format(position);
   }

   private void setCurrentTime(String text) {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView) findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(text);
      }
   }

   private void refreshCacheStatus() {
      // A new task is started on each call; an earlier one is not cancelled here, and refreshTask
      // points only to the latest.
      refreshTask = new CacheStatusTask();
      if (refreshTask != null) {
         refreshTask.execute(new Void[0]);
      }
   }

   private static Playlist.RepeatMode defaultRepeatMode() {
      return Playlist.RepeatMode.OFF;
   }

   // Bring a newly loaded playlist in line with the track and state of the running service
   private void syncWithServicePlaylist(Playlist newPlaylist) {
      // Keeps the service on the freshest copy of a playlist it already plays; a service playlist
      // with a different identity is left alone.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.sync();
            // When the service's playlist differs in content from ours, its current track is found
            // in the new list: its index is kept if the items still match, otherwise the track is
            // looked up by item and then by uri. Example: an episode inserted at the top moves the
            // playing track from index 3 to 4, and indexOf finds 4.
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               int position = servicePlaylist.getCurrentIndex();
               if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                  AudioItem currentTrack = audioService.getCurrentItem();
                  if (currentTrack != null) {
                     position = newPlaylist.indexOf(currentTrack);
                     if (position == -1) {
                        position = newPlaylist.indexOfUri(currentTrack.uri);
                     }
                  } else {
                     position = -1;
                  }
               }
               if (newPlaylist.isValidIndex(position)) {
                  newPlaylist.setCurrentIndex(position);
               }
            }
            // The player state is copied so rows and context menus built from the new list show
            // the service's state.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 2;
      }
   }

   /**
    * This and the next three fixed answers switch player controls, now-playing text and auto-play
    * off and caching on for this screen.
    */
   private static boolean hasPlayerControls() {
      return false;
   }

   private static boolean showsNowPlayingText() {
      return false;
   }

   private static boolean isCacheEnabled() {
      return true;
   }

   private static boolean isAutoPlayEnabled() {
      return false;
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
         // Compares the result action against the success and error names without changing the UI.
         String action = intent.getAction();
         if (!"com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // A loaded playlist replaces ours with repeat off and the getShuffleMode shuffle mode, is
         // synced with the service, shown, and written back through the manager.
         if ("com.zenririo.aluthsongslk.Podcast37341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // True when the service exists and either holds no playlist or one with the same
            // identity as the current one. Example: no bound service gives false.
            boolean wasPlayingCurrentPlaylist = !(audioService == null
                                                  || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode oldMode = defaultRepeatMode();
            Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

            Playlist newPlaylist = Podcast37341_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = oldMode;
               playlist.shuffleMode = oldShuffleMode;
               syncWithServicePlaylist(playlist);
               setupRecyclerAdapter();
               savePlaylist();

               // The service gets the new instance so its next track changes follow the refreshed
               // list.
               if (wasPlayingCurrentPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               isAutoPlayEnabled();
               hasPlayerControls();
               isCacheEnabled();
               supportInvalidateOptionsMenu();
            }
            return;
         }
         if ("com.zenririo.aluthsongslk.Podcast37341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // The playlist has not been loaded from storage, so do the expansion now.
            expandPlaylist();
            return;
         }
         // Same replacement as the load case but without saving, since the manager saves after
         // expanding; the spinner is stopped even when no playlist came back.
         if ("com.zenririo.aluthsongslk.Podcast37341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean wasPlayingCurrentPlaylist = !(audioService == null
                                                  || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode oldMode = defaultRepeatMode();
            Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

            Playlist newPlaylist = Podcast37341_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = oldMode;
               playlist.shuffleMode = oldShuffleMode;
               syncWithServicePlaylist(playlist);
               setupRecyclerAdapter();
               if (wasPlayingCurrentPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               isCacheEnabled();
               supportInvalidateOptionsMenu();
            }
            stopRefreshIndicator();
            return;
         }
         // Only ERROR broadcasts get here; the status extra is a PlaylistStatus name, and valueOf
         // throws IllegalArgumentException for a name it does not know. Expansion errors stop the
         // spinner.
         if (!"com.zenririo.aluthsongslk.Podcast37341.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
             && "com.zenririo.aluthsongslk.Podcast37341.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_SAVING:
                     return;
                  case ERROR_LOADING:
                     return;
                  case ERROR_EXPANDING:
                     stopRefreshIndicator();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         isCacheEnabled();
         String action = intent.getAction();

         // Status changes redraw every row, since the broadcast is not tied to a row here.
         if ("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // Track state has changed. Update the UI
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String uri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && playlist != null) {
               playlist.indexOfUri(uri);
            }
         } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED".equals(action)) {
            String uri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && playlist != null) {
               if (playlist.indexOfUri(uri) != -1) {
                  Toast.makeText(Podcast37341.this, R.string.downloaded_file_deleted,
                                 Toast.LENGTH_LONG).show();
               }
            }
         } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FILENAME");
            // Only reloads of the two cache files this activity uses trigger a status pass and a
            // redraw.
            if (filename != null &&
                (filename.equals("audio_cache.dat") ||
                 filename.equals("Podcast37341_cache.dat"))) {
               // Reloaded cache, update download status
               refreshCacheStatus();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED".equals(action)) {
         } else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR".equals(action)) {
            // The error text from the cache service is toasted when it is non-empty.
            String message = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
               Toast.makeText(Podcast37341.this, message, Toast.LENGTH_LONG).show();
            }
         }
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Only respond to changes of the playlist shown here
         if (!isPlayingCurrentPlaylist()) {
            return;
         }

         if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
            // Player has changed state
            intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
            intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
            // Update seek position if it changed
            if (seekBar != null) {
               // The new position comes in the intent, defaulting to 0, and updates the bar and
               // the time label together.
               int progress = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
               seekBar.setProgress(progress);
               setCurrentTime(formatTime(progress));
            } else {
               hasPlayerControls();
            }
         } else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            showsNowPlayingText();
         } else if (!"com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
            // Service errors replace the track title text and so are kept in statusText.
            String message = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
            if (message != null) {
               setTrackTitle(message);
            }
         }
      }
   }

   /**
    * Runs the cache reconciliation off the main thread and returns a Boolean telling whether any
    * entry changed, which onPostExecute uses to redraw the list.
    */
   final class CacheStatusTask extends AsyncTask {
      public CacheStatusTask() {
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         final AudioCacheService audioCacheService = Podcast37341.this.audioCacheService;
         // Update download status on the audio items: downloaded files that are missing are
         // reset, and stale playing/streaming states are downgraded to stopped.
         boolean changed = false;
         if (playlist != null && audioCacheService != null) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (audioService != null) {
               boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
               // For another playlist an empty item is used, so no row matches as the playing
               // track.
               AudioItem playingTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

               int n = playlist.size();
               for (int index = 0; index < n && !isCancelled(); index++) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     String from = audioItem.uri;
                     boolean isPlayingTrack = audioItem.matches(playingTrack);

                     // Pinned entries lose the pin if caching is off or the file is gone; unpinned
                     // DOWNLOADED entries are pinned when the file exists and reset to NONE
                     // otherwise. Example: a downloaded file deleted outside the app goes back to
                     // NONE.
                     if (audioCacheService.hasEntry(from)) {
                        CacheItem cacheItem = audioCacheService.getItem(from);

                        if (cacheItem.pinned) {
                           if (!(cacheEnabled && cacheFileExists(cacheItem.fileName))) {
                              audioCacheService.setPinned(from, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (cacheEnabled && cacheFileExists(cacheItem.fileName)) {
                              audioCacheService.setPinned(from, true);
                           } else {
                              audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState downloadState = cacheItem.state;

                        // With auto-download on, queued remote, non-live tracks are downloaded
                        // again.
                        if (autoDownload && downloadState == CacheItem.CacheState.QUEUED) {
                           // Restart queued downloads
                           if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                              audioCacheService.download(audioItem.uri, false);
                           }
                        } else if ((downloadState == CacheItem.CacheState.PLAYING ||
                                    downloadState == CacheItem.CacheState.STREAMING) &&
                                   (! isCurrentPlaylist || ! isPlayingTrack)) {
                           // A track that was playing when the cache was saved, but is not playing now.
                           audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The service's current track gets its live state: STREAMING or PLAYING while
                     // playing, PAUSED while paused, and a stopped track is skipped.
                     if (isCurrentPlaylist && isPlayingTrack) {
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              audioCacheService.setStatus(from, CacheItem.CacheState.STREAMING);
                           } else {
                              audioCacheService.setStatus(from, CacheItem.CacheState.PLAYING);
                           }
                        } else {
                           if (!audioService.isPaused()) {
                              continue;
                           }
                           audioCacheService.setStatus(from, CacheItem.CacheState.PAUSED);
                        }
                        changed = true;
                     }
                  }
               }
            } else {
               // No audio service, so nothing is playing
               int n = playlist.size();
               // Without the service, only the pin and DOWNLOADED checks run; entries that need no
               // change are skipped with continue.
               for (int index = 0; index < n && !isCancelled(); index++) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     String from = audioItem.uri;
                     if (audioCacheService.hasEntry(from)) {
                        CacheItem cacheItem = audioCacheService.getItem(from);
                        if (cacheItem.pinned) {
                           if (cacheEnabled && cacheFileExists(cacheItem.fileName)) {
                              continue;
                           }
                           audioCacheService.setPinned(from, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (cacheEnabled && cacheFileExists(cacheItem.fileName)) {
                              audioCacheService.setPinned(from, true);
                           } else {
                              audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         } else if (playlist != null) {
            AudioCacheService playlistCacheService = audioCacheService;
         }

         return changed;
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean isStatusChanged = (Boolean) result;
         // Redraws only when the pass finished uncancelled and changed something, and the list
         // view still exists.
         if (! isCancelled() && isStatusChanged && recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled() {
      }
   }
}
