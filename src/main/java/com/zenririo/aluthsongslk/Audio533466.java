/*
 * Runs a music player screen that lists a playlist and drives a bound AudioService for playback.
 * onCreate builds the playlist either directly from string-array resources or, when it is
 * expandable, through Audio533466_PlaylistManager, which loads or expands a JSON file and answers
 * with local broadcasts. onStart binds the service and registers three broadcast receivers, and
 * onStop unbinds and unregisters them. Commands reach the service as started intents, and the
 * screen follows the service's state through refreshPlayerUi, the receivers, a seek-bar runnable
 * that polls once a second, and a blink timer while paused. Shuffle and repeat choices persist in
 * shared preferences, and context menus set sounds, share, manage cached downloads and fetch track
 * info.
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
 * Serves as click listener for the player buttons and as the row-click and context-menu listener
 * handed to PlaylistAdapter in refreshTrackList; every index those callbacks receive is a position
 * in the current playlist.
 */
public class Audio533466 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {

	private static boolean sFirstRun = true;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 marks a theme not yet resolved; onCreate fills it from AppUtils, and it is later used to
	 * look up the app name for fallback share text.
	 */
	int themeId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int toolbarColor;
	/**
	 * Stays at this initial value unless applyColors finds a toolbar theme attribute or receives a
	 * vibrant swatch color.
	 */
	private int primaryColor = -536870913;
	/**
	 * applyColors first copies primaryColor here, then replaces it with the theme's secondary
	 * color when a toolbar theme exists; it tints the shuffle and repeat icons in their idle
	 * state.
	 */
	private int secondaryColor = -536870913;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false on every onPause.
	 */
	private boolean retainingInstance;

	/**
	 * These receivers are non-null only between onStart and onStop; the null checks in onStart
	 * rely on onStop clearing them so no receiver is registered twice.
	 */
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private Playlist playlist;
	private CacheSyncTask cacheTask;
	/**
	 * Root of the track-info dialog layout, created in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, saved with the instance state and reapplied by a
	 * posted scrollTo; onTrackInfoReady resets it to 0 for freshly fetched info.
	 */
	int trackInfoScrollY;

	/**
	 * Text shown in the track-info dialog sections; setTrackInfo fills these, they survive
	 * recreation through the saved bundle, and an empty or null value hides the matching section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null means a fetch is pending, so it is saved in the
	 * bundle and onCreate treats its presence as the dialog being open.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by onTrackInfoReady.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Restored from the bundle under "LastBad7Html"; isTrackChanged treats a live-stream URI equal
	 * to this value as unchanged and skips a new stream fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track-info dialog is meant to be visible; its OK and cancel handlers clear
	 * it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Last text written to the title view through setTrackTitleText, kept even when the view is
	 * missing so it can be saved and compared against the no_track placeholder.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Records a request to expand the refresh item made before the options menu existed;
	 * onCreateOptionsMenu replays it through showRefreshItem.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist resources describe tracks that must be expanded by the playlist
	 * manager rather than read directly.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;

	/**
	 * Reloaded from PodcastPreferences on every onStart, so a change made in preferences takes
	 * effect when the screen returns.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Each flag gates one context-menu entry in onCreateContextMenu and its handler in
	 * onContextItemSelected; showShareAction decides whether the share toolbar item is kept or
	 * removed.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;

	/**
	 * bindRequested stops onStart from binding a second time while a bind is in flight; both flags
	 * are reset together in onStop after unbindService.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Reconciles the activity's playlist with the one the service already holds once the bind
	 * completes, then runs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service arrives through the binder's serviceRef, and every later step checks
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist reconciliation so the seek bar, times and title already
			// reflect whatever the service is doing.
			refreshPlayerUi();

			// Blink the current time while paused
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlink();
			}

			// Both a local playlist and a service are needed; without a playlist the auto-play
			// request stays pending until a later connection.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service's non-empty list is the same playlist, the activity adopts
					// the service's instance so the current index and player state are shared; a
					// different non-empty list is left untouched in the service.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						// Update adapter with playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// An empty or missing service playlist is replaced by the local one, with
					// auto-play switched off so nothing starts until a track is chosen.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}

				// If we have an auto-play track, start playing it now
				if (autoPlayTrackIndex >= 0) {
					// An explicit track index from the launch intent wins over the generic pending
					// flag; both are cleared so a later rebind does not restart playback.
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}

				// Otherwise auto-play the first track if pending
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Icons are refreshed last because resolveShuffleMode and resolveRepeatMode can fall
			// back to the playlist and service that were just reconciled.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared, which makes onStop skip unbindService for a
			// connection that is already gone.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * When bound, points the cache service at the shared cache file and merges this activity's own
	 * cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");

			audioCacheService.loadAndMerge("Audio533466_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache listener is dropped along with the binding.
			cacheListener = null;
		}
	};

	/**
	 * Each tick flips blinkVisible after applying it, so the current-time text alternates visible,
	 * invisible, visible on successive ticks; nothing happens before currentTimeView has been
	 * looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reused by showToast so a new message replaces the text of the toast on screen instead of
	 * queueing another one.
	 */
	private Toast toast = null;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread; track-info results and dialog removals are
	 * posted through it so they run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheListener cacheListener;
	/**
	 * Display rotation recorded at the end of onCreate; -1 means it could not be read.
	 */
	private int lastRotation = -1;

	// True to auto-start playing (if current)
	private boolean autoPlayPending;

	// The track to autoplay once the service binds
	private int autoPlayTrackIndex = -1;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION_RESULT = 50;

