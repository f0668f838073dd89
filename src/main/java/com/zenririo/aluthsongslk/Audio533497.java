/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService that reports back with local
 * broadcasts. The playlist is either built at once from resource arrays or, when it is expandable,
 * loaded, expanded and saved as a JSON file by Audio533497_PlaylistManager, which answers with
 * broadcasts that replace the `playlist` field and resync the service. The service connection and
 * the three receivers are set up in onStart and torn down in onStop, and nearly every method
 * checks `audioService` and `playlist` for null before using them. Context menu entries open a
 * track info dialog filled by background tasks, hand a track to SetRingtoneService after a
 * write-settings step and a storage permission step, share text, and run cache actions. Shuffle
 * and repeat choices are stored in shared preferences and pushed to both the local and the service
 * playlist.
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
import android.graphics.Color;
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
import com.zenririo.aluthsongslk.Playlist.RepeatMode;
import com.zenririo.aluthsongslk.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to PlaylistAdapter as item click, context menu and activity listener
 * at once, so row taps arrive in onItemClick and long presses in onCreateContextMenu.
 */
public class Audio533497 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {

	/**
	 * One static checker is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; passed to the playlist manager as the largest
	 * accepted age of the saved playlist file.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;

	private LocalBroadcastManager broadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Holds the GROUP_* sound type of a ringtone request that is waiting on a permission step, or
	 * -1 when no request is open; it doubles as the permission request code.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Holds the playlist position chosen in the context menu while a permission step is open, -1
	 * otherwise; both fields are cleared together on every ending of the flow.
	 */
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound turns true only in onServiceConnected; serviceBinding is raised before
	 * bindService so a second onStart does not bind again while the first connection is still
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService cacheService;
	private PlaylistManagerReceiver playlistReceiver;

	private boolean cacheBound;

	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * -1 means the theme has not been looked up yet; onCreate fills it and the share fallbacks
	 * pass it to AppUtils.getAppName.
	 */
	int themeResId = -1;

	private Playlist playlist;
	/**
	 * Autoplay requests wait here until both a playlist and a connected service exist;
	 * refreshAdapter and onServiceConnected each consume them, whichever sees both first. The
	 * track comes from the "AutoPlayTrack" intent extra, -1 meaning none.
	 */
	private boolean pendingAutoPlay;
	private int pendingAutoPlayTrack = -1;
	/**
	 * True when the track list is produced by the playlist manager; it gates loading in onCreate,
	 * reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	/**
	 * Set when refresh progress should appear but the menu item does not exist yet;
	 * onCreateOptionsMenu then shows it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is saved across recreation.
	 */
	private boolean needRefresh;

	private AudioCacheListener cacheListener;

	private View trackInfoView;
	boolean showingTrackInfo;

	/**
	 * pendingItem is the item whose info is being fetched and survives recreation as a parcelable;
	 * infoTask is the running fetch so it can be cancelled; lastBadHtml is compared with a stream
	 * URI in isNewTrackInfo and is also saved in the state bundle.
	 */
	AudioItem pendingItem;
	MetadataTask infoTask;
	volatile String lastBadHtml;

