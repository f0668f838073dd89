/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with play, pause, previous, next, shuffle and repeat controls, a seek bar and time labels. The
 * playlist is built at once from resource arrays, unless it is expandable. In that case
 * Audio533515_PlaylistManager loads or expands it, and its local broadcasts replace the playlist,
 * pass it to the service through syncServicePlaylist and refresh the adapter. Playback changes
 * reach the screen through AudioServiceReceiver broadcasts, updatePlayerUi and a one-second
 * progress loop while playing. Long-press menu items set ringtones after permission checks, share
 * a track, show track info through dialogs 3 and 2, or ask AudioCacheService to download, reset or
 * delete files. Binding and receiver registration happen in onStart and are undone in onStop,
 * while shuffle and repeat modes persist in shared preferences.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the player buttons and for PlaylistAdapter item clicks and
 * context menus. It also takes the ad callback interfaces from PlaylistAdapter2.
 */
public class Audio533515 extends AndromoActivity
	implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener,
	PlaylistAdapter2.AdLoadListener,
	PlaylistAdapter2.AdCallback
{
	private static boolean defaultEnabled = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private AudioCacheListener cacheListener;
	/**
	 * onStart replaces this with PodcastPreferences.getDefaultPlayMode. The intents this class
	 * sends to AudioService carry player type 0 whatever this field holds.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Holds a usable value only after onToolbarSwatchReady has received a swatch other than -1. It
	 * is used only to paint the music controls background.
	 */
	private int swatchColor;
	/**
	 * -1 means not resolved yet. onCreate fills it from AppUtils.getThemeResId, and the share
	 * paths pass it to AppUtils.getAppName for the fallback text.
	 */
	int toolbarTheme = -1;

	/**
	 * Static, so every instance of this activity shares one checker. isParentReachable asks it
	 * about this activity with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from the activity_000_classes string array resource, not
		// from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio533515_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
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

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int lightColor)
	{
		// -1 stands for "no swatch": the controls background is then left alone, but the control
		// colors below are still refreshed.
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			// Tint the music controls with the toolbar swatch
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.swatchColor);
		}

		// If lightColor is -1, applyThemeColors falls back to the toolbar theme's primary color.
		// Otherwise lightColor becomes the primary color.
		applyThemeColors(lightColor);
	}

    private static String getEventKey()
    {
        // Lower-cases the type name and appends a suffix, so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

	@Override
	protected void setContentView()
	{
		// The layout must provide the music_controls stub, the recycler, the contentAdLayout and
		// the views that applyThemeColors looks up.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// recyclerView is used below without a null check, so the layout from setContentView()
		// must already be in place when super.onCreate returns.
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all three local receivers through this
		// manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio533515_activity_title);

		// Include music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is null when no view with this id is a ViewStub. Inflating replaces the stub
		// with a LinearLayout that keeps the music_controls id, and onToolbarSwatchReady looks it
		// up by that id later.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its layout file instead of
			// taking one from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Play and pause are kept in fields because setPlayPauseVisible toggles them on every
		// state change. The other buttons only need a click listener and stay local.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		// The adapter is not attached here. refreshPlaylistAdapter creates it the first time a
		// playlist is available, whether built synchronously below or delivered by a manager
		// broadcast.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// setHasFixedSize tells the RecyclerView that adapter changes do not resize the list view
		// itself, so notifyDataSetChanged calls do not force a new layout pass of the container.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The guard keeps an already resolved theme id, since the field initializer is the only
		// other source of -1.
		if (toolbarTheme == -1)
			toolbarTheme = AppUtils.getThemeResId(this);

		// Becomes true when the track info dialog was showing or a lookup was still pending when
		// state was saved. It picks the maximum playlist age below.
		boolean trackInfoOpen;
		if (savedInstanceState != null)
		{
			// These track info fields let onPrepareDialog refill dialog 2 after a configuration
			// change without repeating the network or asset lookup.
			trackInfoOpen = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoOpen;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A non-null item means dialog 3 was still waiting for metadata. Keeping it lets
			// onPrepareDialog for dialog 3 start the lookup again when that dialog is prepared.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				trackInfoOpen = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring statusText through setTrackTitle puts the last status line back before the
			// service has reconnected.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
	    		setTrackTitle(statusText);

			// These three flags are only restored here; on a fresh start they are computed below
			// from the playlist manager state.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoOpen = false;

		// Note: getIntent() returns the same intent that the Activity was created with
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no autoplay. The track is played by onServiceConnected or
			// refreshPlaylistAdapter, whichever first has both a playlist and a service, and each
			// resets it to -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// pendingAutoPlay is reset on every creation, so only code that sets it later can trigger
		// playback of track 0.
		pendingAutoPlay = false;

		// While the manager is still loading or expanding, no new request is sent. The finished
		// playlist arrives later through PlaylistManagerReceiver.
		if (Audio533515_PlaylistManager.isLoadingOrExpanding(this))
		{
			// After recreation playlistExpandable and needRefreshAction were restored from the
			// bundle, so they are only computed on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio533515_track_types, R.array.Audio533515_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Still waiting for the load to complete, need to show the progress animation
			if (Audio533515_PlaylistManager.isExpanding(this))
				showRefreshAction(); // Note: Must be called after needRefreshAction is set
		}
		else // Not still loading
		{
			// Expandability is judged from the track type and file resource arrays.
			// needRefreshAction then decides whether onCreateOptionsMenu keeps the refresh item.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio533515_track_types, R.array.Audio533515_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Load the saved playlist; when returning from track info, accept any age.
				// Note: Must be called after needRefreshAction is set
				int days = (!showingTrackInfo && !trackInfoOpen) ? 1 : 0;
				// With days = 1 the limit is 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms; with days =
				// 0 the limit passed is 0. If the saved file cannot be loaded, PLAYLIST_NOT_LOADED
				// triggers expandPlaylist.
				requestPlaylistLoad(days * 24 * 60 * 60 * 1000L);
			}
			else // Content is not dynamic - build playlist now, synchronously
			{
				// Builds the playlist in memory from the four parallel resource arrays. Entry i of
				// files, titles, descriptions and types describes one track.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// expandPlaylist uses the same id for its placeholder, so the static and the
				// expanded playlist carry one identity.
				expander.id = "Audio533515/playlist_1";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio533515_track_files, R.array.Audio533515_track_titles, R.array.Audio533515_track_descriptions, R.array.Audio533515_track_types);
				resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				// Shuffle and repeat come from the saved preferences, so the new playlist starts
				// with the user's last choice.
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				// For static content the adapter is created here, inside onCreate, before the
				// service has connected.
				refreshPlaylistAdapter();
			}
		}

		// Routes the hardware volume keys to the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Banner ad
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Keep track of screen orientation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// Stores the display rotation in lastRotation when the window manager returns a display.
		if (display != null)
			lastRotation = display.getRotation();

		// Colors the controls from the theme at once. onToolbarSwatchReady may later repaint them
		// with the toolbar's light color.
		applyThemeColors(-1);
	}

	/**
	 * Works out primaryColor and secondaryColor and applies them. Primary tints play, pause, prev,
	 * next and the title and time texts; secondary tints the shuffle and repeat indicators. With
	 * -1 and no toolbar theme, primaryColor keeps its previous value.
	 */
	private void applyThemeColors(int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			// Get color value from current theme
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else
		{
			// Use passed in value
			primaryColor = toolbarColor;
		}
		// Secondary falls back to the primary color and is replaced only when the toolbar theme
		// resolves.
		secondaryColor = primaryColor; // set default
		// Get color value from current theme
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);

		// Each lookup is null-checked because the music controls stub may not have been inflated.
		ImageView button;
		// Color images
		button = (ImageView)findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textview;
		// Color text
		textview = (TextView)findViewById(R.id.track_title);
		if (textview != null)
			textview.setTextColor(primaryColor);
		textview = (TextView)findViewById(R.id.time_current);
		if (textview != null)
			textview.setTextColor(primaryColor);

		// Color images
		button = (ImageView)findViewById(R.id.prev);
		if (button != null)
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.next);
		if (button != null)
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		// Color text
		textview = (TextView)findViewById(R.id.time_total);
		if (textview != null)
			textview.setTextColor(primaryColor);

	}

	/**
	 * These field values apply until applyThemeColors resolves a theme or toolbar color.
	 * updateShuffleIcon and updateRepeatIcon read the fields at their call time.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Connection for AudioCacheService. On connect it keeps the service and prepares its cache
	 * data; on disconnect it clears the flag and cacheListener.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// The shared cache file is selected first, then the entries stored in this screen's
			// own file are merged into it. Swapping the two calls would merge into whichever file
			// was current before.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio533515_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// audioCacheService itself is kept after a disconnect; only cacheBound and
			// cacheListener are cleared.
			cacheBound = false;
			cacheListener = null;
		}
	};

	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Connection for AudioService, bound in onStart and in playTrack. On connect it reconciles the
	 * service's playlist with this screen's and consumes any pending autoplay.
	 */
	private ServiceConnection playbackServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service comes from the binder's serviceRef, and the code below still checks
			// audioService for null before using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// Refreshes the seek bar, times, title and play/pause buttons from the service before
			// its playlist is touched.
			updatePlayerUi();

			// A service paused on this screen's playlist restarts the blinking current time that
			// marks the paused state.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// An empty service gets this screen's playlist without starting playback. Autoplay
				// is turned off and playerType is set to 0.
				if (serviceList == null || serviceList.size() == 0)
				{
					// There is nothing currently being played. Set the service playlist
					// from current playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// There is some playlist that is playing or paused.
					if (playlist.isSameAs(serviceList))
					{
						// Use the service's playlist and reset its start index
						playlist = serviceList;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						// The adapter must point at the adopted service instance so the rows show
						// that list's current index and state.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlist);
					}
					// else the service keeps playing its other playlist
				}

				// autoPlayTrack is cleared after use so a later reconnect, such as after onStop
				// and onStart, does not replay the same track.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else
				if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The icons are drawn from the saved modes, which may differ from the service's until
			// one of the setters runs.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared. audioService keeps the stale reference until onDestroy, so
			// code that checks only audioService for null still reaches it.
			serviceBound = false;
		}
	};

	/**
	 * Flipped on every BlinkTimer tick to show or hide the current-time text. The tick shows the
	 * view when the flag is true and hides it when false.
	 */
	private boolean blinkVisible = false;

	/**
	 * Runs once per BlinkTimer tick. It is started when the service is paused on this playlist and
	 * stopped through hideTimeBlink or in onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Stops the blink and forces the time visible, because stopping alone could leave the text
	 * hidden after an invisible tick.
	 */
	private void hideTimeBlink()
	{
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Created when the activity is constructed, so it posts to the UI thread. showTrackInfo and
	 * onPrepareDialog use it to defer dialog changes.
	 */
	private final Handler handler = new Handler();
	/**
	 * Updates the seek bar and current time, then schedules itself again after 1000 ms while the
	 * service is playing. The loop stops when playback stops or when onStop has set seekBar to
	 * null.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// Position -1 shows "0:00" instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// When the service is not playing the loop simply ends. updatePlayerUi starts
					// it again when it finds the service playing.
					if (audioService.isPlaying())
					{
						// Update the progress - use 1 second intervals
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean shareOptionsMenuEnabled = true;

	// Create the options menu from XML
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		// Menu items are then removed or adjusted depending on shareOptionsMenuEnabled and
		// needRefreshAction.
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		// shareOptionsMenuEnabled is never cleared in this class, so the share item always stays
		// and shows as a toolbar action with the share icon.
		if (shareOptionsMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item exists only for expandable playlists. refreshMenuItem is the handle
		// showRefreshAction and hideRefreshAction use to expand or collapse its action view.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts a progress request that was made before the menu existed. showRefreshAction
			// then clears startProgressWhenReady.
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        // Handing the menu to the base class comes last, after this screen's own items are set up.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
		// Runs before every menu display, so the shuffle and repeat radio items always match the
		// saved modes, even after changes made with the indicator buttons.
		MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
		if (parentItem != null)
		{
			SubMenu subMenu = parentItem.getSubMenu();
			if (subMenu != null)
			{
				// SEQUENTIAL checks "off"; any other shuffle mode checks "on".
				MenuItem checkItem = subMenu.findItem(
					getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkItem != null)
					checkItem.setChecked(true);
			}
		}
		parentItem = menu.findItem(R.id.repeat_mode);
		if (parentItem != null)
		{
			SubMenu subMenu = parentItem.getSubMenu();
			if (subMenu != null)
			{
				// Starts from "off" so OFF, or any mode without a case, checks the off item.
				int repeatId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:		repeatId = R.id.repeat_mode_single; break;
					case ALL_TRACKS:	repeatId = R.id.repeat_mode_all; break;
					default: break;
				}

				MenuItem checkItem = subMenu.findItem(repeatId);
				if (checkItem != null)
					checkItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Items this screen handles return true; anything else goes to
	    // super.onOptionsItemSelected.
	    boolean menuCommandHandled = false;
		switch (item.getItemId())
	    {
	        case R.id.share:
	        {
	        	// Text priority: the service's now-playing text plus a shareable URL, then the
	        	// playlist's current item, then a generic line naming the app.
	        	String nowPlaying = "";
	        	if (audioService != null && audioService.hasTrack())
	        	{
	        		String value = audioService.getNowPlayingText();
	        		// The no_track placeholder is not shared. Example: now-playing text "Song A"
	        		// becomes listening_to formatted with "Song A", and a shareable item then adds
	        		// " " and its uri.
	        		if (value != null && value.length() > 0 && !value.equals(getString(R.string.no_track)))
	        			nowPlaying = getString(R.string.listening_to, value);

					// Add URL if it has one
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUrl())
					{
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += audioItem.uri;
					}
	        	}
	        	else
	        	if (playlist != null && playlist.getCurrentIndex() != -1)
	        		nowPlaying = buildNowPlayingText(playlist.getCurrentItem());

				// Falls back to listening_to with the app name when neither the service nor the
				// playlist gave any text.
				if (nowPlaying.length() == 0)
	        		nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));

				// Plain-text ACTION_SEND lets the system offer every app that accepts shared text.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);

        		menuCommandHandled = true;
	            break;
	        }
	        case R.id.stop:
			{
				// Stopping goes through startService with the service's own stop action instead of
				// a direct call on the bound service.
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				menuCommandHandled = true;
				break;
			}
			// The menu action only shows the no_current_track toast; the list is not scrolled.
			case R.id.goto_current_track:
	        {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            menuCommandHandled = true;
	            break;
	        }
			// The shuffle items leave menuCommandHandled false, so super.onOptionsItemSelected
			// also receives them after the mode is set.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				menuCommandHandled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				menuCommandHandled = false;
				break;
			}
			// The repeat items act only when a playlist exists; without one they fall through to
			// super.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					menuCommandHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					menuCommandHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					menuCommandHandled = true;
				}
				break;
			}
	        case R.id.refresh:
            {
				// The scroll position is saved first, so refreshPlaylistAdapter can put the list
				// back through restoreListScroll when the expanded playlist arrives.
				saveListState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                menuCommandHandled = true;
                break;
            }
	    }
	    return menuCommandHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Only a real PHONE_TYPE_NONE counts as "not a phone"; a missing TelephonyManager counts as a
	 * phone.
	 */
	private boolean isPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// Note: A return value of PHONE_TYPE_NONE does not by itself indicate that the device is not a phone,
		// as it may be a tablet with SIM and radio, in which case PHONE_TYPE_NONE is normal.

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only when both sides exist and this screen's playlist is the same list the service
	 * holds. Most playback UI and broadcast handling is gated on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True while dialog 2 shows track info. It is set in showTrackInfo, cleared by the dialog's OK
	 * and cancel listeners, and saved across recreation.
	 */
	boolean showingTrackInfo;
	private boolean pendingAutoPlay;
	/**
	 * isNewHtml compares a stream uri with it; on a match dialog 3 shows empty info instead of
	 * starting a lookup. Being volatile, it shows a value written on another thread.
	 */
	volatile String lastBadHtml;

	/**
	 * These flags gate both adding the context menu entries and acting on them in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

	/**
	 * Group ids encode the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share),
	 * and every item id is the list position, which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int position)
	{
		// Out-of-range positions get no menu at all, not even a header.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				contextMenu.setHeaderTitle(audioItem.title);
				// Track info is offered only for an existing item; a null item gets the generic
				// header and the other entries.
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

			// If we have phone capability, allow setting ringtone
			if (ringtoneMenuEnabled && isPhone())
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	// This method gets called whenever any context menu item is selected
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the list position set in onCreateContextMenu. The group id chooses
		// the action, including groups 11 to 19 which this screen does not add itself.
		int position = item.getItemId();
    	// If passed info corresponds to a specific list view context menu (position != -1)
    	if (position != -1)
    	{
            // Groups 1 to 3 first need WRITE_SETTINGS and then storage permission. Both requests
            // remember the type and position in the pending fields.
            int idGroup = item.getGroupId();
            switch (idGroup)
            {
            	case 1:
            	{
    				if (ringtoneMenuEnabled)
    				{
    					// With WRITE_SETTINGS granted it goes straight to the storage check;
    					// otherwise the settings screen is offered first and onActivityResult
    					// resumes.
    					if (canWriteSettings())
    						saveRingtoneWithPermission(1, position);
    					else
    						requestWriteSettingsPermission(1, position);
    				}
            		break;
            	}
            	case 2:
            	{
    				if (notificationMenuEnabled)
    				{
    					if (canWriteSettings())
    						saveRingtoneWithPermission(2, position);
    					else
    						requestWriteSettingsPermission(2, position);
    				}
            		break;
            	}
            	case 3:
            	{
    				if (alarmMenuEnabled)
    				{
    					if (canWriteSettings())
    						saveRingtoneWithPermission(3, position);
    					else
    						requestWriteSettingsPermission(3, position);
    				}
            		break;
            	}
				case 4:
				{
					// intent stays null on every error path, so startActivity runs only for a
					// built share text.
					Intent intent = null;

					if (shareMenuEnabled)
    				{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String nowPlaying = buildNowPlayingText(audioItem);

								if (nowPlaying.length() == 0)
									nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
							startActivity(intent);
					}

					break;
				}
            	case 6:
            	{
            		if (playlist != null)
            		{
	            		AudioItem audioItem = playlist.getItem(position);
	           			if (audioItem != null)
	           			{
	           				// trackInfoItem must be set before showDialog(3), because
	           				// onPrepareDialog for dialog 3 reads it to choose and start the
	           				// lookup.
	           				trackInfoItem = audioItem;
	           				showDialog(3);
	           			}
            		}
            		break;
            	}
            	case 11:
            	{
            		if (playlist != null)
            		{
	            		AudioItem audioItem = playlist.getItem(position);
	           			// Only remote, non-live items can be downloaded; live streams and local
	           			// items are ignored without a message.
	           			if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
	           			{
	           				// Each PendingIntent gets a fresh request code, so intents that differ
	           				// only in extras are not merged into one shared PendingIntent.
	           				int requestCode = RequestCodes.next();
	           				Playlist theList = playlist;
	       					String titleText = audioItem.title;

	           		    	// This is the intent that will be executed by the AudioCacheService when download completes
	           				Intent userIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, this, AudioService.class);
	           				userIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", position);
	           				userIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
	           				if (theList != null)
	           					userIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", theList.id);
	           				userIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Audio533515_PlaylistManager.getActionPrefix());
	           				if (titleText != null && !titleText.isEmpty())
	           					userIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", titleText);
				    		// The load intent is wrapped as a service PendingIntent so the play
				    		// action can reload this playlist from its JSON file if needed.
				    		Intent loadIntent = Audio533515_PlaylistManager.createLoadIntent(this, "Audio533515_playlist.json");
				    		userIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

	           				PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, userIntent, 0);
	           				if (pendingIntent != null)
	           				{
	           					// A bound cache service is called directly. Otherwise a DOWNLOAD
	           					// intent with AUTOPLAY true carries the same play PendingIntent to
	           					// run after the download.
	           					if (audioCacheService != null)
	           						audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
	           					else
	           					{
		           					// Tell the Audio Cache to download this file and set next operation to be user's play intent
		           					Intent serviceIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		           					serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
		           					serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
		           					serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", pendingIntent);
		           					startService(serviceIntent);
	           					}

	           					getEventKey();
	           					getActivityTitleForAnalytics();
	           				}
	           				else
	           					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	           			}
            		}

            		break;
            	}
            	case 12:
            	{
            		if (playlist != null)
            		{
	            		AudioItem audioItem = playlist.getItem(position);
	           			if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
	           			{
	           				// Same download path as group 11 but without autoplay, so finishing
	           				// the download does not start playback.
	           				if (audioCacheService != null)
	           					audioCacheService.download(audioItem.uri, false);
	           				else
	           				{
		           				// Tell the Audio Cache to download this file
		           				Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		           				intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
		           				intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
		           				startService(intent);
	           				}
	           			}
            		}

            		break;
            	}
            	case 13:
            	{
            		// Cancelling needs the bound cache service; without it nothing is sent.
            		if (playlist != null && audioCacheService != null)
            		{
	            		AudioItem audioItem = playlist.getItem(position);
	           			if (audioItem != null)
	           				audioCacheService.cancelDownload(audioItem.uri);
            		}
            		break;
            	}
				// Groups 14 and 15 both just play the chosen position, like a normal item click.
				case 14:
				{
					playTrack(position);

					getEventKey();
					getActivityTitleForAnalytics();
					break;
				}
				case 15:
				{
					playTrack(position);

					getEventKey();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the chosen row is the current track of the list the
				// service holds; other rows do nothing.
				case 16:
				{
					// If selected item is currently playing, do Pause
					if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
					{
	           			// Ensure next run through update service doesn't start immediately
	           			audioService.playerType = 0;
	           			audioService.setAutoPlay(false);

	           			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	           	    	startService(intent);
					}
					break;
				}
				case 17:
				{
					// If selected item is currently playing, do Stop
					if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
					{
	           			// Ensure next run through update service doesn't start immediately
	           			audioService.playerType = 0;
	           			audioService.setAutoPlay(false);

	           			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	           	    	startService(intent);
					}
					break;
				}
            	case 18:
            	{
            		if (audioService != null && playlist != null)
            		{
            			// changed tracks whether stored progress was reset, so the list redraws
            			// only when a row may show different progress.
            			boolean changed = false;
           				// If selected item is currently playing
           				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
           				{
	           				// Ensure next run through update service doesn't start immediately
	           				audioService.playerType = 0;
	           				audioService.setAutoPlay(false);

	           				// Move to start of track
	           				audioService.seekTo(0);

							// The cached progress for the track's uri is set to 0 as well as the
							// player seek, so the row and a later resume both start at the
							// beginning.
							if (audioCacheService != null)
	           					audioCacheService.setProgress(playlist.getUri(position), 0);
	           				changed = true;
           				}
           				else
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
							changed = true;
           				}

           				// Redraw to update progress bar if necessary
           				if (changed)
           				{
           					// notifyDataSetChanged redraws every row because only the cache knows
           					// which progress bars changed.
           					RecyclerView.Adapter adapter = recyclerView.getAdapter();
	           				if (adapter != null)
	           					adapter.notifyDataSetChanged();
           				}
            		}
            		break;
            	}
            	case 19:
            	{
            		if (playlist != null)
            		{
	            		AudioItem audioItem = playlist.getItem(position);
	           			if (audioItem != null)
	           			{
	           				if (audioCacheService != null)
	           					audioCacheService.deleteFile(audioItem.uri);
	           				else
	           				{
		           				// Tell the Audio Cache to delete this file
		           				Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		           				intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
		           				startService(intent);
	           				}
	           			}
            		}
            		break;
            	}
            	// Unknown groups are handed back to the base class and are not consumed.
            	default:
            		return super.onContextItemSelected(item);
            }
            // Every known group returns true even when its checks found nothing to do.
            return true;
    	}
		return super.onContextItemSelected(item);
	}

	/**
	 * -1 means no request. These two fields carry the ringtone request across the settings screen,
	 * the rationale dialog and the runtime permission result; every exit path resets them.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Records the request, then checks storage permission. If granted, type 1, 2 or 3 is mapped to
	 * a RingtoneManager type and applied now. If not, permission is requested with the request
	 * type as the request code, after a rationale dialog when Android asks for one.
	 */
	private void saveRingtoneWithPermission(int requestType, int position)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = position;

		// Check for write permission to external storage
		int readPermissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without the grant nothing is saved now; onRequestPermissionsResult finishes the job
		// using the pending fields.
		if (readPermissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// If we do not have write permission, show permission request dialog.
			String message = getString(R.string.file_save_permission_request);
			// The rationale dialog comes first only when Android reports one should be shown;
			// otherwise the system prompt appears at once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Note: The result will be returned by Android via onRequestPermissionsResult()
								ActivityCompat.requestPermissions(
									Audio533515.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestType);
								break;
							}
							// Both the negative button and a cancel drop the pending request, so a
							// later settings result cannot act on it.
							default:
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};

				// After the rationale dialog the method ends; the request is made only if the user
				// presses OK.
				showPermissionDialog(message, listener, cancelListener);
			}
			else
			{
				// Note: The result will be returned by Android via onRequestPermissionsResult()
				ActivityCompat.requestPermissions(
					Audio533515.this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestType);
				return; // wait for result, do not process below
			}
		}
		else
		{
			// We have required permission to set ringtone, continue to save
			switch (requestType)
			{
				// The request type numbers match the context menu groups: 1 ringtone, 2
				// notification sound, 3 alarm sound.
				case 1:
					setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The request is finished, so the pending fields go back to -1.
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument; back or
	 * outside taps go to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Request codes 1 to 3 come from saveRingtoneWithPermission and match the ringtone types. An
	 * empty grantResults counts as denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestType, String[] permissions, int[] grantResults)
	{
		switch (requestType)
		{
			case 1:
			{
				// The position comes from pendingTrackIndex, which was saved before the permission
				// prompt appeared.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestType, permissions, grantResults);
				break;
			}
		}

		// The pending fields are cleared for every result, including codes passed to super.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Offers the system WRITE_SETTINGS screen. The result returns in onActivityResult with code
	 * 50, which then re-checks and continues with the storage permission step.
	 */
	private void requestWriteSettingsPermission(int requestType, int position)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the settings page for this app instead of the full
						// list.
						intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
						startActivityForResult(intent, ACTIVITY_REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					default:
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Before Android M, WRITE_SETTINGS is granted at install, so the result is always true there.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
				result = false;
		}
		return result;
	}

	/**
	 * Only the three RingtoneManager types used in this class have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:			return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:		return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:			return getString(R.string.alarm_sound);
			default:	throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Scroll offset of the track info text; saved in onSaveInstanceState and applied after layout
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose metadata dialog 3 is fetching. It is null when no lookup is pending and is saved
	 * across recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	MetadataTask trackInfoTask;

	// Clears the finished lookup, as showTrackInfo does, so the progress dialog's cancel listener
	// and onSaveInstanceState no longer see it.
	void resetTrackInfo()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	// New track info is shown from the top.
	void refreshTrackInfoView()
	{
		trackInfoScrollY = 0;
	}

	// The track info dialog is built afresh for the new track.
	void prepareTrackInfoDialog()
	{
		removeDialog(2);
	}
    /**
     * Texts shown in dialog 2. An empty or null field hides its heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root view of dialog 2, created in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Receives a lookup result and shows it. The pending task and item are cleared at once, and
     * the dialog changes are posted to handler so they run on the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result)
    {
		// Clear the pending request so the progress dialog is not started again
		trackInfoTask = null;
		trackInfoItem = null;

		// handler is final and set at construction, so the post always happens.
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Remove progress indicator
		    		removeDialog(3);

		    		// Fill in the results
					if (result != null && result != DownloadResult.empty())
					{
						// Uses the platform line separator to build the multi-line title and
						// listener status texts.
						String newLine = System.getProperty("line.separator");
						// With metadata, the title gets a blank line and the stream's song title.
						// Example: "Radio X" and "Song" give "Radio X", an empty line, then
						// "Song".
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = audioItem.title + newLine + newLine + result.getSongTitle();
						else
							trackInfoTitle = audioItem.title;
						// A nonzero status means online. The listener counts and bitrate fill the
						// other four lines, joined by line separators.
						String online = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String current = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners, result.peakListeners);
						String max = getString(R.string.metadata_max_listeners, result.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
						trackInfoShoutcast = online + newLine + current + newLine + peak + newLine + max + newLine + bitrate;
					}
					else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// These lookups never fill artist, album or year, so those sections of dialog
					// 2 stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// Each new result is shown from the top of its text.
					trackInfoScrollY = 0;

					// showingTrackInfo must be true before showDialog, because onPrepareDialog
					// fills the view only when it is set.
					showingTrackInfo = true;
					showDialog(2); // this calls onPrepareDialog to set info

					isNewHtml(audioItem.uri);
				}
			});
		}
    }

	/**
	 * False for null, so a null uri never counts as new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Dialog 2 shows track info in an inflated view kept in trackInfoView; dialog 3 is an
	 * indeterminate progress spinner shown during the lookup. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
			{
				// Inflated without a parent because the AlertDialog hosts it; onPrepareDialog
				// fills it each time the dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface aDialog, int item)
							{
								// Both closing paths clear the flag, so recreation does not
								// restore a dismissed dialog.
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface aDialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case 3:
			{
				// Indeterminate spinner; its cancel listener stops any running lookup.
				ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
	            dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
	            {
					@Override
					public final void onCancel(DialogInterface aDialog)
					{
						// Cancelling matters only while a task runs. The dialog is removed so the
						// next showDialog(3) builds a fresh one and prepares it again.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
	            });
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * The pending lookup is cancelled so it does not report to a destroyed activity, and the blink
	 * timer is stopped so it no longer touches the time view.
	 */
	@Override
	public void onDestroy()
	{
    	// If still doing async processing to get track info to display in Dialog
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();
		super.onDestroy();
	}

	/**
	 * Dialog 2: copies the track info fields into the view, hiding empty sections. Dialog 3:
	 * starts the right lookup for trackInfoItem, or removes itself when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// After recreation this branch may run before showingTrackInfo is restored;
				// without the flag the view keeps its inflated contents.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView;
					View sectionView, lineView;

					// An empty title shows the track_has_no_title string instead of a blank line.
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							textView.setText(trackInfoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}

					// Each optional section has a heading, a divider line and a text, and all
					// three are shown or hidden together.
					sectionView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (sectionView != null)
							sectionView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (sectionView != null)
							sectionView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					sectionView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (sectionView != null)
							sectionView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (sectionView != null)
							sectionView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					sectionView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (sectionView != null)
							sectionView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (sectionView != null)
							sectionView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					sectionView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (sectionView != null)
							sectionView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (sectionView != null)
							sectionView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					sectionView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (sectionView != null)
							sectionView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted because the ScrollView has not laid out its new
							// text yet; scrolling now would be clamped to the old content height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Restore the scroll position once laid out
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (sectionView != null)
							sectionView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3:
			{
	    		// Copied to a final local so the posted runnables still have the item after
	    		// trackInfoItem is cleared.
	    		final AudioItem audioItem = trackInfoItem;
				if (audioItem != null)
				{
					// Live stream: get track info from the stream server
					if (audioItem.type.isLiveStream())
					{
			    		// A stream uri equal to lastBadHtml skips the lookup and shows the empty
			    		// result at once.
			    		if (!isNewHtml(audioItem.uri))
			    		{
			    			showTrackInfo(audioItem, DownloadResult.empty());
			    			break;
			    		}

    					// Kept set while the task runs so onSaveInstanceState stores it and a
    					// cancel can clear it.
    					trackInfoItem = audioItem;
						StreamInfoTask.LoadListener listener = new Audio533515StreamLoadListener(Audio533515.this, audioItem);

						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
			            task.execute(new String[] { audioItem.uri });
					}
					else
					{
						trackInfoItem = audioItem;

						TrackInfoCallback listener = new Audio533515TrackInfoCallback(Audio533515.this, audioItem);

						// Assets are read through an AssetFileDescriptor. Anything else that is
						// not a live stream is treated as a URL and fetched over HTTP.
						if (audioItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try
							{
								// Asset uris are relative to the asset root or to the playlist
								// folder. Example: folder "music" and uri "a.mp3" open
								// "music/a.mp3".
								String path = audioItem.uri; // local relative path
								// If there is a folder, prepend it to assembled path
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder))
									path = folder + "/" + path;
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException e)
							{
								// On a missing asset the pending state is cleared and the empty
								// result is posted, which removes the spinner and shows title and
								// description only.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
							    {
						    		handler.post(new Runnable()
						    		{
										@Override
										public final void run() { showTrackInfo(audioItem, DownloadResult.empty()); }
									});
							    }
							}
						}
						else // not an asset
						{
							// Remote files are handed to HttpMetadataTask with the item's uri.
							HttpMetadataTask task = new HttpMetadataTask(listener);
							trackInfoTask = task;
				            task.execute(new String[] { audioItem.uri });
						}
					}
				}
				else
				{
		    		// With no item the spinner removes itself. The removal is posted because this
		    		// runs while that dialog is being prepared.
		    		if (handler != null)
		    		{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								// Remove progress indicator
					    		removeDialog(3);
							}
						});
		    		}
				}
				break;
			}
		}
	}

	/**
	 * Request code for the WRITE_SETTINGS screen. It differs from the runtime permission codes 1
	 * to 3, which arrive in onRequestPermissionsResult instead.
	 */
	private static final int ACTIVITY_REQUEST_CODE_WRITE_SETTINGS = 50;

    @Override
    public void onActivityResult(int requestType, int resultCode, Intent data)
    {
    	switch (requestType)
    	{
	    	case ACTIVITY_REQUEST_CODE_WRITE_SETTINGS:
    		{
				// The return code of the settings screen is ignored; the current permission is
				// checked again instead.
				if (canWriteSettings())
				{
		    		// Continues only if a request is still pending; the storage permission check
		    		// then decides whether to save now or ask again.
		    		if (pendingRequestType != -1 && pendingTrackIndex != -1)
		    			saveRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
				}
				else
				{
		    		// Refused: the pending request is dropped so nothing happens later.
		    		pendingRequestType = -1;
		    		pendingTrackIndex = -1;
				}
				break;
    		}
	    	default: break;
    	}

    	super.onActivityResult(requestType, resultCode, data);
    }

	// Ask SetRingtoneService to set the track as ringtone, notification or alarm sound
	private void setRingtoneFromTrack(int position, int type)
	{
		// Checks in order: external storage mounted, playlist present, index valid, item not a
		// live stream, and a phone when the type is RINGTONE. The actual saving runs in
		// SetRingtoneService.
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item;
				// An invalid index gives a null item and the could-not-get-item toast.
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				else
					item = null;

				if (item != null)
				{
					// Live streams cannot be set
					if (item.type.isLiveStream())
					{
						// The message names the kind of sound, such as ringtone or alarm, through
						// getRingtoneTypeName.
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
				        Toast.makeText(Audio533515.this, message, Toast.LENGTH_LONG).show();
						return;
					}

					// If set phone ringtone and not on a phone
					if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						// Ringtones are refused on devices isPhone rejects; notification and alarm
						// sounds still work there.
						Toast.makeText(Audio533515.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The whole AudioItem is passed as an extra together with its type, for the
					// service to apply.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", item);
					// Pass values for fields in this object that service doesn't have access to
					intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
			        Toast.makeText(Audio533515.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
		        Toast.makeText(Audio533515.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			// Without mounted storage nothing is sent and the toast names the type that could not
			// be set.
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
	        Toast.makeText(Audio533515.this, message, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * True only for the MEDIA_MOUNTED state; read-only or removed storage returns false.
     */
    private static boolean isStorageMounted()
    {
    	// Check to see if memory card is mounted
        String storageState = Environment.getExternalStorageState();
        // If card is already on its mount point and ready to use
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService; neither
     * branch changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
	        if ("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action))
	        {
	        }
	        else
	        if ("com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action))
	        {
	        }
        }
    }

	/**
	 * Track index from the AutoPlayTrack extra; -1 when none is waiting.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True when the track types need dynamic expansion. It selects the manager path in onCreate,
	 * onRestart and onStop and is saved across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * Binds AudioService unless bound or a bind is pending, and registers the three local
	 * receivers only when their fields are null, so they are never registered twice. onStop undoes
	 * all of it.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Read on every start so changes to the preference apply when the screen returns.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to AudioService
		if (!serviceBound && !bindRequested)
		{
			// Set before bindService so a playTrack call during the pending bind does not bind a
			// second time.
			bindRequested = true;
			Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers are created and registered only when missing; onStop unregisters them and
		// sets the fields back to null.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
			filter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
			filter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
			filter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null)
		    	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Listens for SetRingtoneService results while the screen is visible.
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null)
		    	localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// These manager broadcasts deliver loaded or expanded playlists and errors; they are
		// missed while the activity is stopped.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.zenririo.aluthsongslk.Audio533515.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zenririo.aluthsongslk.Audio533515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zenririo.aluthsongslk.Audio533515.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zenririo.aluthsongslk.Audio533515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zenririo.aluthsongslk.Audio533515.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null)
		    	localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Draws the player controls from whatever service state exists, even before the bind
		// completes.
		updatePlayerUi();
	}

	/**
	 * For expandable playlists, returning from the background refreshes the ad and brings the
	 * playlist up to date with the manager's last status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			// EXPANDED re-runs expansion; SAVED reloads the file with a one-day (86,400,000 ms)
			// limit. Other statuses change nothing.
			PlaylistStatus status = Audio533515_PlaylistManager.getStatus(this);
	    	if (status == PlaylistStatus.EXPANDED)
	    		expandPlaylist();
	    	else
	    	if (status == PlaylistStatus.SAVED)
				requestPlaylistLoad(1 * 24 * 60 * 60 * 1000L);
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

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves the list position and playback state on every pause, so restoreListScroll can bring
	 * them back.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// This runs before stop, so a later playlist refresh scrolls back to the first fully
		// visible row.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Banner ad
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the playlist when the manager is idle, cancels the cache sync, unbinds the player,
	 * unregisters all receivers and drops cached views, undoing onStart.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

        // No save is started while the manager is already saving or expanding; an expansion saves
        // its own result afterwards.
        if (playlistExpandable && !Audio533515_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// cacheSyncTask is cancelled and forgotten so its onPostExecute does not redraw a stopped
		// screen.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true); // end task
			cacheSyncTask = null; // forget it
		}

		// bindRequested is cleared with serviceBound so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(playbackServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// A null seekBar stops progressRunnable from rescheduling. A null trackTitleView makes
		// updatePlayerUi rewrite the title after restart.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh spinner; an unfinished expansion shows it again when onCreate
		// finds the manager still expanding.
		hideRefreshAction();
	}

	/**
	 * Marks that a configuration change is in progress.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
	    retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Rotation read in onCreate; -1 until a display is found.
	 */
	private int lastRotation = -1;

	/**
	 * Saves the track info state, the refresh flags and the status text that onCreate reads back
	 * under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Stored only while a lookup is pending; onCreate treats its presence as "track info
		// open".
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while dialog 2 is showing;
		// otherwise the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks Audio533515_PlaylistManager to build the playlist from the resource arrays in the
	 * background and save it as JSON. The result returns as PLAYLIST_EXPANDED, or as ERROR with
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		// The application context is used so the service intent does not hold this activity.
		Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533515.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533515_PlaylistManager.class);

		// Create default empty playlist for while expanding is underway
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio533515/playlist_1";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// An empty playlist with the right id and modes is handed to the manager first, so it has
		// a valid list while expansion runs.
		Audio533515_PlaylistManager.setPlaylist(expander.build());

		int resId = R.array.Audio533515_track_files;
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", resId);
		resId = R.array.Audio533515_track_titles;
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", resId);
		resId = R.array.Audio533515_track_descriptions;
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resId);
		resId = R.array.Audio533515_track_types;
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", resId);
		// The same file name is used by requestPlaylistLoad, savePlaylist and the download load
		// intent, so all of them share one saved playlist.
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533515_playlist.json");
		// Asks the manager to save the result itself, so the PLAYLIST_EXPANDED handler does not
		// call savePlaylist.
		intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// Start Playlist Manager, to expand dynamic or local content
		startService(intent);

		// Shows the refresh spinner now, or as soon as the menu exists, until hideRefreshAction
		// runs.
		showRefreshAction();
	}

	/**
	 * Points the list at the current playlist, restores the scroll position, and runs any waiting
	 * autoplay when the service is free.
	 */
	private void refreshPlaylistAdapter()
	{
		// Silently does nothing before onCreate has looked up the view.
		if (recyclerView == null)
			return;

		// If this is the first load
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533515));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Each refresh jumps to the index saved by saveListState, replacing the current scroll
		// position.
		restoreListScroll();

		// Autoplay needs both a playlist and a service. If either is missing, autoPlayTrack waits
		// for onServiceConnected.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlaylistCurrent = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped or paused on another playlist;
				// it never interrupts current playback of any list. Either way the request is used
				// up.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			}
			else
			if (pendingAutoPlay)
			{
				boolean isPlaylistCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent))
					playTrack(0);
				pendingAutoPlay = false;
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrack(position);

    	getEventKey();
    	getActivityTitleForAnalytics();
	}

	/**
	 * Selects the track in the playlist and asks the service to play it by index. If the service
	 * is not bound yet, it binds with the same intent and leaves the UI update to
	 * onServiceConnected.
	 */
	private void playTrack(int position)
	{
		// The selection changes even when playback cannot start, so the list shows the chosen row.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// The item comes from the adapter, so a position the adapter does not hold means no
		// playback.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		// Signal AudioService to start playing track in List
		if (audioItem != null && audioService != null)
		{
			// The service always gets this screen's playlist, replacing whatever it was playing.
			audioService.setPlaylist(playlist);
			// Ensure next run through update service doesn't start immediately
			audioService.playerType = 0;
			audioService.setAutoPlay(false);

			// The play action is sent with startService so the service keeps running after this
			// activity unbinds.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// Set list index for service so it knows what track to start
			intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", position);
	    	startService(intent);

			// Dropping the cached title view makes updatePlayerUi write the new track's title.
			trackTitleView = null;

			// Without a bound service the UI update waits; onServiceConnected calls
			// updatePlayerUi.
			if (!serviceBound)
		    {
				bindRequested = true;
		        bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
		        return;
		    }
			// Updates the seek bar and buttons at once, without waiting for the STATE_CHANGED
			// broadcast.
			updatePlayerUi();
		}
	}

	/**
	 * Assigned in onCreate; every receiver is registered and unregistered through it.
	 */
	private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise true only if
     * the file at the service's path for it exists.
     */
    private boolean cachedFileExists(String path)
    {
    	return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Reconciles cache entries for every playlist track with the files on disk and the player
     * state in the background, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask
	{
        /**
         * Must be set before execute(), since both background and UI callbacks read the activity
         * through it.
         */
        Audio533515 activity;

		// Executed on UI thread
		@Override
		protected final void onPostExecute(Object result)
		{
			// onPostExecute runs on the UI thread. A cancelled task never redraws, even if it
			// changed entries before stopping.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		// Executed on background thread
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Works on the playlist at start time; the loop checks isCancelled between items so
			// onStop can end it early.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// With caching off, every pinned or downloaded entry is reset below, whether its
				// file exists or not.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// If the player service is available
				if (activity.audioService != null)
				{
					// Are we working on the playlist that is playing or holding?
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// Use the track the service is currently playing or holding
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// One pass over all items with player state available: fixes pins, download
					// flags, queued items and stale playing states, then marks the service's
					// current track.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String key = item.uri;
						// Against AudioItem.empty() for another playlist, so no item counts as the
						// current track in that case.
						boolean currentTrack = item.matches(currentItem); // if this is the service's track

						// Items without a cache entry skip the cache checks but can still be
						// marked as playing below.
						if (activity.audioCacheService.hasEntry(key))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(key);

							if (cacheItem.pinned)
							{
								// With cacheEnabled off, a pinned entry is unpinned even if its
								// file still exists. With it on, the entry is unpinned only when
								// the file is missing.
								boolean delete = !(cacheEnabled && activity.cachedFileExists(cacheItem.fileName));
								if (delete)
								{
									// Pinned but file is gone
									activity.audioCacheService.setPinned(key, false);
									changed = true;
								}
							}
							else
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED entry whose file exists becomes pinned; a missing
								// file resets it to NONE. Either way changed is set.
								boolean delete = !(cacheEnabled && activity.cachedFileExists(cacheItem.fileName));
								if (delete)
								{
									// Stale downloaded status when file is gone
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								else
								{
									// Found finished downloaded file
									activity.audioCacheService.setPinned(key, true);
								}
								// Any DOWNLOADED entry makes the list redraw, whether it was
								// pinned or reset.
								changed = true;
							}

							// Read from the CacheItem fetched above, so status changes made
							// earlier in this pass are not seen here.
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, queued remote tracks are handed to the cache;
							// live streams are skipped.
							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								// Queue the item - if not a live stream
								if (item.isRemote() && !item.type.isLiveStream())
									activity.audioCacheService.download(item.uri, false);
							}
							else
							if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !currentTrack))
							{
								// Stale playing status when service gets stopped
								activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
								// A PLAYING or STREAMING entry that is not the service's current
								// track of this playlist is marked STOPPED, for example after the
								// service was stopped.
								changed = true;
							}
						}

						// If this item is currently playing
						if (isCurrentPlaylist && currentTrack)
						{
							// Only playing and paused states are written; a stopped current track
							// keeps its entry as it is.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else
							if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else // no player service
				{
					// Without a player service only the pin and download checks run; playing
					// states are left alone.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String key = item.uri;

						if (activity.audioCacheService.hasEntry(key))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(key);

							if (cacheItem.pinned)
							{
								boolean delete = !(cacheEnabled && activity.cachedFileExists(cacheItem.fileName));
								if (delete)
								{
									// Pinned but file is gone
									activity.audioCacheService.setPinned(key, false);
									changed = true;
								}
							}
							else
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean delete = !(cacheEnabled && activity.cachedFileExists(cacheItem.fileName));
								if (delete)
								{
									// Stale downloaded status when file is gone
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								else
								{
									// Found finished downloaded file
									activity.audioCacheService.setPinned(key, true);
								}
								changed = true;
							}
						}
					}
				}
			}
			else
			if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// Boxed to Boolean for onPostExecute; false when nothing needed changing.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Applies service broadcasts to the player UI, but only while the service plays this screen's
	 * playlist; broadcasts about other playlists are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();

			// Checked first, so ERROR and text changes from another playlist never reach this
			// screen.
			if (!isPlayingCurrentPlaylist())
				return;

        	// Each state updates the seek bar, time, title and buttons; afterwards every row is
        	// redrawn so the list shows the new state.
        	if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action))
	        {
        		String value = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
        		intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
        		// The STATE extra must name a PlayerState constant; valueOf throws for anything
        		// else.
        		AudioService.PlayerState state = AudioService.PlayerState.valueOf(value);
        		switch (state)
        		{
        			// Stopped resets position and time, shows play and stops blinking. The title
        			// is blanked unless it already shows no_track.
        			case Stopped:
        			{
        				if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
	    					seekBar.setProgress(0);
						setCurrentTime("0:00");
        				setPlayPauseVisible(false);
						hideTimeBlink();
		    			if (statusText != null && !statusText.equals(getString(R.string.no_track)))
		    				setTrackTitle("");
						break;
        			}

        			// Preparing shows the new track title and resets the position to zero before
        			// any progress arrives.
        			case Preparing:
        			{
        				if (audioService != null)
        					setTrackTitle(audioService.getNowPlayingText());
        				setPlayPauseVisible(true);
						hideTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
        				break;
        			}

        			case Playing:
        			{
						// Playing refreshes everything through updatePlayerUi, which also restarts
						// the progress loop.
						updatePlayerUi();
        				setPlayPauseVisible(true);
						hideTimeBlink();
        				break;
        			}

        			// Paused shows play and starts blinking the current time until playback
        			// resumes or stops.
        			case Paused:
        			{
        				setPlayPauseVisible(false);
						if (blinkTimer != null)
							blinkTimer.start();
        				break;
        			}

        			default:
        				break;
        		}

        		// Row icons and progress depend on the player state, so every row is redrawn.
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	if (adapter != null)
		    		adapter.notifyDataSetChanged();
	        }
	        else
	        if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action))
	        {
	        	if (seekBar != null)
	        	{
	        		// Position is in the same units as getPosition and getDuration, which set the
	        		// seek bar's progress and max.
	        		int position = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
	        		seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
	        	}
	        }
	        else
	        if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	        {
        		// An empty text shows no_track.
        		String value = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");
        		// A text that arrives after the player has stopped becomes empty, unless the title
        		// already shows no_track.
        		if (value == null || value.length() == 0)
        			value = getString(R.string.no_track);
        		else
        		if (audioService != null)
        		{
        			// If the track has just stopped, clear the status
        			if (audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
        				value = "";
        		}

    			setTrackTitle(value);
	        }
	        else
        	if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action))
		    {
        	}
	        else
	        if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action))
	        {
	    		// Errors replace the title text; playback state is not touched here.
	    		String value = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
	    		if (value != null)
	    			setTrackTitle(value);
	        }
        }
	}

	// Hand the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// The list is handed over only when both the service and the new playlist exist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				// Playlist.sync() runs before the lists are compared.
				Playlist.sync();
				// Both callers assign newPlaylist to playlist first, so this compares the
				// service's list with the new one. The index fix-up runs only when they differ.
				if (!serviceList.isEqualTo(playlist))
				{
					// A service list with another identity is left alone and is not replaced.
					if (!serviceList.isSameAs(newPlaylist))
						return;

					// The service's index is used unless it is -1 or points at an item other than
					// the one playing. Then the playing item is searched in the new list, first by
					// item and then by uri.
					int playIndex = serviceList.getCurrentIndex();
					if (playIndex == -1 || !AudioItem.areSame(serviceList.getItem(playIndex), audioService.getCurrentItem()))
					{
						// Get item currently playing now
						AudioItem currentTrack = audioService.getCurrentItem();
	    				if (currentTrack != null)
	    				{
	    					// Try to find current track index in updated playlist
	    					playIndex = newPlaylist.indexOf(currentTrack);
	    					// If not found, try by URL only
	    					if (playIndex == -1)
	    						playIndex = newPlaylist.indexOfUri(currentTrack.uri);
	    				}
	    				else
	    					playIndex = -1;
					}
					// A track that cannot be found leaves the new list's index unchanged.
					if (newPlaylist.isValidIndex(playIndex))
						newPlaylist.setCurrentIndex(playIndex);
				}
				// The new list takes the service's state, so rows show playing or paused
				// correctly.
				newPlaylist.playerState = audioService.getState();
			}
			// The service always receives the new list here, even when its own list was null.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

    /**
     * Handles playlist manager broadcasts: a loaded or expanded list replaces the screen's
     * playlist, a missing file starts expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();

        	if ("com.zenririo.aluthsongslk.Audio533515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	        {
	        	// Whether the service should be given the new playlist afterwards
	    		boolean keepServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		    	// The manager's static playlist is the only result channel; a null result leaves
		    	// the screen and spinner unchanged.
		    	Playlist newPlaylist = Audio533515_PlaylistManager.getPlaylist();
		    	if (newPlaylist != null)
		    	{
		    		playlist = newPlaylist;
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;

		    		// syncServicePlaylist passes the list to the service. With keepServicePlaylist
		    		// the service gets it again below.
		    		syncServicePlaylist(playlist);
		    		refreshPlaylistAdapter();
		    		updateShuffleIcon(getShuffleMode());
		    		updateRepeatIcon(getRepeatMode());

		    		// A loaded playlist is saved again at once. Expanded playlists skip this
		    		// because expandPlaylist asked the manager to save.
		    		savePlaylist();

		    		// keepServicePlaylist is never true while audioService is null, so the direct
		    		// service call below is guarded.
		    		if (keepServicePlaylist)
		    		{
		    			audioService.setPlaylist(playlist);
		    			audioService.playerType = 0;
		    		}

	    			updatePlayerUi();

			    	if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
			    	{
						if (blinkTimer != null)
							blinkTimer.start();
		    		}
		    	}
	        }
	        else
	        if ("com.zenririo.aluthsongslk.Audio533515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	        {
	    		// No usable saved file, for example older than the maximum age, so the playlist is
	    		// built again.
	    		expandPlaylist();
	        }
	        else
	        if ("com.zenririo.aluthsongslk.Audio533515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	        {
	        	// Whether the service should be given the new playlist afterwards
	    		boolean keepServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		    	Playlist newPlaylist = Audio533515_PlaylistManager.getPlaylist();
		    	if (newPlaylist != null)
		    	{
		    		playlist = newPlaylist;
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;

		    		syncServicePlaylist(playlist);
		    		refreshPlaylistAdapter();
		    		updateShuffleIcon(getShuffleMode());
		    		updateRepeatIcon(getRepeatMode());

		    		if (keepServicePlaylist)
		    		{
		    			audioService.setPlaylist(playlist);
		    			audioService.playerType = 0;
		    		}
		    	}

	        	// Hidden even when no playlist came back, so the spinner never stays after
	        	// expansion ends.
	        	hideRefreshAction();
	        }
	        else
	        if ("com.zenririo.aluthsongslk.Audio533515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
	        {
	        	// Nothing to do
	        }
	        else
	        if ("com.zenririo.aluthsongslk.Audio533515.PlaylistManager.broadcast.ERROR".equals(action))
	        {
        		// The STATUS extra names a PlaylistStatus. Only ERROR_EXPANDING changes the UI, by
        		// stopping the spinner; load and save errors are ignored.
        		String value = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
        		if (value != null)
        		{
        			PlaylistStatus state = PlaylistStatus.valueOf(value);
        			switch (state)
        			{
        				case ERROR_LOADING:
        				{
        					break;
        				}
        				case ERROR_EXPANDING:
        				{
				        	hideRefreshAction();
        					break;
        				}
        				case ERROR_SAVING:
        				{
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
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis. The
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
    	Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533515.PlaylistManager.action.LOAD", null, this, Audio533515_PlaylistManager.class);
    	intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533515_playlist.json");
	    intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
    }

    /**
     * Saves the current playlist to the shared JSON file through the manager.
     */
    private void savePlaylist()
    {
    	Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533515.PlaylistManager.action.SAVE", null, this, Audio533515_PlaylistManager.class);
    	intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533515_playlist.json");
    	// The manager takes the playlist from this static setter, so it must be set before the
    	// service starts.
    	Audio533515_PlaylistManager.setPlaylist(playlist);
		startService(intent);
    }

    /**
     * Last text given to setTrackTitle; saved and restored across recreation and compared against
     * no_track.
     */
    private String statusText;

    /**
     * Play and pause go to the service. Prev and next move the service when it plays this
     * playlist, otherwise only the selection. The indicator buttons toggle shuffle and cycle
     * repeat.
     */
    @Override
    public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play always hands this screen's playlist to the service first, taking over
					// from any other playlist.
					audioService.setPlaylist(playlist);
					// Ensure next run through update service doesn't start immediately
					audioService.playerType = 0;
	    			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    			// Set list index for service so it knows what track to start
					intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					// The index sent is the playlist's current index, or 0 without a playlist.
					intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else
			if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else
			if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else
			if (id == R.id.prev)
			{
				// Prev and next are sent to the service only while it plays this playlist.
				// Otherwise they just move the highlighted row.
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else
				if (playlist != null)
				{
					// Moving the selection changes the row highlight, so the whole list is
					// redrawn.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else
			if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else
				if (playlist != null)
				{
					// MANUAL marks a user step, as opposed to reaching the end of a track.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else
			if (id == R.id.indicator_shuffle)
			{
				// Toggle shuffle mode
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else
			if (id == R.id.indicator_repeat)
			{
				// Cycle repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
				// new mode.
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view to show progress. If the menu has not been built,
	 * startProgressWhenReady makes onCreateOptionsMenu do it later.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
        	MenuItemCompat.expandActionView(refreshMenuItem);
			// Cleared once the spinner really shows, so onCreateOptionsMenu does not start it
			// again.
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Clears the deferred request too, so a later onCreateOptionsMenu does not bring the spinner
	 * back.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
        	MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the player controls from the service. They are enabled and filled only while it
	 * plays this playlist; otherwise they reset to a disabled "no track" state.
	 */
	private void updatePlayerUi()
	{
		// The seek bar is looked up again on each call because onStop sets the field to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
	    	// Any other service playlist counts as "nothing playing" for this screen's controls.
	    	if (audioService != null && isPlayingCurrentPlaylist())
			{
	    		seekBar.setEnabled(true);
	        	if (audioService.hasTrack())
	        	{
					// The max uses the service's duration, so progress values use its position
					// units.
					seekBar.setMax(audioService.getDuration());
					// Set text box with current track
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					// -1 means no position yet; the bar and time then show zero.
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
	        			seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// A -1 duration shows "0:00" as the total time.
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");

	        		// Starts the one-second progress loop while playing.
	        		if (audioService.isPlaying())
	        			seekBar.postDelayed(progressRunnable, 1000);
	        	}
	        	else
        			seekBar.setProgress(0);

	        	// A new listener replaces the old one on each refresh. Only user drags seek, and
	        	// only while the service plays this playlist.
	        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Programmatic progress updates have fromUser false, so the progress loop
						// does not seek.
						if (fromUser && audioService != null)
						{
		        			if (isPlayingCurrentPlaylist())
		        				audioService.seekTo(progress);
		        			setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
		        	public final void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
		        	public final void onStopTrackingTouch(SeekBar seekBar) { }
				});

	        	// Buttons follow the service's playing flag; setPlayPauseVisible checks the
	        	// playlist again.
	        	setPlayPauseVisible(audioService.isPlaying());
	    	}
	    	else
	    	{
	    		// Without a matching service the bar is disabled, times reset, the title shows
	    		// no_track and blinking stops.
	    		seekBar.setEnabled(false);
    			seekBar.setProgress(0);
    			setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
    			setTrackTitle(getString(R.string.no_track));
				hideTimeBlink();

        		// Force UI update
		    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	if (adapter != null)
		    		adapter.notifyDataSetChanged();
	    	}
		}
	}

	/**
	 * Exactly one of play and pause is shown: pause only while playing this playlist, play in
	 * every other case.
	 */
	private void setPlayPauseVisible(boolean isPlaying)
	{
		// The argument alone is not enough; another playlist playing still shows the play button.
		boolean playPauseVisible = isPlaying && isPlayingCurrentPlaylist();
		// Play is visible unless pause is visible
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (!playPauseVisible)
				playButton.setVisibility(View.VISIBLE);
			else
				playButton.setVisibility(View.GONE);
		}
		// Pause is visible when playing and not visible otherwise
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playPauseVisible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SHUFFLE keeps the drawable and tints it with the primary color. SEQUENTIAL and any other
	 * mode reset the drawable and use the secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		// Update shuffle indicator icon
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			// Uses the color fields at call time, so calls made before applyThemeColors have run
			// use their initial values.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS use the primary tint, OFF
	 * the secondary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		// Update repeat indicator icon
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The file name is not specific to this class, so any code that opens the same name shares
	 * these shuffle and repeat settings.
	 */
	private SharedPreferences getPrefs()
	{
		// Get the activity preferences
		return getSharedPreferences("com.zenririo.aluthsongslk.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		// With preferences present the stored name or OFF is returned, so the caller's fallback
		// runs only when preferences are missing. A stored name that is not a RepeatMode makes
		// valueOf throw.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
    		repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return repeatMode;
	}

	/**
	 * The saved setting wins over the playlist's and the service's own modes; those are only
	 * fallbacks when no setting can be read.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    	if (repeatMode == null)
    	{
        	if (playlist != null)
        		repeatMode = playlist.repeatMode;
        	else
        	if (audioService != null)
        		repeatMode = audioService.getRepeatMode();
        	else
        		repeatMode = Playlist.RepeatMode.OFF;
    	}
    	return repeatMode;
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon and stores it with a
	 * synchronous commit. A non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
    	if (audioService != null)
    		audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

    	Audio533515.this.updateRepeatIcon(repeatMode);

		// Save repeat setting for future Activity creations
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
        		// Stored by enum name, which getSavedRepeatMode turns back with valueOf.
        		editor.putString("REPEAT_MODE", repeatMode.name());
        		editor.commit();
    		}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// The key is PLAYLIST_MODE, and SEQUENTIAL is the default when nothing is stored.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * As with repeat, the saved value takes priority; playlist, service and SEQUENTIAL are
	 * fallbacks only when preferences are missing.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
	    	if (playlist != null)
	    		shuffleMode = playlist.shuffleMode;
	    	else
	    	if (audioService != null)
	    		shuffleMode = audioService.getShuffleMode();
	    	else
	    		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
    	return shuffleMode;
	}

	/**
	 * Sets the mode on this screen's playlist and on the service's playlist, reshuffling as
	 * needed, then updates the icon, stores the mode and shows the message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Reset shuffle pattern on our own playlist with UI
		if (playlist != null)
		{
			// Turning shuffle on reshuffles this playlist each time; turning it off only changes
			// the mode.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// If player exists and currently has a playlist loaded
		Playlist serviceList = null;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is reshuffled only when its order differs from this
				// playlist's, so a list already shuffled above is not shuffled a second time.
				boolean doShuffle = false;
				if (playlist != null)
				{
					// If playlists are not sharing content, shuffle service playlist
					if (!serviceList.hasSameOrder(playlist))
						doShuffle = true;
				}
				else // our own playlist is null
					doShuffle = true;
				if (doShuffle)
					serviceList.shuffle();
			}
		}

		// Shown before saving so the icon changes even if the preferences cannot be written.
		updateShuffleIcon(shuffleMode);

		// Save shuffle setting for future Activity creations
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null)
    		{
        		editor.putString("PLAYLIST_MODE", shuffleMode.name());
        		editor.commit();
    		}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Uses the activity's own preferences file (getPreferences), separate from the shared file
	 * that holds the modes.
	 */
	private void restoreListScroll()
	{
		// A missing listIndex scrolls to row 0.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			// Restore the last recorded index as an integer
			int i = settings.getInt("listIndex", 0);

			// Scroll to position in list
			if (layoutManager != null)
				layoutManager.scrollToPosition(i);
		}
	}

	/**
	 * Saves the first fully visible row plus the playlist's player state and current index in the
	 * activity's preferences.
	 */
	private void saveListState()
	{
    	// Save scroll position and playback state of tracks in list
		if (layoutManager != null)
		{
			int last = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, returned for example for an empty or too-short list, is stored as 0.
			if (last == RecyclerView.NO_POSITION)
				last = 0;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					int lastIndex = last;
					editor.putInt("listIndex", lastIndex);

					if (playlist != null)
					{
						// playerState is stored by enum name together with the current index.
						editor.putString("playerState", playlist.playerState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}

					// Commit the edits
					editor.commit();
				}
			}
		}
    }

	/**
	 * One Toast is reused so quick toggles replace the shown text instead of queueing several
	 * messages.
	 */
	private Toast toast = null;

	private void showToast(String message)
	{
		if (message == null || message.length() == 0)
			return;

		// Created once with empty text; each call sets the new text and shows it again.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * The view is looked up lazily and cached; a missing view quietly drops the text.
	 */
	private void setTotalTime(String timeText)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(timeText);
	}

	/**
	 * Also the view that the blink timer shows and hides.
	 */
	private void setCurrentTime(String timeText)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	private void setTrackTitle(String newText)
	{
		// statusText is recorded even when no title view exists, so the value is still saved and
		// compared later.
		statusText = newText;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(newText);
	}

	/**
	 * Builds share text as the title, then album, artist and year in brackets, then a shareable
	 * uri, all wrapped in listening_to. Example: title "Song", album "Live", artist "Band" gives
	 * "Song (Live, Band)".
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlaying = "";

		// Metadata is added only when there is a title; an untitled item falls back to its uri
		// alone.
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0)
		{
			boolean albumAvailable = audioItem.album != null && audioItem.album.length() > 0;

			boolean artistAvailable = audioItem.artist != null && audioItem.artist.length() > 0;

			boolean yearAvailable = audioItem.year != null && audioItem.year.length() > 0;

			nowPlaying = audioItem.title;

			// The bracket part is added only when at least one of album, artist or year is
			// present.
			if (albumAvailable || artistAvailable || yearAvailable)
			{
				nowPlaying += " (";

				// Album comes first, then artist and year separated by ", "; without an album,
				// artist leads; year alone stands by itself.
				if (albumAvailable)
				{
					nowPlaying = nowPlaying + audioItem.album;
					if (artistAvailable)
						nowPlaying = nowPlaying + ", " + audioItem.artist;
					if (yearAvailable)
						nowPlaying = nowPlaying + ", " + audioItem.year;
				}
				else
				if (artistAvailable)
				{
					nowPlaying += audioItem.artist;
					if (yearAvailable)
						nowPlaying = nowPlaying + ", " + audioItem.year;
				}
				else
				if (yearAvailable)
				{
					nowPlaying += audioItem.year;
				}

				// Closes the bracket opened above; never reached when no metadata exists.
				nowPlaying += ")";
			}

			// If the item has a link, add the URL as well
			if (audioItem.hasShareableUrl())
			{
				// A space separates the uri from any text before it.
				if (nowPlaying.length() > 0)
					nowPlaying += " ";
				nowPlaying += audioItem.uri;
			}
		}
		else
		if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0)
		{
			// Without a title the uri is the whole text; with neither, listening_to gets an empty
			// string.
			nowPlaying = audioItem.uri;
		}

		// Wrapping always happens, even for empty text, so the returned string is never shorter
		// than the listening_to text itself.
		nowPlaying = getString(R.string.listening_to, nowPlaying);

		return nowPlaying;
	}
}
