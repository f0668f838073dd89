/*
 * Runs an audio playlist screen: a RecyclerView of tracks above play, pause, previous, next,
 * shuffle and repeat controls that drive a bound AudioService. The playlist is either built at
 * once from resource arrays or, when Playlist.isExpandable accepts them, loaded or expanded by
 * Audio533855_PlaylistManager, which replies by local broadcast and hands over the result through
 * its static current playlist. Between onStart and onStop the activity stays bound to the service
 * and listens to three receivers that keep the seek bar, time labels and status text in step.
 * Shuffle and repeat choices persist in shared preferences, and long-press actions share a track,
 * set it as a system sound after permission checks, or show its metadata in managed dialogs.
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
 * Acts as the click listener for the control buttons and as PlaylistAdapter's item-click and
 * context-menu listener; refreshPlaylist passes this for the adapter's first three constructor
 * arguments.
 */
public class Audio533855 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.AdCallback {

    /** The activity theme. */
    int themeResId = -1;

    private static boolean flag = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material" and returns its answer unchanged.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Returns true if the parent activity is reachable and false otherwise.
     */
    @Override
    protected boolean isParentReachable() {
        if(parentChecker.isReachable(this, "material")) {
            return true;
        } else return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come straight from the activity_000_classes string array; nothing here
        // filters or reorders them.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533855_activity_title);
    }

