/*
 * Drives a playlist screen that lists audio tracks, controls playback through a bound
 * AudioService, and offers per-track actions such as setting a ringtone, sharing and showing track
 * info. onCreate either builds the playlist at once from string-array resources or, when the
 * playlist is expandable, asks Audio533941_PlaylistManager to load or expand it. Those results
 * come back as local broadcasts, and PlaylistManagerReceiver installs the new playlist and syncs
 * it with the service. onStart binds the service and registers three receivers, and onStop saves,
 * unbinds and unregisters them, so audioService, playlist and the cached views are shared by UI
 * callbacks, receivers and the service connection. Playback commands go to the service as started
 * intents, while state, position and title updates return as broadcasts that redraw the seek bar,
 * time labels and play/pause buttons.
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
 * Audio playlist screen with playback controls.
 */
public class Audio533941 extends AndromoActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter2.AdLoadListener,
		PlaylistAdapter2.AdCallback {

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static parentChecker, passing this activity and the "material"
		// key; the answer is whatever that checker reports.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource, so changing the set of parents
		// is a resource edit rather than a code change.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Returns the activity title to report to analytics.
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio533941_activity_title);
	}

	// -------- Action bar color ----------

	private static final int CLASS_COLOR = -536870913;
	/**
	 * -1 means the theme has not been resolved yet. onCreate fills it from AppUtils.getThemeResId,
	 * and it is later passed to AppUtils.getAppName for the fallback share text.
	 */
	int toolbarTheme = -1;
	private int primaryColor = CLASS_COLOR;
	private int secondaryColor = CLASS_COLOR;
	/**
	 * Last swatch that onToolbarSwatchReady received other than -1; it is painted as the
	 * background of the music controls.
	 */
	private int swatchColor;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the activity.
	 *
	 * @param savedInstanceState Standard bundle which contains data in case of restarting activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which uses it to register the three broadcast receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio533941_activity_title);

		// init player controls
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of taking
			// a replacement id from the stub.
			stub.setInflatedId(View.NO_ID);
			final View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// music controls buttons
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

		// Prev, next, shuffle and repeat all share this activity as click listener; onClick tells
		// them apart by view id.
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);

		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Unlike the buttons, the recycler is used without a null check, so audio_main must
		// contain R.id.recycler. setHasFixedSize tells it that item changes never alter its own
		// size.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);


        // determine our theme color
        if (toolbarTheme == -1) {
            toolbarTheme = AppUtils.getThemeResId(this);
        }

		// True when the track info dialog was open, or a lookup was still running, before the
		// activity was recreated. In that case the saved playlist is loaded below with a maximum
		// age of 0.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO, false);
			showingTrackInfo = trackInfoPending;

			// Restoring lastBadHtml keeps isNewTrack comparing against the same url after
			// recreation.
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

			// A saved pendingItem means the lookup dialog was showing. When the framework restores
			// that managed dialog, onPrepareDialog finds pendingItem and starts the lookup again.
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			// Restoring the status text puts the last title back in the title view before the
			// service reconnects and updates it.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// These three flags drive onCreateOptionsMenu: whether the refresh item stays in the
			// menu and whether its progress view starts as soon as the menu exists.
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// Index of a track to start once both the playlist and the service are available, or
			// -1 for none. refreshPlaylistView or onServiceConnected uses it and resets it to -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// While the playlist manager is idle, this code decides how to obtain a playlist. While it
		// is busy, its later broadcast delivers the playlist, so only the flags and the refresh
		// spinner are restored here.
		if (!Audio533941_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio533941_track_types, R.array.Audio533941_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				final long maxAge;
				// An expandable playlist is loaded from the saved file. The age limit is 0 while
				// track info is showing or pending; otherwise it is 24 * HOUR = 24 * 3,600,000 =
				// 86,400,000 ms.
				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0;
				} else {
					maxAge = 24L * HOUR;
				}
				loadPlaylist(maxAge);
			} else {
				// A fixed playlist is built synchronously from four parallel string arrays (files,
				// titles, descriptions, types) and shown at once, using the saved shuffle and
				// repeat modes. expandPlaylist uses the same id string.
				final PlaylistExpander builder = new PlaylistExpander(this);
				builder.id = "Audio533941/playlist_37";
				final PlaylistExpander tracks = builder.addTracks(this, R.array.Audio533941_track_files, R.array.Audio533941_track_titles, R.array.Audio533941_track_descriptions, R.array.Audio533941_track_types);
				tracks.origin = PlaylistOrigin.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// On a first launch while the manager is busy, the flags are taken from the
				// resources, because there is no bundle to restore them from.
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio533941_track_types, R.array.Audio533941_track_files);
			}
			if (Audio533941_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// get default display rotation
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to read the primary color from the toolbar theme.
		applyToolbarColors(-1);
	}

	// Applies the player toolbar color scheme. If toolbarColor is -1, then the default color is queried
	// from the toolbar theme.
	private void applyToolbarColors(final int toolbarColor) {
		if (toolbarColor == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			primaryColor = toolbarColor;
		}

		// secondaryColor starts equal to primaryColor and is replaced only when a toolbar theme
		// resolves, so without a theme both colors match. If toolbarColor is -1 and no theme
		// resolves either, primaryColor keeps its previous value.
		secondaryColor = primaryColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
		}

		// The play, pause, prev and next buttons, the title and the time labels get primaryColor.
		// The shuffle and repeat indicators get secondaryColor, the same color
		// updateShuffleIndicator and updateRepeatIndicator use for the off state; those methods
		// switch to primaryColor when a mode is on.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTrackTitle = (TextView) findViewById(R.id.track_title);
		if (currentTrackTitle != null) {
			currentTrackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView endTime = (TextView) findViewById(R.id.time_total);
		if (endTime != null) {
			endTime.setTextColor(primaryColor);
		}
	}

	// Applies the swatch color as the background of the music controls.
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int toolbarColor) {
		// A swatch of -1 leaves the previous controls background in place. The toolbar colors
		// below are reapplied in both cases.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColors(toolbarColor);
	}

	private static String buildEventName() {
		// Lowercases "Audio" and appends "_event", giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// Register service and broadcast state
	@Override
	public void onStart() {
		super.onStart();

		// Read on every start, so a change in the preferences takes effect the next time the
		// screen comes to the front.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// bindingPending stops a second bindService call while the first connection is still
		// pending; onStop resets both flags. BIND_AUTO_CREATE creates the service if it is not
		// running, and the START intent carries player type 0.
		if ((!serviceBound) && (!bindingPending)) {
			bindingPending = true;
			final Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// each one and nulls the field, so every start/stop cycle registers each receiver exactly
		// once.
		if (audioServiceReceiver == null) {
			// Player broadcasts: state, now-playing text, position, track change and error, all
			// handled by AudioServiceReceiver.
			final IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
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
		// Results from SetRingtoneService, reported as success or error.
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		// Results of the LOAD, SAVE and EXPAND requests sent to the playlist manager, handled by
		// PlaylistManagerReceiver.
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.Audio533941.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zenririo.aluthsongslk.Audio533941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zenririo.aluthsongslk.Audio533941.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zenririo.aluthsongslk.Audio533941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zenririo.aluthsongslk.Audio533941.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Redraws the controls from what audioService reports now. If there is no service, or it
		// is not playing this playlist, the controls show the no-track state until
		// onServiceConnected or a broadcast updates them.
		updatePlaybackUi();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react, using the status the manager last recorded. EXPANDED
		// runs the expansion again, SAVED reloads the file with a 24-hour age limit, and any other
		// status does nothing here.
		if (playlistIsExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio533941_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * HOUR);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// ignore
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
		// Stores the scroll row, player state and current index before the screen leaves the
		// foreground; restoreListPosition reads the row back later.
		saveListPosition();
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

		// Skipped while the manager is already saving or expanding. expandPlaylist sets
		// SAVE_AFTER_EXPANDING, so an expansion saves its own result.
		if (playlistIsExpandable && !Audio533941_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

        // The background cache scan is stopped so it finishes nothing for a screen that is no
        // longer visible.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only a completed binding is unbound. bindingPending is cleared as well, so the next
        // onStart binds again.
        if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingPending = false;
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

		// These cached views are dropped; setTrackTitle and updatePlaybackUi look them up again.
		// Nulling seekBar also ends the progressUpdater loop at its next tick.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh spinner and clears startProgressWhenReady.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// A running track-info lookup is cancelled and its pending item dropped. blinker.stop()
		// halts the timer that toggles the current-time label.
		if (infoTask != null) {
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
		// Set while the activity is being retained across a configuration change; onPause clears
		// it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Bundle keys. Each one pairs a field written in onSaveInstanceState with its read in
	 * onCreate.
	 */
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// Saves state so the activity can be re-created
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written only while a lookup is underway. Its presence on restore is what makes onCreate
		// treat track info as pending.
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view only while track info is showing.
		// Otherwise the key is absent and onCreate falls back to 0.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays. An empty playlist
	 * carrying the id, origin, modes and owner is installed as the manager's current playlist,
	 * then the EXPAND intent passes the array ids, the file name and save-after-expanding. The
	 * result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the
	 * spinner started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533941.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio533941_PlaylistManager.class);

		final PlaylistExpander builder = new PlaylistExpander(this);
		builder.id = "Audio533941/playlist_37";
		builder.origin = PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// No tracks are added to this builder. The track data reaches the manager through the
		// resource ids placed in the intent below.
		final Playlist currentPlaylist = builder.build();
		Audio533941_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533941_track_files);
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533941_track_titles);
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533941_track_descriptions);
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533941_track_types);
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", LOCAL_FILENAME);
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist into the existing adapter
	 * afterwards, then restores the scroll row. Auto-play needs both the playlist and the service;
	 * without them, autoPlayTrack stays set for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533941));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist == null || audioService == null) {
			return;
		}

		// Auto-play starts only when the service is stopped, or paused on another playlist, so it
		// never interrupts a track that is playing. If the service is paused on this same
		// playlist, nothing starts, but autoPlayTrack is still reset to -1.
		if (autoPlayTrack >= 0) {
			final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && (!isSamePlaylist))) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayFirst) {
			final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && (!isSamePlaylist))) {
				playTrack(0);
			}
		} else {
			return;
		}
		autoPlayFirst = false;
	}

	@Override
	public final void onItemClick(final int index) {
		// Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's current index first. The item is looked up through the adapter, and
	 * nothing more happens when there is no item or no service. Otherwise the service gets this
	 * playlist and a play intent carrying TRACK_INDEX.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoPlay(false);

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
				startService(intent);

				// Dropping the cached title view makes the next setTrackTitle look it up again. If
				// the service is not bound, the same play intent is used to bind it, and the UI is
				// refreshed later by onServiceConnected.
				trackTitleView = null;
				if (!serviceBound) {
					bindingPending = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private int lastRotation = -1;
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	/**
	 * permissionRequest holds the context-menu group waiting for permission (1 ringtone, 2
	 * notification, 3 alarm) and doubles as the permission request code. pendingTrack holds the
	 * track index. Both return to -1 after every outcome.
	 */
	private int permissionRequest = -1;
	private int pendingTrack = -1;

	/**
	 * SHUFFLE_MODE and REPEAT_MODE live in the named file from getPrefs. LIST_INDEX, PLAYER_STATE
	 * and CURRENT_TRACK live in this activity's own getPreferences file instead.
	 */
	private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	/**
	 * Name of the saved playlist file, used by the load, save and expand requests and by the load
	 * intent built for context group 11.
	 */
	static final String LOCAL_FILENAME = "Audio533941_playlist.json";
	private static final ParentChecker parentChecker = new ParentChecker();
	private static boolean initialized = true;

	private SharedPreferences getPrefs() {
		// A named preferences file, so the shuffle and repeat choices are shared with any screen
		// that opens the same name.
		return getSharedPreferences("com.zenririo.aluthsongslk.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The service and the local playlist are updated separately, because they can be different
	 * objects. commit() writes synchronously, and a null or empty message shows no toast, as with
	 * the menu callers.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(REPEAT_MODE, repeatMode.name());
				edit.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private void setPlaylistMode(final ShuffleMode shuffleMode, final String toastMessage) {
		// Only switching to SHUFFLE reorders the list; switching to SEQUENTIAL just changes the
		// mode field here.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when its order differs from the local list.
				// When both fields hold the same object, the local shuffle above already reordered
				// it, hasSameOrder holds, and it is not shuffled twice.
				if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(SHUFFLE_MODE, shuffleMode.name());
				edit.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	private RepeatMode getRepeatMode() {
		// The saved preference wins whenever prefs exist. Because OFF is the default for a missing
		// key, a missing setting gives OFF rather than the playlist's own mode. A stored string
		// that names no constant makes valueOf throw IllegalArgumentException.
		RepeatMode saved = loadSavedRepeatMode();
		if (saved != null) {
			return saved;
		}

		if (playlist != null) {
			return playlist.repeatMode;
		} else if (audioService != null) {
			return audioService.getRepeatMode();
		} else {
			return RepeatMode.OFF;
		}
	}

	private ShuffleMode getPlaylistMode() {
		// Same precedence as getRepeatMode: a missing key gives SEQUENTIAL, and the playlist and
		// service are consulted only when there are no prefs.
		ShuffleMode saved = loadSavedPlaylistMode();
		if (saved != null) {
			return saved;
		}

		if (playlist != null) {
			return playlist.shuffleMode;
		} else if (audioService != null) {
			return audioService.getShuffleMode();
		} else {
			return ShuffleMode.SEQUENTIAL;
		}
	}

	private RepeatMode loadSavedRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		return (prefs != null)
				? RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()))
				: null;
	}

	private ShuffleMode loadSavedPlaylistMode() {
		final SharedPreferences prefs = getPrefs();
		return (prefs != null)
				? ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	private void restoreListPosition() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to row 0, so a screen with no saved position opens at the top.
			final int firstVisiblePosition = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) comes back when no row is fully visible, such as an empty list or a
			// row taller than the screen; it is stored as 0.
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt(LIST_INDEX, firstVisiblePosition);
					if (playlist != null) {
						edit.putString(PLAYER_STATE, playlist.playerState.name());
						edit.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the action bar with its own icon, or removed from the menu
		// entirely.
		if (shareActionEnabled) {
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept so startRefreshAnimation and stopRefreshAnimation can expand and
		// collapse it. A start requested before the menu existed is replayed here through
		// startProgressWhenReady.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(
				inflater,
				menu,
				true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			final SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				// Runs each time the menu opens, so the checked radio items always follow the
				// current saved modes.
				final MenuItem shuffleItem = subMenu.findItem(getPlaylistMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			final SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				// ONE_TRACK checks the single item and ALL_TRACKS the all item; any other mode
				// leaves the off item checked.
				switch (getRepeatMode()) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem repeatItem = subMenu.findItem(id);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Only shows a toast; this screen does not jump to a track.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll row is saved before the expansion, so restoreListPosition can return
				// the list there when the new playlist arrives.
				saveListPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				// Without a playlist, the repeat items stay unhandled and fall through to
				// super.onOptionsItemSelected.
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				String text = "";
				// With a track in the service, the text is listening_to(title), unless the title
				// is empty or the no_track placeholder, followed by a space and the item's uri if
				// it is shareable. Example: title "Song" with shareable uri u gives
				// listening_to("Song") + " " + u. Otherwise the local current item is formatted by
				// buildNowPlayingText.
				if ((audioService != null) && (audioService.hasTrack())) {
					final String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						text = getString(R.string.listening_to, title);
					}
					final AudioItem current = audioService.getCurrentItem();
					if ((current != null) && (current.hasShareableUrl())) {
						if (text.length() > 0) {
							text += " ";
						}
						text += current.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != RecyclerView.NO_POSITION)) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				// If no text could be built, the share falls back to listening_to with the app
				// name.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				// handled stays false, so super.onOptionsItemSelected also receives the shuffle
				// items.
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				// Not handled.
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				// Not handled.
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				// Reported as handled even when there is no service to stop.
				handled = true;
				break;
			}
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Gates the receivers, prev/next, the seek bar and play/pause: all of them act only when the
	 * service exists and holds this same playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null)
				&& (playlist != null)
				&& (playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int pos) {
		if (playlist != null) {
			if (playlist.isValidIndex(pos)) {
				final AudioItem item = playlist.getItem(pos);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if ((ringtoneEnabled) && (hasTelephony())) {
					menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, pos, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// An item id of -1 carries no track, so it goes to super. Groups 1 to 3 check the
		// write-settings permission first, and the storage permission after that.
		int index = item.getItemId(); // Gets the ID of the context menu item selected by the user.
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							// Write-settings access exists already, so the flow goes straight to
							// the storage permission check.
							ensureStoragePermission(1, index);
						} else {
							// Opens the system settings flow; onActivityResult resumes with the
							// same group and index when the user returns.
							requestWriteSettings(1, index);
						}
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, index);
						} else {
							requestWriteSettings(2, index);
						}
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, index);
						} else {
							requestWriteSettings(3, index);
						}
					}
					break;
				}
				case 4: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String text = buildNowPlayingText(audioItem);
								// buildNowPlayingText wraps its result in listening_to, so this
								// fallback to the app name applies only if that wrapped text comes
								// out empty.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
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
				}
				case 6: {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// The lookup itself starts in onPrepareDialog when the progress dialog
							// is shown.
							pendingItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					break;
				}
				case 11: {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if ((audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
								// Only remote, non-live items qualify. A PendingIntent is built
								// that plays this index through AudioService, carrying this
								// playlist's id and a nested PendingIntent that reloads the saved
								// playlist file. The cache downloads the file and then fires the
								// play intent. Two calls to RequestCodes.next() keep the two
								// PendingIntents distinct.
								final int code = RequestCodes.next();

								final Playlist currentPlaylist = playlist;
								final String title = audioItem.title;

								final Intent playIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);

								if (currentPlaylist != null) {
									playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Audio533941_PlaylistManager.getActionPrefix());

								if ((title != null) && (!title.isEmpty())) {
									playIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
								}

								final Intent loadIntent = Audio533941_PlaylistManager.createLoadIntent(this, Audio533941.LOCAL_FILENAME);
								playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

								PendingIntent pi = PendingIntent.getService(this, code, playIntent, 0);
								if (pi != null) {
									// When the cache service is bound it is called directly;
									// otherwise it is started with a DOWNLOAD intent that carries
									// the same autoplay PendingIntent.
									if (audioCacheService != null) {
										audioCacheService.startDownload(audioItem.uri, false, true, pi);
									} else {
										Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
										intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", pi);
										startService(intent);
									}

									buildEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Downloads without autoplay, again only for remote, non-live items.
							if ((audioItem.isRemote()) && (!audioItem.type.isLiveStream())) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false);
								} else {
									Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				}
				case 13: {
					// Cancelling needs a bound cache service; without one, nothing happens.
					if ((playlist != null) && (audioCacheService != null)) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14: {
					playTrack(index);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					playTrack(index);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					if ((audioService != null) && (playlist != null)) {
						// Pause, and stop in group 17, act only if the service holds this playlist
						// and this index is its current track.
						boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(index)));
						if (isPlaying) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {
					if ((audioService != null) && (playlist != null)) {
						boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(index)));
						if (isPlaying) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 18: {
					if ((audioService != null) && (playlist != null)) {
						boolean positionReset = false;
						// For the current track, playback seeks to 0 and the cached progress
						// resets. For any other track only the cached progress resets, which needs
						// a bound cache service. The list is redrawn only if something was reset.
						boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(index)));
						if (isPlaying) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							positionReset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							positionReset = true;
						}
						if (positionReset) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								// Deletes the cached file through the bound service, or by
								// starting it with a DELETE intent.
								audioCacheService.deleteFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Every recognised group reports the item as handled, even when its conditions stopped any
		// action.
		return true;
	}

	/**
	 * Records the request first. If the storage permission is missing, it either shows the
	 * rationale dialog or asks the system directly, using the group number as request code, and
	 * onRequestPermissionsResult continues. If the permission is granted, groups 1, 2 and 3 map to
	 * the ringtone, notification and alarm types, and the pending state is cleared.
	 */
	private void ensureStoragePermission(final int permission, final int index) {
		permissionRequest = permission;
		pendingTrack = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int action) {
								switch (action) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio533941.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
										break;
									}
									default: {
										permissionRequest = -1;
										pendingTrack = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								permissionRequest = -1;
								pendingTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission);
			}
		} else {
			switch (permission) {
				case 1: {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			permissionRequest = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by BUTTON_POSITIVE. Back or
	 * an outside tap goes to onCancel.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// An empty grantResults, as after an interrupted request, counts as a denial. Only
				// the first result is checked, because a single permission is requested.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Cleared for every request code, including those passed to super.
		permissionRequest = -1;
		pendingTrack = -1;
	}

	private void requestWriteSettings(final int permission, final int index) {
		this.permissionRequest = permission;
		this.pendingTrack = index;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int action) {
						switch (action) {
							case DialogInterface.BUTTON_POSITIVE: {
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
								// Request code 50 is checked in onActivityResult, which re-tests
								// canWriteSettings after the user returns from the system screen.
								startActivityForResult(intent, 50);
								break;
							}
							default: {
								permissionRequest = -1;
								pendingTrack = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						permissionRequest = -1;
						pendingTrack = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) this setting has no runtime grant, so the check always succeeds there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Reused by showToast, so quick repeated taps replace the text of one toast instead of queuing
	 * several.
	 */
	private Toast toast = null;
	private View trackInfoView;
	/**
	 * Ids for the activity's managed dialogs, created in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Contents of the info dialog. All of them are saved in the bundle, so the dialog can be
	 * rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	AudioItem pendingItem;
	MetadataTask infoTask;
	/**
	 * isNewTrack compares against this url. A live stream whose url equals it skips the lookup and
	 * gets an empty result.
	 */
	volatile String lastBadHtml;

	/**
	 * Clears the lookup state right away, then posts to handler to swap the progress dialog for
	 * the info dialog. With a non-empty result, a song title is appended after two line separators
	 * (e.g. "Radio" and "Tune" give "Radio", a blank line, then "Tune"). The trackInfoShoutcast
	 * text lists status, listeners, peak, maximum and bitrate, and a status of 0 reads as offline.
	 */
	void onTrackInfoLoaded(final AudioItem track, final DownloadResult result) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					if ((result != null) && (result != DownloadResult.empty())) {
						final String newLine = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = track.title + newLine + newLine + result.getSongTitle();
						} else {
							trackInfoTitle = track.title;
						}
						trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								newLine +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
								newLine +
								getString(R.string.metadata_peak_listeners, result.peakListeners) +
								newLine +
								getString(R.string.metadata_max_listeners, result.maxListeners) +
								newLine +
								getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blank on this path, so onPrepareDialog
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewTrack(track.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null url that differs from lastBadHtml. A null url counts as not new.
	 */
	// Clears the finished lookup, as onTrackInfoLoaded does, so onSaveInstanceState no longer
	// saves it.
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
		removeDialog(TRACK_INFO_DIALOG);
	}

	private boolean isNewTrack(final String url) {
		// With lastBadHtml null, every non-null url counts as new. Only an exact match with it
		// returns false.
		return ((url != null) && (!url.equals(lastBadHtml)));
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case GETTING_TRACK_INFO_DIALOG: {
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops a running lookup and removes the dialog. If no task is running,
				// nothing is cleared here.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			}
			case TRACK_INFO_DIALOG: {
				// The view is inflated afresh for each created dialog and kept in trackInfoView,
				// because onPrepareDialog fills it and onSaveInstanceState reads its scroll
				// offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								// Both OK and cancel clear showingTrackInfo, so the dialog is not
								// shown again after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	// Prepares or updates the dialog before it gets shown.
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For each section (artist, album, year, trackInfoShoutcast, description), the heading,
		// divider and text are shown together when its text is non-empty, and all three are hidden
		// otherwise. An empty title falls back to track_has_no_title.
		if (id == TRACK_INFO_DIALOG) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				final View albumLineView = trackInfoView.findViewById(R.id.album_line);
				final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				final View yearLineView = trackInfoView.findViewById(R.id.year_line);
				final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the description is laid out;
							// scrolling right away could land short of the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams use StreamInfoTask, unless isNewTrack rejects the url, in which
				// case the dialog is produced at once from an empty result.
				if (item.type.isLiveStream()) {
					final String url = item.uri;
					if (isNewTrack(url)) {
						pendingItem = item;

						final StreamInfoTask.LoadListener receiver = new Audio533941StreamLoadListener(this, item);
						final StreamInfoTask task = new StreamInfoTask(receiver);
						infoTask = task;
						task.execute(url);
					} else {
						onTrackInfoLoaded(item, DownloadResult.empty());
					}
				} else {
					pendingItem = item;

					final TrackInfoCallback receiver = new Audio533941TrackInfoCallback(this, item);
					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(receiver);
						infoTask = task;
						try {
							String filename = item.uri;
							final String folder = playlist.folder;
							// Assets live under the playlist folder when one is set. Example:
							// folder "music" and uri "a.mp3" give "music/a.mp3".
							if ((folder != null) && (!"".equals(folder))) {
								filename = folder + "/" + filename;
							}
							// openFd throws an IOException for a missing or compressed asset. The
							// catch below then shows only the title and description.
							task.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										trackInfoTitle = item.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					} else {
						// Anything that is neither a live stream nor an asset is looked up over
						// HTTP by its uri.
						final HttpMetadataTask task = new HttpMetadataTask(receiver);
						infoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// No pending item, such as a restored dialog without one, so the progress dialog
				// is simply removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
			}
		}
	}

	/**
	 * Handles the result of the settings panel.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The user can come back without granting the setting, so canWriteSettings is tested
		// again. If it is granted, the saved group and index continue to the storage permission
		// check; otherwise the pending state is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequest != -1 && pendingTrack != -1) {
					ensureStoragePermission(permissionRequest, pendingTrack);
				}
			} else {
				permissionRequest = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing manager counts as telephony; only PHONE_TYPE_NONE counts as a device without
		// phone calls.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setRingtone(final int index, final int type) {
		// Checked in order: storage mounted, playlist present, valid index, not a live stream, and
		// telephony when the type is ringtone. Each failure shows its own toast. Notification and
		// alarm sounds need no telephony.
		if (isExternalStorageMounted()) {

			Playlist currentList = playlist;
			if (currentList != null) {
				AudioItem item = null;
				if (currentList.isValidIndex(index)) {
					item = currentList.getItem(index);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE)) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							// The service receives the item, the playlist folder and the
							// RingtoneManager type, and reports back through the RINGTONE_SET or
							// ERROR broadcast.
							intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						final String typeLabel = getRingtoneTypeLabel(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			final String typeLabel = getRingtoneTypeLabel(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeLabel(final int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		// Callers pass only the three RingtoneManager types, so this throw is reached only by
		// another type.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED passes; read-only storage (MEDIA_MOUNTED_READ_ONLY) counts as not
		// mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Produces "title (album, artist, year)" with only the parts that exist, followed by a space
	 * and the uri when it is shareable. Example: title "Song" and artist "Band" give "Song
	 * (Band)"; album "Hits" added gives "Song (Hits, Band)". Without a title, the raw uri is used.
	 * The text is always wrapped in listening_to.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean haveAlbum = ((album != null) && (album.length() > 0));
				final boolean haveArtist = ((artist != null) && (artist.length() > 0));
				final boolean haveYear = ((year != null) && (year.length() > 0));
				if ((haveAlbum) || (haveArtist) || (haveYear)) {
					title = title + " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUrl()) {
					if (title.length() > 0) {
						text = title + " " + item.uri;
					} else {
						text = title + item.uri;
					}
				} else {
					text = title;
				}
			} else {
				final String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Handles clicks on widgets
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		// Play hands this playlist to the service and starts at the current index, or 0 when there
		// is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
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
			// When the service is playing this playlist, it moves to the previous track. Otherwise
			// only the local playlist's index moves, with no playback, and the list is redrawn.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
				playlist.next(AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between two states, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS
			// and back to OFF. Each change shows a toast.
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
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
	 * Before the menu exists there is no item to expand, so the request is recorded, and
	 * onCreateOptionsMenu replays it.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// Also drops any recorded start request, so a menu built later shows no spinner.
		startProgressWhenReady = false;
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background scan that reconciles cache entries with files and playback state; onStop cancels
     * it.
     */
    private CacheStateTask cacheTask;

    private LocalBroadcastManager localBroadcastManager;

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist. After a
	 * state change, the list is always redrawn so the rows can show the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
				intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
				switch (PlayerState.valueOf(state)) {
					case Preparing: {
						// Preparing shows the title and the pause button, starts the blinking time
						// and resets the bar to 0:00.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayPauseVisible(true);
						showTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						// onStop nulls seekBar, so it is looked up again. The title is cleared
						// unless it is null or already the no_track placeholder.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayPauseVisible(false);
						showTimeBlink();

						if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
							// leave status text alone
						} else {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updatePlaybackUi();
						setPlayPauseVisible(true);
						showTimeBlink();
						break;
					}
					case Paused: {
						// Paused shows the play button and stops the blinking, leaving the time
						// label in whatever visibility the last tick left.
						setPlayPauseVisible(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;
					}
					default:
						break;
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
				// Updates only when the seek bar is cached; SEEK_POSITION uses the same units as
				// the seek bar's maximum.
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track placeholder. While the player is stopped, other
				// text is blanked unless the status is null or the placeholder.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == PlayerState.Stopped)) {
					if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						// leave status text alone
					} else {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Created during construction on the main thread, so the runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * LOADED and EXPANDED both install the manager's current playlist, apply the saved modes to
	 * it, sync it with the service and redraw. updateControls is computed before the field is
	 * replaced: it is true when the service has no playlist or holds the same playlist as the old
	 * one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.zenririo.aluthsongslk.Audio533941.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateControls = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist currentPlaylist = Audio533941_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					synchronizePlaylists();

					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is saved straight back, and the playback controls are
					// refreshed. If the service is paused on this playlist, the blinking is
					// stopped.
					savePlaylist();

					if (updateControls) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updatePlaybackUi();
					if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == PlayerState.Paused)) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			} else if ("com.zenririo.aluthsongslk.Audio533941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The manager reports no usable saved playlist, so it is rebuilt from the
				// resources instead.
				expandPlaylist();
			} else if ("com.zenririo.aluthsongslk.Audio533941.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateControls = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist currentPlaylist = Audio533941_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					synchronizePlaylists();

					refreshPlaylistView();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateControls) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The spinner stops even if the manager had no playlist to deliver.
				stopRefreshAnimation();
			} else if ("com.zenririo.aluthsongslk.Audio533941.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zenririo.aluthsongslk.Audio533941.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING has an effect, which is to stop the spinner started by
					// expandPlaylist.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						case ERROR_SAVING: {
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
	 * Carries the service's position into a newly delivered local list. A service list with the
	 * same contents needs nothing; a different playlist returns early, before the service is
	 * handed anything.
	 */
	private void synchronizePlaylists() {
		if (audioService != null && playlist != null) {
			final Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.sync();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSameAs(playlist)) {
						return;
					}
					// The service's index is trusted only if its item is still the service's
					// current item. Otherwise the current item is searched in the local list,
					// first by identity and then by uri. Example: index 3 no longer matches, the
					// item is found at 5, so index 5 is set. An invalid result leaves the index
					// unchanged.
					int savedTrack = serviceList.getCurrentIndex();
					if ((savedTrack == RecyclerView.NO_POSITION) || (!AudioItem.areSame(serviceList.getItem(savedTrack), audioService.getCurrentItem()))) {
						final AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							savedTrack = playlist.indexOf(audioItem);
							if (savedTrack == RecyclerView.NO_POSITION) {
								savedTrack = playlist.indexOfUri(audioItem.uri);
							}
						} else {
							savedTrack = RecyclerView.NO_POSITION;
						}
					}
					if (playlist.isValidIndex(savedTrack)) {
						playlist.setCurrentIndex(savedTrack);
					}
				}
				playlist.playerState = audioService.getState();
			}

			// Reached when the service has no list, or holds the same playlist. The service then
			// plays from the local list with player type 0.
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list on screen. Manager broadcasts replace it, and onServiceConnected may swap in the
	 * service's own instance.
	 */
	private Playlist playlist;

	/**
	 * Null before the menu is built or when the refresh item was removed from it.
	 */
	private MenuItem refreshItem;

	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * Set from Playlist.isExpandable; it decides whether the playlist is loaded, saved and
	 * expanded through the manager or built directly.
	 */
	private boolean playlistIsExpandable;

	// ------ Playlist Manager state ---------

	private void loadPlaylist(final long maxAgeMilliseconds) {
		final Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533941.PlaylistManager.action.LOAD", null, this, Audio533941_PlaylistManager.class);
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", LOCAL_FILENAME);
		// The manager decides what the age limit means; it answers with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void savePlaylist() {
		final Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533941.PlaylistManager.action.SAVE", null, this, Audio533941_PlaylistManager.class);
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", Audio533941.LOCAL_FILENAME);
		// The intent carries only the filename; the playlist to save is handed over through
		// setCurrentPlaylist just before.
		Audio533941_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// ---- AudioService UI ------

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Lazily looked up; onStop nulls trackTitleView and seekBar so they are found again after a
	 * restart.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	private AudioService audioService;
	/**
	 * serviceBound is true between connect and unbind or disconnect; bindingPending covers the gap
	 * after bindService.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;

	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Switches for the context-menu actions and the share action, all on here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * On connect, the controls are refreshed, and the blinking stops if the service is paused on
	 * this playlist. If the service has no tracks, it gets this list. If it holds the same
	 * playlist, the screen adopts the service's instance, so both share one current index, and the
	 * adapter shows it. Pending auto-play then runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder iBinder) {
			final ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == PlayerState.Paused)) {
				if (blinker != null) {
					blinker.stop();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				final Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private void setPlayPauseVisible(final boolean enable) {
		// The pause button shows only when enable is true and this playlist is the one playing.
		// Example: the service is playing another playlist, so the play button shows even with
		// enable true.
		final boolean show = enable && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE only recolors the current icon with primaryColor. The other cases reset the
			// icon and use secondaryColor.
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIndicator(final RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the plain repeat icon in
			// primaryColor, and OFF uses it in secondaryColor.
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void showToast(final String text) {
		// Null or empty text shows nothing. The toast is created once and then only has its text
		// replaced.
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Makes the shared cache file current, then merges this screen's own cache file into
			// it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio533941_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			// The listener is dropped together with the binding.
			cacheListener = null;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioCacheListener cacheListener;

	/**
	 * Runs off the UI thread to reconcile cache entries with the files on disk and with the
	 * service's state. It returns whether the list needs a redraw, and onPostExecute redraws on
	 * the UI thread unless the task was cancelled. The activity field must be set before execute.
	 */
	final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
		Audio533941 activity;

		@Override
		protected Boolean doInBackground(final Void... params) {
			boolean updateUI = false;

			if ((activity.playlist == null) || (activity.audioCacheService == null)) {
				if (activity.playlist != null) {
					final AudioCacheService cache = activity.audioCacheService;
				}
			} else {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is playing another playlist, current is an empty item, so
					// no track counts as current.
					final AudioItem current = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int playlistSize = activity.playlist.size();
					for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrent = (item.matches(current));

							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// if file no longer in cache remove from cache list
								if (cacheItem.pinned) {
									// A pinned entry is unpinned when caching is off or its file
									// name is blank or missing on disk.
									if ((!cacheEnabled)
											|| (activity.audioCacheService == null)
											|| (cacheItem.fileName == null)
											|| (cacheItem.fileName.length() == 0)
											|| (!(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())) {
										activity.audioCacheService.setPinned(uri, false);
										updateUI = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									// A DOWNLOADED entry whose file is gone falls back to NONE,
									// and one whose file exists becomes pinned. Either way
									// updateUI is set.
									if ((!cacheEnabled)
											|| (activity.audioCacheService == null)
											|| (cacheItem.fileName == null)
											|| (cacheItem.fileName.length() == 0)
											|| (!(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())) {
										activity.audioCacheService.setStatus(uri, CacheState.NONE);
									} else {
										activity.audioCacheService.setPinned(uri, true);
									}
									updateUI = true;
								}
								CacheState state = cacheItem.state;

								// With auto-download on, queued remote, non-live items are
								// started. Entries still marked PLAYING or STREAMING that are not
								// the service's current track become STOPPED.
								if ((autoDownload) && (state == CacheState.QUEUED)) {
									if ((item.isRemote()) && (!item.type.isLiveStream())) {
										activity.audioCacheService.download(item.uri, false);
									}
								} else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
									if ((!isSamePlaylist) || (!isCurrent)) {
										activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
										updateUI = true;
									}
								}
							}
							// The current track mirrors the player: STREAMING or PLAYING while
							// playing, PAUSED while paused.
							if ((isSamePlaylist) && (isCurrent)) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
									}
									updateUI = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
									updateUI = true;
								}
							}
						}
					}
				} else {
					// Without a service, only pinning and downloaded state are reconciled. The
					// continue statements skip setting updateUI when an entry is unchanged.
					final int playlistSize = activity.playlist.size();
					for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.pinned) {
									if ((!cacheEnabled)
											|| (activity.audioCacheService == null)
											|| (cacheItem.fileName == null)
											|| (cacheItem.fileName.length() == 0)
											|| (!(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())) {
										activity.audioCacheService.setPinned(uri, false);
									} else {
										continue;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if ((!cacheEnabled)
											|| (activity.audioCacheService == null)
											|| (cacheItem.fileName == null)
											|| (cacheItem.fileName.length() == 0)
											|| (!(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())) {
										activity.audioCacheService.setStatus(uri, CacheState.NONE);
									} else {
										activity.audioCacheService.setPinned(uri, true);
									}
								} else {
									continue;
								}

								updateUI = true;
							}
						}
					}
				}
			}
			return updateUI;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			final boolean updateUI = result;
			if (!isCancelled()) {
				if (updateUI) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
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

	// ------ Time Blink State ---------------

	private static final long SECOND = 1000;
	/**
	 * HOUR = 60 * 60 * 1000 = 3,600,000 ms.
	 */
	private static final long HOUR = 60 * 60 * SECOND;

	private boolean timeVisible;
	/**
	 * Each tick shows or hides the current-time label, then flips timeVisible. Without a cached
	 * label, the flag does not flip.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	private void showTimeBlink() {
		// Does nothing until setCurrentTime has cached the label. It shows the label at once, so
		// the blink starts from visible.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTotalTime(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private String statusText;

	private void setTrackTitle(final String text) {
		// statusText is updated even when no view is found, so it is still saved and compared
		// later.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void updatePlaybackUi() {
		// Looked up again on each call, since onStop drops it. When the service plays this
		// playlist, the bar gets the track duration as maximum, and a position or duration of -1
		// shows as 0:00. The title is replaced only when none is set or it is the placeholder.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingThisPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration;
					int position;
					seekBar.setMax(audioService.getDuration());
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the once-a-second progress loop while playing.
						seekBar.postDelayed(progressUpdater, SECOND);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromTracking) {
						// Only user drags seek, and only while this playlist is playing;
						// programmatic progress changes are ignored.
						if ((fromTracking) && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				setPlayPauseVisible(audioService.isPlaying());
			} else {
				// No service, or another playlist: the controls reset to the no-track state and
				// the list is redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTimeBlink();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reschedules itself every SECOND while the service is playing. The loop ends once playback
	 * stops, the service is gone, or seekBar has been nulled by onStop. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				} else {
					seekBar.setProgress(progress);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, SECOND);
				}
			}
		}
	};
}
