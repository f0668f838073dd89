/*
 * Shows one playlist in a RecyclerView and drives playback by sending intents to AudioService,
 * which it binds in onStart and unbinds in onStop; the bound service reference feeds the seek bar,
 * title, play/pause buttons and shuffle/repeat indicators. The playlist is either built at once
 * from resource arrays in onCreate, or, when those arrays are expandable, obtained from a playlist
 * manager service that loads, expands and saves a JSON file and answers through local broadcasts
 * handled by PlaylistManagerReceiver. Shuffle and repeat modes are kept in private
 * SharedPreferences and pushed into both this activity's playlist and the service's. Context menu
 * actions set ringtones through a write-settings-then-storage permission chain carried by
 * pendingType and pendingTrackIndex, and fetch track metadata through managed dialogs whose
 * onPrepareDialog starts the lookup task.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.text.format.DateUtils;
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

public class Audio533891 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {
	/**
	 * Appended to the lowercased activity type in getEventName, so the event name comes out as
	 * "audio_event".
	 */
	private static final String EVENT_NAME_SUFFIX = "_event";

	private static boolean sEnabled = true;
	/**
	 * Shared by every instance; isParentReachable passes it this activity and the fixed key
	 * "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	// Activity result request types (to match against onRequestPermissionsResult)
	private int pendingType = -1;
	/**
	 * Track index waiting for a permission outcome. It is set together with pendingType and both
	 * go back to -1 after every grant, denial, cancel or direct ringtone write, so -1 in both
	 * means no request is in flight.
	 */
	private int pendingTrackIndex = -1;

	// Broadcast receivers (from local broadcast manager that update the UI)
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart registers
	 * only when the field is null, and onStop unregisters and nulls it, so repeated onStart calls
	 * never register twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Read by CacheSyncTask through its activity field to refresh the list after a cache sync.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Id of the progress dialog shown while metadata loads; the dialog that shows the finished
	 * track info uses the literal id 2 throughout this class.
	 */
	private static final int metadataDialogId = 3;

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with this activity and the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the string array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The same title is passed as the analytics parameter wherever getEventName is used.
		String title = getString(R.string.Audio533891_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String type = "Audio";
		return type;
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
	 * Overridden with an empty body, so the superclass version is not run when the user leaves.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// The layout must provide R.id.recycler, the music_controls stub and R.id.contentAdLayout,
		// which onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched here because onStart registers the three receivers with it and onStop
		// unregisters them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Setup toolbar
		setToolbarTitle(R.string.Audio533891_activity_title);

		// When no stub is found the lookups below still run; any missing control simply comes back
		// null and is skipped.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id given in music_controls.xml.
			// onToolbarSwatchReady finds the bar by R.id.music_controls only if that layout's root
			// carries that id.
			stub.setInflatedId(View.NO_ID);
			// A null inflate result hides the stub so it takes no space in the layout.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are kept in fields because setPlayPauseVisible toggles them;
		// the other control buttons are only wired to onClick, which dispatches on view id.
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

		ImageButton button = null;

		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// No null check here: the layout must contain R.id.recycler or setHasFixedSize throws.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the theme has not been resolved yet; the share fallbacks pass toolbarTheme to
		// AppUtils.getAppName.
		if (toolbarTheme == -1) {
			toolbarTheme = AppUtils.getThemeResId(this);
		}

		// Becomes true when a track-info lookup was still pending at save time; together with
		// showingTrackInfo it keeps the playlist load below at maxAge 0 instead of one day.
		boolean requestedAutoRefresh = false;

		// Reads back every key written in onSaveInstanceState; keys that were never written come
		// back as null, false or the given default.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVE_STATE_SHOWING_TRACK_INFO);

			lastFailedUrl = savedInstanceState.getString(SAVE_STATE_LAST_FAILED_STREAM_URL);

			pendingItem = savedInstanceState.getParcelable(SAVE_STATE_PENDING_ITEM);
			if (pendingItem != null) {
				requestedAutoRefresh = true;
			}

			trackInfoTitle = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVE_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVE_STATE_TRACK_INFO_SCROLL_Y,0);

			// The saved status is pushed straight into the title view so the control bar shows it
			// before the service reconnects.
			statusText = savedInstanceState.getString(SAVE_STATE_STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(SAVE_STATE_SHOW_REFRESH_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVE_STATE_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(SAVE_STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play request; setupPlaylistAdapter or onServiceConnected, whichever
			// first sees both a playlist and the service, consumes it and resets it to -1 so it
			// acts once.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		// When the manager is already loading or expanding, for example after a rotation, no
		// second load is started here; the result still arrives through PlaylistManagerReceiver.
		if (!Audio533891_PlaylistManager.isLoadingOrExpanding(this)) {
			// Set up the playlist lists adapter
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio533891_track_types, R.array.Audio533891_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load Audio533891 playlist
				long maxAge = 0L;

				// With neither a track-info dialog nor a pending lookup being restored, a stored
				// playlist up to one day old (86,400,000 ms) is accepted; otherwise maxAge stays
				// 0.
				if (!showingTrackInfo && !requestedAutoRefresh) {
					maxAge = DateUtils.DAY_IN_MILLIS; // 1 day
				}

				loadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built synchronously from the four track resource
				// arrays, with shuffle and repeat taken from the saved preferences through
				// getPlaylistMode and getRepeatMode.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// expandPlaylist registers its playlist under the same id string.
				expander.id = "Audio533891/playlist_67";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio533891_track_files, R.array.Audio533891_track_titles, R.array.Audio533891_track_descriptions, R.array.Audio533891_track_types);
				trackExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();

				setupPlaylistAdapter();
			}
		} else {
			// After a recreation both flags were already restored from the bundle; only a fresh
			// start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio533891_track_types, R.array.Audio533891_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Restores the refresh progress indicator while an expansion is still running.
			if (Audio533891_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Store screen rotation
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// The display rotation at creation is stored in lastRotation.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Set playback controls to default color
		applyToolbarColor(-1);
	}

	/**
	 * Sets primaryColor and secondaryColor and tints the control bar with them. An argument of -1
	 * means use the toolbar theme's primary colour; because opaque white is also -1 as an int, it
	 * is treated the same way. If the theme attribute does not resolve, primaryColor keeps its
	 * current value and secondaryColor equals it.
	 */
	private void applyToolbarColor(int toolbarColor) {
		if (toolbarColor == -1) {
			// Get the default color
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			primaryColor = toolbarColor;
		}

		// Starts equal to primary so the shuffle and repeat indicators still get a colour when the
		// theme attribute is missing.
		secondaryColor = primaryColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
		}

		ImageView imageView = null;
		TextView textView = null;

		// Primary colour tints play, pause, prev, next, the title and both time labels; secondary
		// tints only the shuffle and repeat indicators, which updateShuffleIndicator and
		// updateRepeatIndicator later re-tint according to the current mode.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = null;

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = null;

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = null;

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = null;

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = null;

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = null;

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = null;

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = null;

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = null;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
		// A swatch of -1 means none was found, so the control bar background is painted only when
		// a real swatch arrives; the control colours are reapplied in either case.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.swatchColor);
			}
		}

		applyToolbarColor(primaryColor);
	}

	private static String getEventName() {
		// For example "Audio" becomes "audio" plus the suffix, giving "audio_event".
		String eventName = "Audio".toLowerCase()+EVENT_NAME_SUFFIX;
		return eventName;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Re-read on every start, so a change to the default play mode takes effect the next time
		// the activity becomes visible.
		playbackType = PodcastPreferences.getDefaultPlayMode(this);

		// bindRequested keeps a second bindService from being issued while the first connection is
		// still pending; onStop clears both flags so the next start binds again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
			// Player type 0 is the value this activity sends on every play intent and sets on the
			// service.
			intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// The receiver listens for state, now-playing text, position, track and error
			// broadcasts from the audio service.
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Load, not-loaded, saved, expanded and error results from the playlist manager all
			// arrive here.
			IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.Audio533891.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.zenririo.aluthsongslk.Audio533891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zenririo.aluthsongslk.Audio533891.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zenririo.aluthsongslk.Audio533891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zenririo.aluthsongslk.Audio533891.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// audioService is not cleared in onStop, so after a restart this can draw from the
		// previous service reference until onServiceConnected refreshes it; on a first start it
		// shows the idle, no-track state.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists depend on the manager. EXPANDED triggers a fresh expansion,
		// SAVED reloads the stored copy accepting one day of age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio533891_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Expand playlist
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload playlist into memory
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

		// Store list state
		saveListPosition();

		// Cleared on every pause and set again in onRetainCustomNonConfigurationInstance, so it is
		// true only when a configuration-change retain followed the latest pause.
		configRetained = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load ads.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Skipped while the manager is saving or expanding; expandPlaylist asks the manager to
			// save once expanding finishes.
			if (!Audio533891_PlaylistManager.isSavingOrExpanding(this)) {
				// Save current playlist
				savePlaylist();
			}
		}

		// cancel(true) makes the sync loop in CacheSyncTask stop at its next isCancelled check and
		// suppresses its list refresh.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindRequested is reset with serviceBound so the next onStart issues a new bind.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Disconnect broadcast receivers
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

		// Dropping these references makes setTitleText and updatePlaybackUi look the views up
		// again, and a null titleView also forces updatePlaybackUi to take the title from the
		// service.
		titleView = null;
		seekBar = null;

		// Collapses the refresh indicator and clears startProgressWhenReady so a stopped activity
		// does not show progress on return.
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Cancels any running metadata lookup and drops the item so a late callback finds nothing
		// pending.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		// The blinker is stopped before the activity is torn down so it no longer toggles the time
		// label.
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining state; onPause clears the flag.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only written when a lookup is pending; on restore its presence sets requestedAutoRefresh
		// in onCreate.
		if (pendingItem != null) {
			savedInstanceState.putParcelable(SAVE_STATE_PENDING_ITEM, pendingItem);
		}

		savedInstanceState.putString(SAVE_STATE_LAST_FAILED_STREAM_URL, lastFailedUrl);

		savedInstanceState.putBoolean(SAVE_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view; when no track-info dialog is
		// showing the key is not written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(SAVE_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(SAVE_STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(SAVE_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(SAVE_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(SAVE_STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(SAVE_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(SAVE_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(SAVE_STATE_SHOW_REFRESH_WHEN_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(SAVE_STATE_NEED_REFRESH_ACTION, needRefreshAction);

		savedInstanceState.putBoolean(SAVE_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		savedInstanceState.putString(SAVE_STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; because the same constants write and
	 * read the bundle, their values only have to differ from each other and from keys used by the
	 * superclass.
	 */
	protected static final String SAVE_STATE_PENDING_ITEM = "GettingTrackInfo";
	protected static final String SAVE_STATE_LAST_FAILED_STREAM_URL = "LastBad7Html";
	protected static final String SAVE_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	protected static final String SAVE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	protected static final String SAVE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	protected static final String SAVE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	protected static final String SAVE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	protected static final String SAVE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	protected static final String SAVE_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	protected static final String SAVE_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	protected static final String SAVE_STATE_STATUS_TEXT = "StatusText";
	protected static final String SAVE_STATE_SHOW_REFRESH_WHEN_READY = "StartProgressWhenActionReady";
	protected static final String SAVE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	protected static final String SAVE_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * True when the track resource arrays need expansion by the playlist manager; it decides
	 * whether onCreate loads from the JSON file, whether onStop saves and whether onRestart
	 * reloads.
	 */
	private boolean playlistExpandable;

	private boolean startPlaybackPending;

	/**
	 * Written in onPause and onRetainCustomNonConfigurationInstance.
	 */
	private boolean configRetained;

	/**
	 * Registers a playlist shell holding only id, modes and owner with the manager as its current
	 * playlist, then sends EXPAND with the four resource array ids and the JSON file name. The
	 * manager fills the tracks, saves because SAVE_AFTER_EXPANDING is true, and reports through
	 * PLAYLIST_EXPANDED or an ERROR broadcast carrying ERROR_EXPANDING, both of which hide the
	 * refresh indicator.
	 */
	private void expandPlaylist() {
		// Ask the playlist manager service to expand the playlist
		Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533891.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533891_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio533891/playlist_67";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio533891_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533891_track_files);
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533891_track_titles);
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533891_track_descriptions);
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533891_track_types);
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533891_playlist.json");

		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Show reload action
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the saved position. With a playlist and a bound service it also runs a pending auto-play
	 * request, for example AutoPlayTrack 2 while the service is stopped plays track 2.
	 */
	private void setupPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter receives this activity as its item-click, context-menu and ad listener.
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this
					, this
					, playlist
					, R.layout.audio_list_row_audio533891
			);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Plays only when the service is stopped, or is paused on a different
				// playlist. A paused track of this same playlist is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}

				// Reset whether or not the track played, so the intent extra acts only once.
				autoPlayTrackIndex = -1;
			} else {
				// With no auto-play index and no pending start there is nothing to play.
				if (!startPlaybackPending) {
					return;
				}

				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			}

			startPlaybackPending = false;
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's no-position value -1, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		String eventName = getEventName();
		String eventParameter = getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's current index first, then fetches the item from the adapter. Only when
	 * an item is found and the service reference exists is the whole playlist handed to the
	 * service, auto-play turned off and a play intent carrying the index started; otherwise just
	 * the local index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) ((PlaylistAdapter)adapter).getItem(position);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);

			// The intent targets the service's own class and play action, so it reaches the same
			// service instance that is bound.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", position);
			startService(intent);

			// If the service is not bound then bind the service
			titleView = null;
			// When the service is not yet bound, the same play intent is used to bind, and
			// onServiceConnected refreshes the UI once the connection arrives.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Preference file for repeat and shuffle modes, separate from the activity-private preferences
	 * that hold the list position.
	 */
	private static final String PREFS = "com.zenririo.aluthsongslk.AudioActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	private SharedPreferences getPlayerPrefs() {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Applies the mode to the service and to this playlist, updates the indicator, stores the enum
	 * name with a synchronous commit, and shows a toast only for a non-empty message; the options
	 * menu passes null so no toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save this for next time
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Switching to SHUFFLE reshuffles this playlist; switching to SEQUENTIAL only changes the
	 * flag, so no reordering happens here.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when there is no local playlist or its
				// order differs from the local one, so a service playlist already in the same
				// order is left as it is.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Save this for next time
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Because the saved lookup passes OFF as its default, the playlist, service and OFF fallbacks
	 * below are reached only when getPlayerPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same order of sources as getRepeatMode, with SEQUENTIAL as the saved default and the last
	 * fallback.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedPlaylistMode();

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

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			// A stored string that is not a RepeatMode constant name makes valueOf throw
			// IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadSavedPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null) {
			// A stored string that is not a ShuffleMode constant name makes valueOf throw
			// IllegalArgumentException.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return shuffleMode;
	}

	/**
	 * Uses the activity-private preferences written by saveListPosition; with nothing saved it
	 * scrolls to index 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex",0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 comes back when no row is fully visible, for example when the list is empty or
			// one row is taller than the screen; that case is stored as 0.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						// Player state and current track index are stored alongside the scroll
						// index when a playlist exists.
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

		// When sharing is enabled the share item is forced onto the action bar with its icon;
		// otherwise it is removed from the menu.
		if (shareOptionEnabled) {
			MenuItem actionMenuItem = menu.findItem(R.id.share);
			if (actionMenuItem != null) {
				actionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (actionMenuItem != null) {
					actionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					actionMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only when a refresh action is wanted. If showRefreshAction ran
		// before the menu existed, startProgressWhenReady is still true and the indicator is shown
		// now, for example when onCreate starts an expansion before the menu is built.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the current mode; any shuffle mode other than
		// SEQUENTIAL checks "on".
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id = R.id.shuffle_mode_on;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				MenuItem mi = subMenu.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;

				// OFF is preselected so a mode outside the three cases still leaves a valid item
				// id.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
				}

				MenuItem mi = subMenu.findItem(id);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean processed = false;
		int id = item.getItemId();

		switch (id) {

			// Always shows the no-current-track message, whatever is playing.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;

			case R.id.refresh:
				// Save the list state
				saveListPosition();

				// Expand playlist
				expandPlaylist();

				String eventName = getEventName();
				String eventParameter = getActivityTitleForAnalytics();

				processed = true;
				break;

			// The shuffle cases apply the mode but leave processed false, so
			// super.onOptionsItemSelected also receives them.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat changes are applied and consumed only when a playlist exists; otherwise the
			// item falls through to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;

			// Builds the share text from the service's now-playing text unless it equals the
			// no-track string, adding a space and the item's URI when the item has a shareable
			// URL. Without a track it uses this playlist's current item, and with nothing at all
			// it falls back to the app name.
			case R.id.share:
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUrl() != false) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				processed = true;
				break;

			// Stop is consumed even when no service is bound, in which case nothing is sent.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				processed = true;
				break;
		}

		if (processed) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * True only while a service is bound and its playlist is the same playlist as this activity's;
	 * it gates broadcasts, prev/next, seeking and the pause button.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Each added item carries the track index as its item id and the action as its group id, which
	 * onContextItemSelected decodes. Invalid indexes add nothing, and the ringtone entry also
	 * requires a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);

		if (item != null) {
			menu.setHeaderTitle(item.title);

			menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasPhoneRadio()) {
			menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Group ids tell onContextItemSelected which action to run. onCreateContextMenu above adds the
	 * TRACK_INFO, RINGTONE, NOTIFICATION, ALARM and SHARE groups.
	 */
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_NO_AUTO_REFRESH = 15;
	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_DOWNLOAD_NO_AUTO_REFRESH = 12;
	private static final int MENU_GROUP_CANCEL = 13;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE_FILE = 19;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;

	private static final int MENU_GROUP_SHARE = 4;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index, so -1 means no track and is handed to the superclass.
		int index = item.getItemId();
		int groupId = item.getGroupId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		boolean processed = true;

		Intent intent = null;

		switch (groupId) {
			// Setting pendingItem before showDialog matters: onPrepareDialog for the progress
			// dialog starts the lookup for whatever pendingItem holds.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(metadataDialogId);
					}
				}
				break;

			// Types 1, 2 and 3 (ringtone, notification, alarm) also serve as permission request
			// codes. Write-settings access is obtained first through the system settings screen;
			// once it is held, the storage permission step follows.
			case MENU_GROUP_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(1, index);
					} else {
						requestStoragePermission(1, index);
					}
				}
				break;

			case MENU_GROUP_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(2, index);
					} else {
						requestStoragePermission(2, index);
					}
				}
				break;

			case MENU_GROUP_ALARM:
				if (alarmMenuEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(3, index);
					} else {
						requestStoragePermission(3, index);
					}
				}
				break;

			// Shares the selected track's text through a chooser-free ACTION_SEND intent, with the
			// app name as fallback when the built text is empty.
			case MENU_GROUP_SHARE:
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String message = buildNowPlayingText(audioItem);

							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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

			// Downloads a remote, non-live track and plays it afterwards: a play intent with
			// index, player type, playlist id, manager prefix, title and a pending playlist-load
			// intent is wrapped in a PendingIntent and handed over with the download. Each
			// PendingIntent gets its own request code from RequestCodes.next().
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();

						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;

						Intent startIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, this, AudioService.class);
						startIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);

						startIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null) {
							startIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						startIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Audio533891_PlaylistManager.actionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty()) {
							startIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", trackTitle);
						}

						Intent loadIntent = Audio533891_PlaylistManager.createLoadIntent(this, "Audio533891_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						startIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
						if (pendingIntent != null) {
							// The bound cache service is called directly when available; otherwise
							// the same download is requested with an intent carrying the URI and
							// the auto-play PendingIntent.
							if (audioCacheService != null) {
								// Download via AudioCacheService
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								// Download via Intent
								Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

							String eventName = getEventName();
							String eventParameter = getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Same download as above but with auto-play off and no play intent attached.
			case MENU_GROUP_DOWNLOAD_NO_AUTO_REFRESH:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							// Download via AudioCacheService
							audioCacheService.download(audioItem.uri, false);
						} else {
							// Download via Intent
							Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case MENU_GROUP_CANCEL:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Cancel via AudioCacheService
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case MENU_GROUP_PLAY:
				playTrack(index);

				String eventName = getEventName();
				String eventParameter = getActivityTitleForAnalytics();
				break;

			case MENU_GROUP_PLAY_NO_AUTO_REFRESH:
				playTrack(index);

				eventName = getEventName();
				eventParameter = getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service is on this playlist and the chosen index is
			// its current track; any other row is ignored.
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						// Tell service to pause playing the item
						Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(startIntent);
					}
				}
				break;

			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						// Tell service to stop playing the item
						Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(startIntent);
					}
				}
				break;

			// For the current track the service seeks to 0 and the cached progress is reset; for
			// other tracks only the cached progress is reset, which needs the cache service. The
			// list is redrawn only if something changed.
			case MENU_GROUP_RESET: {
				boolean stateChanged = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}

						stateChanged = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							stateChanged = true;
						}
					}
					if (stateChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Deletes the cached file through the bound cache service, or through a DELETE intent
			// when it is not bound.
			case MENU_GROUP_DELETE_FILE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Delete via AudioCacheService
							audioCacheService.deleteFile(audioItem.uri);
						} else {
							// Delete via Intent
							Intent deleteIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				processed = false;
				break;
		}

		if (processed) {
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Stores type and track for the asynchronous result, then either writes the sound at once when
	 * storage access is already granted, shows a rationale dialog first, or requests the
	 * permission directly with the type as request code.
	 */
	private void requestStoragePermission(int type, final int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Prompt the user once explanation has been shown
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingType rather than type because the dialog answers
								// later; onRequestPermissionsResult then finds the track in
								// pendingTrackIndex.
								ActivityCompat.requestPermissions(Audio533891.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// The type selects the RingtoneManager category: 1 ringtone, 2 notification, 3 alarm.
			switch (type) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; backing out of
	 * the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Request codes 1 to 3 come from requestStoragePermission. An empty grantResults array, as
	 * when the request is interrupted, writes nothing. Pending values are cleared in every case,
	 * including codes passed to the superclass.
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
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains why write-settings access is needed and, on OK, opens the system screen for this
	 * package with request code 50; onActivityResult checks the permission again on return.
	 */
	private void requestWriteSettingsPermission(int type, final int trackIndex)
	{
		pendingType = type;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.zenririo.aluthsongslk");
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, clickListener, cancelListener);
	}

	/**
	 * Below API 23 there is no separate write-settings grant, so access is assumed.
	 */
	private boolean canWriteSettings()
	{
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	/**
	 * Track whose metadata is being looked up; it is saved across recreation and cleared when the
	 * lookup ends or is cancelled.
	 */
	AudioItem pendingItem;
	MetadataTask pendingTask;
	/**
	 * isNewUrl compares live-stream URLs against this value so a stream whose lookup already
	 * failed is not queried again.
	 */
	volatile String lastFailedUrl = null;

	/**
	 * Clears the pending lookup at once, then on the main thread removes the progress dialog,
	 * fills the track-info fields and shows dialog 2. With a non-empty result the title becomes
	 * the item title, two line separators and the song title, for example "Radio" and "Song" give
	 * "Radio\n\nSong", followed by status and listener statistics.
	 */
	void fetchTrackInfo(final AudioItem item, final DownloadResult result) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(metadataDialogId);

					if (result != null && result != DownloadResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						int resId = R.string.metadata_status_offline;
						// A non-zero status shows the online text, zero the offline text.
						if (result.status != 0) {
							resId = R.string.metadata_status_online;
						}

						trackInfoShoutcast = getString(resId) + lineSeparator
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						// With no result only the item title is shown, and the empty statistics
						// text hides that section in onPrepareDialog.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are emptied so their sections are hidden; the
					// description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

					isNewUrl(item.uri);
				}
			});
		}
	}

	private View trackInfoView;
	boolean showingTrackInfo = false;
	int trackInfoScrollY;

	// Clears the finished lookup, as fetchTrackInfo does, so onSaveInstanceState no longer saves
	// it.
	void resetTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	// New track info is shown from the top.
	void refreshTrackInfoView() {
		trackInfoScrollY = 0;
	}

	// The track info dialog is built afresh for the new track.
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Returns false for a null URL or one equal to lastFailedUrl, so a live stream with a null URI
	 * goes straight to an empty result instead of a lookup.
	 */
	private boolean isNewUrl(String url) {
		boolean newUrl = false; // true if the url is not the last failed url
		if (url != null) {
			if (!url.equals(lastFailedUrl)) {
				newUrl = true;
			}
		}
		return newUrl;
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog, which is why the
	 * lookup paths remove the progress dialog when they finish.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;

		switch (id) {
			case 2:
				// The inflated view is kept so onSaveInstanceState can read its scroll offset and
				// onPrepareDialog can fill its fields.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on OK or cancel keeps the dialog from being
								// restored and makes onCreate accept a day-old playlist again.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
				;
				dialog = builder.create();
				break;

			case metadataDialogId:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the request. removeDialog makes the next
				// showDialog(metadataDialogId) build the dialog again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(metadataDialogId);
						}
					}
				});

				dialog = progressDialog;

				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For id 2 it fills the title and five optional sections, each with
	 * heading and line shown only when its text is non-empty. For the progress dialog it starts
	 * the metadata lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = null;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						// An empty or missing title shows the no-title text rather than a blank
						// line.
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = null;
				View horizontalLine = null;

				heading = trackInfoView.findViewById(R.id.artist_heading);
				horizontalLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
						heading = null;
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
						horizontalLine = null;
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
						textView = null;
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
						heading = null;
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
						horizontalLine = null;
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
						textView = null;
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				horizontalLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
						heading = null;
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
						horizontalLine = null;
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
						textView = null;
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
						heading = null;
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
						horizontalLine = null;
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
						textView = null;
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				horizontalLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
						heading = null;
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
						horizontalLine = null;
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
						textView = null;
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
						heading = null;
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
						horizontalLine = null;
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
						textView = null;
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
						heading = null;
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
						horizontalLine = null;
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
						textView = null;
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
						heading = null;
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
						horizontalLine = null;
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
						textView = null;
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				horizontalLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
						heading = null;
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.VISIBLE);
						horizontalLine = null;
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog's layout pass;
						// scrolling before layout has no content height to move within.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// Returns right after the description, so the scroll offset is restored
						// only when a description is shown.
						return;
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
						heading = null;
					}
					if (horizontalLine != null) {
						horizontalLine.setVisibility(View.GONE);
						horizontalLine = null;
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
						textView = null;
					}
				}

			}
		} else if (id == metadataDialogId) {
			if (pendingItem != null) {
				final AudioItem item = pendingItem;

				// Live streams go to StreamInfoTask unless their URL is the one that failed last,
				// which gets an empty result at once.
				if (item.type.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						pendingItem = item;

						StreamInfoTask.LoadListener callback = new Audio533891TrackLoadListener(this, item);

						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						task.execute(item.uri);
					} else {
						// Skip requesting metadata since we've already failed retrieving this URL
						DownloadResult result = DownloadResult.empty();
						fetchTrackInfo(item, result);
					}
				} else {
					pendingItem = item;

					TrackInfoCallback callback = new Audio533891TrackInfoReadyCallback(this, item);

					// Assets are opened from the app's assets, prefixed by the playlist folder
					// when there is one, for example folder "music" and URI "a.mp3" open
					// "music/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						AssetFileDescriptor fd = null;

						try {
							String url = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							fd = getAssets().openFd(url);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							// Notify user that we can't open the file
							pendingTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(metadataDialogId);

										Toast.makeText(Audio533891.this, getString(R.string.unable_to_load_file, item.uri), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						// Any other item is looked up over HTTP by URI.
						HttpMetadataTask task = new HttpMetadataTask(callback);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item, such as after a cancel or a restore that already finished,
				// the progress dialog is removed on the next message loop pass.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(metadataDialogId);
						}
					});
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 50 is the return from the write-settings screen opened by
		// requestWriteSettingsPermission.
		if (requestCode == 50) {
			// Check state again.
			boolean hasWriteSettingsPermission = canWriteSettings();
			if (hasWriteSettingsPermission) {
				// If the user granted access and a request is still pending, the chain continues
				// with the storage permission step.
				if (pendingType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE counts
	 * as none.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Check if the device has a mobile phone radio.
		boolean hasPhone = true;
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = false;
		}
		return hasPhone;
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
	 * for ringtones only, a phone radio, showing a message for the first that fails. Otherwise
	 * SetRingtoneService receives the item, playlist folder and type, and reports back to
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent saveRingtoneIntent = new Intent(this, SetRingtoneService.class);
						saveRingtoneIntent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", item);
						saveRingtoneIntent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						saveRingtoneIntent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(saveRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by this activity are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName = null;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ringtoneTypeName;
	}

	private static boolean isExternalStorageMounted(){
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, for example "Song", "X" and
	 * "1999" give "Song (X, 1999)", and album alone gives "Song (Alb)". A shareable URL is
	 * appended after a space; with no title the URI alone is used. The text is always wrapped in
	 * the listening-to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}

				if (item.hasShareableUrl()) {
					// The title is non-empty on this path, so a space always separates it from the
					// URI.
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		// Play resumes at this playlist's current index, or 0 without a playlist, after handing
		// the playlist to the service.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
				startService(intent);

				String eventName = getEventName();
				String eventParameter = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service is on this playlist it moves tracks itself; otherwise only the
			// local index moves and the list is redrawn, so nothing starts playing.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so a tap always toggles between the
			// two.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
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

	/**
	 * Used until applyToolbarColor assigns theme colours, and kept if the toolbar theme attribute
	 * does not resolve.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * On connect it stores the service reference, redraws the controls and starts the blinker when
	 * this playlist is paused. If the service has no or an empty playlist it receives this one; if
	 * it holds the same playlist this activity adopts the service's instance so both see the same
	 * index. A pending auto-play or start request then runs.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Assigning the service's object makes later index changes by the service
					// visible to this activity and its adapter.
					playlist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			// Indicators are refreshed because, without saved preferences, the modes can now come
			// from the service.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at the shared cache file and merges entries from
	 * this activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio533891_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	private boolean serviceBound = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private boolean bindRequested = false;

	private boolean cacheBound;

	/**
	 * -1 until onCreate resolves the theme resource id.
	 */
	int toolbarTheme = -1;

	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * Each flag decides whether onCreateContextMenu offers the entry and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true; // share via menu/action bar

	/**
	 * Controls only the share item in the options menu; the context-menu share entry follows
	 * shareMenuEnabled.
	 */
	private boolean shareOptionEnabled = true; // share via action bar

	private ImageButton playButton;
	private ImageButton pauseButton;

	// Blinks the current time while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private boolean blinkOn = false;

	private final Handler handler = new Handler();

	private Toast toast = null;

	private int autoPlayTrackIndex = -1;

	private Playlist playlist;
	private AudioCacheListener cacheListener;
	private CacheSyncTask cacheTask;

	/**
	 * Reschedules itself one second later only while the service is playing, so the updates stop
	 * by themselves once playback pauses or stops. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS * 1);
					}
				}
			}
		}
	};

	/**
	 * Rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Reuses one Toast and only updates its text, so quick successive mode changes replace the
	 * message instead of queuing several.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Reconciles cache entries of this playlist with files on disk and, when the audio service is
	 * known, with its playback state, returning true when anything changed. The activity field
	 * must be set before execute because doInBackground reads it without a check. onPostExecute
	 * then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio533891 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			final Playlist playlist = activity.playlist;
			if (playlist == null || activity.audioCacheService == null) {
				return false;
			}

			boolean completed = false;

			final boolean cacheEnabled = CacheSettings.isCacheEnabled();
			final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null) {
				final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// When this playlist is not the one playing, AudioItem.empty() is used as the item
				// to match.
				final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

				final int count = activity.playlist.size();
				for (int n = 0; n < count && !isCancelled(); n++) {
					final AudioItem item = activity.playlist.getItem(n);
					if (item != null) {
						final String url = item.uri;
						boolean isCurrentItem = item.matches(currentItem);

						if (activity.audioCacheService.hasEntry(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							String path = cacheItem.fileName;

							// A pinned entry without its file is unpinned. A DOWNLOADED entry with
							// its file is pinned, and without it goes back to NONE. When
							// cacheEnabled is false, the file is treated as missing.
							if (cacheItem.pinned) {
								// Check if cached file exists
								boolean exists = false;

								if (cacheEnabled && activity.audioCacheService != null && path != null && path.length() > 0) {
									exists = new File(activity.audioCacheService.getFilePath(path)).exists();
								}

								if (!exists) {
									activity.audioCacheService.setPinned(url, false);
									completed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean exists = false;
								if (cacheEnabled && activity.audioCacheService != null && path != null && path.length() > 0) {
									exists = new File(activity.audioCacheService.getFilePath(path)).exists();
								}

								if (exists) {
									activity.audioCacheService.setPinned(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}

								completed = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// With auto-download on, queued remote entries that are not live
							// streams start downloading.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote()) {
									// Only download if not streaming feed
									if (!item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false);
									}
								}
							} else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING) {
								if (!isCurrentPlaylist || !isCurrentItem) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									completed = true;
								}
							}
						}

						// The current item gets the service's live state: streaming or playing
						// while playing, paused while paused.
						if (isCurrentPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								completed = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								completed = true;
							}
						}
					}
				}
			} else {
				// Without the service only the pinned and downloaded checks run; playback states
				// are left untouched.
				final int count = activity.playlist.size();
				for (int n = 0; n < count && !isCancelled(); n++) {
					final AudioItem item = activity.playlist.getItem(n);
					if (item != null) {
						final String url = item.uri;
						boolean exists;

						if (activity.audioCacheService.hasEntry(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							String path = cacheItem.fileName;

							if (cacheItem.pinned) {
								exists = false;

								if (cacheEnabled && activity.audioCacheService != null && path != null && path.length() > 0) {
									exists = new File(activity.audioCacheService.getFilePath(path)).exists();
								}
								if (!exists) {
									activity.audioCacheService.setPinned(url, false);
									completed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								exists = false;
								if (cacheEnabled && activity.audioCacheService != null && path != null && path.length() > 0) {
									exists = new File(activity.audioCacheService.getFilePath(path)).exists();
								}

								if (exists) {
									activity.audioCacheService.setPinned(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}

								completed = true;
							}
						}
					}
				}
			}

			return completed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The background step returns a Boolean, false when nothing changed or the playlist or
			// cache service was missing.
			final Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist instead. maxAge is passed in milliseconds, for example one day
	 * as 86,400,000.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533891.PlaylistManager.action.LOAD", null, this, Audio533891_PlaylistManager.class);
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533891_playlist.json");

		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * The manager saves whatever playlist is registered with it, so this activity's playlist is
	 * registered first.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533891.PlaylistManager.action.SAVE", null, this, Audio533891_PlaylistManager.class);
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533891_playlist.json");

		Audio533891_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void setPlayPauseVisible(boolean playing) {
		// The pause button shows only when playing and the service is on this playlist; for
		// example while another playlist plays, play stays visible here.
		boolean visible = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private String statusText;
	private int swatchColor;

	/**
	 * Looks the seek bar up again on every call. With the service on this playlist it sets
	 * duration, title, position and times, starts the progress updater while playing and attaches
	 * a seek listener; otherwise it resets the bar, times and title to the idle, no-track state
	 * and redraws the list.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service when the title view was dropped, no
					// status was set, or the status is still the no-track text, so a restored
					// error or status message is otherwise kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTitleText(title);
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS * 1);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener replaces the previous one on each call; user drags seek only
				// while the service is still on this playlist, but the time label always follows
				// the drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				setPlayPauseVisible(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				setPlayPauseVisible(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTitleText(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable tinted with the primary colour; SEQUENTIAL and any other
	 * mode reset the drawable and tint it with the secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					Resources res = getResources();
					Drawable drawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
					imageButton.setImageDrawable(drawable);
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					res = getResources();
					drawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
					imageButton.setImageDrawable(drawable);
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS share the repeat icon and differ in
	 * tint. In ALL_TRACKS the second setColorFilter replaces the first, so the primary SRC_IN tint
	 * is the one that stays.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					Resources res = getResources();
					Drawable drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					res = getResources();
					drawable = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					res = getResources();
					drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					res = getResources();
					drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Looked up lazily by the setters below; onStop drops titleView and seekBar so they are found
	 * again after restart.
	 */
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private SeekBar seekBar;

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState can still save
	 * it.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Set only when the menu keeps its refresh item.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * When the menu is not built yet, the request is remembered in startProgressWhenReady, which
	 * is also saved across recreation, and onCreateOptionsMenu shows the indicator later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);

			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Does nothing until the time view has been looked up; once stopped the time label stays
	 * visible.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the loaded playlist to the audio service, keeping its current track where possible
	private void updateServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist is not equal to this activity's playlist and is not the same
		// playlist as the new one, the method returns and the service keeps its own playlist. If
		// the service's current index no longer points at its playing item, the item is searched
		// in the new playlist by item and then by URI, for example found at 6 makes 6 the new
		// current index. The player state is copied before the handover.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();

				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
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
			audioService.playerType = 0;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service is playing this playlist, so controls of
		 * another playlist do not move this screen's bar.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only process notifications from the current playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
				intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

				switch (state) {
					// On stop the bar and time go to zero and the title is cleared unless it
					// already shows the no-track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						setPlayPauseVisible(false);

						stopBlinking();

						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
						}
						break;

					case Playing:
						updatePlaybackUi();

						setPlayPauseVisible(true);

						stopBlinking();
						break;

					// Preparing shows the pause button and zero progress with the service's
					// now-playing title before playback actually starts.
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTitleText(title);
						}

						setPlayPauseVisible(true);

						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					// Paused shows play and blinks the current time until playback resumes or
					// stops.
					case Paused:
						setPlayPauseVisible(false);

						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
				}

				// Refresh the adapter list view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The list is redrawn after every state change so row indicators follow the
				// service.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					adapter = null;
				}
			} else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// While stopped, new text is blanked unless the title already shows the
					// no-track text, matching what the Stopped case leaves on screen.
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTitleText(nowPlayingText);
			} else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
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
			} else if ("com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Loaded and expanded results both replace this playlist with the manager's, keep the
	 * preference modes, hand it to the service and rebuild the list; only a loaded result is saved
	 * again, while an expanded one was already saved by the manager. A not-loaded result starts an
	 * expansion, and only expansion errors hide the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.zenririo.aluthsongslk.Audio533891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean wasPlayingCurrentPlaylist = false;

				// Computed before the playlist is replaced, so it compares against the old
				// playlist; a service with no playlist also counts.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					wasPlayingCurrentPlaylist = true;
				}

				// Read before the playlist is replaced, so the fallbacks in getRepeatMode and
				// getPlaylistMode, used only without a preferences object, see the old playlist's
				// modes.
				Playlist.RepeatMode currentRepeat = getRepeatMode();
				Playlist.ShuffleMode currentShuffle = getPlaylistMode();

				Playlist currentPlaylist = Audio533891_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;

					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;

					updateServicePlaylist(playlist);

					setupPlaylistAdapter();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (wasPlayingCurrentPlaylist) {
						// Handed over again when the service was on the old playlist, even if
						// updateServicePlaylist returned early.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updatePlaybackUi();

					// A paused playback of the new playlist resumes blinking the current time.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.zenririo.aluthsongslk.Audio533891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.zenririo.aluthsongslk.Audio533891.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// ignore
			} else if ("com.zenririo.aluthsongslk.Audio533891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingCurrentPlaylist = false;

				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					wasPlayingCurrentPlaylist = true;
				}

				Playlist.RepeatMode currentRepeat = getRepeatMode();
				Playlist.ShuffleMode currentShuffle = getPlaylistMode();

				Playlist currentPlaylist = Audio533891_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;

					playlist.repeatMode = currentRepeat;
					playlist.shuffleMode = currentShuffle;

					updateServicePlaylist(playlist);

					setupPlaylistAdapter();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Hidden whether or not the manager supplied a playlist.
				hideRefreshAction();
			} else if ("com.zenririo.aluthsongslk.Audio533891.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
				// A missing status extra gives null and is ignored; an unknown name makes valueOf
				// throw.
				PlaylistStatus status = statusString != null ? PlaylistStatus.valueOf(statusString) : null;
				if (status != null) {
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}
}