    @Override
    protected void setContentView() {
        // onCreate calls methods on recycler without a null check, so audio_main must provide
        // R.id.recycler; the music_controls stub, the buttons and the seek bar are looked up with
        // null checks and may be absent.
        setContentView(R.layout.audio_main);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Local broadcasts stay inside this app's process. onStart registers the audio, ringtone and
     * playlist receivers with this manager and onStop unregisters them, so the activity reacts to
     * service and manager updates only while it is started.
     */
    private LocalBroadcastManager broadcastManager;

    /** Request code used when asking for the WRITE_EXTERNAL_STORAGE permission. */
    private int permissionRequestCode = -1;
    /** The track index to use when asking for the WRITE_EXTERNAL_STORAGE permission. */
    private int permissionTrackId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of the steps below matters: the views and the recycler's layout manager exist
        // before any path reaches refreshPlaylist, which attaches the adapter and scrolls through
        // layoutManager, and saved state is restored before the playlist decision because the
        // restored flags choose how old a saved playlist may be.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533855_activity_title);

        // Inflate the stub for the music controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // When the layout has no such stub the controls are simply absent, and every later lookup
        // of the play, pause, seek bar and time views yields null and is skipped.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of
            // being given a new one.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Initialize views and listeners.

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // Play and pause are kept in fields because setPlayPauseVisible swaps their visibility on
        // every state change; the other buttons are only wired to onClick, which tells them apart
        // by view id.
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // Changes to the adapter's contents never change the RecyclerView's own size, which lets
        // it skip re-measuring itself each time the list is notified.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean showingTrackInfo = false;

        // Computed once per instance; themeResId is later passed to AppUtils.getAppName when the
        // share text has no track to name.
        if (themeResId == -1) {themeResId = AppUtils.getThemeResId(this);}

        // Restores only on recreation. The local showingTrackInfo differs from the field: the
        // field takes the saved flag, while the local also becomes true when a metadata lookup was
        // still pending, and both together choose the playlist load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means the progress dialog was fetching metadata when the state was
            // saved; its presence counts as showing track info for the load-age choice.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) showingTrackInfo = true;

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setStatusText both stores the text and writes it into the track_title view, so the
            // restored status appears before the service reconnects.
            if (statusText != null) setStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // (savedInstanceState != null)

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing. A non-negative value is consumed, and reset to -1, by
            // refreshPlaylist or by onServiceConnected, whichever first finds both a playlist and
            // a bound service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is already loading or expanding, no new request is sent; its reply
        // broadcast delivers the playlist to PlaylistManagerReceiver once this activity has
        // registered it in onStart.
        if (!Audio533855_PlaylistManager.isLoadingOrExpanding(this)) {
            // The res/arrays.xml file is the source of truth until the playlist can be saved.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio533855_track_types,
                    R.array.Audio533855_track_files);

            // An expandable playlist is not built here but comes from the manager's saved file,
            // and needRefresh keeps the refresh item in the options menu so the user can expand it
            // again.
            if (playlistExpandable) {
                needRefresh = true;
                // The value reaches the manager as MAX_AGE_MILLISECS: 86,400,000 ms, which is 24
                // hours, on a plain start, or 0 when the track info dialog was showing or a lookup
                // was pending before recreation.
                requestPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
            else {
                // Construct the playlist from the resource arrays and show it.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist gives its playlist the same id, so the built and the expanded
                // playlist carry one identity.
                builder.id = "Audio533855/playlist_33";
                // addTracks reads the four parallel resource arrays of files, titles, descriptions
                // and types; the returned builder then receives origin, modes and owner before
                // build.
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Audio533855_track_files,
                        R.array.Audio533855_track_titles,
                        R.array.Audio533855_track_descriptions,
                        R.array.Audio533855_track_types);
                trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                // The playlist field is still null at this point, so getShuffleMode and
                // getRepeatMode yield the stored preference, or SEQUENTIAL and OFF when nothing
                // has been stored yet.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();
                // No service is bound yet in onCreate, so refreshPlaylist only attaches the
                // adapter and restores the scroll position; any autoplay request waits for
                // onServiceConnected.
                refreshPlaylist();
            } // (playlistExpandable == false)
        } // (no saved playlist)
        else {
            // The manager is busy with this playlist. On a first creation expandability is worked
            // out again from the arrays; after recreation the flags restored from the bundle stand
            // as they are.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio533855_track_types,
                        R.array.Audio533855_track_files);
            }

            // Only an expansion in progress starts the refresh spinner; a plain load in progress
            // does not.
            if (Audio533855_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        } // (saved playlist)

        // Bind the hardware volume controls to the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same call into the
        // same container.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // rotation keeps its -1 default when no default display is returned.
        if (display != null) {this.rotation = display.getRotation();}

        // Passing -1 makes applyColors take its colours from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Apply colors from the given color value.
     * If the value is -1, choose a color from the toolbar theme.
     */
    private void applyColors(int materialColor) {
        // -1 is the sentinel for theme colours; read as an ARGB value it is opaque white, so that
        // colour can never be passed in explicitly. When the toolbar theme attribute resolves to
        // 0, primaryColor keeps its previous value, initially 0xDFFFFFFF.
        if (materialColor == -1) {
            // Apply a default color using the toolbar theme
            int colorId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (colorId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, colorId));
            }
        }
        else {
            // Apply the given color
            primaryColor = materialColor;
        }

        // Set the secondary color.
        secondaryColor = primaryColor;
        // Secondary falls back to the primary colour when no toolbar theme is set; the shuffle and
        // repeat indicators use it for their inactive look, and updateShuffleIcon and
        // updateRepeatIcon read both fields later.
        int colorId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (colorId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, colorId), primaryColor);
        }

        // Apply the primary color to the music controls.

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its pixels with the colour, so
            // one black drawable serves any theme.
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // The mode indicators use the secondary color.
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int themeId) {
        // -1 means no swatch colour is available; the controls' background then stays as it was
        // and only the theme colours are applied again.
        if (color != -1) {
            // Apply the swatch color to the music controls background.
            swatchColor = color;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        // themeId is handed to applyColors as its colour argument; a value of -1 there makes it
        // read the toolbar theme instead.
        applyColors(themeId);
    }

    /**
     * Return the name of the event for a user playing audio ("audio_event").
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a changed default play mode applies when the user comes back to
        // this screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bindPending prevents a second bind while the first connection is still on its way;
        // onStop resets both flags when it unbinds.
        if (!serviceBound && !bindPending) {
            // Bind this activity to the service.
            bindPending = true;

            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player type 0 travel in the bind intent, and audioConnection's onServiceConnected
            // completes the setup.
            Intent startIntent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null after onStop, so registration happens once per start and the
        // same receiver is never registered twice.
        if (audioReceiver == null) {
            // Listen for status change broadcasts from the audio service.
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Listens for both the success and the error broadcast that SetRingtoneService sends
            // after setRingtone starts it.
            IntentFilter downloadReceiverFilter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            downloadReceiverFilter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            downloadReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, downloadReceiverFilter);
            }
        }

        // These five actions are the manager's replies to the LOAD, EXPAND and SAVE requests this
        // activity sends.
        if (playlistReceiver == null) {
            // Listen for broadcasts from the playlist manager.
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.Audio533855.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533855.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533855.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the service is bound, so this first call shows the idle state;
        // onServiceConnected calls it again with real values.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed when returning from the background: an expanded
        // list is expanded again, a saved one is requested with a maximum age of 86,400,000 ms, 24
        // hours, and any other status leaves the current playlist alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio533855_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Text shown in the track info dialog; applyTrackInfo fills it, onPrepareDialog reads it, and
     * the saved bundle carries it across recreation.
     */
    int trackInfoScrollY;
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row and the playlist's player state and index in the
        // activity preferences every time the activity pauses.
        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written back to Audio533855_playlist.json on every stop,
        // except while the manager is already saving or expanding it.
        if (playlistExpandable && !Audio533855_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheTask != null) {
            // Cancelling with true interrupts the background scan; CacheSyncTask also checks
            // isCancelled between items.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Each receiver is set to null after unregistering so onStart creates and registers a
        // fresh one.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drop the references to the updated views.
        titleText = null;
        // Dropping these references makes setStatusText and updateControls look the views up
        // again, and progressUpdater stops rescheduling once seekBar is null.
        seekBar = null;

        // Collapses the spinner and clears any deferred startProgressWhenReady request.
        hideRefreshButton();
    }

    @Override
    public void onDestroy() {
        // Cancels a metadata lookup still in flight and drops the pending item and the service
        // reference; blinker stops so its runnable no longer changes the label's visibility.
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
        // Note that retainingConfig flag cleared in onPause().
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a lookup is running; onCreate treats a restored item as a pending
        // lookup.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // no offset is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Translucent white, used until applyColors replaces it with theme colours.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * -1 means no track is waiting to be played automatically.
     */
    private int autoPlayTrack = -1;

    /**
     * True when Playlist.isExpandable accepts the track type and file arrays; such a playlist is
     * loaded, expanded and saved through the manager as Audio533855_playlist.json instead of being
     * built in onCreate.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;

    /** The refresh action item of the options menu. */
    private MenuItem refreshItem;

    /**
     * Remembers a request to start the refresh spinner made before onCreateOptionsMenu assigned
     * refreshItem; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item from the menu.
     */
    private boolean needRefresh;

    private boolean retainingConfig;
    /**
     * The activity's playlist. onServiceConnected can replace it with the service's own instance
     * when isSameAs matches, after which both sides work on one object.
     */
    private Playlist playlist;

    /**
     * Starts an expansion: the manager gets an empty playlist with this activity's id, modes and
     * owner through its static slot, plus the ids of the four track arrays and the file name.
     * SAVE_AFTER_EXPANDING asks it to write the result, and PlaylistManagerReceiver takes the
     * expanded list from getCurrentPlaylist when PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533855.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio533855_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio533855/playlist_33";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Set before startService so the manager finds this playlist when it handles the intent.
        Audio533855_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533855_track_files);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533855_track_titles);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533855_track_descriptions);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533855_track_types);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533855_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
        // ERROR_EXPANDING.
        showRefreshButton();
    }

    private void refreshPlaylist() {
        if (recycler != null) {
            // The first call creates the adapter with this activity's row layout; later calls only
            // swap the playlist the existing adapter shows.
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(
                                this, this, this,
                                playlist,
                                R.layout.audio_list_row_audio533855)
                );
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The scroll position from saveListState is applied after the data changes, so it
            // survives a playlist swap.
            restoreListPosition();

            // Autoplay happens only once a service is bound. Example: autoPlayTrack 3 with the
            // service stopped, or paused on a different playlist, plays track 3; with the service
            // playing, nothing starts, yet autoPlayTrack is still reset to -1 so the request is
            // not repeated.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean audioServicePlaylistSameAsActivityPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !audioServicePlaylistSameAsActivityPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    boolean audioServicePlaylistSameAsActivityPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !audioServicePlaylistSameAsActivityPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Neither autoplay request is waiting, so there is nothing to clear.
                    return;
                }
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        // The current index is set even when nothing below runs, because the item and service
        // checks come after it.
        if (playlist != null) playlist.setCurrentIndex(index);
        // recycler must already be set. The item comes from the adapter, and without an item or a
        // bound service no play request is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioObj = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioObj != null && audioService != null) {
            // The service receives this activity's playlist object, the index goes in TRACK_INDEX,
            // and the play action string comes from the service itself.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
            startService(intent);

            // Reset the title text view so that it is looked up again.
            titleText = null;

            // Bind to the audio service again, if needed.
            if (!serviceBound) {
                // When unbound, the same play intent is used to bind and onServiceConnected
                // refreshes the controls; when bound they are refreshed at once.
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file that holds both modes. It is separate from getPreferences, used
        // by restoreListPosition and saveListState, which is private to this activity class.
        SharedPreferences prefs = getSharedPreferences("com.zenririo.aluthsongslk.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // Updates the service, the local playlist, the indicator and the stored preference in that
        // order, then shows the toast if one is given; commit writes synchronously, so the value
        // is stored before the method returns.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) showToast(toast);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only SHUFFLE reorders; switching to SEQUENTIAL just records the mode in the
            // playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Prevents shuffling twice: when the service holds the activity's own instance, or
                // a list in the same order, the shuffle above already applies. Otherwise the
                // service's list is shuffled separately.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) showToast(toast);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns null only when getPrefs does, so the stored value, or OFF when
        // none is stored, normally wins over the playlist's and the service's mode.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a string that names no constant;
            // setRepeatMode writes mode.name(), so every value it stored parses back.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private void restoreListPosition() {
        // Retrieve the properties.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // 0 when nothing is stored, so a first visit starts at the top of the list.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Store the first completely visible item.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, which is -1, comes back when no row is fully visible, for instance with
            // an empty list or a row taller than the screen; it is stored as 0.
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The player state name and the current index are stored under playerState and
                    // currentTrack next to the scroll position.
                    if (playlist != null) {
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

        // Some options might be disabled.

        if (shareMenuEnabled) {
            // With sharing enabled the share item is forced onto the toolbar with its own icon;
            // otherwise it is removed from the inflated menu.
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

        // refreshItem is kept so showRefreshButton can expand its action view later, and a spinner
        // requested before the menu existed starts here through startProgressWhenReady.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle_mode_on entry.
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem optionMenu = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (optionMenu != null) optionMenu.setChecked(true);
            }
        }
        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int optionMenuId = R.id.repeat_mode_off;
                // repeat_mode_off, set before the switch, covers any mode not listed.
                switch (mode) {
                    case OFF:
                        optionMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        optionMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        optionMenuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem optionMenu = subMenu.findItem(optionMenuId);
                if (optionMenu != null) optionMenu.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean consumed = false;
        switch (item.getItemId()) {
            // The scroll position is stored before the expansion so refreshPlaylist can restore it
            // when the expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            // Shuffle choices leave consumed false, so the item is also passed on to the base
            // class's onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one, consumed stays false and the item
                // goes on to the base class.
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.goto_current_track:
                consumed = true;
                // This item always shows the no_current_track message and changes nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share: {

                // Use the most up-to-date information available.

                String nowPlaying = "";
                // The share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the item's URI when it is shareable. Example: text Song
                // A with a shareable URI gives listening_to formatted with Song A, then a space
                // and the URI. Without a service track the playlist's current item is used, and
                // with neither the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioObj = audioService.getCurrentItem();
                    if (audioObj != null && audioObj.hasShareableUrl()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += audioObj.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to,
                        AppUtils.getAppName(this, themeResId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                consumed = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only when a service is bound and its playlist isSameAs this one; the controls, the
        // broadcasts and the seek bar act only in that case, so playback of another playlist does
        // not drive this screen.
        boolean legit = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return legit;
    }

    /**
     * The group id of each entry names the action and the item id carries the playlist index;
     * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification sound,
     * 3 alarm sound and 4 share, and a null item only loses the info entry and its title.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        // Verify that the index is valid.

        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem itemObj = playlist.getItem(itemIndex);
            if (itemObj != null) {
                menu.setHeaderTitle(itemObj.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with telephony; the notification and alarm
            // entries do not.
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item whose metadata the progress dialog is fetching; non-null while a lookup runs and
     * saved across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    MetadataTask infoTask;

    /**
     * Context menu handler for the items added to the list's context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // The item id holds the playlist index; the group id holds the action.
        int menuItemId = item.getItemId();
        // Items with id -1 go to the base class, and so do unknown groups through the default
        // case.
        if (menuItemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // The three sound types share one flow: write-settings access is obtained first,
                // then the storage permission, and only then setRingtone runs. The group id
                // doubles as the permission request code and the item id is kept as the track
                // index.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(groupId, menuItemId);
                        } else {
                            requestWriteSettings(groupId, menuItemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(groupId, menuItemId);
                        } else {
                            requestWriteSettings(groupId, menuItemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(groupId, menuItemId);
                        } else {
                            requestWriteSettings(groupId, menuItemId);
                        }
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // intent stays null when the playlist or the item is missing, so only the
                        // error toast appears.
                        intent = null;
                        if (playlist != null) {
                            AudioItem itemObj = playlist.getItem(menuItemId);
                            if (itemObj != null) {
                                String nowPlaying = buildNowPlayingText(itemObj);
                                if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeResId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

                case 6:         // Track Info
                    if (playlist != null) {
                        AudioItem itemObj = playlist.getItem(menuItemId);
                        if (itemObj != null) {
                            // pendingItem is set before showDialog(3) because onPrepareDialog
                            // reads it to start the lookup.
                            pendingItem = itemObj;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Cache and Play
                    if (playlist != null) {
                        AudioItem itemObj = playlist.getItem(menuItemId);
                        // Only remote items that are not live streams can be cached.
                        if (itemObj != null && itemObj.isRemote() && !itemObj.type.isLiveStream()) {
                            // Each PendingIntent gets its own RequestCodes.next() code, because
                            // PendingIntents that differ only in their extras are matched to the
                            // same one.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = itemObj.title;
                            Intent playIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", menuItemId);
                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                            // Pass the playlist ID.
                            if (currentPlaylist != null) playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", currentPlaylist.id);
                            // The playlist id, the manager's action prefix, the title and a
                            // PendingIntent that loads Audio533855_playlist.json all travel with
                            // the play request.
                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio533855_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
                            }
                            // Pass an intent that loads the saved playlist.
                            Intent loadPlaylistIntent = Audio533855_PlaylistManager.createLoadIntent(this,
                                    "Audio533855_playlist.json");
                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            // The play request goes to the cache service's startDownload, or, when
                            // no cache service is bound, out as a DOWNLOAD intent with AUTOPLAY
                            // true and the PendingIntent in AUTOPLAY_INTENT; a null PendingIntent
                            // only shows an error.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(itemObj.uri, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", itemObj.uri);
                                    intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                    intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Pre-Cache
                    if (playlist != null) {
                        AudioItem itemObj = playlist.getItem(menuItemId);
                        if (itemObj != null && itemObj.isRemote() && !itemObj.type.isLiveStream()) {
                            // The same download request as cache-and-play, but with autoplay off
                            // and no play intent.
                            if (cacheService != null) {
                                cacheService.download(itemObj.uri, false);
                            } else {
                                intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", itemObj.uri);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel Download
                    if (playlist != null && cacheService != null) {
                        // Cancelling needs a bound cache service; there is no intent fallback for
                        // it.
                        AudioItem itemObj = playlist.getItem(menuItemId);
                        if (itemObj != null) {
                            cacheService.cancelDownload(itemObj.uri);
                        }
                    }
                    break;

                case 14:
                    playTrack(menuItemId); // 'menuItemId' is the playlist index

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(menuItemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Resume the current track.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemId)) {
                        // Sends the service's pause action, and only when the index is the current
                        // track of the very playlist the service holds.
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    // Stop if currently playing
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemId)) {
                        // Same guard as group 16, sending the stop action instead.
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:
                    // Reset Play Position
                    if (audioService != null && playlist != null) {
                        // The service seeks to 0 only for its current track of this playlist; with
                        // a bound cache service the stored progress for the item's URI is reset
                        // either way, and the list is redrawn only when something changed.
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(menuItemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(menuItemId), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    // Delete the cached file.
                    if (playlist != null) {
                        AudioItem itemObj = playlist.getItem(menuItemId);
                        if (itemObj != null) {
                            if (cacheService != null) {
                                // Deletion goes through the bound cache service, or through a
                                // DELETE intent to AudioCacheService when none is bound.
                                cacheService.deleteFile(itemObj.uri);
                            } else {
                                intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", itemObj.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            } // (context menu group ID)

            // Every group handled above reports the menu event as consumed.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /** Handles logic to display a rationale for a requested permission, if needed. */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Save the variables, since the permission request process is asynchronous.
        permissionRequestCode = requestCode;
        permissionTrackId = trackIndex;
        // When already granted, the sound is set at once and the saved request cleared. Otherwise
        // the answer arrives in onRequestPermissionsResult under the same request code, where the
        // saved track index is used.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks first; pressing cancel or dismissing it clears the saved
            // code and index.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation; request the permission after the user accepts it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the saved code because this dialog callback runs
                                        // after requestStoragePermission has returned.
                                        ActivityCompat.requestPermissions(Audio533855.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackId = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackId = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackId = -1;
                            }
                        });
            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Group ids 1, 2 and 3 map to the ringtone, notification and alarm types; any other
            // code does nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackId = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button id it receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the group ids requestStoragePermission passed as request codes, and the
        // saved permissionTrackId supplies the index; any other code goes to the base class.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared for every code, including the ones handled by the base class.
        permissionRequestCode = -1;
        permissionTrackId = -1;
    }

    /** Request code used when asking for the WRITE_SETTINGS permission. */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    private void requestWriteSettings(int requestCode, int trackIndex) {
        // Save the variables, since the permission request process is asynchronous.
        permissionRequestCode = requestCode;
        permissionTrackId = trackIndex;

        // The positive button opens the system write-settings screen for this package through
        // startActivityForResult with code 50, and onActivityResult continues from there; the
        // negative button or a cancel clears the saved request.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackId = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackId = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackId = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 write-settings access comes with the install, so this reports true; from
        // API 23 on Settings.System.canWrite decides.
        boolean canDoIt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;

        return canDoIt;
    }

    void onTrackInfoLoaded(final AudioItem itemObj, final DownloadResult result) {
        // Receives a finished lookup. The shared state is cleared first, then the dialog swap is
        // posted to handler, which was created with the activity, so the dialogs change on the
        // activity's thread.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog.
                    removeDialog(3);

                    applyTrackInfo(itemObj, result);

                    // A new result always opens at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackHtml(itemObj.uri);
                }
            });
        }
    }

    /** Fill in the track info fields from the item and the stream metadata. */
    private void applyTrackInfo(AudioItem itemObj, DownloadResult result) {
        // The empty result is compared by reference with DownloadResult.empty(), so only that
        // shared instance counts as empty. Example: item title Morning Show with song title Track
        // 1 gives Morning Show, a blank line, then Track 1.
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                infoTitle = itemObj.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                infoTitle = itemObj.title;
            }

            // status 0 reads as offline and any other value as online; current and unique
            // listeners, peak, maximum and bitrate follow on separate lines.
            infoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            infoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
            infoShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
            infoShoutcast += lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
            infoShoutcast += lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            infoTitle = itemObj.title;
            infoShoutcast = "";
        }

        // Artist, album and year are always blank here, so onPrepareDialog hides those rows; only
        // the description comes from the item.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = itemObj.description;
    }

    /**
     * Saved and restored under the key "LastBad7Html". Because the field is volatile, a read on
     * any thread sees the latest write.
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
        removeDialog(2);
    }

    volatile String lastBadHtml;

    private boolean isNewTrackHtml(String url) {
        // True for any non-null URL while lastBadHtml is null; false for a null URL.
        boolean isNewTrackHtml = url != null && !url.equals(lastBadHtml);
        return isNewTrackHtml;
    }

    // The track info dialog's content view
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 shows the track info, and id 3 is the progress dialog whose
        // preparation starts the lookup.
        switch (id) {
            case 2:     // Dialog for viewing track information
                // The view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so the
                                // next save records it as closed.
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

            case 3:     // Progress dialog while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only clears state while a task exists; the task is cancelled
                        // with interruption and the dialog removed, so the next showDialog(3)
                        // creates it afresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        } // (case id)
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional section shows its heading, separator and text only for a non-empty value
        // and hides all three otherwise; the title falls back to track_has_no_title.
        if (id == 2) {   // Track information
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        textView.setText(infoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View sep = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (sep != null) sep.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (sep != null) sep.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                sep = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (sep != null) sep.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (sep != null) sep.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                sep = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (sep != null) sep.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (sep != null) sep.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                sep = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (sep != null) sep.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (sep != null) sep.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                sep = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (sep != null) sep.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The restore is posted so it runs after the scroll view has laid out its
                        // new content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (sep != null) sep.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {   // Progress dialog: start getting the track info.
            // Runs every time the progress dialog is shown, so each showDialog(3) starts a new
            // lookup for pendingItem.
            final AudioItem itemObj = pendingItem;
            if (itemObj != null) {
                if (itemObj.type.isLiveStream()) {
                    // A live stream is queried only when its URL differs from lastBadHtml.
                    // Otherwise the dialog is filled without stream details.
                    if (isNewTrackHtml(itemObj.uri)) {
                        pendingItem = itemObj;
                        StreamInfoTask.LoadListener infoListener =
                                new Audio533855StreamLoadListener(this, itemObj);
                        // infoTask holds the task so the progress dialog's cancel listener and
                        // onDestroy can stop it.
                        StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{itemObj.uri});
                        return;
                    }
                    // When the URL matches lastBadHtml the dialog opens with only the item's title
                    // and description.
                    onTrackInfoLoaded(itemObj, DownloadResult.empty());
                    return;
                }

                pendingItem = itemObj;

                TrackInfoCallback infoListener =
                    new Audio533855TrackInfoReceiver(this, itemObj);

                if (itemObj.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    infoTask = assetTask;
                    try {
                        // Asset files live below the playlist's folder, if it has one.
                        String audioUri = itemObj.uri;
                        String folder = playlist.folder;
                        // Example: folder music and uri a.mp3 give music/a.mp3; a null or empty
                        // folder leaves the uri unchanged.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + audioUri : audioUri;
                        // openFd throws IOException for a missing asset and for one stored
                        // compressed in the package.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Dismiss the progress dialog and show what is known.
                                    removeDialog(3);

                                    applyTrackInfo(itemObj, null);

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Anything that is neither a live stream nor an asset goes through
                // HttpMetadataTask with its URL.
                HttpMetadataTask remoteTask = new HttpMetadataTask(infoListener);
                // infoTask is assigned before execute so a cancel arriving right away finds the
                // task.
                infoTask = remoteTask;
                remoteTask.execute(new String[]{itemObj.uri});
                return;
            }

            // Nothing to look up; just dismiss the progress dialog.
            if (handler != null) {
                // The removal is posted so it happens after this prepare call returns, not while
                // the dialog is being prepared.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored and canWriteSettings is checked again. With access granted and a
        // saved request, the flow moves on to the storage permission; without access the saved
        // request is dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackId != -1) {
                    requestStoragePermission(permissionRequestCode, permissionTrackId);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canSetRingtone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as capable; PHONE_TYPE_NONE, as on Wi-Fi-only
        // devices, is not.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Attempt to set the given playlist index as the default ringtone, alarm, or
     * notification. The setting of the file is run by a service.
     *
     * @param index The playlist index to set as the ringtone/alarm/notification.
     * @param type  The sound type: {@link RingtoneManager#TYPE_RINGTONE},
     *              {@link RingtoneManager#TYPE_NOTIFICATION} or
     *              {@link RingtoneManager#TYPE_ALARM}.
     */
    private void setRingtone(int index, int type) {
        // Checks run in order: external storage mounted, playlist present, index valid, not a live
        // stream, and telephony for the ringtone type only. Each failure shows its own toast;
        // success hands the item, the playlist folder and the type to SetRingtoneService, whose
        // result broadcasts reach SetRingtoneReceiver.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem itemObj = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (itemObj != null) {
                    if (itemObj.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone can only be set on a device with phone capability.
                        if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", itemObj);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are valid; the callers here pass nothing else, and any
     * other value throws.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /** Returns true if the external media is mounted and false otherwise. */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String buildNowPlayingText(AudioItem itemObj) {
        String nowPlaying = "";
        if (itemObj != null) {
            String title = itemObj.title;
            if (title != null && title.length() > 0) {
                String album = itemObj.album;
                String artist = itemObj.artist;
                String year = itemObj.year;
                // Example: title Song, no album, artist Band and year 1999 give Song (Band, 1999),
                // and a shareable URI follows after a space. Without a title the URI alone is
                // used, or an empty string, and the result is always formatted into listening_to.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (itemObj.hasShareableUrl()) {
                    if (title.length() > 0) title += " ";
                    title += itemObj.uri;
                }
            } else {
                title = itemObj.uri != null && itemObj.uri.length() > 0
                        ? itemObj.uri : "";
            }
            nowPlaying = title;
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /** The toolbar swatch color used as the music controls background. */
    private int swatchColor;

    /**
     * The last text passed to setStatusText, kept even when the title view is missing, so it can
     * be saved and compared with no_track.
     */
    private String statusText;

    /** The default player type; the user setting is read in {@link #onStart()}. */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One instance is reused so a new message replaces the one still on screen.
     */
    private Toast toast = null;

    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Switches for the context menu entries and the share menu item; all are on here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The visibility the next blink tick applies; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * The runnable toggles the current time label and does nothing until setCurrentTime has looked
     * that label up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation captured in onCreate; -1 when no display was returned.
     */
    private int rotation = -1;

    // services

    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; audioService stays null when its serviceRef
            // yields nothing, which the checks below allow.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio533855.this.serviceBound = true;
            updateControls();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    // Blink the current time while paused.
                    if (blinker != null) blinker.start();
                }
            }

            // Sync state between activity and service.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs this one replaces the activity's copy
                // so both edit one object; an empty or missing one is replaced by the activity's
                // playlist, and a non-empty, different one is left as it is.
                if (playlist != null && playlist.size() != 0) {
                    if (Audio533855.this.playlist.isSameAs(playlist)) {
                        Audio533855.this.playlist = playlist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio533855.this.playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                // Unlike refreshPlaylist, autoplay here starts without checking whether the
                // service is already playing something.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are set after syncing, from the same stored modes the options menu
            // reads.
            updateShuffleIcon(Audio533855.this.getShuffleMode());
            updateRepeatIcon(Audio533855.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio533855.this.serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheListener cacheListener;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // audio_cache.dat becomes the current cache file and Audio533855_cache.dat is loaded
            // and merged into it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio533855_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };


    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created with the activity, so runnables posted to it run on the activity's thread.
     */
    private final Handler handler = new Handler();


    // View references

    private SeekBar seekBar;
    /**
     * Looked up lazily by setStatusText and set to null in onStop and playTrack so the next update
     * finds it again.
     */
    private TextView titleText;
    private TextView currentTimeText;
    private TextView totalTimeText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    // Progress bar updates are done with a timer

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms while the service is playing and stops once
            // playback ends, the service is gone or onStop drops seekBar. A position of -1 means
            // none is known: the seek bar receives -1, which it clamps to its minimum, and the
            // label reads 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only respond if this activity's playlist is the audio service's playlist.

            if (!isPlayingPlaylist()) return;

            // The service sends its state as a PlayerState name, and valueOf turns it back into
            // the constant.
            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        // Preparing resets the seek bar and the time and shows the pause button
                        // before any audio is heard.
                        if (audioService != null) setStatusText(audioService.getNowPlayingText());
                        setPlayPauseVisible(true);
                        stopBlinking();
                        // Reset seek bar progress and current time strings.
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // seekBar may be null after onStop, so it is looked up again here.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        // The status is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(Audio533855.this.getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    // Paused shows play instead of pause and starts the blinking time label.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                } // (switch state)
                // Every state change redraws the list so its rows can reflect the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, any status other than no_track is
                // blanked; for example, stopped with status Song A and incoming Song A gives an
                // empty status.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // Keep the stopped state's text while the track is stopped.
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(Audio533855.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setStatusText(nowPlaying);
            } else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                // The error message replaces the status text; a null message leaves it as it was.
                String message = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if (message != null) setStatusText(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither result broadcast changes anything on screen.
            if ("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenririo.aluthsongslk.Audio533855.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Sameness is measured against the old playlist, before the swap. A missing
                // service counts as different, which also keeps audioService from being used
                // below; a service without a playlist counts as the same.
                boolean audioServicePlaylistSameAsActivityPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    audioServicePlaylistSameAsActivityPlaylist = false;
                }

                // Get the repeat and shuffle modes now, then set them into the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Load the playlist from the manager
                Playlist playlist = Audio533855_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The loaded playlist takes the current modes, is synced with the service and
                    // shown, and is saved again so the file holds those modes.
                    Audio533855.this.playlist = playlist;
                    Audio533855.this.playlist.repeatMode = repeatMode;
                    Audio533855.this.playlist.shuffleMode = shuffleMode;
                    // Sync the activity playlist with the audio service playlist.
                    syncServicePlaylist(Audio533855.this.playlist);
                    // Reload the adapter.
                    refreshPlaylist();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the updated playlist with the modes included.
                    savePlaylist();

                    // Only a service that was already on this playlist, or had none, receives the
                    // new instance.
                    if (audioServicePlaylistSameAsActivityPlaylist) {
                        audioService.setPlaylist(Audio533855.this.playlist);
                        audioService.playerType = 0;
                    }

                    updateControls();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.zenririo.aluthsongslk.Audio533855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so it is built by expansion instead.
                expandPlaylist();
            } else if ("com.zenririo.aluthsongslk.Audio533855.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioServicePlaylistSameAsActivityPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    audioServicePlaylistSameAsActivityPlaylist = false;
                }

                // Get the repeat and shuffle modes now, then set them into the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Load the playlist from the manager
                Playlist playlist = Audio533855_PlaylistManager.getCurrentPlaylist();
                // Same steps as PLAYLIST_LOADED without the extra save, because the expansion
                // request already asked the manager to save; the spinner is hidden whether or not
                // a playlist came back.
                if (playlist != null) {
                    Audio533855.this.playlist = playlist;
                    Audio533855.this.playlist.repeatMode = repeatMode;
                    Audio533855.this.playlist.shuffleMode = shuffleMode;
                    // Sync the activity playlist with the audio service playlist.
                    syncServicePlaylist(Audio533855.this.playlist);
                    // Reload the adapter.
                    refreshPlaylist();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (audioServicePlaylistSameAsActivityPlaylist) {
                        audioService.setPlaylist(Audio533855.this.playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshButton();
            } else if ("com.zenririo.aluthsongslk.Audio533855.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.Audio533855.PlaylistManager.broadcast.ERROR".equals(action)) {
                String state = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (state != null) {
                    // Only an expansion error changes the screen, by hiding the spinner; save and
                    // load errors are ignored.
                    switch (PlaylistStatus.valueOf(state)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    } // (switch state)
                }
            }
        }
    }

    /**
     * Sync the audio service playlist with the given playlist if they are the same playlist.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Reconciles only when the service holds a playlist. When it equals the activity's,
        // nothing is recomputed; when it is a different playlist the method returns without
        // touching the service. Otherwise the current index is recovered and the player state
        // copied before the service receives the object.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) return;

                    // The service's index is trusted only while its item still matches the
                    // service's current item; otherwise the current item is looked up in the new
                    // playlist by item, then by URI. Example: service index 4 whose track now sits
                    // at 2 gives 2, and a track not found leaves the playlist's own index
                    // unchanged.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // If the current track does not match the service's track, look it up.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioObj = audioService.getCurrentItem();
                        if (currentAudioObj != null) {
                            // Find it by item first, then by URL.
                            currentIndex = playlist.indexOf(currentAudioObj);
                            if (currentIndex == -1) currentIndex = playlist.indexOfUri(currentAudioObj.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(currentIndex)) playlist.setCurrentIndex(currentIndex);
                }
                // Set the playlist state.
                playlist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply receives this one.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }
    }

    /** Save the playlist through the playlist manager. */
    private void savePlaylist() {
        // The playlist travels through the manager's static slot, not the intent; the reply is
        // PLAYLIST_SAVED or an ERROR broadcast with ERROR_SAVING.
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533855.PlaylistManager.action.SAVE", null, this, Audio533855_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533855_playlist.json");
        Audio533855_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Update the music controls after any operation that may change the player state.
     */
    private void updateControls() {
        // seekBar is looked up afresh on every call; without a seek bar in the layout the method
        // changes nothing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, the same unit getPosition
                    // reports and seekTo takes.
                    seekBar.setMax(audioService.getDuration());

                    // The status is refreshed from the service when the title view is not cached
                    // yet, or the status is null or no_track; any other status text is kept.
                    if (titleText == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int playLength = audioService.getDuration();
                    if (playLength != -1) {
                        setTotalTime(TimeFormatter.format(playLength));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Start the progress updates if it is playing.
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is the one playing;
                // setProgress calls from code arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekbar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                setPlayPauseVisible(audioService.isPlaying());
            } else {
                // Not bound, or playing another playlist: the controls show an idle state and the
                // list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setStatusText(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        } // (seekBar != null)
    }

    private void requestPlaylistLoad(long delay) {
        // delay is sent as MAX_AGE_MILLISECS; the manager replies with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter starts an expansion.
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533855.PlaylistManager.action.LOAD", null, this, Audio533855_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533855_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", delay);
        startService(intent);
    }

    /**
     * Whether the track info dialog is open; saved across recreation and cleared when the dialog
     * closes.
     */
    boolean showingTrackInfo;

    /**
     * Show the progress in the refresh action item. If the menu item is not available yet,
     * set the flag so that it is shown in onCreateOptionsMenu().
     */
    private void showRefreshButton() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop the progress in the refresh action item and clear the pending flag.
     */
    private void hideRefreshButton() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void stopBlinking() {
        // Needs both the timer and the time view; the label is forced visible so stopping never
        // leaves it hidden.
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show the pause button while playing and the play button otherwise.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        // Pause appears only while this activity's playlist is playing; anything else shows play.
        isPlaying = (isPlaying && (isPlayingPlaylist()));

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current drawable and only takes the primary colour; every other
            // mode resets the drawable and uses the secondary colour.
            switch (mode) {
                case SEQUENTIAL:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            // OFF uses the plain repeat icon in the secondary colour; ONE_TRACK switches to the
            // repeat-one icon and ALL_TRACKS to the plain icon, both in the primary colour.
            switch (mode) {
                case OFF:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    icon.setImageDrawable(drawable);
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    icon.setImageDrawable(drawable);
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    icon.setImageDrawable(drawable);
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    icon.setImageDrawable(drawable);
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Show the given string in a short Toast, reusing the same Toast instance so that
     * the most recent text replaces the previous one. */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String lengthStr) {
        // Looked up on first use and kept, since onStop does not clear this reference.
        if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setText(lengthStr);
        }
    }

    private void setCurrentTime(String lengthStr) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setText(lengthStr);
        }
    }

    private void setStatusText(String text) {
        // statusText is stored first so it can be saved and compared even without a title view.
        statusText = text;

        if (titleText == null) titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) titleText.setText(text);
    }

    /** Returns true if the cached file with the given name exists. */
    private boolean cacheFileExists(String fileName) {
        // False without a bound cache service or without a name; otherwise the file is checked at
        // the path the cache service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {return;}
        int id = view.getId();

        // Play hands the activity's playlist to the service and starts its current index, or 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this playlist; otherwise only the
            // local cursor moves and the list is redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; the ALL_TRACKS case continues
            // into default, which adds nothing.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                default:
                    break;
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items up to date with the cache service
     * and the audio service.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist and services the task reads; it must be set before execute.
         */
        Audio533855 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            Playlist activityPlaylist = activity.playlist;
            boolean filesChanged = false;
            if (activityPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean audioServicePlaylistSameAsActivityPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem audioObj = audioServicePlaylistSameAsActivityPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    filesChanged = false;
                    // Stops early once cancelled; onStop cancels the task.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem itemObj = activity.playlist.getItem(index);
                        if (itemObj == null) {
                            continue;
                        }
                        String audioUrl = itemObj.uri;
                        boolean matchesTrackInfo = itemObj.matches(audioObj);

                        if (activity.cacheService.hasEntry(audioUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
                            // A custom entry has its downloaded flag cleared unless cacheEnabled
                            // is on and its file exists. A DOWNLOADED entry is marked downloaded
                            // when cacheEnabled is on and its file exists, and is reset to NONE
                            // otherwise.
                            if (cacheItem.pinned) {
                                if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setPinned(audioUrl, false);
                                    filesChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(audioUrl, true);
                                } else {
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                }
                                filesChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With autoDownload on, a QUEUED item that is cacheable and not
                            // a live stream is requested for download again.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (itemObj.isRemote() && !itemObj.type.isLiveStream()) {
                                    activity.cacheService.download(itemObj.uri, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!audioServicePlaylistSameAsActivityPlaylist || !matchesTrackInfo)) {
                                // The item is no longer the one being played.
                                activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                filesChanged = true;
                            }
                        }

                        // The item the service is playing from this playlist is marked STREAMING
                        // or PLAYING, or PAUSED when paused; a stopped service leaves it unmarked
                        // and does not count as a change.
                        if (audioServicePlaylistSameAsActivityPlaylist && matchesTrackInfo) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                            }
                            filesChanged = true;
                        }
                    }
                } else { // no audio service
                    // Without an audio service only the pinned and downloaded entries are
                    // reconciled; playing states are left as they are.
                    int itemCount = activity.playlist.size();
                    filesChanged = false;
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem itemObj = activity.playlist.getItem(index);
                        if (itemObj == null) {
                            continue;
                        }
                        String audioUrl = itemObj.uri;

                        if (activity.cacheService.hasEntry(audioUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(audioUrl);
                            if (cacheItem.pinned) {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setPinned(audioUrl, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(audioUrl, true);
                                } else {
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            filesChanged = true;
                        }
                    }
                } // (no audio service)
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // true whenever any entry was changed, which makes onPostExecute redraw the list.
            return filesChanged;
        }

        @Override
        protected void onPostExecute(final Boolean filesChanged) {
            // Runs on the main thread, so the adapter can be notified directly.
            if (!isCancelled() && filesChanged && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
}