	/**
	 * retained turns true when the framework asks for a non-configuration instance and false again
	 * in onPause; rotation records the display rotation seen in onCreate.
	 */
	private boolean retained;
	private int rotation = -1;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return (parentChecker.isReachable(this, "material"));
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio533497_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Resolves primaryColor and secondaryColor, then tints the controls: transport icons, title
	 * and both time labels take the primary color, while the shuffle and repeat indicators take
	 * the secondary one. Color.WHITE means no toolbar color was given, so the primary color is
	 * read from the theme named by the toolbar_theme attribute.
	 */
	private void applyToolbarColors(int toolbarColor) {
		if ( toolbarColor == Color.WHITE ) {
			// A toolbar color is not specified, so use the appropriate accent color as the primary color
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			// A resource id of 0 means the attribute is not set, and primaryColor keeps its
			// previous value.
			if ( resId != 0 ) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			primaryColor = toolbarColor;
		}
		// The secondary color starts equal to the primary one, so it stays usable when the theme
		// lookup below returns 0.
		secondaryColor = primaryColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if ( resId != 0 ) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if ( playIcon != null ) {
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if ( pauseIcon != null ) {
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if ( trackTitle != null ) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if ( currentTime != null ) {
			currentTime.setTextColor(primaryColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if ( prevIcon != null ) {
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if ( nextIcon != null ) {
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if ( shuffleIcon != null ) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if ( repeatIcon != null ) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if ( totalTime != null ) {
			totalTime.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int mainColor, int bodyTextColor) {
		// A white swatch leaves the control bar background untouched; any other color paints it
		// and becomes toolbarColor.
		if ( mainColor != Color.WHITE ) {
			toolbarColor = mainColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if ( layout != null ) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// The body text color is passed on as the tint color, so controls stay readable on the
		// painted background; a white body color falls back to the theme color inside
		// applyToolbarColors.
		applyToolbarColors(bodyTextColor);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio533497_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if ( stub != null ) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated layout keep the id it declares instead of taking a new
			// one, so later lookups by R.id.music_controls find the inflated bar.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if ( v == null ) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only while their fields are still null; setPlayButtonsVisible uses
		// the same lazy lookup.
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
		if ( button != null ) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if ( button != null ) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( button != null ) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if ( button != null ) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if ( themeResId == -1 ) {
			themeResId = AppUtils.getThemeResId(this);
		}

		// Becomes true when the activity was recreated in the middle of a track info fetch;
		// together with showingTrackInfo it lowers the accepted playlist age below.
		boolean gettingTrackInfo = false;

		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Every key read here must match the one written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingItem != null ) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// The scroll offset is only saved while the info dialog is showing, so 0, the top, is
			// the default.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Re-shows the last status text, such as an error message, before the service has
			// reconnected.
			if ( statusText != null ) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Track to play automatically, if any
		Intent intent = getIntent();
		if ( intent != null ) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		pendingAutoPlay = false;

		// When the manager is already loading or expanding, for example across a rotation, no new
		// load is started; its answer arrives through PlaylistManagerReceiver once the receivers
		// are registered in onStart.
		if ( !Audio533497_PlaylistManager.isLoadingOrExpanding(this) ) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio533497_track_types, R.array.Audio533497_track_files);
			if ( playlistExpandable ) {
				// There is an autogenerated playlist
				needRefresh = true;
				long maxAgeMilliseconds = MILLISECS_PER_DAY; // Default expiration is one day
				// While track info is showing or being fetched the age limit drops from one day to
				// 0.
				if ( showingTrackInfo || gettingTrackInfo ) {
					maxAgeMilliseconds = 0;
				}
				loadPlaylist(maxAgeMilliseconds);
			} else  {
				// Create playlist from fixed (manual or combination) list
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio533497/playlist_38";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio533497_track_files,
						R.array.Audio533497_track_titles, R.array.Audio533497_track_descriptions,
						R.array.Audio533497_track_types);
				tracks.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		} else {
			// Only on a fresh start are these flags derived again; after recreation the saved
			// values from the bundle are kept.
			if ( savedInstanceState == null ) {
				// Set metadata about the playlist, but only if this is called on a fresh start, not when
				// called from onRestoreInstanceState()
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio533497_track_types, R.array.Audio533497_track_files);
				needRefresh = playlistExpandable;
			}
			// If an expansion is still running, refresh progress is shown or, without a menu yet,
			// deferred through startProgressWhenReady.
			if ( Audio533497_PlaylistManager.isExpanding(this) ) {
				showRefreshItem();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null ) {
			rotation = display.getRotation();
		}

		// The first coloring uses theme colors; onToolbarSwatchReady may recolor the controls
		// later.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * Lowercases "Audio" and appends a suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if ( !serviceBound && !serviceBinding ) {
			serviceBinding = true;
			Intent prepareIntent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
			prepareIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
			bindService(prepareIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// A null receiver field means it is not registered; onStop unregisters and nulls each one,
		// which keeps register and unregister calls paired across start and stop cycles.
		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
			filter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
			filter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
			filter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.Audio533497.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zenririo.aluthsongslk.Audio533497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zenririo.aluthsongslk.Audio533497.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zenririo.aluthsongslk.Audio533497.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zenririo.aluthsongslk.Audio533497.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if ( playlistExpandable ) {
			AdManager.refresh();

			PlaylistStatus status = Audio533497_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist(MILLISECS_PER_DAY); // Expire if more than a day old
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

		retained = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Force an ad load
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		if ( playlistExpandable && !Audio533497_PlaylistManager.isSavingOrExpanding(this) ) {
			// Save changes
			savePlaylist();
		}

		if ( cacheTask != null ) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if ( serviceBound ) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if ( audioServiceReceiver != null ) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the cached views makes setTrackTitle and the broadcast handlers look them up
		// again; a null titleView also lets updatePlaybackUi take the title from the service.
		titleView = null;
		progressBar = null;

		hideRefreshItem();
	}

	@Override
	public void onDestroy() {
		if ( infoTask != null ) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		blinker.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if ( pendingItem != null ) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only when the dialog is up and its view exists; otherwise
		// onCreate falls back to 0.
		if ( showingTrackInfo && trackInfoView != null ) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if ( view != null ) {
				trackInfoScrollY = view.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onUserLeaveHint() {
		// Called when the user leaves the activity - e.g., by pressing Home or Recents. NOT called if
		// the activity is being orientation-changed, resized-for-multi-window, or reopened by a Notification.
	}

	/**
	 * Registers a playlist that carries only the id, origin and current modes as the manager's
	 * loaded playlist, then sends EXPAND with the four track resource array ids and the file name
	 * and asks the manager to save after expanding; the result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		// The intent is built on the application context rather than on the activity.
		Intent prepareIntent = new Intent("com.zenririo.aluthsongslk.Audio533497.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533497_PlaylistManager.class);

		// Create a playlist based on the hardcoded arrays. Assign the current shufflemode and repeat mode
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio533497/playlist_38";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio533497_PlaylistManager.setLoadedPlaylist(expander.build());

		prepareIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533497_track_files);
		prepareIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533497_track_titles);
		prepareIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533497_track_descriptions);
		prepareIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533497_track_types);
		prepareIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533497_playlist.json");
		prepareIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(prepareIntent);

		showRefreshItem();
	}

	/**
	 * Creates the adapter on the first call, passing this activity as its three listeners, or
	 * hands the new playlist to the existing adapter, then restores the scroll position and
	 * settles any pending autoplay.
	 */
	private void refreshAdapter() {
		if ( recyclerView == null ) return;

		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533497));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();
		// Autoplay waits until both a playlist and a service exist; once both do, the pending
		// values are cleared whether or not playback starts.
		if ( playlist != null && audioService != null ) {
			if ( pendingAutoPlayTrack >= 0 ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(servicePlaylist);
				// Playback starts only when the service is stopped, or paused on a different
				// playlist; for example, a request for track 3 while the service is paused on this
				// same playlist is dropped so the paused track is not replaced.
				if ( audioService.isStopped() || (audioService.isPaused()  && !samePlaylist )) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
				pendingAutoPlay = false;
			} else  {
				if ( pendingAutoPlay ) {
					// Must be paused, stopped, or selecting a different playlist to be out of sync
					Playlist playlistPlaying = audioService.getPlaylist();
					boolean samePlaylist = playlist.isSameAs(playlistPlaying);
					if ( audioService.isStopped() || (audioService.isPaused() && !samePlaylist) ) {
						playTrack(0);
					}
					pendingAutoPlay = false;
				}
			}
		}
	}

	@Override
	public final void onItemClick(final int position) {
		if ( position < 0 ) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Makes the tapped row current, hands the playlist to the service and starts it with the track
	 * index; if the service is not bound yet it binds with the same intent and the controls update
	 * in onServiceConnected.
	 */
	private void playTrack(int position) {
		if ( playlist != null ) {
			playlist.setCurrentIndex(position);
		}

		// The item is taken from the adapter at the same position that was set as current in the
		// playlist, so adapter positions and playlist indexes have to match; recyclerView must
		// already exist.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

		if ( item != null && audioService != null ) {

			audioService.setPlaylist(playlist);
			audioService.playerType = 0; // Note nothing to resume, so starting from 0
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing titleView lets updatePlaybackUi take the new title from the service.
			titleView = null;

			if ( !serviceBound ) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			} else  {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * A named preferences file holds REPEAT_MODE and PLAYLIST_MODE; this differs from
	 * getPreferences, which restoreListIndex and saveListState use for the activity-private list
	 * position.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.zenririo.aluthsongslk.AudioActivity", Context.MODE_PRIVATE);
		return(prefs);
	}

	/**
	 * Applies a repeat mode to the service, the local playlist, the indicator and the preferences,
	 * then shows the message if one is given; commit writes synchronously before returning.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if ( audioService != null ) {
			audioService.setRepeatMode(mode);
		}

		if ( playlist != null ) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist, then to the playlist the service holds,
	 * updates the indicator, stores the mode and shows the message if one is given.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}

		// This local variable hides the field of the same name, so the service's playlist is
		// handled below and the activity's list is reached as this.playlist.
		Playlist playlist = null;
		if ( audioService != null ) {
			playlist = audioService.getPlaylist();
		}
		if ( playlist != null ) {
			playlist.shuffleMode = mode;
			// The service's list is shuffled only when its order differs from the local one, so
			// when it already has the same order as the list just shuffled it is not shuffled a
			// second time.
			if (mode == ShuffleMode.SHUFFLE &&
					(( this.playlist != null) ? !playlist.hasSameOrder(this.playlist) : true )) {
				playlist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}

	/**
	 * The saved value wins; because the preference lookup supplies OFF when nothing is stored, the
	 * playlist, service and default fallbacks run only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = getSavedRepeatMode();
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.repeatMode;

			} else if ( audioService != null ) {
				mode = audioService.getRepeatMode();
			} else  {
				mode = RepeatMode.OFF;
			}
		}
		return(mode);
	}

	private ShuffleMode getShuffleMode() {
		// Works like getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
		ShuffleMode mode = getSavedShuffleMode();
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.shuffleMode;
			} else if ( audioService != null ) {
				mode = audioService.getShuffleMode();
			} else  {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return(mode);
	}

	private RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// RepeatMode.valueOf throws IllegalArgumentException if the stored text is not a constant
		// name.
		RepeatMode mode = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
		return(mode);
	}

	private ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		ShuffleMode mode = prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
		return(mode);
	}

	/**
	 * Scrolls to the position saved by saveListState; 0, the top, is used when none was saved.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if ( prefs != null ) {
			int index = prefs.getInt("listIndex", 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState() {
		// Store the current list index so we can return to the user's place in the list
		if ( layoutManager != null ) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example on an empty list, and that is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 ) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt("listIndex", listIndex);
					if ( playlist != null ) {
						// The player state and current track index are written next to the scroll
						// position.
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
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if ( shareVisible ) {
			MenuItem item = menu.findItem(R.id.share);
			if ( item != null ) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( item != null ) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else  {
			menu.removeItem(R.id.share);
		}

		if ( needRefresh ) {
			refreshItem = menu.findItem(R.id.refresh);
			if ( startProgressWhenReady ) {
				showRefreshItem();
			}
		} else  {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return(super.onCreateOptionsMenu(inflater, menu, true));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the submenu entry matching the current shuffle mode; any mode other than
		// SEQUENTIAL checks the "on" entry.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if ( menuItem != null ) {
			SubMenu subMenu = menuItem.getSubMenu();
			if ( subMenu != null ) {
				int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(itemId);
				if ( item != null ) {
					item.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if ( menuItem != null ) {
			SubMenu subMenu = menuItem.getSubMenu();
			if ( subMenu != null ) {
				RepeatMode repeatMode = getRepeatMode();
				// Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
				int itemId = R.id.repeat_mode_off;
				switch ( repeatMode ) {
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem item = subMenu.findItem(itemId);
				if ( item != null ) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch ( item.getItemId() ) {
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if ( playlist != null ) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if ( playlist != null ) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if ( playlist != null ) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				String text = "";
				// Share text prefers the service's now-playing text plus a shareable URI, then the
				// local current item, and finally the app name, so an empty message is never sent.
				if ( audioService != null && audioService.hasTrack() ) {
					String title = audioService.getNowPlayingText();
					if ( title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)) ) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem streamItem = audioService.getCurrentItem();
					if ( streamItem != null && streamItem.hasShareableUrl() ) {
						// A space separates title and URI only when a title was added, giving for
						// example "listening text" + " " + uri.
						int length = text.length();
						if ( length > 0 ) {
							text += " ";
						}
						text += streamItem.uri;
					}
				} else {
					// A current index of -1 means no track is selected, and the fallback below is
					// used.
					if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if ( text.length() == 0 ) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, themeResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if ( audioService != null ) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
		}

		return(handled ? true : super.onOptionsItemSelected(item));
	}

	/**
	 * True only when the service exists and holds the same playlist as this screen; most UI
	 * updates and broadcasts depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if ( playlist != null && playlist.isValidIndex(position) ) {
			AudioItem item = playlist.getItem(position);
			if ( item != null ) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ( ringtoneAllowed && hasTelephony() ) {
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if ( notificationSoundAllowed ) {
				menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if ( alarmSoundAllowed ) {
				menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if ( shareAllowed ) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Group ids for cache and playback actions handled in onContextItemSelected; their values must
	 * stay apart from the sound, share and info groups below.
	 */
	protected static final int GROUP_PLAY = 11;
	protected static final int GROUP_DOWNLOAD_ONLY = 12;
	protected static final int GROUP_DELETE = 13;
	protected static final int GROUP_PLAY_ON_LAUNCH = 14;
	protected static final int GROUP_PLAY_ON_RESUME = 15;
	protected static final int GROUP_PAUSE = 16;
	protected static final int GROUP_STOP = 17;
	protected static final int GROUP_CLEAR = 18;
	protected static final int GROUP_DELETE_KEEP_INFO = 19;

	/**
	 * The sound group ids also serve as permission request codes in requestStoragePermission and
	 * onRequestPermissionsResult, so they must differ from REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if ( item.getItemId() != -1 ) {
			int position = item.getItemId(); // Use itemId to save off the selected position
			switch (item.getGroupId()) {
				case GROUP_TRACK_INFO: {
					if ( playlist != null ) {
						AudioItem selectedItem = playlist.getItem(position);
						if ( selectedItem != null ) {
							// The item is kept in pendingItem before showDialog so onPrepareDialog
							// knows what to fetch.
							pendingItem = selectedItem;
							showDialog(DIALOG_TRACK_INFO);
						}
					}
					break;
				}
				case GROUP_RINGTONE: {
					if ( ringtoneAllowed ) {
						// Write-settings access is checked first; without it the user is sent to
						// the system screen and onActivityResult continues with the storage
						// permission once access is granted.
						if ( canWriteSettings() ) {
							requestStoragePermission(GROUP_RINGTONE, position);
						} else  {
							requestWriteSettings(GROUP_RINGTONE, position);
						}
					}
					break;
				}
				case GROUP_NOTIFICATION_SOUND: {
					if ( notificationSoundAllowed ) {
						if ( canWriteSettings() ) {
							requestStoragePermission(GROUP_NOTIFICATION_SOUND, position);
						} else  {
							requestWriteSettings(GROUP_NOTIFICATION_SOUND, position);
						}
					}
					break;
				}
				case GROUP_ALARM_SOUND: {
					if ( alarmSoundAllowed ) {
						if ( canWriteSettings() ) {
							requestStoragePermission(GROUP_ALARM_SOUND, position);
						} else  {
							requestWriteSettings(GROUP_ALARM_SOUND, position);
						}
					}
					break;
				}
				case GROUP_SHARE: {
					if ( shareAllowed ) {
						Intent sendIntent = null;
						if ( playlist != null ) {
							AudioItem audioItem = playlist.getItem(position);
							if ( audioItem != null ) {
								String text = buildNowPlayingText(audioItem);
								if ( text.length() == 0 ) {
									text = getString(R.string.listening_to, AppUtils.getAppName(this, themeResId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if ( sendIntent != null ) {
							startActivity(sendIntent);
						}
					}
					break;
				}
				// Only remote, non-live items are downloaded here; a PendingIntent wraps a PLAY
				// intent for the row so the cache service can start playback when the download
				// finishes.
				case GROUP_PLAY: {
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem(position);
						if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
							// Two fresh request codes keep the play and load PendingIntents apart,
							// since PendingIntents with equal request codes and matching intents
							// are reused.
							int requestCode = RequestCodes.next();
							int flags = 0;
							Playlist listPlaylist = playlist;
							String trackTitle = audioItem.title;
							Intent playIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
							if ( listPlaylist != null ) {
								playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", listPlaylist.id);
							}
							playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Audio533497_PlaylistManager.getActionPrefix());
							if ( trackTitle != null && !trackTitle.isEmpty() ) {
								playIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", trackTitle);
							}
							Intent loadIntent = Audio533497_PlaylistManager.createLoadIntent(this, "Audio533497_playlist.json");
							// The play intent also carries a PendingIntent that reloads the saved
							// playlist file.
							playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, flags);

							if ( autoPlayIntent != null ) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with the same URI, autoplay flag and PendingIntent starts
								// it.
								if ( cacheService != null ) {
									cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
								} else {
									Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case GROUP_DOWNLOAD_ONLY: {
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem(position);
						if ( audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
							if ( cacheService != null ) {
								cacheService.download(audioItem.uri, false);
							} else {
								Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				case GROUP_DELETE: {
					// Cancelling a download needs a bound cache service; there is no intent
					// fallback here.
					if ( playlist != null && cacheService != null ) {
						AudioItem audioItem = playlist.getItem(position);
						if ( audioItem != null ) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case GROUP_PLAY_ON_LAUNCH: {
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case GROUP_PLAY_ON_RESUME: {
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case GROUP_PAUSE: {
					if ( audioService != null ) {
						// Pause is sent only when the service plays this playlist and the chosen
						// row is its current track.
						if ( playlist != null && playlist.isSameAs(audioService.getPlaylist()) ) {
							boolean samePosition = playlist.isCurrentIndex(position);
							if ( samePosition ) {
								audioService.playerType = 0; // Since pausing
								audioService.setAutoPlay(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					break;
				}
				case GROUP_STOP: {
					if ( audioService != null ) {
						if ( playlist != null && playlist.isSameAs(audioService.getPlaylist()) ) {
							boolean samePosition = playlist.isCurrentIndex(position); // See if same track to avoid unintentionally stopping next track
							if ( samePosition ) {
								audioService.playerType = 0; // Since stopping
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;
				}
				case GROUP_CLEAR: {
					if ( audioService != null && playlist != null ) {
						boolean doRefresh = false;
						// Resetting progress on the playing track also seeks the service to 0; on
						// any other row only the cache service progress is reset, which needs a
						// bound cache service. For example, clearing row 2 while row 5 plays
						// leaves playback alone.
						boolean samePosition = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position); // See if same track to avoid unintentionally stopping next track
						if ( samePosition ) {
							audioService.playerType = 0; // Since stopping
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if ( cacheService != null ) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							doRefresh = true;
						} else  {
							if ( cacheService != null ) {
								cacheService.setProgress(playlist.getUri(position), 0);
								doRefresh = true;
							}
						}
						if ( doRefresh ) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case GROUP_DELETE_KEEP_INFO: {
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem(position);
						if ( audioItem != null ) {
							if ( cacheService != null ) {
								cacheService.deleteFile(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				default: {
					return(super.onContextItemSelected(item));
				}
			}
			return(true);
		}
		return(super.onContextItemSelected(item));
	}

	/**
	 * Records the sound type and row, then either acts at once when storage permission is already
	 * granted, shows a rationale dialog first, or asks the system directly with the type as
	 * request code; the answer arrives in onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int type, int position) {
		permissionRequestCode = type;
		pendingRingtoneType = position;
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch ( which ) {
									case DialogInterface.BUTTON_POSITIVE: {
										// The request code is read from the field when the dialog
										// button is pressed, so it still holds the type recorded
										// above unless the flow was reset in between.
										ActivityCompat.requestPermissions(Audio533497.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										permissionRequestCode = -1;
										pendingRingtoneType = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
							}
						}
				);
			} else  {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else  {
			// Maps each group to its RingtoneManager type and clears the pending state because
			// nothing is left to wait for.
			switch (type) {
				case GROUP_ALARM_SOUND: {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
				case GROUP_NOTIFICATION_SOUND: {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case GROUP_RINGTONE: {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
			}
			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
									  DialogInterface.OnCancelListener onCancelListener) {
		// The same listener serves both buttons, and its switch on `which` tells OK from Cancel;
		// cancelling the dialog clears the pending state through the cancel listener.
		android.support.v7.app.AlertDialog.Builder dialog =
				new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).
						setOnCancelListener(onCancelListener);
		dialog.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case GROUP_ALARM_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			case GROUP_NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case GROUP_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Request code for the system write-settings screen, distinct from the group ids used for
	 * permission requests.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Records the sound type and row, then on OK opens the system write-settings screen for this
	 * package; any other button or cancel clears the pending state.
	 */
	private void requestWriteSettings(int type, int position) {
		permissionRequestCode = type;
		pendingRingtoneType = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
								// The URI names the package whose write-settings access is shown,
								// so it must match the application id.
								writeSettingsIntent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
								Audio533497.this.startActivityForResult(writeSettingsIntent,
										REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
		);
	}

	/**
	 * Before Android M (API 23) writing system settings needs no runtime grant, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Clears the fetch state and posts to the main thread handler: removes the progress dialog,
	 * fills the dialog fields from the result when there is one, or from the item alone, and shows
	 * the scrolling info dialog.
	 */
	void showTrackInfo(final AudioItem incomingItem, final DownloadResult result) {
		infoTask = null;
		pendingItem = null;

		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO);
					// DownloadResult.empty() is compared by reference, so only that shared empty
					// instance counts as having no result.
					if ( result != null && result != DownloadResult.empty() ) {
						String LS = System.getProperty("line.separator");
						if ( result.getSongTitle().length() > 0 ) {
							// With a song title the dialog title becomes item title, a blank line,
							// then the song, e.g. "Station" + LS + LS + "Song".
							trackInfoTitle = incomingItem.title + LS + LS + result.getSongTitle();
						} else {
							trackInfoTitle = incomingItem.title;
						}
						// A nonzero status selects the online text, 0 the offline text, followed
						// by listener counts and bitrate each on its own line.
						trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LS +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + LS +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + LS +
								getString(R.string.metadata_max_listeners, result.maxListeners) + LS +
								getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = incomingItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = incomingItem.description;
					// New info opens at the top instead of a saved scroll offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_SCROLL);
					isNewTrackInfo(incomingItem.uri);
				}
			});
		}
	}

	/**
	 * Texts of the last shown info dialog; they are saved in the bundle so the dialog can be
	 * refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	int trackInfoScrollY;

	// Clears the finished fetch, as showTrackInfo does, so the progress dialog's cancel listener
	// and onSaveInstanceState no longer see it.
	void resetTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	// New track info is shown from the top.
	void refreshTrackInfoView() {
		trackInfoScrollY = 0;
	}

	// The track info dialog is built afresh for the new track.
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO_SCROLL);
	}

	/**
	 * False for a null link or one equal to lastBadHtml, true otherwise.
	 */
	private boolean isNewTrackInfo(String link) {
		return(link != null && !link.equals(lastBadHtml));
	}

	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
	 * them.
	 */
	private static final int DIALOG_TRACK_INFO_SCROLL = 2;
	private static final int DIALOG_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		android.support.v7.app.AlertDialog.Builder builder;
		final ProgressDialog progress;
		switch ( id ) {
			case DIALOG_TRACK_INFO: {
				progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cleanup runs only while a fetch is still running; a finished fetch has
						// already nulled infoTask in showTrackInfo.
						if ( infoTask != null ) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO_SCROLL: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return(dialog);
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch ( id ) {
			case DIALOG_TRACK_INFO_SCROLL: {
				// Each section hides its heading, divider and text when its field is null or
				// empty; the title instead shows a placeholder.
				if ( showingTrackInfo && trackInfoView != null ) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if ( titleView != null ) {
						if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
						if ( heading != null ) {
							heading.setVisibility(View.VISIBLE);
						}
						if ( line != null ) {
							line.setVisibility(View.VISIBLE);
						}
						if ( text != null ) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if ( heading != null ) {
							heading.setVisibility(View.GONE);
						}
						if ( line != null ) {
							line.setVisibility(View.GONE);
						}
						if ( text != null ) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
						if ( heading != null ) {
							heading.setVisibility(View.VISIBLE);
						}
						if ( line != null ) {
							line.setVisibility(View.VISIBLE);
						}
						if ( text != null ) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if ( heading != null ) {
							heading.setVisibility(View.GONE);
						}
						if ( line != null ) {
							line.setVisibility(View.GONE);
						}
						if ( text != null ) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
						if ( heading != null ) {
							heading.setVisibility(View.VISIBLE);
						}
						if ( line != null ) {
							line.setVisibility(View.VISIBLE);
						}
						if ( text != null ) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if ( heading != null ) {
							heading.setVisibility(View.GONE);
						}
						if ( line != null ) {
							line.setVisibility(View.GONE);
						}
						if ( text != null ) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
						if ( heading != null ) {
							heading.setVisibility(View.VISIBLE);
						}
						if ( line != null ) {
							line.setVisibility(View.VISIBLE);
						}
						if ( text != null ) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if ( heading != null ) {
							heading.setVisibility(View.GONE);
						}
						if ( line != null ) {
							line.setVisibility(View.GONE);
						}
						if ( text != null ) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
						if ( heading != null ) {
							heading.setVisibility(View.VISIBLE);
						}
						if ( line != null ) {
							line.setVisibility(View.VISIBLE);
						}
						if ( text != null ) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if ( scroll != null ) {
								// Posting waits for layout, so scrollTo has measured content to
								// scroll and restores the saved offset.
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if ( heading != null ) {
							heading.setVisibility(View.GONE);
						}
						if ( line != null ) {
							line.setVisibility(View.GONE);
						}
						if ( text != null ) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case DIALOG_TRACK_INFO: {
				// Live streams use StreamInfoTask unless isNewTrackInfo rejects the URI, which
				// shows the empty result at once; asset items read metadata from an asset
				// descriptor; all other items go through HttpMetadataTask.
				if ( pendingItem != null ) {
					final AudioItem incomingItem = pendingItem;
					if ( incomingItem.type.isLiveStream() ) {
						if ( isNewTrackInfo(incomingItem.uri) ) {
							pendingItem = incomingItem;
							StreamInfoTask.LoadListener listener =
									new Audio533497StreamLoadListener(Audio533497.this, incomingItem);
							StreamInfoTask task = new StreamInfoTask(listener);
							infoTask = task;
							task.execute(incomingItem.uri);
						} else  {
							showTrackInfo(incomingItem, DownloadResult.empty());
						}
					} else {
						pendingItem = incomingItem;
						TrackInfoCallback listener =
								new Audio533497TrackInfoCallback(Audio533497.this, incomingItem);
						if ( incomingItem.isAsset() ) {
							// Lookup in the /assets folder
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;
							try {
								String fileName = incomingItem.uri;
								String audioFolder = playlist.folder;
								// The playlist folder is prefixed when set, so a folder "audio"
								// and URI "a.mp3" open "audio/a.mp3".
								if ( audioFolder != null && !"".equals(audioFolder) ) {
									fileName = audioFolder + "/" + fileName;
								}
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								task.execute(afd);
							} catch (IOException e) {
								// If the asset cannot be opened the fetch is abandoned and the
								// dialog shows only the item's title and description.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if ( handler != null ) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(incomingItem, null);
										}
									});
								}
							}
						} else {
							HttpMetadataTask task = new HttpMetadataTask(listener);
							infoTask = task;
							task.execute(incomingItem.uri);
						}
					}
				} else  {
					// Indicate the link is unavailable
					if ( handler != null ) {
						// Without a pending item, as after a fetch has already finished, the
						// dialog is filled from an empty item.
						handler.post(new Runnable() {
							@Override
							public void run() {
								showTrackInfo(AudioItem.empty(), null);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {

		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS_PERMISSION: {
				if (canWriteSettings()) {
					if ((permissionRequestCode != -1) && (pendingRingtoneType != -1)) {
						requestStoragePermission(permissionRequestCode, pendingRingtoneType);
					}
				} else  {
					permissionRequestCode = -1;
					pendingRingtoneType = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, responseCode, intent);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE marks a device
		// without a phone radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks external storage, playlist, index, stream type and, for ringtones, telephony, each
	 * failure showing its own toast; only then is the item passed to SetRingtoneService with the
	 * folder and type, and the result returns through SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if ( isExternalStorageMounted() ) {
			if ( playlist != null ) {
				AudioItem item = null;
				if ( playlist.isValidIndex(position) ) {
					item = playlist.getItem(position);
				}
				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the alarm, ringtone and notification types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch ( ringtoneType ) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Adds artist, album and year in parentheses, comma-separated, after the title; for example
	 * title "Song", artist "A", year "2001" gives "Song (A, 2001)". A shareable URI is appended
	 * after a space, and without a title the URI alone is used, all wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if ( hasArtist || hasAlbum || hasYear ) {
					String details = title + " (";
					if ( hasArtist ) {
						details = details + artist;
						if ( hasAlbum ) {
							details = details + ", " + album;
						}
						if ( hasYear ) {
							details = details + ", " + year;
						}
					} else if ( hasAlbum ) {
						details = details + album;
						if ( hasYear ) {
							details = details + ", " + year;
						}
					} else if ( hasYear ) {
						details = details + year;
					}
					title = details + ")";
				}
				text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 ) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored entirely, so nothing here changes
			// while the service plays a different list.
			if ( !isPlayingThisPlaylist() ) {
				// Not in playing playlist, so ignore
				return;
			}
			if ( "com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action) ) {
				String stateText = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
				// PlayerState.valueOf throws if the extra is missing or not a constant name.
				PlayerState state = PlayerState.valueOf(stateText);
				switch ( state ) {
					// Preparing shows the pause button and resets the time to 0:00 before any
					// position is known.
					case Preparing: {
						if ( audioService != null ) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayButtonsVisible(true);
						stopBlink();
						if ( progressBar != null ) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						// The seek bar is looked up again because onStop clears the cached
						// reference.
						if ( progressBar == null ) {
							progressBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if ( progressBar != null ) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayButtonsVisible(false);
						stopBlink();
						// The title is blanked only when it shows something other than the
						// no-track text.
						if ( statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {

						updatePlaybackUi();
						setPlayButtonsVisible(true);
						stopBlink();
						break;
					}
					case Paused: {
						setPlayButtonsVisible(false);
						// A paused player makes the current time blink.
						if ( blinker != null ) {
							blinker.start();
						}
						break;
					}
				}
				// The whole list is redrawn after any state change so rows can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action) ) {
				int seekPosition;
				// Position updates are dropped while no seek bar is cached, for example between
				// onStop and the next updatePlaybackUi.
				if ( progressBar != null ) {
					seekPosition = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);

					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ( "com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				String nowPlayingText = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string; a non-empty text is blanked when the
				// service is stopped and the title already shows something other than that string.
				if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
					nowPlayingText = getString(R.string.no_track);
				} else if ( audioService != null && audioService.getState() == PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else  {
				if ( "com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action) ) {
					// Don't care about this
				} else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
					// Errors replace the track title; a missing message leaves it unchanged.
					String errorText = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
					if ( errorText != null ) {
						setTrackTitle(errorText);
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

	// Copies the playing position and state from the service's playlist into the loaded one
	private void syncServicePlaylist(Playlist playlist) {
		// Keeps the service on the same track after the playlist object is replaced: when the
		// service holds a different but matching copy, the current index is taken from it, or
		// found again by item and then by URI; a playlist the service does not consider the same
		// returns without changes.
		if ( audioService != null && playlist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.sync();
				if ( !servicePlaylist.isEqualTo(this.playlist) ) {
					if ( !servicePlaylist.isSameAs(playlist) ) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item matches the service's
					// current item; otherwise the loaded list is searched, first by item, then by
					// URI.
					if ( index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
						AudioItem streamItem = audioService.getCurrentItem();
						if ( streamItem != null ) {
							index = playlist.indexOf(streamItem);
							if ( index == -1 ) {
								index = playlist.indexOfUri(streamItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if ( playlist.isValidIndex(index) ) {
						playlist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied whenever the service holds a playlist, even
				// an equal one.
				playlist.playerState = audioService.getState();
			}
			// The service adopts the loaded list here, also when it held no playlist before.
			audioService.setPlaylist(playlist);
			audioService.playerType = 0; // Since the underlying playlist changed, just start at the beginning
		}
	}

	/**
	 * LOADED and EXPANDED both install the manager's playlist with the current modes, sync the
	 * service and redraw; LOADED also saves the file and restarts blinking when paused, while
	 * EXPANDED hides refresh progress. NOT_LOADED starts an expansion, and errors hide progress
	 * only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.zenririo.aluthsongslk.Audio533497.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Computed against the old playlist before it is replaced; a service with no
				// playlist also counts as the same.
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Modes are read before the field changes, so a fallback to the old playlist's
				// modes still sees the old list.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist retrievedPlaylist = Audio533497_PlaylistManager.getLoadedPlaylist();
				if ( retrievedPlaylist != null ) {
					playlist = retrievedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();

					// Set the shuffle and repeat icons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Registers the new playlist with the manager and writes it to the JSON file.
					savePlaylist();
					if ( samePlaylist ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0; // Since the underlying playlist changed, just start at the beginning
					}

					updatePlaybackUi();
					if ( audioService != null && isPlayingThisPlaylist() ) {
						if ( audioService.getState() == PlayerState.Paused ) {
							if ( blinker != null ) {
								blinker.start();
							}
						}
					}
				}
			} else  {
				if ( "com.zenririo.aluthsongslk.Audio533497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
					// Playlist isn't available offline, so expand the results
					expandPlaylist();

				} else  {
					if ( "com.zenririo.aluthsongslk.Audio533497.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
						boolean samePlaylist = audioService != null &&
								(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

						RepeatMode repeatMode = getRepeatMode();
						ShuffleMode shuffleMode = getShuffleMode();

						Playlist retrievedPlaylist = Audio533497_PlaylistManager.getLoadedPlaylist();
						if ( retrievedPlaylist != null ) {
							playlist = retrievedPlaylist;

							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;

							syncServicePlaylist(playlist);
							refreshAdapter();

							// Set the shuffle and repeat icons
							updateShuffleIcon(getShuffleMode());
							updateRepeatIcon(getRepeatMode());

							if ( samePlaylist ) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 0; // Since the underlying playlist changed, just start at the beginning
							}
						}
						hideRefreshItem();
					} else  {
						if ( "com.zenririo.aluthsongslk.Audio533497.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
							// Nothing to do after saving
						} else  {
							if ( "com.zenririo.aluthsongslk.Audio533497.PlaylistManager.broadcast.ERROR".equals(action) ) {
								String statusText = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
								if ( statusText != null ) {
									// PlaylistStatus.valueOf throws if the status text is not a
									// constant name.
									PlaylistStatus status = PlaylistStatus.valueOf(statusText);
									switch ( status ) {
										case ERROR_EXPANDING: {
											hideRefreshItem();
											break;
										}
										case ERROR_LOADING: {
											break;
										}
										case ERROR_SAVING: {
											break;
										}
									}
								}

							}
						}
					}
				}
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		// Takes the service from the binder, redraws the controls and then reconciles playlists: a
		// matching service list replaces the local one so both share a single object, otherwise
		// the local list is handed to the service. Pending autoplay is then started without the
		// stopped or paused check refreshAdapter makes.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			if ( audioService != null && isPlayingThisPlaylist() ) {
				if ( audioService.getState() == PlayerState.Paused ) {
					if ( blinker != null ) {
						blinker.start();
					}
				}
			}

			if ( playlist != null && audioService != null ) {
				// There are two states: 1. Service list is null or new, 2. Service list not null and same as this
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist is treated like a missing one.
				if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
					boolean samePlaylist = playlist.isSameAs(servicePlaylist);
					if ( samePlaylist ) {
						playlist = servicePlaylist;
						audioService.playerType = 0; // Since the underlying playlist changed, just start at the beginning
						audioService.setAutoPlay(false); // Reset any "pending" actions

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else  {
					// Service list was null or new, so attach this activity's list and start at the beginning
					audioService.setPlaylist(playlist);
					audioService.playerType = 0; // Since the underlying playlist changed, just start at the beginning
					audioService.setAutoPlay(false); // Reset any "pending" actions
				}

				if ( pendingAutoPlayTrack >= 0 ) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					pendingAutoPlay = false;
				} else  {
					if ( pendingAutoPlay ) {
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Points the cache service at its current data file and merges this screen's cache file
		// into it.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio533497_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	@Override
	public void onClick(View v) {
		if ( v != null ) {
			int id = v.getId();
			if ( id == R.id.play ) {
				if ( audioService != null ) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if ( id == R.id.pause ) {
				if ( audioService != null ) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if ( id == R.id.stop ) {
				if ( audioService != null ) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else {
				if ( id == R.id.prev ) {
					if ( isPlayingThisPlaylist() ) {
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(prevIntent);
					} else  {
						if ( playlist != null ) {
							playlist.previous();

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				} else if ( id == R.id.next ) {
					if ( isPlayingThisPlaylist() ) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					} else {
						if ( playlist != null ) {
							playlist.next(AdvanceReason.MANUAL);

							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				} else if ( id == R.id.indicator_shuffle ) {
					ShuffleMode mode = getShuffleMode();
					if ( mode == ShuffleMode.SEQUENTIAL ) {
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				} else if ( id == R.id.indicator_repeat ) {
					// Each tap steps the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF and shows
					// a matching toast.
					RepeatMode mode = getRepeatMode();
					switch ( mode ) {
						case OFF: {
							setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * With a menu item present its action view is expanded as progress; without one the request is
	 * kept for onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if ( refreshItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			this.startProgressWhenReady = false;
		} else  {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred request is cleared even when no menu item exists.
	 */
	private void hideRefreshItem() {
		if ( refreshItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Created while the activity is constructed, so posted work runs on that thread; showTrackInfo
	 * relies on it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * The seek bar is looked up on every call. When the service is not playing this playlist
	 * everything resets to zeros and the no-track title; otherwise the bar takes duration and
	 * position, the progress updater is scheduled while playing, and a seek listener is attached.
	 */
	private void updatePlaybackUi() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if ( progressBar != null ) {
			if ( audioService == null || !isPlayingThisPlaylist() ) {
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				setPlayButtonsVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				progressBar.setEnabled(true);

				if ( audioService.hasTrack() ) {
					progressBar.setMax(audioService.getDuration());

					// The title is taken from the service only when no title view is cached, no
					// status is set, or the no-track text is showing, so other shown text stays.
					if ( titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) )
						setTrackTitle(audioService.getNowPlayingText());

					int currentPosition = audioService.getPosition();
					// A position of -1 is shown as 0:00.
					if ( currentPosition != -1 ) {
						progressBar.setProgress(currentPosition);

						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						progressBar.setProgress(0);

						setCurrentTime("0:00");
					}

					int totalDuration = audioService.getDuration();
					if ( totalDuration != -1 ) {
						setTotalTime(TimeFormatter.format(totalDuration));
					} else {
						setTotalTime("0:00");
					}

					if ( audioService.isPlaying() == true ) {
						// A one-second delay starts the progress updater loop.
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					progressBar.setProgress(0);
				}

				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service plays this playlist; the
						// time label follows the thumb either way.
						if ( fromUser && audioService != null ) {
							if ( isPlayingThisPlaylist() ) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				setPlayButtonsVisible(audioService.isPlaying());
			}
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service is playing and stops once it is not,
	 * until updatePlaybackUi schedules it again. A position of -1 is passed to setProgress, which
	 * constrains it to the bar's range.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ( audioService != null ) {
				if ( progressBar != null ) {
					int currentPosition = audioService.getPosition();
					if ( currentPosition != -1 ) {
						progressBar.setProgress(currentPosition);

						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						progressBar.setProgress(currentPosition);

						setCurrentTime("0:00");
					}

					if ( audioService.isPlaying() ) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Asks the manager to read the JSON file, accepting it only if younger than the given age; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent prepareIntent = new Intent("com.zenririo.aluthsongslk.Audio533497.PlaylistManager.action.LOAD", null, this, Audio533497_PlaylistManager.class);
		prepareIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533497_playlist.json");
		prepareIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(prepareIntent);
	}

	private void savePlaylist() {
		Intent prepareIntent = new Intent("com.zenririo.aluthsongslk.Audio533497.PlaylistManager.action.SAVE", null, this, Audio533497_PlaylistManager.class);
		prepareIntent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533497_playlist.json");
		// The manager's loaded playlist is set to this list before the SAVE intent, so that list
		// is what gets written.
		Audio533497_PlaylistManager.setLoadedPlaylist(playlist);
		startService(prepareIntent);
	}

	/**
	 * The pause button shows only when the service is playing this playlist, the play button
	 * otherwise; the Preparing state passes true so pause shows before audio starts.
	 */
	private void setPlayButtonsVisible(boolean servicePlaying) {
		boolean playListOwnsService = servicePlaying && isPlayingThisPlaylist();
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			if ( playListOwnsService == true ) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( playListOwnsService == true ) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(ShuffleMode mode) {
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if ( shuffleIcon != null ) {
			// Show each state separately
			switch ( mode ) {
				case SEQUENTIAL: {
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				// Shuffle on only recolors, keeping whichever drawable the view already has.
				case SHUFFLE: {
					shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if ( repeatIcon != null ) {
			// Show each state separately
			switch ( mode ) {
				case OFF: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
	 */
	private void showToast(String text) {
		if ( text != null && text.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null ) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Initial values; applyToolbarColors replaces both in onCreate before the indicators use them.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;

	private void setTotalTime(String text) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Last text given to setTrackTitle; it is saved across recreation and compared with the
	 * no-track string to decide whether the title may be replaced.
	 */
	private String statusText;

	private void setTrackTitle(String text) {
		statusText = text;
		if ( titleView == null ) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if ( titleView != null ) {
			titleView.setText(text);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	private AudioService audioService;

	private void stopBlink() {
		// Stopping the timer can leave the label hidden mid-blink, so it is made visible again;
		// nothing happens until the time view has been cached.
		if ( blinker != null && currentTimeView != null ) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current time label's visibility, with blinkOn holding the next state.
	 */
	private boolean blinkOn = false;
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if ( currentTimeView != null ) {
				if ( blinkOn ) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else  {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	}
	);

	/**
	 * Reconciles cache entries with the playlist on a background thread: pinned entries whose file
	 * is gone are unpinned, downloaded entries are pinned if their file exists or reset to NONE,
	 * queued remote items are downloaded when auto download is on, and stale playing or streaming
	 * states become STOPPED. The current item gets the service's state, and onPostExecute redraws
	 * the list if anything changed; `activity` must be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio533497 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changesMade = false;
			if ( activity.playlist != null && activity.cacheService != null ) {
				// With caching disabled no file is built, so pinned entries are unpinned and
				// downloaded ones reset to NONE.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if ( activity.audioService != null ) {

					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist an empty item is used for the match,
					// and no row is marked as playing.
					AudioItem streamItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int arraySize = activity.playlist.size();
					for ( int i = 0; i < arraySize && !isCancelled(); i++ ) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if ( audioItem != null ) {
							String audioItemUri = audioItem.uri;
							boolean isPlaying = audioItem.matches(streamItem);
							if ( activity.cacheService.hasEntry(audioItemUri) ) {
								CacheItem cacheItem = activity.cacheService.getItem(audioItemUri);

								if ( cacheItem.pinned ) {
									File file = null;
									if ( cacheEnabled &&
											activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
										file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
									}
									if ( !(file != null && file.exists()) ) {
										activity.cacheService.setPinned(audioItemUri, false);
										changesMade = true;
									}
								} else {
									if ( cacheItem.state == CacheState.DOWNLOADED )  {
										File file = null;
										if ( cacheEnabled &&
												activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
											file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
										}
										if ( file != null && file.exists() ) {
											activity.cacheService.setPinned(audioItemUri, true);
										} else  {
											activity.cacheService.setStatus(audioItemUri, CacheState.NONE);
										}
										changesMade = true;
									}
								}

								CacheState state = cacheItem.state;
								if ( autoDownload && state == CacheItem.CacheState.QUEUED ) {
									if ( audioItem.isRemote() && !audioItem.type.isLiveStream() ) {
										activity.cacheService.download(audioItem.uri, false);
									}
								} else {
									if ( state == CacheState.PLAYING || state == CacheState.STREAMING ) {
										// A playing or streaming state is reset unless this row is
										// the service's current track on this playlist.
										if ( !samePlaylist || !isPlaying ) {
											activity.cacheService.setStatus(audioItemUri, CacheState.STOPPED);
											changesMade = true;
										}
									}
								}
							}

							// The current item's status follows the service: streaming, playing or
							// paused; a stopped service leaves it as it is.
							if ( samePlaylist && isPlaying ) {
								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										activity.cacheService.setStatus(audioItemUri, CacheItem.CacheState.STREAMING);
									} else  {
										activity.cacheService.setStatus(audioItemUri, CacheItem.CacheState.PLAYING);
									}
									changesMade = true;
								} else {
									if ( activity.audioService.isPaused() ) {
										activity.cacheService.setStatus(audioItemUri, CacheItem.CacheState.PAUSED);
										changesMade = true;
									}
								}
							}
						}
					}
				} else  {
					// Without a service only the pin and file checks run.
					int arraySize = activity.playlist.size();
					for ( int i = 0; i < arraySize && !isCancelled(); i++ ) {
						AudioItem item = activity.playlist.getItem(i);
						if ( item != null ) {
							String audioItemUri = item.uri;
							if ( activity.cacheService.hasEntry(audioItemUri) ) {
								CacheItem cacheItem = activity.cacheService.getItem(audioItemUri);

								if ( cacheItem.pinned ) {
									File file = null;
									if ( cacheEnabled &&
											activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
										file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
									}
									if ( !(file != null && file.exists()) ) {
										activity.cacheService.setPinned(audioItemUri, false);
										changesMade = true;
									}
								} else {
									if ( cacheItem.state == CacheState.DOWNLOADED )  {
										File file = null;
										if ( cacheEnabled &&
												activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
											file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
										}
										if ( file != null && file.exists() ) {
											activity.cacheService.setPinned(audioItemUri, true);
										} else  {
											activity.cacheService.setStatus(audioItemUri, CacheState.NONE);
										}
										changesMade = true;
									}
								}
							}
						}
					}
				}
			} else  {
				if ( activity.playlist != null ) {
					AudioCacheService service = activity.cacheService;
				}
			}
			return(changesMade);
		}

		@Override
		protected void onPostExecute(Object updatedList) {
			// The background result is a Boolean; the list is redrawn only when the task was not
			// cancelled and something changed.
			boolean changesMade = (Boolean) updatedList;
			if ( !isCancelled() )  {
				if ( changesMade ) {
					if ( activity.recyclerView != null  ) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {

		}
	}
}
