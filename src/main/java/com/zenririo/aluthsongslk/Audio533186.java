/*
 * Runs an audio player screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, stop, seek, next, previous, shuffle and repeat requests to a bound
 * AudioService, using intents and direct calls. Playback state comes back as local broadcasts, and
 * the inner receivers turn them into updates of the seek bar, time labels, title and play/pause
 * buttons. Expandable playlists are loaded, expanded and saved in the background by
 * Audio533186_PlaylistManager, whose broadcasts replace the playlist both here and in the service.
 * Context-menu actions fetch track metadata for dialogs, share tracks, manage cached downloads,
 * and set a track as ringtone, notification or alarm sound after write-settings and
 * storage-permission steps. Binding and receiver registration happen in onStart and are undone in
 * onStop, so service-dependent code checks audioService for null first.
 */
package com.zenririo.aluthsongslk;

import android.annotation.TargetApi;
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

public class Audio533186 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter2.AdLoadListener,
    PlaylistAdapter2.AdCallback
{
    /**
     * A value of -1 means no theme has been looked up yet. onCreate fills it from
     * AppUtils.getThemeResId, and the share actions pass it to AppUtils.getAppName when they need
     * a fallback text.
     */
    int toolbarTheme = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Carries a context-menu request (1 ringtone, 2 notification sound, 3 alarm) across the
     * write-settings screen and the storage permission prompt. A value of -1 means nothing is
     * pending. Every give-up path resets it together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track waiting for permissions. It is read by
     * setRingtoneWithPermission, onActivityResult and onRequestPermissionsResult, and must be set
     * before the system prompt is shown.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913; // Color for play, pause and track title
    private int secondaryColor = -536870913; // Color for shuffle and repeat
    /**
     * Background color of the music controls, stored by onToolbarSwatchReady when a swatch other
     * than -1 arrives.
     */
    private int swatchColor;
	/**
	 * Set only by audioConnection.onServiceConnected. It is cleared on disconnect and in onStop
	 * after unbinding, so it says whether unbindService may be called.
	 */
	private boolean serviceBound = false;
	/**
	 * Stops onStart from issuing a second bind while one is still waiting for its connection
	 * callback. playTrack also sets it when it binds, and onStop clears it.
	 */
	private boolean serviceBindRequested = false;
    private AudioCacheListener cacheListener;
    private AudioService audioService;
    /**
     * Null until cacheConnection connects. Each cache action in the context menu falls back to
     * starting AudioCacheService with an explicit intent when this is null, except cancel
     * download, which needs the bound instance.
     */
    private AudioCacheService audioCacheService;
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance when the
     * service connects, or by the manager's playlist when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    private boolean cacheBound;
    /**
     * Background cache reconciliation. It is cancelled and dropped in onStop so it does not
     * outlive the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * These flags decide which context-menu entries are offered and whether the share action
     * appears in the toolbar. A flag set to false also makes the matching selection handler skip
     * its work.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Refresh menu item, whose expanded action view is the progress indicator. It is null before
     * the menu is created or when the refresh action is not needed.
     */
    private MenuItem refreshItem;
    /**
     * Set when the activity is about to be recreated for a configuration change, and cleared again
     * at every onPause.
     */
    private boolean configRetained;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Inflated content of the track info dialog (id 2). onSaveInstanceState reads its scroll view
     * position from here.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open. Both the OK button and cancel clear it. It is
     * saved in the bundle so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog. These fields are filled by onTrackInfoLoaded, saved and
     * restored through the bundle, and read by onPrepareDialog. An empty or null value hides that
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched. It is non-null while the progress dialog (id 3) is
     * waiting, and it is saved in the bundle so the fetch can resume after recreation.
     */
    AudioItem gettingInfoItem;
    /**
     * Running metadata task. It is cancelled in onDestroy or when the progress dialog is
     * cancelled, and cleared when a result arrives.
     */
    MetadataTask infoTask;
    /**
     * A live-stream URI equal to this value skips the network fetch and reports an empty result at
     * once. It is saved under the bundle key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private static boolean firstRun = true;
 
    /**
     * One checker shared by all instances of this screen, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    // Seek bar, time and current track labels.
    private TextView totalTimeView, currentTimeView, trackTitleView;
    /**
     * Re-found on each updateControls call and set to null in onStop. progressUpdater and the
     * receivers check it for null before touching it.
     */
    private SeekBar seekBar;
    /**
     * Next visibility that blinkTimer applies to the current-time label. It flips on every tick.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton, pauseButton;
    /**
     * Created when the activity is constructed, so it posts to the main thread. Task callbacks use
     * it to touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Whether the track list comes from the playlist manager, which can load, expand and save it.
     * When false, the playlist is built directly from resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    private int lastRotation = -1;
    /**
     * Remembers a request to show refresh progress that arrived before the menu item existed.
     * onCreateOptionsMenu honors it, and it is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. When false, onCreateOptionsMenu removes the
     * item.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the "AutoPlayTrack" intent extra, with -1 meaning none. Whichever of
     * refreshList and onServiceConnected sees it first with both a playlist and a service consumes
     * it.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;
    /**
     * Last text passed to setTrackTitle, even when no view was found. Other code compares it
     * against the no_track string to decide whether to overwrite or blank the title.
     */
    private String statusText;

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // Toolbar stuff
    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title is used for the toolbar in onCreate.
        return getString(R.string.Audio533186_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    // Implement ToolbarActivity
    @Override
    protected void setContentView() {
        // The audio_main layout must contain the recycler view and may contain the music_controls
        // stub.
        setContentView(R.layout.audio_main);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager is obtained before onStart, which registers all three receivers
        // with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio533186_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is optional. setInflatedId(View.NO_ID) leaves the inflated controls with the
        // ids from their own layout, so the lookups below find play, pause and the other buttons.
        if(   stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if( controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Cache the play and pause buttons because updateControls
        // will be called before we even start playing
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		// Previous, next, shuffle and repeat all share onClick, which tells them apart by view id.
		// A button missing from the layout is simply not wired.
		ImageButton button = (ImageButton) this.findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.next);

		if (button != null) {
			button.setOnClickListener(this);
		}

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // No null check here, so the layout must provide R.id.recycler. The layout manager is kept
        // in a field because saveListPosition and restoreListPosition use it.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if(this.toolbarTheme == -1) {
            this.toolbarTheme = AppUtils.getThemeResId(this);
        }

        // True when a track info dialog was showing or being prepared
        boolean restoringTrackInfo;
        // Track info counts as being restored when the dialog was open, or when a fetch was under
        // way, which is seen from the saved item. This decides the cache age passed to
        // loadPlaylist below.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            this.gettingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.gettingInfoItem != null) {
                restoringTrackInfo = true;
            }
            
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Putting the saved title back on screen keeps status or error text visible across a
            // rotation.
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // These flags come from the bundle and are only recomputed below when the playlist
            // manager is idle, or when there is no bundle.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        
        Intent intent = getIntent();
        if(intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        
        // When the manager is not already loading or expanding, this screen decides how to get its
        // playlist. Otherwise it waits for the manager's broadcast.
        if(!Audio533186_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio533186_track_types, R.array.Audio533186_track_files);

            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // An expandable list is loaded from its JSON file with a maximum age of 86,400,000
                // ms (24 hours). While track info is showing or being restored, 0 is passed
                // instead.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A fixed list is built straight from the resource arrays, using the saved shuffle
                // and repeat modes, and shown at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio533186/playlist_5";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                                           R.array.Audio533186_track_files,
                                           R.array.Audio533186_track_titles,
                                           R.array.Audio533186_track_descriptions,
                                           R.array.Audio533186_track_types);
                tracks.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                this.playlist = tracks.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the expandable flag is recomputed and the refresh action follows
            // it. After recreation, the values from the bundle stand.
            if(savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio533186_track_types, R.array.Audio533186_track_files);
            }

            // We may still be downloading the playlist metadata from the previous session
            // If so, the menu item is probably still needed
            if(Audio533186_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current rotation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyColors to take the primary color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Recolors the player controls. A value of -1 means the color is read from the toolbar theme
     * attribute; if that attribute resolves to 0, the previous primaryColor stays. The secondary
     * color starts equal to the primary and is replaced by the theme's secondary color when the
     * theme is found. Play, pause, previous, next, title and both time labels get the primary
     * color. Shuffle and repeat get the secondary color until their indicator methods recolor them
     * by mode.
     */
    private void applyColors(int primaryColor) {
        int themeId;

        if(primaryColor == -1) {
            themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        // Without a toolbar theme, shuffle and repeat keep the primary color.
        this.secondaryColor = this.primaryColor;

        // Now we have a column for the text on left, it looks better if we vary
        // the colors on these views
        themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // A swatch of -1 means none was extracted, and the controls keep their background. The
        // colors are re-applied either way, with primaryColor possibly -1, which falls back to the
        // theme.
        if(swatchColor != -1) {
            this.swatchColor = swatchColor;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }

        /* Redraw views with the color needed */
        applyColors(primaryColor);
    }

    /**
     * @return The name of the event to record in Analytics.
     */
    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
	 * Called when the activity is started.
	 */
	@Override
	public void onStart() {
		super.onStart();
        // The play mode preference is re-read on every start, so changes made elsewhere while this
        // screen was hidden are picked up.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither bound nor waiting. The START intent carries player type 0, and
        // BIND_AUTO_CREATE creates the service if it is not running. The connection result arrives
        // later in audioConnection.
        if (!this.serviceBound) {
			if (!this.serviceBindRequested) {
				this.serviceBindRequested = true;

				Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START",
																null,
																this,
																AudioService.class);
                intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
				this.bindService(intent,
									   this.audioConnection,
									   android.content.Context.BIND_AUTO_CREATE);
			}
		}

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls all three, so a start after a stop registers them exactly once again.
        if(this.audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter =
                new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        
        // Listen for ringtone set messages
        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter =
                new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        // Listen for playlist manager messages
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter =
                new IntentFilter("com.zenririo.aluthsongslk.Audio533186.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.zenririo.aluthsongslk.Audio533186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.zenririo.aluthsongslk.Audio533186.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.zenririo.aluthsongslk.Audio533186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.zenririo.aluthsongslk.Audio533186.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistIntentFilter);
            }
        }

        /* Just in case playback state has changed since the last time this activity was in the foreground */
		this.updateControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

        // Only expandable playlists are re-synced when returning from the background. An EXPANDED
        // status triggers a fresh expansion, SAVED reloads the file with a 24-hour maximum age,
        // and any other status is left alone.
        if(this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio533186_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

	/**
	 * Called when the activity is resumed to the user.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	/**
	 * Called when the activity is being paused.
	 */
	@Override
	public void onPause() {
	    super.onPause();
        // The scroll position and playlist state go to preferences on every pause, so
        // restoreListPosition can bring them back when the list is redrawn.
        this.saveListPosition();
        this.configRetained = false; // because we might have remembered that it would be retained
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the banner into the same container that onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Called when the activity is stopped and no longer visible.
	 */
	@Override
	public void onStop() {
		super.onStop();

        // Saving is skipped while the manager is still busy, because an expansion started by this
        // screen saves on its own.
        if(this.playlistExpandable) {
            if (!Audio533186_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

		// Unbinding only when bound avoids unbinding a connection that never completed. Both flags
		// are cleared so the next onStart binds again.
		if (this.serviceBound) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

        // Receivers are removed on every stop so broadcasts are not delivered to a hidden screen.
        // Nulling the fields lets onStart register fresh ones.
        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Make sure we don't post messages on a UI thread that has been cleaned up
        this.trackTitleView = null;
        // A null seekBar stops progressUpdater from rescheduling itself. hideRefreshItem also
        // drops any pending progress request.
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancelling the metadata task and clearing the item stops a late result from posting
        // dialogs to a destroyed activity.
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.gettingInfoItem = null;

        this.audioService = null;
        this.blinkTimer.stop();
	    super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is under way before the superclass builds its
        // retained object.
        this.configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to save the state of the activity.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is stored only while a fetch is waiting, so its presence in the bundle tells
        // onCreate that info was being gathered.
        if(this.gettingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.gettingInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is left out, and onCreate falls back to 0.
        if(this.showingTrackInfo) {
            if(this.trackInfoView != null) {
                View view = this.trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    this.trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        // Saved unconditionally, so a null title or field restores as null and onPrepareDialog
        // hides that section.
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a background expansion of the resource-defined tracks. An expander holding only id,
     * origin, modes and owner is built and handed to the manager through its static setter. Then
     * the manager service receives the resource ids of files, titles, descriptions and types, the
     * JSON file name and a request to save after expanding. The finished list comes back as a
     * PLAYLIST_EXPANDED broadcast, and the refresh progress is shown until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533186.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio533186_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio533186/playlist_5";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio533186_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533186_track_files);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533186_track_titles);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533186_track_descriptions);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533186_track_types);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533186_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshItem();
    }

    /*
     * Shows the current playlist in the list and starts any pending auto-play.
     */
    private void refreshList() {
        // The adapter is created once, with this activity as click, context-menu and ad listener.
        // Later calls only swap its playlist, which keeps the same adapter bound to the view.
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio533186));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scrolls back to the position saved in preferences, which is 0 if none was saved.
        this.restoreListPosition();
        
        // Auto-play runs only when both the playlist and the service exist; otherwise the request
        // waits for onServiceConnected. A requested index is played when the service is stopped,
        // or is paused on a different playlist. For example, AutoPlayTrack 2 with the service
        // paused on this same playlist does not play, but the index is still reset to -1, so the
        // request is tried only once.
        if(   (this.playlist != null)
           && (this.audioService != null) )
        {
            boolean samePlaylist;
            
            if (this.autoPlayTrackIndex >= 0) {
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if ( this.audioService.isStopped()
                     || (   this.audioService.isPaused()
                         && !samePlaylist) )
                {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            }
            else if (this.autoPlayPending) {
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if ( this.audioService.isStopped()
                     || (   this.audioService.isPaused()
                         && !samePlaylist) )
                {
                    this.playTrack(0);
                }
            }
            else return;
            this.autoPlayPending = false;
        }
    }

    /**
     * Called when a track in the list is clicked.
     * @param position Position where the click occurred.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /*
     * Requests the audio service to play a track.
     */
    private void playTrack(final int trackNum) {
        // Moves the local current index first. The service is handed this playlist directly before
        // the play intent, so the index in TRACK_INDEX refers to this list. If the adapter has no
        // item at that position, or the service is not bound, only the local index changes.
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackNum);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackNum);
        }
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(),
                                                  null,
                                                  this,
                                                  this.audioService.getClass());

                intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", trackNum);
                this.startService(intent);
                // Nulling the cached title view makes the next setTrackTitle look it up again.
                this.trackTitleView = null;

                // When not yet bound, the same play intent is used to bind, and the connection
                // callback then refreshes the controls. When bound, the controls are refreshed at
                // once.
                if (!this.serviceBound) {
                    this.serviceBindRequested = true;
                    this.bindService(intent,
                                           this.audioConnection,
                                           android.content.Context.BIND_AUTO_CREATE);
                }
                else {
                    this.updateControls();
                }
            }
        }
    }

    /*
     * Remember the playlist mode for the next session.
     */
    private SharedPreferences getAudioPrefs() {
        // Shuffle mode is stored under "PLAYLIST_MODE" and repeat mode under "REPEAT_MODE", as
        // enum names. The shuffle key keeps that name.
        return this.getSharedPreferences("com.zenririo.aluthsongslk.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator icon and
     * preferences, in that order. commit writes synchronously, so getSavedRepeatMode sees the new
     * value at once. The toast is shown only for a non-empty message; menu selections pass null
     * and so stay silent.
     */
    private void setRepeatMode(
        final Playlist.RepeatMode mode,
        final String toastMessage)
    {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);

        // Write the repeat mode to preferences
        SharedPreferences prefs = getAudioPrefs();
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if((toastMessage != null) && (toastMessage.length() > 0)) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Turning shuffle on reshuffles the local playlist. The service's playlist is reshuffled only
     * when there is no local playlist, or when its order differs from the local one. Turning
     * shuffle off only records the mode, without restoring any order.
     */
    private void setShuffleMode(
        final Playlist.ShuffleMode mode,
        final String toastMessage)
    {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist remotePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if(remotePlaylist != null) {
            remotePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                if(   (this.playlist == null) || !remotePlaylist.hasSameOrder(this.playlist) ) {
                    remotePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPrefs();
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if((toastMessage != null) && (toastMessage.length() > 0)) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Preferences take precedence. Because getSavedRepeatMode falls back to OFF, the chain through
     * playlist, service and OFF runs only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the last resort.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAudioPrefs();
        if(prefs != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            final String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPrefs();
        if(prefs != null) {
            // Default SEQUENTIAL. valueOf throws on an unknown stored name.
            final String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Uses this activity's own preferences. "listIndex" is the key
     * saveListPosition writes.
     */
    private void restoreListPosition() {
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        if(settings != null) {
            // No saved value scrolls to the top.
            final int listIndex = settings.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The first completely visible row is saved. When no row is completely visible,
     * RecyclerView.NO_POSITION (-1) becomes 0. The playlist's player state and current track are
     * stored in the same commit.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int currentIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }

            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);

            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);

                    if(this.playlist != null) {
                        editor.putString("playerState",
                                         this.playlist.playerState.name());
                        editor.putInt("currentTrack",
                                      this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar with its own icon; when sharing is disabled,
        // the item is removed from the menu.
        if(this.shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only when the refresh action is needed. If progress was
        // requested before the menu existed, it is shown now, which also clears
        // startProgressWhenReady.
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // The current modes are shown as checked submenu items
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                // SEQUENTIAL checks "off"; any other mode checks "on".
                MenuItem subMenuItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                // Starts at "off" so that a mode outside the three cases still checks one item.
                int id = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                }

                MenuItem subMenuItem = subMenu.findItem(id);
                if(subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Called when an item is selected on the menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

        switch (item.getItemId()) {

            // Always shows the "no current track" message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // The scroll position is saved before re-expansion so the rebuilt list can return to
            // it.
            case R.id.refresh: {
                this.saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            // Repeat changes need a playlist. Without one, the item goes to the superclass.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else handled = false;
                break;
            }

            case R.id.repeat_mode_single: {
                if (this.playlist != null)  {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else handled = false;
                break;
            }

            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else handled = false;
                break;
            }

            // The mode is applied, but handled stays false, so the superclass also receives the
            // item.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            // When the service has a track, the share text is the now-playing text, unless it is
            // empty or the no-track string, followed by the current item's URI if it is shareable.
            // Example: now playing "Song" with a shareable URI u gives the listening_to text for
            // "Song", a space, then u. Without a service track, the local playlist's current item
            // is described by buildShareText.
            case R.id.share: {
                String textToSHare = "";

                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();

                    if ((trackTitle != null)
                        && (trackTitle.length() > 0)
                        && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        textToSHare = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if ((trackItem != null) && trackItem.hasShareableUrl()) {
                        if (textToSHare.length() > 0) {
                            textToSHare += " ";
                        }

                        textToSHare += trackItem.uri;
                    }
                } else {
                    if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                        textToSHare = this.buildShareText(this.playlist.getCurrentItem());
                    }
                }

                String shareText = textToSHare;

                // An empty share text falls back to the app name.
                if (shareText.length() == 0) {
                    final String name = AppUtils.getAppName(this, toolbarTheme);

                    shareText = getString(R.string.listening_to, name);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            // Stop is sent only when bound, and is always reported as handled.
            case R.id.stop:

                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass()));
                }
                break;

            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /*
     * Helper method for context menu code to avoid calling audioService if the wrong playlist is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((this.audioService != null)
                    && (this.playlist != null)
                    && this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry stores the track position as its item id, and its action as the group id: 6
        // track info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. onContextItemSelected
        // decodes both. An invalid position adds nothing.
        if(    (this.playlist != null)
            && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);

            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when the device reports a phone type.
            if(    this.ringtoneMenuEnabled
                && this.hasTelephony() )
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateContextMenu. An id of -1 belongs to
        // some other menu and goes straight to the superclass.
        boolean handled = false;
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();

        switch (groupId) {
            // Only the item is recorded and the progress dialog shown. onPrepareDialog for id 3
            // then starts the matching metadata task.
            case 6: {  // Track info
                if(this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if(trackItem != null) {
                        this.gettingInfoItem = trackItem;
                        showDialog(3);
                    }
                }

                handled = true;
                break;
            }

            // Groups 1 to 3 share a flow. With write-settings access, it goes on to the storage
            // permission step. Without it, the request is parked in the pending fields and the
            // system settings screen is offered first.
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if(this.canWriteSettings()) {
                        // Check for external storage permissions if necessary
                        this.setRingtoneWithPermission(1, position);
                    }
                    else {
                        this.requestWriteSettings(1, position);
                    }
                }
                handled = true;
                break;
            }

            case 2: {
                if (this.notificationMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, position);
                    }
                    else {
                        this.requestWriteSettings(2, position);
                    }
                }

                handled = true;
                break;
            }

            case 3: {
                if (this.alarmMenuEnabled) {
                    if(this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, position);
                    }
                    else {
                        this.requestWriteSettings(3, position);
                    }
                }

                handled = true;
                break;
            }

            // Shares the selected track rather than the playing one. An empty description falls
            // back to the app name, and a missing item or playlist only shows an error toast.
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent = null;

                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null) {
                            String shareText = this.buildShareText(audioItem);

                            if (shareText.length() == 0) {
                                final String name = AppUtils.getAppName(this, toolbarTheme);

                                shareText = getString(R.string.listening_to, name);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                handled = true;
                break;
            }

            // Only remote, non-live tracks are downloaded. A PLAY intent for this track is wrapped
            // in a PendingIntent, along with a pending playlist LOAD intent, so the cache service
            // can start playback once the file arrives. Each PendingIntent gets a fresh request
            // code from RequestCodes.next(), which keeps it distinct from earlier ones.
            case 11: {  // Download and play
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            final int requestCode = RequestCodes.next();
                            final Playlist playlist = this.playlist;
                            final String trackTitle = audioItem.title;
                            Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY",
                                                       null,
                                                       this,
                                                       AudioService.class);
                            intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", position);
                            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Audio533186_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                intent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent =
                                Audio533186_PlaylistManager.createLoadIntent(this, "Audio533186_playlist.json");
                            PendingIntent pendingLoadIntent =
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service receives the pending intent directly.
                                // Otherwise the DOWNLOAD action starts the service with the URI,
                                // AUTOPLAY true and the same pending intent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // Start service the hard way
                                    intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                handled = true;
                break;
            }

            // Queues a remote, non-live track without auto-play, through the bound cache service
            // or a DOWNLOAD intent.
            case 12: {  // Queue for download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false);
                            } else {
                                // Start service the hard way
                                Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                }

                handled = true;
                break;
            }

            // Needs the bound cache service; there is no intent fallback here.
            case 13: {  // Cancel download
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            }

            // Groups 14 and 15 both play the chosen position through playTrack.
            case 14: {
                this.playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case 15: {  // Play downloaded
                this.playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // Pause and stop are sent only when the service plays this playlist and the chosen row
            // is its current track. Otherwise the selection is still reported as handled.
            case 16: { // Pause
                if ((this.audioService != null)
                    && (this.playlist != null)
                    && this.playlist.isSameAs(this.audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(position))
                {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(),
                                                 null,
                                                 this,
                                                 this.audioService.getClass()));
                }

                handled = true;
                break;
            }

            case 17: {  // Stop
                if ((this.audioService != null)
                    && (this.playlist != null)
                    && this.playlist.isSameAs(this.audioService.getPlaylist())
                    && this.playlist.isCurrentIndex(position))
                {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(),
                                                 null,
                                                 this,
                                                 this.audioService.getClass()));
                }

                handled = true;
                break;
            }

            case 18: {  // Rewind
                boolean deleted = false;

                if ((this.audioService != null) && (this.playlist != null)) {
                    // Rewinding the current track seeks it back to the start. Rewinding any other
                    // track needs a bound cache service.
                    if(    this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position) )
                    {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);

                        if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        }

                        deleted = true;
                    }
                    else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        deleted = true;
                    }

                    // The list is redrawn only when something was rewound.
                    if(deleted) {
                        // Redrawing lets the rows show the reset progress.
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            }

            // Deletes the cached file for the item, through the bound cache service or a DELETE
            // intent.
            case 19: {  // Delete file
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if(audioItem != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.deleteFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }

                handled = true;
                break;
            }

            default: {
                handled = super.onContextItemSelected(item);
                break;
            }
        }

        return handled;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder. The service instance is taken from its
            // serviceRef, and it may come back null, which the checks below allow for.
            Audio533186.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio533186.this.serviceBound = true;

            // Just in case playback state has changed since the last time this activity was bound
            Audio533186.this.updateControls();

            // A service paused on this playlist makes the current-time label blink.
            if ((Audio533186.this.audioService != null)
                && Audio533186.this.isPlayingCurrentPlaylist()
                && (Audio533186.this.audioService.getState() == AudioService.PlayerState.Paused)) {
                if (Audio533186.this.blinkTimer != null) {
                    Audio533186.this.blinkTimer.start();
                }
            }

            if ((Audio533186.this.playlist != null) && (Audio533186.this.audioService != null)) {
                final Playlist remotePlaylist = Audio533186.this.audioService.getPlaylist();

                // An empty service takes this playlist. When the service already holds the same
                // playlist, its instance replaces the local one so both share one index and state.
                // A different, non-empty service playlist is left as it is.
                if ((remotePlaylist == null)
                    || (remotePlaylist.size() == 0)) {
                    // Service is not initialized, it is safe to substitute playlist
                    Audio533186.this.audioService.setPlaylist(Audio533186.this.playlist);
                    Audio533186.this.audioService.playerType = 0;
                    Audio533186.this.audioService.setAutoPlay(false);
                } else if (Audio533186.this.playlist.isSameAs(remotePlaylist)) {
                    // Copy playlist in case of rotation
                    Audio533186.this.playlist = remotePlaylist;
                    Audio533186.this.audioService.playerType = 0;
                    Audio533186.this.audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) Audio533186.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(remotePlaylist);
                    }
                }

                // Unlike refreshList, this plays the requested track without checking whether the
                // service is stopped or paused.
                if(Audio533186.this.autoPlayTrackIndex >= 0) {
                    Audio533186.this.playTrack(Audio533186.this.autoPlayTrackIndex);
                    Audio533186.this.autoPlayTrackIndex = -1;
                    Audio533186.this.autoPlayPending = false;
                } else if (Audio533186.this.autoPlayPending) {
                    Audio533186.this.playTrack(0);
                    Audio533186.this.autoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are refreshed now that the service can answer
            // getShuffleMode and getRepeatMode.
            Audio533186.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio533186.this.serviceBound = false;
        }
    };

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// After connecting, the cache service is pointed at "audio_cache.dat", and this
			// screen's "Audio533186_cache.dat" entries are merged into it.
			Audio533186.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Audio533186.this.cacheBound = true;

            Audio533186.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio533186.this.audioCacheService.loadAndMerge("Audio533186_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio533186.this.cacheBound = false;
            Audio533186.this.cacheListener = null;
		}
	};

    /**
     * Each tick applies blinkVisible to the current-time label, then flips it. Starting from
     * false, the first tick hides the label and the second shows it. Ticks do nothing once the
     * label view is null.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio533186.this.currentTimeView != null) {
                if(Audio533186.this.blinkVisible) {
                    Audio533186.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio533186.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio533186.this.blinkVisible = !Audio533186.this.blinkVisible;
            }
        }
    });

    /*
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Reschedules itself every 1000 ms only while the service is playing. A pause, or the
            // seek bar being nulled in onStop, ends the loop. A position of -1 shows "0:00".
            if (Audio533186.this.audioService != null) {
                if (Audio533186.this.seekBar != null) {
                    final int currentTime = Audio533186.this.audioService.getPosition();

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        Audio533186.this.setCurrentTime(TimeFormatter.format(currentTime));
                    }
                    else {
                        seekBar.setProgress(currentTime);
                        Audio533186.this.setCurrentTime("0:00");
                    }

                    if (Audio533186.this.audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /*
     * Handles broadcasts from the audio service.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent freshIntent) {
            // Registered for state, now-playing text, position, track and error broadcasts.
            final String action = freshIntent.getAction();

            // If the audioService is being asked to play a different playlist, don't mess up the display
            if (!Audio533186.this.isPlayingCurrentPlaylist()) return;

            if("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlayerState name; valueOf throws on an unknown or
                // missing value.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(freshIntent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE"));
                freshIntent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);

                switch (state) {
                    case Preparing: {
                        // Show the current track but no time, nothing has downloaded yet
                        if (Audio533186.this.audioService != null) {
                            Audio533186.this.setTrackTitle(Audio533186.this.audioService.getNowPlayingText());
                        }
                        Audio533186.this.setPlayButtonsVisible(true);
                        Audio533186.this.stopBlink();

                        if (Audio533186.this.seekBar != null) {
                            Audio533186.this.seekBar.setProgress(0);
                        }
                        Audio533186.this.setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        // The progressUpdater will stop on its own,
                        // Move the seek bar to the start, in case there's no
                        // other track to move on to, and blank out the time fields.
                        if (Audio533186.this.seekBar == null) {
                            Audio533186.this.seekBar = (SeekBar) Audio533186.this.findViewById(R.id.seekbar);
                        }
                        if (Audio533186.this.seekBar != null) {
                            Audio533186.this.seekBar.setProgress(0);
                        }
                        Audio533186.this.setCurrentTime("0:00");
                        Audio533186.this.setPlayButtonsVisible(false);
                        Audio533186.this.stopBlink();

                        // The title is blanked unless it already shows the no-track text.
                        if (Audio533186.this.statusText != null
                                && !Audio533186.this.statusText.equals(getString(R.string.no_track))) {
                            Audio533186.this.setTrackTitle("");
                        }
                        break;
                    }

                    case Paused: {
                        Audio533186.this.setPlayButtonsVisible(false);

                        // Paused starts the blink; Preparing, Stopped and Playing stop it.
                        if (Audio533186.this.blinkTimer != null) {
                            Audio533186.this.blinkTimer.start();
                        }
                        break;
                    }

                    case Playing: {
                        // updateControls reloads duration and position and restarts
                        // progressUpdater, which stopped on its own at the last pause or stop.
                        Audio533186.this.updateControls();
                        Audio533186.this.setPlayButtonsVisible(true);
                        Audio533186.this.stopBlink();
                        break;
                    }
                }
                // Every state change redraws the list so rows can show the new state.
                RecyclerView.Adapter adapter = Audio533186.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio533186.this.seekBar != null) {
                    // Jumps the bar and label to a position the service reports, for example after
                    // a seek.
                    final int position = freshIntent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);

                    Audio533186.this.seekBar.setProgress(position);
                    Audio533186.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                    freshIntent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track string. When the service is stopped and the
                // title is not already that string, the title is blanked, as in the Stopped case.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (Audio533186.this.audioService != null
                           && Audio533186.this.audioService.getState() == AudioService.PlayerState.Stopped
                           && Audio533186.this.statusText != null
                           && !Audio533186.this.statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                Audio533186.this.setTrackTitle(nowPlayingText);
            } else if("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
                // Not used
            } else if("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                String errText =
                    freshIntent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");

                // A null message leaves the title unchanged.
                if(errText != null) {
                    Audio533186.this.setTrackTitle(errText);
                }
            }
        }
    }
    
    /**
     * Receives the ringtone-set and error broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent freshIntent) {
            final String action = freshIntent.getAction();
            
            if ("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Currently ignored
            }
            else if ("com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action)) {
                // Currently ignored
            }
        }
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent freshIntent) {
        }
    }

    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent freshIntent) {
            final String action = freshIntent.getAction();

            if ("com.zenririo.aluthsongslk.Audio533186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service exists and
                // either holds no playlist or holds the one currently shown. Afterwards, the
                // comparison would be against the new list.
                boolean samePlaylist = (Audio533186.this.audioService != null)
                        && ((Audio533186.this.audioService.getPlaylist() == null)
                                || Audio533186.this.audioService.getPlaylist().isSameAs(Audio533186.this.playlist));

                // Modes are read before the swap so the new playlist inherits the user's current
                // shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = Audio533186.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio533186.this.getShuffleMode();

                Playlist newPlaylist = Audio533186_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the screen as it was.
                if (newPlaylist != null) {
                    Audio533186.this.playlist = newPlaylist;
                    Audio533186.this.playlist.repeatMode = repeatMode;
                    Audio533186.this.playlist.shuffleMode = shuffleMode;

                    // The service's current track is carried over first. Then the list, the
                    // indicators and the saved file are updated, and the service takes the new
                    // playlist if it was showing the old one.
                    Audio533186.this.applyPlaylistFromManager(Audio533186.this.playlist);
                    Audio533186.this.refreshList();
                    Audio533186.this.updateModeIndicators();
                    Audio533186.this.savePlaylist();
                    if (samePlaylist) {
                        Audio533186.this.audioService.setPlaylist(Audio533186.this.playlist);
                        Audio533186.this.audioService.playerType = 0;
                    }

                    Audio533186.this.updateControls();

                    // Restarts the blink when the service is paused on the new playlist, because
                    // the state broadcast for that pause may have come earlier.
                    if (    (audioService != null) &&
                            isPlayingCurrentPlaylist() &&
                             audioService.getState() == AudioService.PlayerState.Paused) {

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                     }
                }
            } else if ("com.zenririo.aluthsongslk.Audio533186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load failed so start over
                Audio533186.this.expandPlaylist();
            } else if ("com.zenririo.aluthsongslk.Audio533186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as PLAYLIST_LOADED, but without a save here, since the expand
                // intent already asked the manager to save.
                boolean samePlaylist = (Audio533186.this.audioService != null)
                        && ((Audio533186.this.audioService.getPlaylist() == null)
                        || Audio533186.this.audioService.getPlaylist().isSameAs(Audio533186.this.playlist));
                Playlist.RepeatMode repeatMode = Audio533186.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio533186.this.getShuffleMode();

                Playlist newPlaylist = Audio533186_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio533186.this.playlist = newPlaylist;
                    Audio533186.this.playlist.repeatMode = repeatMode;
                    Audio533186.this.playlist.shuffleMode = shuffleMode;

                    Audio533186.this.applyPlaylistFromManager(Audio533186.this.playlist);
                    Audio533186.this.refreshList();
                    Audio533186.this.updateModeIndicators();
                    if (samePlaylist) {
                        Audio533186.this.audioService.setPlaylist(Audio533186.this.playlist);
                        Audio533186.this.audioService.playerType = 0;
                    }
                }

                // The progress indicator is hidden after every expansion broadcast, even when no
                // playlist came back.
                Audio533186.this.hideRefreshItem();
            } else if("com.zenririo.aluthsongslk.Audio533186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.zenririo.aluthsongslk.Audio533186.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error hides the progress indicator; save and load errors are
                // ignored.
                final String status = freshIntent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // The STATUS extra must be a PlaylistStatus name, or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio533186.this.hideRefreshItem();
                            break;
                        }
                    }
                }
            }
        }
    }

    /*
     * Hands a playlist from the playlist manager to the audio service, keeping the
     * track that is currently playing selected.
     */
    private void applyPlaylistFromManager(Playlist newPlaylist) {
        // An empty service takes the new playlist directly. If the service's playlist equals the
        // shown one, the index is kept and only the player state is copied. If it is neither equal
        // to the shown one nor the same as the new one, nothing changes and the service is left
        // alone. Otherwise the service's current index is reused, unless it is -1 or points at a
        // different item, in which case the new list is searched by item, then by URI. Example: a
        // playing track found at URI index 6 sets newPlaylist's current index to 6.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist remotePlaylist = this.audioService.getPlaylist();
            if (remotePlaylist != null) {
                Playlist.sync();
                if (!remotePlaylist.isEqualTo(this.playlist)) {
                    if (!remotePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = remotePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.areSame(remotePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed search leaves the new playlist's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Both indicators follow the same lookup order, starting with preferences.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the
     * service's path for it exists.
     */
    private boolean cachedFileExists(String fileName) {
        return (this.audioCacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /*
     * Brings the cache states of the playlist's tracks up to date in the background.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since every step dereferences it.
         */
        Audio533186 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is a Boolean, true when any cache entry changed. A cancelled
            // task, or a recycler view already gone, gets no redraw.
            Boolean bResult = (Boolean)result;

            // Refresh the list if the cache has changed
            if(!this.isCancelled() && bResult && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object... params) {
           boolean cacheChanged = false;

            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if((activity.playlist != null) && (activity.audioCacheService != null)) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service, pinning is reconciled, queued downloads are started and playback
                // states are updated. Without one, only pinning is reconciled.
                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, and samePlaylist being false keeps the playback-state block below
                    // from running.
                    final AudioItem activeItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    // Stops early on cancellation, leaving later rows unreconciled.
                    for (int position = 0; position < count && !this.isCancelled(); ++position) {
                        AudioItem trackItem = activity.playlist.getItem(position);

                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean matches = trackItem.matches(activeItem);

                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A pinned entry stays pinned only while caching is enabled and
                                // its file still exists. An unpinned, downloaded entry is pinned
                                // if its file is there, or reset to NONE if it is gone.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Streams in particular can have their file taken away underneath them
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are downloaded only when auto-download is on, and
                                // only for remote, non-live tracks. Entries marked playing or
                                // streaming that are not the service's active track are set to
                                // STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.uri, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !matches)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The active track gets STREAMING or PLAYING while the service plays,
                            // and PAUSED while it is paused. A stopped service leaves the entry as
                            // it is and counts no change.
                            if (samePlaylist && matches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only pinning is reconciled, with the same rules as above.
                    // Entries that need no change skip the change count.
                    final int count = activity.playlist.size();

                    for (int position = 0; position < count && !this.isCancelled(); ++position) {
                        AudioItem trackItem = activity.playlist.getItem(position);

                        if (trackItem != null) {
                            String url = trackItem.uri;

                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return cacheChanged;
        }
    }

    /**
     * With no TelephonyManager, the device is assumed to have telephony. It returns false only
     * when the phone type is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telMgr != null) {
            result = (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /*
     * Asks SetRingtoneService to use the track as a ringtone, notification or alarm sound.
     */
    private void setRingtone(int trackNum, int ringtoneType) {
        // Checks run in this order: external storage mounted, a playlist, a valid index with an
        // item, not a live stream, and telephony when a ringtone is requested. Each failure shows
        // its own toast. A trackNum of -1 fails the index check and shows the "could not get item"
        // message. On success, the playlist folder goes with the item so the service can locate
        // the file, and the outcome comes back as a SetRingtoneService broadcast.
        if (isExternalStorageMounted()) {
            AudioItem trackItem = null;

            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackNum)) {
                    trackItem = this.playlist.getItem(trackNum);
                }

                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                          getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the notification, alarm and ringtone types are accepted. Any other value throws
     * IllegalArgumentException, including from inside setRingtone's error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return result;
    }

    // Checks if external storage is available for read and write
    private static boolean isExternalStorageMounted() {
        // A read-only mount does not count, since only MEDIA_MOUNTED returns true.
        boolean result = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }
        return result;
    }

    /*
     * Returns a string describing a track.
     */
    private String buildShareText(AudioItem trackItem) {
        // With no title, the URI alone is used when non-empty. With a title, a shareable URI is
        // appended after a space. The result is always wrapped in the listening_to string, even
        // when empty, and a null item gives that string around "".
        String result = "";

        if (trackItem != null) {
            String title = trackItem.title;

            if ((title != null) && (title.length() > 0)) {
                final String artistName = trackItem.artist;
                final String albumName = trackItem.album;
                final String year = trackItem.year;

                final boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                final boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);

                // For example: title "Song", artist "A", no album and year "B" gives "Song
                // (A, B)". With no extra fields the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artistName;
                        if (hasAlbum) {
                            title += ", " + albumName;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += albumName;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (trackItem.hasShareableUrl()) {
                    if (title.length() > 0) {
                        result = title + " ";
                    }

                    result += trackItem.uri;
                } else {
                    result = title;
                }
            } else {
                final String url = trackItem.uri;

                if ((url != null) && (url.length() > 0)) {
                    result = trackItem.uri;
                }
            }
        }

        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Handles button clicks.
     */
    @Override
    public void onClick(View v) {
        // Views are told apart by id; a null view or an unknown id does nothing.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play hands the service this playlist and starts at its current index, or at 0
                // when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService  != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, it moves to the previous track itself.
                // Otherwise only the local index moves and the list redraws, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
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
                if (isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /*
     * Shows a short message, reusing the same toast.
     */
    private void showToast(String msg) {
        // One toast is reused, so quick taps replace its text instead of queueing several toasts.
        // Null or empty messages show nothing.
        if((msg != null) && (msg.length() > 0)) {

            if(this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(String label) {
        // The view is found lazily and cached; a layout without the label is silently skipped.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(label);
        }
    }

    private void setCurrentTime(String label) {
        // Also used by the blink timer and stopBlink through the cached field.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(label);
        }
    }

    private void setTrackTitle(String label) {
        // statusText is recorded even when no title view exists, so later comparisons against
        // no_track still see the latest text.
        statusText = label;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(label);
        }
    }

    /*
     * Helper method to stop blinking.
     */
    private void stopBlink() {
        // Does nothing until the current-time label has been found. Otherwise the label is forced
        // visible, so the blink never stops with it hidden.
        if((this.blinkTimer != null) && (this.currentTimeView != null)) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showRefreshItem() {
        // Expanding the item's action view shows the progress indicator, and the pending request
        // is cleared.
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        }
        else {
            // The menu is not created yet; onCreateOptionsMenu shows it
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        // Also clears a pending request made before the menu existed.
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    private void updateControls() {
        // The seek bar is looked up on every call, because onStop sets the field to null.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            // When the service is missing or playing another playlist, the controls show an idle
            // state: disabled bar, "0:00" times, no-track title and no blink.
            if ((this.audioService == null) || !this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                this.setPlayButtonsVisible(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                this.stopBlink();

                // We may have changed the playlist, need to redraw
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);

                // Without a track, the bar is enabled but left at 0, and the labels keep their
                // previous text.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when nothing has been shown yet or it shows
                    // no_track, so error and status text stay visible.
                    if( (this.trackTitleView == null)
                            || (this.statusText == null)
                            || this.statusText.equals(getString(R.string.no_track)) )
                    {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int currentTime = this.audioService.getPosition();

                    // A position or duration of -1 from the service is shown as "0:00".
                    if (currentTime != -1) {
                        this.seekBar.setProgress(currentTime);
                        this.setCurrentTime(TimeFormatter.format(currentTime));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int totalTime = this.audioService.getDuration();

                    if (totalTime != -1) {
                        this.setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }

                    // The progress loop starts only while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags seek, and only
                // when the service plays this playlist; the time label follows the drag either
                // way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (Audio533186.this.audioService != null) {
                                if (Audio533186.this.isPlayingCurrentPlaylist()) {
                                    Audio533186.this.audioService.seekTo(progress);
                                }
                                Audio533186.this.setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                this.setPlayButtonsVisible(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver falls back
     * to expandPlaylist when loading fails.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533186.PlaylistManager.action.LOAD",
                null,
                this,
                Audio533186_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533186_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /*
     * Write playlist to file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533186.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio533186_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME",
                             "Audio533186_playlist.json");
        // The playlist is passed through the manager's static setter before the service starts,
        // and the SAVE action then writes the list to the file named in the intent.
        Audio533186_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Helper method to set the play/pause button on display.
    private void setPlayButtonsVisible(boolean playing) {
        // Pause is shown only when playing and the service is on this playlist; otherwise play is
        // shown. At most one of the two is visible.
        boolean showPause = playing && this.isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            // SHUFFLE only recolors to the primary color and keeps the current icon. Any other
            // mode resets the shuffle icon and uses the secondary color.
            switch (mode) {
                case SHUFFLE: {
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            // ONE_TRACK switches to the repeat-one icon. The second setColorFilter in ALL_TRACKS
            // replaces the first, so it ends with the primary color in SRC_IN mode.
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Callback to finish up getting track info and posting the dialog.
     */
    void onTrackInfoLoaded(final AudioItem item, final DownloadResult result) {
        // The task and item are cleared first, so a later save no longer records a fetch in
        // progress.
        this.infoTask = null;
        this.gettingInfoItem = null;

        if(this.uiHandler != null) {
            // Main thread needed because we are touching the UI
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog before the info dialog opens.
                    Audio533186.this.removeDialog(3);

                    // With real metadata, the song title is added after a blank line, and the
                    // status, listener, peak, maximum and bitrate lines are joined with the
                    // platform line separator. Status 0 picks the offline text. An empty result
                    // shows only the item title, and the status section hides.
                    if(    (result != null)
                        && (result != DownloadResult.empty()) ) {
                        final String separator = System.getProperty("line.separator");

                        if(result.getSongTitle().length() > 0) {
                            Audio533186.this.trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        }
                        else {
                            Audio533186.this.trackInfoTitle = item.title;
                        }

                        Audio533186.this.trackInfoShoutcast =
                            Audio533186.this.getString(result.status != 0
                                                            ? R.string.metadata_status_online
                                                            : R.string.metadata_status_offline) + separator +
                                Audio533186.this.getString(R.string.metadata_current_listeners,
                                                                result.currentListeners,
                                                                result.uniqueListeners) + separator +
                                Audio533186.this.getString(R.string.metadata_peak_listeners,
                                                                result.peakListeners) + separator +
                                Audio533186.this.getString(R.string.metadata_max_listeners,
                                                                result.maxListeners) + separator +
                                Audio533186.this.getString(R.string.metadata_bitrate,
                                                                result.bitrate);
                    }
                    else {
                        Audio533186.this.trackInfoTitle = item.title;
                        Audio533186.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, which hides those sections. The scroll
                    // position resets to the top for new info.
                    Audio533186.this.trackInfoArtist = "";
                    Audio533186.this.trackInfoAlbum  = "";
                    Audio533186.this.trackInfoYear = "";
                    Audio533186.this.trackInfoDescription = item.description;
                    Audio533186.this.trackInfoScrollY = 0;

                    Audio533186.this.showingTrackInfo = true;
                    Audio533186.this.showDialog(2);
                    Audio533186.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * @param html The tested HTML.
     * @return true if the HTML is different from the last that couldn't be parsed.
     */
    private boolean isDifferentFromLastHtml(final String html) {
        // A null value counts as not different.
        return (html != null) && !html.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the indeterminate progress dialog used while
        // info loads. Any other id goes to the superclass.
        Dialog result = null;
        ProgressDialog prg;

        switch (id) {
            case 2: {
                // The inflated view is kept for onPrepareDialog and onSaveInstanceState. Both the
                // OK button and cancel mark the dialog as closed.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Audio533186.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio533186.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case 3: {
                result = prg = new ProgressDialog(this);
                prg.setMessage(getString(R.string.getting_track_info));
                prg.setIndeterminate(true);
                // Cancelling while a task runs stops the task and drops the dialog, so a late
                // result cannot reopen it.
                prg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio533186.this.infoTask != null) {
                            Audio533186.this.infoTask.cancel(true);
                            Audio533186.this.infoTask = null;
                            Audio533186.this.gettingInfoItem = null;
                            Audio533186.this.removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing, so the info dialog is refilled from the fields every time,
        // including after recreation. Sections with null or empty text are hidden with their
        // heading and divider line.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Skipped when the dialog is not marked as showing.
                if (this.showingTrackInfo && (this.trackInfoView != null)) {
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                            textView.setText(this.trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    
                    View subView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView nameTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (subView != null) {
                            subView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (nameTextView != null) {
                            nameTextView.setText(this.trackInfoArtist);
                            nameTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (subView != null) {
                            subView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (nameTextView != null) {
                            nameTextView.setVisibility(View.GONE);
                        }
                    }

                    subView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    nameTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (subView != null) {
                            subView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (nameTextView != null) {
                            nameTextView.setText(this.trackInfoAlbum);
                            nameTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (subView != null) {
                            subView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (nameTextView != null) {
                            nameTextView.setVisibility(View.GONE);
                        }
                    }

                    subView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    nameTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (subView != null) {
                            subView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (nameTextView != null) {
                            nameTextView.setText(this.trackInfoYear);
                            nameTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (subView != null) {
                            subView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (nameTextView != null) {
                            nameTextView.setVisibility(View.GONE);
                        }
                    }

                    subView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    nameTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (subView != null) {
                            subView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (nameTextView != null) {
                            nameTextView.setText(this.trackInfoShoutcast);
                            nameTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (subView != null) {
                            subView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (nameTextView != null) {
                            nameTextView.setVisibility(View.GONE);
                        }
                    }

                    subView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    nameTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if ((this.trackInfoDescription != null)
                        && (this.trackInfoDescription.length() > 0)) {

                        if (subView != null) {
                            subView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (nameTextView != null) {
                            nameTextView.setText(this.trackInfoDescription);
                            nameTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the text height
                            // is known. Only the description section restores it.
                            final ScrollView scrollView =
                                (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio533186.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (subView != null) {
                            subView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (nameTextView != null) {
                            nameTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Preparing the progress dialog is what starts the fetch. A live stream whose URI
            // matches lastBadHtml gets an empty result at once without a network call.
            case 3: {
                final AudioItem item = this.gettingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (this.isDifferentFromLastHtml(item.uri)) {
                            this.gettingInfoItem = item;

                            final StreamInfoTask.LoadListener metadataListener = new TrackLoadListener(this, item);

                            StreamInfoTask streamTask = new StreamInfoTask(metadataListener);
                            this.infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            this.onTrackInfoLoaded(item, DownloadResult.empty());
                        }
                    } else {
                        this.gettingInfoItem = item;

                        final TrackInfoCallback trackMetadataListener = new TrackInfoHandler(this, item);

                        // For an asset, the file descriptor is opened from the playlist folder
                        // joined with the URI. Example: folder "music" and URI "a.mp3" give
                        // "music/a.mp3"; a null or empty folder uses "a.mp3" alone. Other tracks
                        // use HttpMetadataTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(trackMetadataListener);
                            this.infoTask = assetTask;
                            try {
                                String trackFile = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + trackFile : trackFile;
                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                this.infoTask = null;
                                this.gettingInfoItem = null;
                                if (this.uiHandler != null) {
                                    this.uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio533186.this.onTrackInfoLoaded(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            HttpMetadataTask httpTask = new HttpMetadataTask(trackMetadataListener);
                            this.infoTask = httpTask;
                            httpTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if(this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio533186.this.removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(
        final int requestCode,
        final int resultCode,
        final Intent freshIntent)
    {
        // 50 is the code used to open the write-settings screen in requestWriteSettings. If access
        // was granted, the parked request continues to the storage permission step. Otherwise it
        // is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Request any remaining permissions still needed
                if ((this.pendingRequestCode != -1)
                        && (this.pendingTrackIndex != -1)) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                // Give up
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, freshIntent);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String permissions[],
            final int[] grantResults)
    {
        // Codes 1 to 3 match the sound types passed to requestPermissions. The track comes from
        // pendingTrackIndex, so the reset must stay after this switch. A denial sets nothing and
        // only clears the pending fields.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The request is parked before the dialog, because its result arrives later in
     * onActivityResult. OK opens the system write-settings screen for this package with request
     * code 50. Any other button or a cancel drops the request.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        this.showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int buttonId)
                {
                    switch (buttonId) {
                        case Dialog.BUTTON_POSITIVE: {
                            Intent intent =
                                new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                            Audio533186.this.startActivityForResult(intent, 50);
                            break;
                        }

                        case Dialog.BUTTON_NEGATIVE:
                        default: {
                            // Give up
                            Audio533186.this.pendingRequestCode = -1;
                            Audio533186.this.pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    Audio533186.this.pendingRequestCode = -1;
                    Audio533186.this.pendingTrackIndex = -1;
                }
            });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) no runtime check exists, so this always returns true there.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private void setRingtoneWithPermission(final int permissionType, final int trackIndex)
    {
        // Stored first, because both the permission callback and the immediate path read
        // pendingTrackIndex.
        this.pendingRequestCode = permissionType;
        this.pendingTrackIndex = trackIndex;

        // When storage permission is missing and the system asks for an explanation, a dialog
        // comes first and OK requests the permission with the pending code. Without a rationale,
        // the request goes straight to the system, using permissionType as the request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before asking again
                this.showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId)
                            {
                                switch (buttonId) {
                                    case Dialog.BUTTON_POSITIVE: {
                                        // We've shown the rationale to the user, and they have acknowledged it
                                        ActivityCompat.requestPermissions(
                                                Audio533186.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio533186.this.pendingRequestCode);
                                        break;
                                    }

                                    case Dialog.BUTTON_NEGATIVE:
                                    default: {
                                        // Give up
                                        Audio533186.this.pendingRequestCode = -1;
                                        Audio533186.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                Audio533186.this.pendingRequestCode = -1;
                                Audio533186.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale shown for this type of permission
                // Simply ask the user
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Permission already granted, so set the sound right away
            switch (permissionType) {
                // An unknown type does nothing. The pending fields are cleared after the sound is
                // set.
                case 1: {
                    Audio533186.this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    Audio533186.this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    Audio533186.this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by button id. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(
             final String dialogMessage,
             final DialogInterface.OnClickListener buttonListener,
             final DialogInterface.OnCancelListener cancelListener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this))
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Does nothing, and does not call the superclass version.
     */
    @Override
    protected void onUserLeaveHint() {}
}