	/**
	 * Type is 1 for ringtone, 2 for notification sound and 3 for alarm sound; value is the
	 * playlist index; -1 in either means no request is pending, and every permission outcome
	 * resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestValue = -1;

	/**
	 * Ids for the managed dialogs opened with showDialog: 2 shows fetched info and 3 is the
	 * progress dialog that starts the fetch.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Updates the seek bar and current time from the service and reposts itself every 1000 ms,
	 * stopping once the service is no longer playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// getPosition returns -1 when there is no position; then the text shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						String positionFormatted = TimeFormatter.format(pos);
						setCurrentTimeText(positionFormatted);
					}
					else {
						seekBar.setProgress(pos);
						String positionFormatted = "0:00";
						setCurrentTimeText(positionFormatted);
					}
					// Only a playing service keeps the loop alive; refreshPlayerUi and the Playing
					// broadcast restart it after a pause.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared checker against the "material" parent.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio533466_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up views, restores saved fields, then either waits for a running playlist operation,
	 * requests a file load, or builds a static playlist from resources, before setting the volume
	 * stream, banner, rotation and colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio533466_activity_title);

		// Inflate player controls and set button listeners
		initializeControls();

		// The RecyclerView and layout manager must exist before refreshTrackList, playTrack and
		// restoreListPosition use them.
		setUpList();

		// Only resolved once; a value already set is kept.
		if (themeId == -1) {
			themeId = AppUtils.getThemeResId(this);
		}

		// True when the track-info dialog was open or a fetch was still pending; it changes the
		// maximum age passed to the playlist load below.
		boolean wasShowingTrackInfo;
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch counts as showing, because the progress dialog belongs to the
			// track-info flow.
			if (pendingTrackItem != null) {
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts back the last title text so the bar does not flash the placeholder before the
			// service binds.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			// These three flags restore the refresh-item state and expandability as they were
			// before recreation.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			wasShowingTrackInfo = false;
		}

		// "AutoPlayTrack" names a playlist index to start once the service is bound; the default
		// -1 means none.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Generic auto-play starts off; only an explicit track index from the intent triggers
		// playback in this flow.
		autoPlayPending = false;

		// If playlist being loaded or expanded, don't load it again here.
		if (Audio533466_PlaylistManager.isLoadingOrExpanding(this)) {
			// A running load or expansion will report through PlaylistManagerReceiver, so only the
			// flags are set here, and only on a fresh start because a restored bundle already
			// holds them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio533466_track_types,
						R.array.Audio533466_track_files);
			}
			// Expansion in progress: the refresh item is expanded now, or on menu creation if the
			// menu is not ready.
			if (Audio533466_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		else {
			// Expandability is decided from the track-type and track-file resources.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio533466_track_types,
					R.array.Audio533466_track_files);

			// Expandable playlist -- show refresh symbol and load
			if (playlistExpandable) {
				// Expandable playlists always show the refresh action.
				needRefreshAction = true;

				// Worked case: a fresh start with no dialog passes 86400000 ms; if the track-info
				// dialog was open or its fetch pending, 0 is passed instead.
				long maxAgeMillis = !showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L;
				loadPlaylistFile(maxAgeMillis);
			}

			// Static playlist -- just load it
			else {
				// A static playlist is built directly from four parallel string-array resources:
				// files, titles, descriptions and types.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same id is given to the stub in expandPlaylist.
				expander.id = "Audio533466/playlist_57";
				Playlist.PlaylistExpander staticExpander = expander.addTracks(this,
						R.array.Audio533466_track_files,
						R.array.Audio533466_track_titles,
						R.array.Audio533466_track_descriptions,
						R.array.Audio533466_track_types);
				staticExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				// playlist is still null at this point, so the modes come from the saved
				// preferences, then the defaults.
				staticExpander.shuffleMode = resolveShuffleMode();
				staticExpander.repeatMode = resolveRepeatMode();
				staticExpander.ownerClassName = this.getClass().getName();

				// The built playlist becomes the activity's playlist; the service receives it in
				// onServiceConnected.
				playlist = staticExpander.build();

				// audioService is still null during onCreate, as binding starts in onStart, so the
				// auto-play branch in refreshTrackList does nothing and onServiceConnected plays
				// autoPlayTrackIndex.
				refreshTrackList();
			}
		}

		// Handle volume changes in this activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the banner into the content ad container.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation is captured once, after the views are set up.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyColors to take its primary color from the toolbar theme rather than from a
		// swatch.
		applyColors(-1);
	}

	/**
	 * With vibrantColor -1 the primary color comes from the toolbar theme when one exists; any
	 * other value is used directly. Transport buttons, title and both time views take the primary
	 * color; shuffle and repeat take the secondary one.
	 */
	private void applyColors(int vibrantColor) {
		if (vibrantColor == -1) {
			int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
			}
		}
		else {
			primaryColor = vibrantColor;
		}
		// Secondary falls back to primary when no toolbar theme attribute resolves.
		secondaryColor = primaryColor;
		int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), primaryColor);
		}

		// Each view is looked up and tinted only if present, so a layout without one of these ids
		// is tolerated.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(primaryColor);
		}

		TextView trackTimeTextView = (TextView) findViewById(R.id.time_current);
		if (trackTimeTextView != null) {
			trackTimeTextView.setTextColor(primaryColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalSongTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalSongTimeTextView != null) {
			totalSongTimeTextView.setTextColor(primaryColor);
		}
	}

	/**
	 * Called when a toolbar color swatch has been chosen; -1 means no swatch color, leaving the
	 * controls bar background as it was.
	 */
	@Override
	protected void onToolbarSwatchReady(int selectedSwatchColor, int vibrantColor) {
		// Only a real swatch recolors the bar behind the music controls; the vibrant color is
		// always forwarded so the buttons are re-tinted.
		if (selectedSwatchColor != -1) {
			toolbarColor = selectedSwatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(vibrantColor);
	}

	/**
	 * Builds "audio" + "_" + "event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Binds the audio service, registers the three local receivers for service, ringtone and
	 * playlist-manager broadcasts, and refreshes the player controls; onStop undoes each step.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Update player type in case it changed in preferences
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind audio player service (if not already bound or bind requested)
		if (!serviceBound && !bindRequested) {
			// Set before bindService so a second onStart during the bind does not issue another
			// bind.
			bindRequested = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type 0 travel with the bind intent.
			Intent serviceIntent =
					new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register to receive audio service broadcasts
		if (serviceReceiver == null) {
			// Service broadcasts cover state, now-playing text, position, track change and error.
			IntentFilter intentFilter =
					new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();
			if(serviceReceiver != null){
				broadcastManager.registerReceiver(serviceReceiver,intentFilter);
			}
		}

		// Register to receive ringtone set broadcasts
		if (ringtoneReceiver == null) {
			// SetRingtoneService reports completion or an error through these two actions.
			IntentFilter intentFilter =
					new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null){
				broadcastManager.registerReceiver(ringtoneReceiver,intentFilter);
			}
		}

		// Playlist manager results: loaded, not loaded, saved, expanded or error.
		if (playlistReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.zenririo.aluthsongslk.Audio533466.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zenririo.aluthsongslk.Audio533466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zenririo.aluthsongslk.Audio533466.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zenririo.aluthsongslk.Audio533466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zenririo.aluthsongslk.Audio533466.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null){
				broadcastManager.registerReceiver(playlistReceiver,intentFilter);
			}
		}

		// Runs before onServiceConnected; with no service it shows the idle state, and
		// onServiceConnected refreshes again once bound.
		refreshPlayerUi();
	}

	/**
	 * Catches up with playlist work that finished while the activity was stopped.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Restarted before playlist could be expanded -- check status of expansion
		if (playlistExpandable) {
			// Refreshes ads only when the playlist is expandable.
			AdManager.refresh();

			// Status written by the playlist manager: EXPANDED triggers a new expansion, SAVED a
			// load with the 86400000 ms maximum age, and any other status does nothing.
			PlaylistStatus status = Audio533466_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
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
	 * Saves the list position before the activity loses focus, so restoreListPosition can scroll
	 * back to it.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Save list first visible item
		saveListState();

		// Cleared on every pause.
		retainingInstance = false;
	}

	/**
	 * Retries the banner once the delayed ad load fires.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the playlist, cancels the cache task, unbinds the service, unregisters all three
	 * receivers and resets the cached views and blink, so onStart can rebuild the same state.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save playlist if expandable and no save/expand in progress
		if (playlistExpandable && !Audio533466_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is still saving or expanding, so two playlist writes are
			// not started at once.
			savePlaylistFile();
		}

		// Cancel sync task
		if (cacheTask != null) {
			// Cancelling with interrupt lets the cache loop exit early through its isCancelled
			// checks.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind only a live connection; clearing bindRequested lets the next onStart bind again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// With titleView null, refreshPlayerUi rewrites the title after restart, and the seek bar
		// is looked up again.
		titleView = null;
		seekBar = null;

		// onServiceConnected starts the blink again after the service is bound in onStart.
		stopBlink();

		// Collapses the refresh item and clears any deferred expansion.
		hideRefreshItem();
	}

	/**
	 * Cancels an in-flight info fetch so its callback does not act on a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		// Drops the service reference only here, not in onStop.
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Marks that a configuration change is retaining this instance.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back; the dialog scroll offset is measured live from the
	 * dialog's scroll view, and only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);

		// Only a pending fetch is stored; its presence makes onCreate treat the track-info dialog
		// as open.
		if (pendingTrackItem != null) {
			outBundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outBundle.putString("LastBad7Html", lastBadHtml);
		outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Without an open dialog, no scroll offset is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outBundle.putString("TrackInfoTitle", trackInfoTitle);
		outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
		outBundle.putString("TrackInfoArtist", trackInfoArtist);
		outBundle.putString("TrackInfoYear", trackInfoYear);
		outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outBundle.putString("TrackInfoDescription", trackInfoDescription);
		outBundle.putBoolean("StartProgressWhenActionReady", progressPending);
		outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
		outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outBundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks Audio533466_PlaylistManager to build the playlist from resources in the background; the
	 * result arrives as PLAYLIST_EXPANDED, handled by PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		// Start playlist manager to expand playlist
		Intent checkPlaylistIntent = new Intent("com.zenririo.aluthsongslk.Audio533466.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio533466_PlaylistManager.class);
		// The stub carries only id, modes and owner, without tracks, so the manager knows which
		// playlist to fill.
		Playlist.PlaylistExpander stubExpander = new Playlist.PlaylistExpander(this);
		stubExpander.id = "Audio533466/playlist_57";
		stubExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		stubExpander.shuffleMode = resolveShuffleMode();
		stubExpander.repeatMode = resolveRepeatMode();
		stubExpander.ownerClassName = this.getClass().getName();
		// Published through the static setter before startService, so the manager already has the
		// stub when the intent runs.
		Audio533466_PlaylistManager.setCurrentPlaylist(stubExpander.build());
		checkPlaylistIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID",
									R.array.Audio533466_track_files);
		checkPlaylistIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio533466_track_titles);
		checkPlaylistIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio533466_track_descriptions);
		checkPlaylistIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio533466_track_types);
		// Every manager request in this activity uses the same JSON file name.
		checkPlaylistIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME","Audio533466_playlist.json");
		// The manager saves the file itself after expanding, which is why the expanded branch of
		// the receiver does not call savePlaylistFile.
		checkPlaylistIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);

		// Starting the service is asynchronous; the refresh item is expanded straight away as
		// feedback.
		startService(checkPlaylistIntent);
		// If the menu is not built yet, the expansion is deferred through progressPending.
		showRefreshItem();
	}

	/**
	 * Creates the adapter once, then only swaps the playlist. Auto-play fires only if the service
	 * is stopped, or paused on a different playlist. A requested track index is consumed even when
	 * it is not played.
	 */
	private void refreshTrackList() {
		// Does nothing before setUpList has run.
		if (recyclerView == null) {
			return;
		}
		// The adapter gets this activity as click, context-menu and ad listener, plus the row
		// layout.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio533466));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore list position
		restoreListPosition();

		// Worked case: with autoPlayTrackIndex 3 and the service paused on another playlist, track
		// 3 plays; if the service is playing, nothing starts and the index still becomes -1.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// A service that is paused on this same playlist is left alone, so reopening the
				// screen does not restart the track.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else {
				// No explicit track and no pending request: the method ends here with
				// autoPlayPending left false.
				if (!autoPlayPending) {
					return;
				}
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			}
			// Reached after either auto-play attempt, so a request is honoured at most once.
			autoPlayPending = false;
		}
	}

	/**
	 * Row taps from PlaylistAdapter start the tapped track.
	 */
	@Override
	public final void onItemClick(int index) {
		// Play selected track
		if (index < 0) {
			return;
		}
		// Negative indexes, such as a row without a position, return before this point.
		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects the index in the local playlist, then hands the whole playlist to the service and
	 * starts the track through a play intent; recyclerView must already exist because the adapter
	 * is read from it.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The selection moves even if the adapter has no item at that index and the method
			// returns next.
			playlist.setCurrentIndex(index);
		}
		// The item is looked up through the adapter, not the playlist, to confirm the row exists.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		// No item means no playback request at all.
		if (item == null) {
			return;
		}

		// Set current playlist in music service
		if (audioService != null) {
			// The service always receives the current playlist first, so TRACK_INDEX refers to
			// this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);

			// Start playing item in music service
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			// The index travels in the intent; the service reads it when it handles the play
			// action.
			playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Reset title to force new title to update
			titleView = null;

			// Without a binding, the play intent doubles as the bind intent; otherwise the UI
			// refreshes immediately.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with the playlist: it fixes pins, starts
	 * queued downloads and mirrors the service's current track into the cache state. owner must be
	 * set before execute, since every method reads through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Outer activity whose playlist and services the task reads.
		 */
		Audio533466 owner;

		/**
		 * Redraws the list only when the background pass changed an entry and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object updateBoolObject) {
			boolean updateRequired = ((Boolean)updateBoolObject).booleanValue();
			// A recycler view that is gone is skipped.
			if (!isCancelled() && updateRequired && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Returns true when any cache entry changed; with no playlist or no bound cache service it
		 * returns false without touching anything.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean updateRequired = false;
			// Both cache switches are read once, before the loop.
			if (ownerPlaylist != null && owner.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// The branch with a service also syncs playback state; the one without it only
				// fixes pins.
				if (owner.audioService != null) {
					// When the service plays another playlist, the empty item is used, so no row
					// matches the current track.
					boolean playingCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// Current item comes from the service only when it plays this playlist.
					AudioItem currentTrackItem = playingCurrentPlaylist
							? owner.audioService.getCurrentItem() : AudioItem.empty();
					int playlistTrackCount = owner.playlist.size();
					updateRequired = false;
					// Cancellation is checked per item, so onStop can stop a long pass midway.
					for (int i = 0; i < playlistTrackCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String sourceUri = item.uri;
							// Marks the row that is the service's current track.
							boolean currentItemMatch = item.matches(currentTrackItem);

							// Items without a cache entry skip the pin and state rules but can
							// still have their state mirrored below.
							if (owner.audioCacheService.hasEntry(sourceUri)) {
								CacheItem cacheEntry = owner.audioCacheService.getItem(sourceUri);

								// Worked case: a pinned entry with caching disabled, or whose file
								// is gone, loses its pin and marks an update.
								if (cacheEntry.pinned) {
									// Pinned but no longer cached: remove pin
									if (!(cacheEnabled && isFileCached(cacheEntry))) {
										// Pin is removed so the row no longer shows a kept
										// download.
										owner.audioCacheService.setPinned(sourceUri, false);
										updateRequired = true;
									}
								}
								else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download is pinned if its file exists with
									// caching on, otherwise reset to NONE; either way the row is
									// redrawn.
									if (cacheEnabled && isFileCached(cacheEntry)) {
										owner.audioCacheService.setPinned(sourceUri, true);
									}
									else {
										owner.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
									}
									updateRequired = true;
								}

								// State is read from the entry fetched before the updates above.
								CacheItem.CacheState state = cacheEntry.state;

								// Queued entries start downloading only with auto-download on, and
								// only for remote items that are not live streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									// Start download for remote media
									if (item.isRemote() && !item.type.isLiveStream()) {
										// The second argument is false here, as in the explicit
										// download menu action.
										owner.audioCacheService.download(item.uri, false);
									}
								}

								// Playing or streaming state is stale
								else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playingCurrentPlaylist || !currentItemMatch)) {
									// A PLAYING or STREAMING mark on a row that is no longer the
									// service's current track is reset to STOPPED.
									owner.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
									updateRequired = true;
								}
							}

							// Reflect state of the current track
							if (playingCurrentPlaylist && currentItemMatch) {
								// The current row becomes STREAMING or PLAYING while playing, or
								// PAUSED while paused.
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
									}
									else {
										owner.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									// Neither playing nor paused, for example stopped: this item
									// is skipped and no update is counted for it.
									if (!owner.audioService.isPaused()) {
										continue;
									}
									owner.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
								}
								// Any state mirrored onto the current row counts as a change.
								updateRequired = true;
							}
						}
					}
				}
				else {
					// Without a service only the pin rules apply, and no downloads start.
					int playlistTrackCount = owner.playlist.size();
					updateRequired = false;
					for (int i = 0; i < playlistTrackCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String sourceUri = item.uri;
							if (owner.audioCacheService.hasEntry(sourceUri)) {
								CacheItem cacheEntry = owner.audioCacheService.getItem(sourceUri);
								// Pinned with caching on and the file present needs no change; any
								// other pinned entry is unpinned.
								if (cacheEntry.pinned) {
									if (cacheEnabled && isFileCached(cacheEntry)) {
										continue;
									}
									owner.audioCacheService.setPinned(sourceUri, false);
								}
								else {
									// Only DOWNLOADED entries are checked when unpinned; they are
									// pinned or reset to NONE as in the service branch.
									if (cacheEntry.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && isFileCached(cacheEntry)) {
										owner.audioCacheService.setPinned(sourceUri, true);
									}
									else {
										owner.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.NONE);
									}
								}
								// Every path that reaches here changed the entry.
								updateRequired = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService audioCacheService = owner.audioCacheService;
			}
			// Boxed into Boolean for onPostExecute.
			return updateRequired;
		}

		/**
		 * True only when the cache service is bound, the entry has a non-empty file name and a
		 * file exists at the path the cache service resolves for it.
		 */
		private boolean isFileCached(CacheItem cacheItem) {
			boolean exists = false;
			String filename = cacheItem.fileName;
			// A null or empty file name counts as not cached.
			if (owner.audioCacheService != null && filename != null && filename.length() > 0) {
				String path = owner.audioCacheService.getFilePath(filename);
				exists = new File(path).exists();
			}
			return exists;
		}

		@Override
		protected final void onCancelled() {
		}

	}

	/**
	 * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE as enum names.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.zenririo.aluthsongslk.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, updates the icon, persists it
	 * and shows the message; a null or empty message, as passed from the options menu, shows
	 * nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			// Update repeat mode in music service
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			// The local playlist is updated as well, so the mode survives even when the service
			// holds a different instance.
			playlist.repeatMode = repeatMode;
		}

		// Update image
		updateRepeatIcon(repeatMode);

		// commit writes synchronously, so resolveRepeatMode sees the new value at once.
		SharedPreferences audioActivityPrefs = getPlayerPrefs();
		if (audioActivityPrefs != null) {
			SharedPreferences.Editor editor = audioActivityPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show "repeat" message
		if (message != null && message.length() > 0) {
			// Reuses the single toast through showToast.
			showToast(message);
		}
	}

	/**
	 * Applies a shuffle mode to the local and the service playlists, updates the icon, persists it
	 * and shows the message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			// Switching to SHUFFLE reshuffles the local order immediately; switching to SEQUENTIAL
			// only changes the mode field.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's playlist may be another object than the local one, so it is updated
		// separately.
		Playlist audioPlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
		if (audioPlaylist != null) {

			// Update shuffle mode and re-shuffle playlist if needed
			audioPlaylist.shuffleMode = shuffleMode;
			// The service list is shuffled too when it has no local counterpart or when
			// hasSameOrder says its order differs from the freshly shuffled local list; matching
			// orders are not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}

		// Update image
		updateShuffleIcon(shuffleMode);

		// Update shuffle mode
		SharedPreferences audioActivityPrefs = getPlayerPrefs();
		// Stored under PLAYLIST_MODE as the enum name.
		if (audioActivityPrefs != null) {
			SharedPreferences.Editor editor = audioActivityPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show "shuffle" message
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Order of precedence: saved preference, then local playlist, then service, then OFF.
	 * loadSavedRepeatMode returns OFF as its own default, so the later fallbacks run only when no
	 * preferences object is available.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode reportedMode = null;
		Playlist.RepeatMode lastRepeatMode = loadSavedRepeatMode();
		// A stored mode wins over playlist and service state.
		if (lastRepeatMode != null) {
			reportedMode = lastRepeatMode;
		}
		else {
			if (playlist != null) {
				reportedMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				reportedMode = audioService.getRepeatMode();
			}
			else {
				reportedMode = Playlist.RepeatMode.OFF;
			}
		}
		return reportedMode;
	}

	/**
	 * Same precedence as resolveRepeatMode, ending at SEQUENTIAL.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode reportedMode = null;
		Playlist.ShuffleMode lastShuffleMode = loadSavedShuffleMode();
		if (lastShuffleMode != null) {
			reportedMode = lastShuffleMode;
		}
		else {
			if (playlist != null) {
				reportedMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				reportedMode = audioService.getShuffleMode();
			}
			else {
				reportedMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return reportedMode;
	}

	/**
	 * Returns the stored mode or OFF when nothing is stored; null only when no preferences object
	 * is returned.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences audioActivityPrefs = getPlayerPrefs();
		if (audioActivityPrefs != null) {
			// valueOf throws if the stored string is not a RepeatMode constant name; only
			// setRepeatMode writes this key, always with name().
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
					audioActivityPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

			return repeatMode;
		}
		return null;
	}

	/**
	 * Same as loadSavedRepeatMode for the shuffle key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences audioActivityPrefs = getPlayerPrefs();
		if (audioActivityPrefs != null) {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(
					audioActivityPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

			return shuffleMode;
		}
		return null;
	}

	/**
	 * Scrolls back to the first row saved by saveListState.
	 */
	private void restoreListPosition() {
		// getPreferences is private to this activity, separate from getPlayerPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, plus the playlist's player state and current index;
	 * nothing is saved before setUpList has created the layout manager.
	 */
	private void saveListState() {
		// Save list first visible item
		if (layoutManager != null) {
			// Worked case: a list scrolled so row 5 is the first fully visible one saves 5; when
			// no row is fully visible, NO_POSITION becomes 0.
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);

					// Save playlist state
					if (playlist != null) {
						// Written only when a playlist exists; listIndex is written regardless.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Synchronous write, so the value is in place before the activity may be
					// killed.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Inflates the player controls into the ViewStub and wires every control button to onClick;
	 * run once, since inflation replaces the stub in the layout.
	 */
	private void initializeControls() {
		ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (audioControlsStub != null) {
			// The stub is given its layout here rather than in XML.
			audioControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id that the inflated layout's root already has.
			audioControlsStub.setInflatedId(View.NO_ID);
			// Inflate swaps the stub for the controls, so the buttons below can be found.
			View inflatedView = audioControlsStub.inflate();
			// Hides the stub if inflation produced no view.
			if (inflatedView == null) {
				audioControlsStub.setVisibility(View.GONE);
			}
		}

		// Set button listeners

		if (playButton == null) {
			// Play and pause are cached in fields because updatePlayPauseButtons toggles them; the
			// other buttons are only wired.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
	}

	/**
	 * Creates the vertical layout manager that saveListState and restoreListPosition use; must run
	 * before anything touches recyclerView.
	 */
	private void setUpList() {
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the list skip re-measuring itself when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
	}

	/**
	 * Builds the options menu, keeping share and refresh according to the flags, and replays a
	 * deferred refresh expansion.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the currently selected menu XML resource.
		MenuInflater inflater = getMenuInflater();
		// The menu resource provides share, refresh, stop, mode submenus and go-to-current items.
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When shown, share is forced onto the toolbar with its icon.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is remembered so showRefreshItem and hideRefreshItem can act on it
		// later.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A progressPending set before the menu existed is applied now.
			if (progressPending) {
				showRefreshItem();
			}
		}
		else {
			refreshMenuItem = null;
			// Without an expandable playlist the refresh item is removed and the field nulled, so
			// later show and hide calls do nothing.
			menu.removeItem(R.id.refresh);
		}
		// Handled by the base class's three-argument variant.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the submenu items that match the current shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update shuffle mode menu item
		MenuItem shuffleModeStem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeStem != null) {
			SubMenu shuffleModeMenu = shuffleModeStem.getSubMenu();
			if (shuffleModeMenu != null) {
				// SEQUENTIAL checks the off item, and any other mode checks the on item.
				Playlist.ShuffleMode mode = resolveShuffleMode();
				int selectedModeID = mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleModeMenu.findItem(selectedModeID);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// Update repeat mode menu item
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				// Worked case: ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks
				// repeat_mode_all, and OFF or any other mode checks repeat_mode_off.
				Playlist.RepeatMode mode = resolveRepeatMode();
				int selectedModeID = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						selectedModeID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedModeID = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = repeatModeMenu.findItem(selectedModeID);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Maps menu items to player actions; anything not marked handled is also passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// The two shuffle cases leave handled false, so super.onOptionsItemSelected also
			// receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Repeat changes need a playlist; without one they are not marked handled and fall
			// through to super.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Builds share text from the service's now-playing text and URL, or from the local
			// current track, falling back to the app name.
			case R.id.share: {
				String nowPlaying = "";

				// The service is used only when it actually has a track loaded.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0) {
						// The no_track placeholder is not shared as a title.
						if (!nowPlayingText.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to, nowPlayingText);
						}
					}

					// Append URI to item info (if URI is shown)
					AudioItem currentItem = audioService.getCurrentItem();
					// Worked case: now playing "Song" with a shareable URL gives the listening_to
					// text for "Song", a space, then the URI.
					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// With no service track, the local selection is described through
					// buildShareText.
					nowPlaying = buildShareText(playlist.getCurrentItem());
				}

				// Empty text falls back to naming the app.
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			// Stop is sent as a started intent with the service's stop action.
			case R.id.stop:
				// Stop music service playback
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				handled = true;
				break;

			// Manual refresh: save the scroll position, then rebuild the playlist through the
			// manager.
			case R.id.refresh: {
				// Saved first so the list can scroll back after the expanded playlist arrives.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			// Only reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		// Unhandled items go to the base activity.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both exist and the service holds this playlist; says nothing about whether it
	 * is actually playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Builds a per-row context menu; each entry's item id is the row index and its group encodes
	 * the action, which onContextItemSelected relies on.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		// Invalid indexes get no menu entries at all.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Menu.FIRST is 1, so track info uses group 6, ringtone 1, notification 2, alarm 3
				// and share 4.
				menu.add(Menu.FIRST + 5, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices that report a phone type.
			if (allowRingtone && hasTelephony()) {
				menu.add(Menu.FIRST, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotificationSound) {
				// Notification, alarm and share entries are gated only by their flags.
				menu.add(Menu.FIRST + 1, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(Menu.FIRST + 2, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(Menu.FIRST + 3, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id with the item id as the playlist index; group 6 opens track info,
	 * groups 1 to 4 come from onCreateContextMenu, and groups 11 to 19 cover cache and playback
	 * actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		// An item id of -1 carries no row and goes straight to super.
		if (menuId != -1) {
			int groupId = item.getGroupId();
			// Group 6 is track info and is handled in the else branch below.
			if (groupId != 6) {
				Intent intent = null;
				boolean itemChanged = false;
				switch (groupId) {
					// Ringtone
					case 1:
						if (allowRingtone) {
							// Setting a sound needs write-settings access; without it the user is
							// first sent to the system screen, and the type and index wait in the
							// pending fields.
							if (canWriteSettings()) {
								setSoundWithPermission(1, menuId);
							}
							else {
								requestWriteSettingsPermission(1, menuId);
							}
						}
						break;

					// Notification sound
					case 2:
						if (allowNotificationSound) {
							if (canWriteSettings()) {
								setSoundWithPermission(2, menuId);
							}
							else {
								requestWriteSettingsPermission(2, menuId);
							}
						}
						break;

					// Alarm sound
					case 3:
						if (allowAlarmSound) {
							if (canWriteSettings()) {
								setSoundWithPermission(3, menuId);
							}
							else {
								requestWriteSettingsPermission(3, menuId);
							}
						}
						break;

					// Share
					case 4:
						if (allowShare) {
							if (playlist != null) {
								// A missing item shows an error toast and no share sheet.
								AudioItem selectedItem = playlist.getItem(menuId); // The id passed in is the index
								if (selectedItem != null) {
									String nowPlaying = buildShareText(selectedItem);
									// buildShareText wraps its result in listening_to; this
									// fallback covers empty text.
									if (nowPlaying.length() == 0) {
										nowPlaying = getString(R.string.listening_to,
												AppUtils.getAppName(this, themeId));
									}
									intent = new Intent();
									intent.setAction(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
							if (intent != null) {
								startActivity(intent);
							}
						}
						break;

					default:
						switch (groupId) {
							// Download and play
							case 11:
								// Download-and-play: only remote items that are not live streams
								// qualify.
								if (playlist != null) {
									AudioItem selectedItem = playlist.getItem(menuId);
									// Any other item leaves this case without action.
									if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
										// A fresh request code keeps this PendingIntent distinct
										// from others built for the same service.
										int autoPlayRequestCode = RequestCodes.next();
										Playlist currentPlaylist = this.playlist;
										String playTitle = selectedItem.title;
										Intent autoPlayIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY",
												null, this, AudioService.class);
										// The play intent carries the row index, player type 0,
										// playlist id, manager prefix and title, so playback can
										// start once the download finishes.
										autoPlayIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", menuId);
										autoPlayIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null) {
											autoPlayIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID",
													currentPlaylist.id);
										}
										autoPlayIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX",
												Audio533466_PlaylistManager.getActionPrefix());
										if (playTitle != null && !playTitle.isEmpty()) {
											autoPlayIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", playTitle);
										}
										// Also nested is a pending intent that reloads the saved
										// playlist JSON through the manager.
										Intent playlistIntent = Audio533466_PlaylistManager.createLoadIntent(this,
												"Audio533466_playlist.json");
										// Uses its own request code, so it does not share identity
										// with the play intent.
										autoPlayIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
										// Flags 0: an existing matching PendingIntent is reused as
										// is.
										PendingIntent autoPlayPendingIntent =
												PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);
										if (autoPlayPendingIntent != null) {
											// A bound cache service receives the download
											// directly; otherwise the request goes by started
											// intent with AUTOPLAY true.
											if (audioCacheService != null) {
												audioCacheService.startDownload(selectedItem.uri, false, true,
														autoPlayPendingIntent);
											}
											else {
												// The intent path passes the same URI and autoplay
												// pending intent as the direct call.
												Intent serviceIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD",
														null, getApplicationContext(), AudioCacheService.class);
												serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI",
														selectedItem.uri);
												serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
												serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT",
														autoPlayPendingIntent);
												startService(serviceIntent);
											}
											getEventName();
											getActivityTitleForAnalytics();
										}
										else {
											Toast.makeText(this,
													R.string.error_unable_to_start_audio_service,
													Toast.LENGTH_LONG).show();
										}
									}
								}
								break;

							// Download
							case 12:
								// Plain download uses the same eligibility rule as
								// download-and-play but with AUTOPLAY false.
								if (playlist != null) {
									AudioItem selectedItem = playlist.getItem(menuId);
									if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
										if (audioCacheService != null) {
											audioCacheService.download(selectedItem.uri, false);
										}
										else {
											Intent serviceIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", selectedItem.uri);
											serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
											startService(serviceIntent);
										}
									}
								}
								break;

							// Cancel download
							case 13:
								// Cancel requires a bound cache service; there is no intent
								// fallback.
								if (playlist != null && audioCacheService != null) {
									AudioItem selectedItem = playlist.getItem(menuId);
									if (selectedItem != null) {
										audioCacheService.cancelDownload(selectedItem.uri);
									}
								}
								break;

							// Play
							case 14: {
								// Groups 14 and 15 both start the chosen row.
								playTrack(menuId);
								getEventName();
								getActivityTitleForAnalytics();
								break;
							}

							// Same action as group 14.
							case 15: {
								playTrack(menuId);
								getEventName();
								getActivityTitleForAnalytics();
								break;
							}

							// Pause
							case 16:
								// Pause applies only when the service plays this playlist and the
								// row is its current track.
								if (audioService != null && playlist != null
										&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
									audioService.playerType = 0;
									audioService.setAutoPlay(false);
									startService(new Intent(audioService.getPauseAction(), null,
											this, audioService.getClass()));
								}
								break;

							// Stop
							case 17:
								// Stop uses the same guard as pause.
								if (audioService != null && playlist != null
										&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
									audioService.playerType = 0;
									audioService.setAutoPlay(false);
									startService(new Intent(audioService.getStopAction(), null,
											this, audioService.getClass()));
								}
								break;

							// Reset position
							case 18:
								// Resetting the position needs both a service and a playlist.
								if (audioService != null && playlist != null) {
									// On the service's current track the playback is rewound to 0
									// and the cached progress cleared; for other rows only the
									// cached progress is cleared.
									if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
										audioService.playerType = 0;
										audioService.setAutoPlay(false);
										audioService.seekTo(0);
										if (audioCacheService != null) {
											audioCacheService.setProgress(playlist.getUri(menuId), 0);
										}
										itemChanged = true;
									}
									else if (audioCacheService != null) {
										// With no bound cache service, a row that is not current
										// is left unchanged.
										audioCacheService.setProgress(playlist.getUri(menuId), 0);
										itemChanged = true;
									}

									// Rows are redrawn only when some progress was reset.
									if (itemChanged) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									}
								}
								break;

							// Delete cached file
							case 19:
								if (playlist != null) {
									AudioItem selectedItem = playlist.getItem(menuId);
									if (selectedItem != null) {
										// Deletion goes direct to a bound cache service, otherwise
										// through a DELETE intent.
										if (audioCacheService != null) {
											audioCacheService.deleteFile(selectedItem.uri);
										}
										else {
											Intent serviceIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE",
													null, getApplicationContext(), AudioCacheService.class);
											serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", selectedItem.uri);
											startService(serviceIntent);
										}
									}
								}
								break;

							default:
								// Unknown groups return the base result instead of true.
								return super.onContextItemSelected(item);
						}
						break;
				}
			}

			// Track info
			else if (playlist != null) {
				// Remembering the item first matters: onPrepareDialog for the progress dialog
				// reads it to start the fetch.
				AudioItem selectedItem = playlist.getItem(menuId); // The id passed in is the index
				if (selectedItem != null) {
					// A pending item is also saved across recreation.
					pendingTrackItem = selectedItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			// Every group except the unknown ones reports the item as consumed.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Checks the storage write permission, asking for it when missing, and sets the sound only
	 * when it is granted; the request code equals the type (1 to 3) so onRequestPermissionsResult
	 * knows which sound to set.
	 */
	private void setSoundWithPermission(int type, int index) {
		pendingRequestType = type;
		pendingRequestValue = index;

		// Pending fields are set before this check so later callbacks can finish the request.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// When a rationale is due, the request is made only after the user confirms.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The pending type doubles as the request code.
										ActivityCompat.requestPermissions(Audio533466.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									default:
										// Declining clears the pending request.
										pendingRequestType = -1;
										pendingRequestValue = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRequestValue = -1;
							}
						}
				);
				return;
			}
			// No explanation needed, we can request the permission.
			String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
			// Returns right after asking; the sound is applied in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, permissions, type);
			return;
		}
		// Permission held: 1 maps to ringtone, 2 to notification and 3 to alarm; any other type
		// sets nothing.
		switch (type) {
			case 1:
				applySound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				applySound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				applySound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared after applying so a later activity result cannot repeat the request.
		pendingRequestType = -1;
		pendingRequestValue = -1;
	}

	/**
	 * Shows an OK/Cancel dialog whose two buttons share one listener; callers tell them apart by
	 * the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Finishes a storage-permission request using the index kept in pendingRequestValue; codes 1
	 * to 3 match the sound types.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {

			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// An empty result array, as when the request is cancelled, applies nothing.
					applySound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			// Other codes go to the base class.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset for every code, including those passed to super.
		pendingRequestType = -1;
		pendingRequestValue = -1;
	}

	/**
	 * Explains the need and opens the system write-settings screen for this package; the answer
	 * arrives in onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRequestType = type;
		pendingRequestValue = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Android's screen for granting this app permission to modify
								// system settings.
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
								// Pending type and index stay set while the user is on that
								// screen.
								startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION_RESULT);
								break;
							default:
								pendingRequestType = -1;
								pendingRequestValue = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestValue = -1;
					}
				}
		);
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime write-settings check, so it returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// From API 23 on, Settings.System.canWrite decides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Receives fetched info, possibly from a background task callback, clears the fetch state and
	 * posts the dialog swap to the main thread.
	 */
	void onTrackInfoReady(final AudioItem item, final DownloadResult result) {
		// Cleared right away so a cancel on the progress dialog no longer finds a task.
		trackInfoTask = null;
		pendingTrackItem = null;

		// The handler field is final, so this check always passes.
		Handler mainHandler = handler;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so the next
					// showDialog(3) builds it anew and onPrepareDialog starts a fresh fetch.
					removeDialog(DIALOG_GET_TRACK_INFO);

					setTrackInfo(item, result);

					// New info starts at the top of the dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);

					isTrackChanged(item.uri);
				}
			});
		}
	}

	/**
	 * Turns the fetch result into dialog text; artist, album and year are cleared, and the
	 * description comes from the playlist item.
	 */
	private void setTrackInfo(AudioItem item, DownloadResult result) {
		// If track info is available, show it with the title
		if (result != null && result != DownloadResult.empty()) {

			// The platform line separator joins the sections.
			String lineSeparator = System.getProperty("line.separator");

			// Worked case: item "Song" with stream title "Live" gives "Song", two separators, then
			// "Live"; an empty stream title keeps just "Song".
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator +
						result.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			// Status 0 reads as offline and anything else as online, followed by current/unique,
			// peak, max listeners and bitrate lines.
			trackInfoShoutcast = getString((result.status != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline))
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners),
					Integer.valueOf(result.uniqueListeners))
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		}

		// No metadata
		else {
			// No metadata: plain title and an empty stream section, which onPrepareDialog hides.
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}

		// These stay empty, so their dialog sections are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		// The description comes from the playlist item, not from the fetch.
		trackInfoDescription = item.description;
	}

	/**
	 * False for a null URI or one equal to lastBadHtml; any other URI counts as changed.
	 */
	private boolean isTrackChanged(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Creates the two managed dialogs: the info view with OK and cancel handlers, and the
	 * indeterminate progress dialog that can cancel the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(Audio533466.this);
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Audio533466.this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing either way marks the dialog as no longer shown, so it is
								// not reopened after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GET_TRACK_INFO:
				// The progress dialog is indeterminate; cancelling it stops the running task.
				ProgressDialog pd = new ProgressDialog(Audio533466.this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// With no running task, cancelling only closes the dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							// Removed so the next request builds a new dialog and starts a new
							// fetch.
							removeDialog(DIALOG_GET_TRACK_INFO);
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
	 * Fills the info dialog from the stored fields, or starts the metadata fetch when the progress
	 * dialog is about to show.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				// Nothing is filled once showingTrackInfo has been cleared.
				if (showingTrackInfo && trackInfoView != null) {

					// A missing title shows the track_has_no_title text.
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						}
						else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, stream info and description share one rule: heading,
					// divider and text are visible only when the value is non-empty, and hidden
					// with GONE otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeaderView != null) {
							artistHeaderView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeaderView != null) {
							artistHeaderView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeaderView != null) {
							albumHeaderView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeaderView != null) {
							albumHeaderView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeaderView != null) {
							yearHeaderView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeaderView != null) {
							yearHeaderView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeaderView != null) {
							shoutcastHeaderView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeaderView != null) {
							shoutcastHeaderView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeaderView =
							trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView =
							trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText =
							(TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeaderView != null) {
							descriptionHeaderView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The saved scroll is restored only when the description section is
							// shown.
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);

							// Restore scrollview position
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has laid out its
								// content.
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
						if (descriptionHeaderView != null) {
							descriptionHeaderView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Chooses how to fetch info for pendingTrackItem: stream metadata for live streams,
			// asset or HTTP metadata for files.
			case DIALOG_GET_TRACK_INFO:

				// Without a pending item, the progress dialog is removed by a posted call.
				if (pendingTrackItem != null) {
					final AudioItem trackItem = pendingTrackItem;

					// Live streams fetch again only when isTrackChanged reports a different URI.
					if (trackItem.type.isLiveStream()) {
						// Live stream: fetch new metadata only if the track has changed
						if (isTrackChanged(trackItem.uri)) {
							// Stays pending until the task reports back.
							pendingTrackItem = trackItem;
							// The load listener routes the stream result back to this activity.
							StreamInfoTask.LoadListener trackInfoReadyCallback =
									new Audio533466TrackLoadListener(this, trackItem);
							StreamInfoTask streamTask = new StreamInfoTask(trackInfoReadyCallback);
							trackInfoTask = streamTask;
							// The task receives the stream URI.
							streamTask.execute(new String[]{trackItem.uri});
						}
						else {
							// Otherwise, report success but without metadata
							onTrackInfoReady(trackItem, DownloadResult.empty());
						}
					}

					else {
						// Non-live items always start a fresh fetch.
						pendingTrackItem = trackItem;

						// Asset and HTTP tasks share one callback bound to this item.
						TrackInfoCallback trackInfoReadyCallback =
								new TrackInfoDialogCallback(this, trackItem);

						// Asset
						if (trackItem.isAsset()) {
							// Bundled assets are read through a file descriptor rather than a URL.
							AssetInfoTask assetTask = new AssetInfoTask(trackInfoReadyCallback);
							trackInfoTask = assetTask;
							try {
								String filename = trackItem.uri;
								String folder = playlist.folder;
								// Worked case: folder "audio" and URI "song.mp3" open
								// "audio/song.mp3"; a null or empty folder opens the URI as is.
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								// openFd throws IOException when the asset is missing.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
							}
							catch (IOException e) {
								// A missing asset clears the fetch and reports an empty result, so
								// the user still sees the dialog.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;

								// Posted so the dialog is removed outside this prepare callback.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GET_TRACK_INFO);

											onTrackInfoReady(trackItem, DownloadResult.empty());
										}
									});
								}
							}
						}

						// Web / HTTP
						else {
							// Remote files are probed over HTTP for metadata.
							HttpMetadataTask httpTask = new HttpMetadataTask(trackInfoReadyCallback);
							trackInfoTask = httpTask;
							httpTask.execute(new String[]{trackItem.uri});
						}
					}
				}

				// No pending track item
				else {
					// Also posted rather than called directly from inside onPrepareDialog.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Resumes a sound request after the user returns from the write-settings screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION_RESULT:

				// Access granted: the request continues to the storage permission step in
				// setSoundWithPermission.
				if (canWriteSettings()) {
					// Both pending values must still be set; a dialog cancel may have cleared
					// them.
					if (pendingRequestType != -1 && pendingRequestValue != -1) {
						setSoundWithPermission(pendingRequestType, pendingRequestValue);
					}
				}
				else {
					pendingRequestType = -1;
					pendingRequestValue = -1;
				}
				break;
		}
		// Every result is passed to the base class.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Reports whether the device has a phone radio; when no TelephonyManager is returned it
	 * assumes yes.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = true;
		// Phone type NONE, as on Wi-Fi-only devices, means no telephony.
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasTelephony;
	}

	/**
	 * Validates storage, playlist, index and stream type, then asks SetRingtoneService to set the
	 * sound in the background; each failed check shows its own toast.
	 */
	private void applySound(int index, int type) {
		// External storage must be mounted.
		if (isStorageMounted()) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				// An invalid index gives a null item and the could_not_get_selected_item toast.
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					// Live streams cannot become a sound; the toast names the sound type.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Set sound in background
					if ((type != RingtoneManager.TYPE_RINGTONE) || hasTelephony()) {
						// The service receives the item, the playlist folder and the
						// RingtoneManager type; its result comes back to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

						intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						// A ringtone on a device without telephony gets its own message.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; callers in this activity pass only the three
	 * handled types.
	 */
	private String getSoundTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				// Any other type is a programming error.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * True only when the external storage state equals MEDIA_MOUNTED.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (artist, album, year)" with only the present parts, adds the URL when
	 * shareable, and wraps everything in listening_to; a null item or empty title and URI gives
	 * listening_to with empty text.
	 */
	private String buildShareText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String trackName = audioItem.title;
			if (trackName != null && trackName.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Worked case: title "Song", artist "Artist", no album, year present as "Y" gives
				// "Song (Artist, Y)"; no parts gives just "Song".
				if (hasArtist || hasAlbum || hasYear) {
					trackName += " (";

					if (hasArtist) {
						trackName += artist;
						if (hasAlbum) {
							trackName += ", " + album;
						}
						if (hasYear) {
							trackName += ", " + year;
						}
					}
					else if (hasAlbum) {
						trackName += album;
						if (hasYear) {
							trackName += ", " + year;
						}
					}
					else if (hasYear) {
						trackName += year;
					}
					trackName += ")";
				}

				// Shareable items get a space and the URI appended.
				if (audioItem.hasShareableUrl()) {
					nowPlaying = (trackName.length() > 0 ? trackName + " " : trackName) + audioItem.uri;
				}
				else {
					nowPlaying = trackName;
				}
			}
			else {
				// Untitled items fall back to their URI alone.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}

		// Always wrapped, even when nowPlaying is empty.
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Handles the control bar: play, pause, stop, previous, next, and the shuffle and repeat
	 * toggles.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Play hands the current playlist to the service before starting, so the index refers
			// to this list.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Sends the playlist's current index, or 0 when there is no playlist.
					playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}

			else if (viewId == R.id.pause) {
				// Send "pause" intent to audio service
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			}

			else if (viewId == R.id.stop) {
				if (audioService != null) {

					// Send "stop" action intent to audio service
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			}

			else if (viewId == R.id.prev) {
				// If playing this playlist, play previous track;
				// otherwise just select the previous track
				if (isPlayingThisPlaylist()) {
					// The service moves to the previous track only when it plays this playlist;
					// otherwise just the local selection moves.
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				}
				else {
					if (playlist != null) {
						// Local move only; the list is redrawn to show the new selection.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio533466.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				// If playing this playlist, play next track;
				// otherwise just select the next track
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				}
				else {
					if (playlist != null) {
						// MANUAL tells the playlist this advance came from the user.
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio533466.this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
				if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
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
	 * Expands the refresh item's action view, or records the request in progressPending when the
	 * menu does not exist yet.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else {
			// onCreateOptionsMenu checks this flag and calls back here.
			progressPending = true;
		}
	}

	/**
	 * Collapses the refresh item if present and always drops any deferred expansion.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service; when the service is
	 * not on this playlist everything resets to the idle state.
	 */
	private void refreshPlayerUi() {
		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are enabled only when the service holds this playlist.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Update seekbar
					seekBar.setMax(audioService.getDuration());

					// The title is rewritten only when the view was reset or the text is missing
					// or the no_track placeholder, so a now-playing text from broadcasts is kept.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					// -1 position or duration shows 0:00.
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						String positionFormatted = TimeFormatter.format(pos);
						setCurrentTimeText(positionFormatted);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int dur = audioService.getDuration();
					if (dur != -1) {
						String durationFormatted = TimeFormatter.format(dur);
						setTotalTimeText(durationFormatted);
					}
					else {
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second progress loop for a playing track.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every refresh, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek; updates from setProgress are ignored.
						if (fromUser) {

							// Only seek the service when it is playing this playlist

							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}

								// Set time text based on user seek movement
								setCurrentTimeText(TimeFormatter.format(progress));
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
				// Play or pause button follows the service's playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Idle state: disabled bar, zero times, placeholder title, no blink.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));

				stopBlink();

				// Rows are redrawn so they no longer show a playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON file if it is no older than maxAgeMillis;
	 * the answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent checkPlaylistIntent = new Intent("com.zenririo.aluthsongslk.Audio533466.PlaylistManager.action.LOAD", null, this,
				Audio533466_PlaylistManager.class);
		checkPlaylistIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME","Audio533466_playlist.json");
		// 0 or 86400000 ms, as chosen in onCreate and onRestart.
		checkPlaylistIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(checkPlaylistIntent);
	}

	/**
	 * Publishes the current playlist to the manager, then asks it to write the JSON file.
	 */
	private void savePlaylistFile() {
		Intent savePlaylistIntent = new Intent("com.zenririo.aluthsongslk.Audio533466.PlaylistManager.action.SAVE", null, this,
				Audio533466_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME","Audio533466_playlist.json");
		// Must be set before startService, because the manager saves whatever is current.
		Audio533466_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Shows exactly one of play and pause: pause only when the argument is true and the service
	 * holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Worked case: playing=true while the service plays another playlist still shows play.
		boolean isCurrentActivePlaylist = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentActivePlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentActivePlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Active shuffle is tinted with the primary color; other modes reset the drawable and use the
	 * secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE keeps the current drawable and only changes its tint.
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS end primary-tinted, while
	 * OFF and unknown modes use the secondary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				// Repeat-one gets its own drawable.
				case ONE_TRACK:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Ignores null or empty messages; otherwise updates and shows the single reused toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Created once with empty text and updated in place afterwards.
			if (toast == null) {
				toast = Toast.makeText(Audio533466.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Looks up the view lazily on first use.
	 */
	private void setTotalTimeText(String durationFormatted) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(durationFormatted);
		}
	}

	private void setCurrentTimeText(String durationFormatted) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(durationFormatted);
		}
	}

	/**
	 * Stores the text in statusText before touching the view, so it is saved even without a view.
	 */
	private void setTrackTitleText(String title) {
		// refreshPlayerUi and the broadcasts compare this against the no_track placeholder.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Stops the timer and forces the time visible, so it never stays hidden mid-blink; does
	 * nothing before the time view has been looked up.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			// Blinking leaves the view either visible or invisible, so this restores it.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Started on pause and after binding to a paused service.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Zeroes the seek bar and the current time text.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Resolves each mode again, so icons follow saved preferences first.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(resolveShuffleMode());
		updateRepeatIcon(resolveRepeatMode());
	}

	/**
	 * Moves the service onto a freshly loaded or expanded playlist, keeping its current track and
	 * player state; it stops without changes when the service holds some other playlist.
	 */
	private void updatePlaylistRefs(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();

			// A service with no playlist simply receives the new one.
			if (serviceList != null) {
				Playlist.sync();
				// When the service list equals the old local playlist, the new one keeps its own
				// index.
				if (!serviceList.isEqualTo(playlist)) {
					// A service list that is not the same playlist as the new one is left alone.
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}

					// Find the service's current track in the new playlist
					int updatedCurrentIndex = serviceList.getCurrentIndex();
					// Worked case: the service's list has index 4 and the item there matches the
					// service's current item, so 4 is kept; if not, the current item is searched
					// in the new list, first by item then by URI.
					if (updatedCurrentIndex == -1
							|| !AudioItem.areSame(serviceList.getItem(updatedCurrentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// -1 when the item is not found by item equality; the URI search is
							// tried next.
							updatedCurrentIndex = newPlaylist.indexOf(currentItem);
							if (updatedCurrentIndex == -1) {
								// Matches by URI when the item itself is not found.
								updatedCurrentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							updatedCurrentIndex = -1;
						}
					}
					// An invalid or -1 index leaves the new playlist's selection as it is.
					if (newPlaylist.isValidIndex(updatedCurrentIndex)) {
						newPlaylist.setCurrentIndex(updatedCurrentIndex);
					}
				}
				// The player state is copied so rows show playing or paused correctly.
				newPlaylist.playerState = audioService.getState();
			}

			// The service always ends up holding the new playlist unless the early return above
			// was taken.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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

	/**
	 * Registered in onStart for the two SetRingtoneService actions; receiving either one changes
	 * no activity state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playlist manager results: adopts loaded or expanded playlists, expands when loading
	 * fails, and hides the refresh item on an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Loaded: adopt the manager's playlist with the saved modes, sync the service and
			// redraw.
			if ("com.zenririo.aluthsongslk.Audio533466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before playlist is reassigned, since it compares the service against
				// the old playlist; a service with no playlist counts as a match.
				boolean playingThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				// Modes are resolved before replacing the playlist, so the user's stored choice
				// overrides what the file held.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				// The loaded playlist is handed over through the manager's static slot.
				Playlist managerPlaylist = Audio533466_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Remaps the service's current track into the new playlist before the list is
					// drawn.
					updatePlaylistRefs(playlist);

					refreshTrackList();

					updateModeIcons();

					// The adopted playlist is written back straight away with the current modes.
					savePlaylistFile();

					// Reset service playlist to match
					if (playingThisPlaylist) {
						// Re-point the service only if it was on this playlist or had none.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					// Once bound, refresh the controls and resume blinking when paused.
					refreshPlayerUi();

					// Blink the current time while paused
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlink();
					}
				}
			}
			else if ("com.zenririo.aluthsongslk.Audio533466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Expand playlist
				expandPlaylist();
			}

			else if ("com.zenririo.aluthsongslk.Audio533466.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Expanded: same adoption as loaded, without an extra save because expandPlaylist
				// already asked for SAVE_AFTER_EXPANDING.
				boolean playingThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				Playlist managerPlaylist = Audio533466_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updatePlaylistRefs(playlist);

					refreshTrackList();

					updateModeIcons();

					// Reset service playlist to match
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Ends the refresh feedback even if no playlist was returned.
				hideRefreshItem();
			}
			else if ("com.zenririo.aluthsongslk.Audio533466.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}
			else if ("com.zenririo.aluthsongslk.Audio533466.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// Error broadcasts carry the failing status name.
				String status =
						intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the string is not a PlaylistStatus name.
					PlaylistStatus statusEnum =
							PlaylistStatus.valueOf(status);
					switch (statusEnum) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Only expansion errors change the UI.
							hideRefreshItem();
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
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, ignoring every broadcast while the service is
	 * on another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Don't update player UI if audio service not playing audio for
			// current playlist
			if (!isPlayingThisPlaylist()) {
				// Leaves the controls showing another playlist's state untouched.
				return;
			}

			// State changes update buttons, blink and title, then redraw the rows.
			if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
				String stateNameString = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
				intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
				// valueOf throws on a missing or unknown state name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateNameString);
				switch (state) {
					// Preparing shows the pause button straight away and resets the position to
					// 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();

						// Initialize position
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Stopped resets the bar and blanks a real title; the no_track placeholder is
					// kept.
					case Stopped:
						resetSeekBar();

						updatePlayPauseButtons(false);

						stopBlink();

						// Worked case: statusText "Song" becomes ""; statusText equal to no_track
						// stays as it is.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					// Playing runs refreshPlayerUi, which also restarts the progress loop.
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// Paused stops the loop implicitly, as progressRunnable only reposts while
					// playing, and starts the blink.
					case Paused:
						updatePlayPauseButtons(false);

						// Blink the current time while paused
						startBlink();
						break;

					default:
						break;
				}

				// Rows are redrawn for every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates need a seek bar; before refreshPlayerUi finds it, they are
				// dropped.
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int position = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String posString = TimeFormatter.format(position);
					setCurrentTimeText(posString);
				}
			}

			else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// New now-playing text from the service.
				String nowPlaying = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					// While stopped, a real title already on screen is blanked rather than
					// replaced.
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitleText(nowPlaying);
			}
			else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
				// The error message takes the title slot and becomes statusText, so
				// refreshPlayerUi later keeps it unless the title view was reset.
				String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}
}
