/*
 * Drives a music screen that lists one playlist in a RecyclerView and controls playback through a
 * bound AudioService. The playlist comes either straight from resource arrays or, when those
 * arrays are expandable, from Audio533810_PlaylistManager. That manager is driven with LOAD,
 * EXPAND and SAVE intents and answers through local broadcasts. The playlist and audioService
 * fields are the shared state, and isPlayingQueue decides whether the service is playing this
 * playlist. Service broadcasts update the seek bar, title and buttons. Menus set shuffle and
 * repeat, share text, start downloads, show track info dialogs and, after permission checks, set
 * ringtones.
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
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
import android.view.ViewGroup;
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. Taps on playlist rows therefore arrive in onItemClick, and long presses
 * arrive in onCreateContextMenu with the row position.
 */
public class Audio533810 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {
    /**
     * Static, so one checker serves every instance of this activity. isParentReachable passes it
     * the string "material" as given.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533810_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the analytics event name by lowercasing the activity type and appending a suffix:
     * "Audio" becomes "audio", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /*
     * Life cycle overrides
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the controls and list, and restores dialog and refresh state from the bundle. It
     * then picks where the playlist comes from: a manager load for expandable arrays, a playlist
     * built in place for fixed arrays, or nothing new when the manager is already busy. The
     * service is bound later, in onStart, so audioService is still null here and any autoplay
     * request waits in autoPlayTrack.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533810_activity_title);

        // The controls live in a ViewStub. With the inflated id set to View.NO_ID, the inflated
        // root keeps the id from its own layout. If inflation yields nothing, the stub is hidden
        // so no empty space remains.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields because updatePlayPauseVisibility toggles them later. Every
        // control routes to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler view must exist in audio_main, since it is used here without a null check.
        // The layout manager is kept so scroll positions can be saved and restored.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A themeId of -1 marks that no theme has been looked up yet. The value is later used to
        // read the app name for share text.
        if (themeId == -1) {
            themeId = AppUtils.getThemeResId(this);
        }

        // These flags record whether the track info dialog was open, or a track info fetch was
        // running, before recreation. Either one changes the age limit of the playlist load below.
        boolean waitingForTrackInfo = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            waitingForTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            // Every key read here is written by onSaveInstanceState. Missing keys give null
            // strings, false flags and 0 for the scroll offset.
            trackInfoShowing = waitingForTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status line is pushed to the title view at once, so the header shows the
            // last text before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack names a track index to start once the service is available. The default of
        // -1 means no autoplay.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared so that refreshPlaylistView and onServiceConnected start track 0 only if
        // something sets this flag again.
        playFirstPending = false;
        // When the manager is idle, this activity decides the source itself. When the manager is
        // already loading or expanding, the playlist arrives through PlaylistManagerReceiver and
        // nothing is started a second time.
        if (!Audio533810_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio533810_track_types,
                    R.array.Audio533810_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // A cached playlist up to 86,400,000 ms old (24 hours) is accepted normally. If a
                // track info dialog or fetch was in progress before recreation, the limit passed
                // is 0 instead.
                long maxAge = 86400000L;
                if (waitingForTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge); // should end up calling refreshPlaylistView()
            } else {
                // Fixed arrays need no manager. The four parallel resource arrays (files, titles,
                // descriptions, types) are turned into tracks and the playlist is built here, with
                // the same id string that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio533810/playlist_71";
                expander = expander
                        .addTracks(this,
                                R.array.Audio533810_track_files,
                                R.array.Audio533810_track_titles,
                                R.array.Audio533810_track_descriptions,
                                R.array.Audio533810_track_types);
                expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh launch recomputes expandability here; after recreation the restored
            // flags are kept. The spinner is requested only while the manager is actually
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio533810_track_types, R.array.Audio533810_track_files);
                refreshPending = playlistExpandable;
            }

            if (Audio533810_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ViewGroup viewGroup = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, (LinearLayout) viewGroup);

        // Rotation is recorded as a Surface rotation constant. displayRotation stays -1 when no
        // default display is returned.
        WindowManager windowManager = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE is the value applyColors treats as no explicit color, so the first pass
        // takes its colors from the toolbar theme.
        applyColors(Color.WHITE);
    }

    /**
     * The primary tint comes from the argument unless it is Color.WHITE, in which case it is read
     * from the toolbar theme. If that theme attribute is absent (id 0), the previous primaryColor
     * stays. The secondary tint starts equal to the primary and is derived from it when a theme
     * exists. Play, pause, prev, next and the time and title texts get the primary color. Shuffle
     * and repeat get the secondary color, which updateShuffleIcon and updateRepeatIcon reuse for
     * their off state.
     */
    private void applyColors(int primaryLightColor) {
        if (primaryLightColor == Color.WHITE) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = primaryLightColor;
        }

        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, Mode.SRC_IN);
        }

        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, Mode.SRC_IN);
        }

        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, Mode.SRC_IN);
        }

        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, Mode.SRC_IN);
        }

        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Called once a palette swatch is known. Color.WHITE means no usable swatch, so the controls
     * background is left alone. The primary light color is then passed on, where white again means
     * the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantOrMuted, int primaryLightColor) {
        if (vibrantOrMuted != Color.WHITE) {
            swatchColor = vibrantOrMuted;
            LinearLayout toolbarContainer = findViewById(R.id.music_controls);
            if (toolbarContainer != null) {
                toolbarContainer.setBackgroundColor(swatchColor);
            }
        }

        applyColors(primaryLightColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Each start binds the player service and registers the three local receivers. onStop undoes
     * all of it, so the activity reacts to broadcasts only between these two calls. playerType is
     * read from preferences here, while the intents in this class send 0 as the player type.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding blocks a second bindService while the first connection is still pending.
        // Both flags are reset in onStop after unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and a player type of 0 ride on the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running yet.
            Intent serviceIntent = new Intent(
                    "com.zenririo.aluthsongslk.audio.action.START"
                    , null, this, AudioService.class);

            serviceIntent.putExtra("com.zenririo.aluthsongslk.extra." +
                    "PLAYER_TYPE", 0);

            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // The receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
        // this process reach them. The null checks stop a second onStart without an intervening
        // onStop from registering twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.zenririo.aluthsongslk.broadcast."
                            + "STATE_CHANGED");
            audioFilter
                    .addAction("com.zenririo.aluthsongslk.broadcast."
                            + "NOW_PLAYING_TEXT_CHANGED");
            audioFilter
                    .addAction("com.zenririo.aluthsongslk.broadcast."
                            + "POSITION_CHANGED");
            audioFilter
                    .addAction("com.zenririo.aluthsongslk.broadcast."
                            + "TRACK_CHANGED");
            audioFilter
                    .addAction("com.zenririo.aluthsongslk.broadcast."
                            + "ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction(
                    "com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Registers for the five manager outcomes, which PlaylistManagerReceiver tells apart by
        // action string.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.zenririo.aluthsongslk."
                            + "Audio533810.PlaylistManager.broadcast."
                            + "PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.zenririo.aluthsongslk."
                            + "Audio533810.PlaylistManager.broadcast."
                            + "PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.zenririo.aluthsongslk."
                            + "Audio533810.PlaylistManager.broadcast."
                            + "PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.zenririo.aluthsongslk."
                            + "Audio533810.PlaylistManager.broadcast."
                            + "PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.zenririo.aluthsongslk."
                            + "Audio533810.PlaylistManager.broadcast."
                            + "ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        playlistFilter);
            }
        }

        // Runs before the service is bound, so audioService is usually null. The controls show the
        // no-track state until onServiceConnected calls this again.
        updatePlaybackUi();
    }

    /**
     * On return from the background, an expandable playlist is brought up to date according to the
     * manager's status. EXPANDED starts a new expansion, SAVED reloads the saved file with the
     * 24-hour limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio533810_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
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
     * Saves the list scroll position and current track on every pause. It also clears
     * retainingInstance, which onRetainCustomNonConfigurationInstance sets again when a
     * configuration change recreates the activity.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ViewGroup viewGroup = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, (LinearLayout) viewGroup);
    }

    /**
     * Mirrors onStart. The playlist is saved unless the manager is already saving or expanding it.
     * Then the cache update task is cancelled, the service is unbound and the receivers are
     * removed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio533810_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (updateTask != null) {
            updateTask.cancel(true);
            updateTask = null;
        }

        // Both flags are cleared so the next onStart binds again. audioService itself is kept,
        // which is why playTrack can still reach the service and rebinds when serviceBound is
        // false.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping titleView makes the next updatePlaybackUi take the title from the service
        // again. seekBar is looked up afresh there too.
        titleView = null;

        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Cancels any running track info fetch before the activity goes away. It also stops the blink
     * timer, whose runnable refers to currentTimeView.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back. The pending item is stored only while a fetch is
     * waiting, so its presence tells onCreate that a fetch was running.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // The scroll offset is read from the live dialog view only while the track info dialog is
        // showing. Otherwise the key is left out and onCreate restores 0.
        if (trackInfoShowing) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction",
                refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * Internal methods
     */
    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays. A playlist built
        // without adding tracks, holding only id, modes and owner, is first set as the manager's
        // current playlist. The intent then names the four arrays and the JSON file, and
        // SAVE_AFTER_EXPANDING asks for the result to be written there. The answer arrives as
        // PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
        Intent intent = new Intent(
                "com.zenririo.aluthsongslk.Audio533810.PlaylistManager.action." +
                        "EXPAND",
                null, getApplicationContext(), Audio533810_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio533810/playlist_71";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();
        Audio533810_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra." +
                "FILES_RES_ID", R.array.Audio533810_track_files);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra." +
                "TITLES_RES_ID", R.array.Audio533810_track_titles);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager." +
                "extra.DESCRIPTIONS_RES_ID",
                R.array.Audio533810_track_descriptions);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager." +
                "extra.TRACK_TYPES_RES_ID", R.array.Audio533810_track_types);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager." +
                "extra.FILENAME", "Audio533810_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager." +
                "extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist and may start playback. The adapter is created once and reused
     * with setPlaylist afterwards, then the saved scroll position is restored. Playback starts
     * only when a service is present: an autoplay index is played if the service is stopped, or
     * paused on a different playlist. The index is then cleared either way. For example,
     * autoPlayTrack 3 with the service paused on this same playlist leaves playback paused and
     * resets the index to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio533810));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingQueue =
                            playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() &&
                                    !playingQueue)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // Without an autoplay index, only a pending first-track request goes on to
                    // possibly play track 0.
                    if (!playFirstPending) {
                        return;
                    }

                    boolean playingQueue =
                            playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playingQueue)) {
                        playTrack(0);
                    }
                }
                // Reached only with a service. When audioService is null, autoPlayTrack and
                // playFirstPending survive for onServiceConnected to act on.
                playFirstPending = false;
            }
        }
    }

    /**
     * Row taps play the tapped track. Negative positions, such as the -1 a recycler reports for a
     * row no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes position the current index of this activity's playlist, hands the whole playlist to
     * the service and starts the play action with TRACK_INDEX. The adapter item only confirms the
     * position: with no adapter or no item, nothing is sent. titleView is dropped so the next
     * update shows the service's now-playing text. If the service is not bound, for example after
     * onStop kept audioService, it is bound again with the same intent and the UI update waits for
     * onServiceConnected.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Shuffle and repeat preferences live in their own private file. This is separate from the
     * activity preferences that hold list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zenririo.aluthsongslk" +
                ".AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the local playlist, the icon and the saved
     * preference, in that order. commit writes synchronously, so the value is stored before the
     * toast shows.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * onServiceConnected can make the local playlist and the service queue the same object, and
     * shuffling both would then shuffle one list twice. The queue is therefore shuffled only when
     * its order differs from the local playlist, or when there is no local playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist queue = null;
        if (audioService != null) {
            queue = audioService.getPlaylist();
        }

        if (queue != null) {
            queue.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? queue.hasSameOrder(playlist) != true : true)) {
                queue.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Preferences win. getSavedRepeatMode returns OFF when nothing was stored, so the playlist,
     * the service and the OFF default are consulted only if getPrefs returns null. An unknown
     * stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
     * The later sources are used only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE as an enum constant name, the form setRepeatMode stores with name(). An
     * absent key gives OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String mode = prefs.getString("REPEAT_MODE", defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        return repeatMode;
    }

    /**
     * PLAYLIST_MODE holds the shuffle mode's constant name, written by setShuffleMode. An absent
     * key gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode
                    .SEQUENTIAL.name();
            String mode = prefs.getString("PLAYLIST_MODE", defaultValue);
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row saved by savePlaybackState, or to row 0 when nothing
     * was saved. It uses the activity's own preferences file rather than getPrefs.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is completely visible, for
     * example on an empty list, so 0 is stored instead. The player state and current index are
     * saved only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /*
     * Option menu overrides
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the toolbar menu from the current flags. The refresh item is kept only when
        // refreshPending marks an expandable playlist, and its reference is stored so
        // startRefreshSpinner can expand it. A spinner requested before the menu existed is
        // started now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is removed unless shareInMenu is set.
        if (shareInMenu) {
            // The share item is pinned to the toolbar with the share icon.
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

        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This three-argument overload belongs to the base activity and receives the inflater and
        // true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    /**
     * Runs each time the menu opens. It checks the submenu entry that matches the current shuffle
     * and repeat modes, so the check marks follow changes made with the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu
                .findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items. Items left unprocessed fall through to the base activity, and that
     * includes the two shuffle items: their cases change the mode but leave processed false.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // Share text prefers what the service is playing: its now-playing text, unless that
            // equals the no_track placeholder. The item's URI follows after a space when the URI
            // is shareable. Without a service track, the playlist's current item is described
            // through buildListeningText. If both give nothing, the text names the app instead.
            case R.id.share:
            {
                String string = "";

                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    String stream =
                            getString(R.string.no_track);
                    if (text != null && text.length() > 0 && !text.equals(stream)) {
                        string = getString(R.string.listening_to, text);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (string.length() > 0) {
                            string += " ";
                        }
                        string += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        string = buildListeningText(playlist.getCurrentItem());
                    }
                }

                if (string.length() == 0) {
                    string = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, string);
                startActivity(sendIntent);
                processed = true;
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,   null);
                break;

            // Repeat items act only when a playlist exists; otherwise they are passed on to the
            // base activity.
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

            // Saves the scroll position before the list is replaced, then starts a new expansion,
            // which also shows the spinner.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            // Stop goes to the service through its stop action. It counts as handled even when no
            // service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                processed = true;
                break;
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * True only when both the service and the local playlist exist and isSameAs matches them. Most
     * controls use this to choose between commanding the service and changing only the local
     * playlist.
     */
    private boolean isPlayingQueue() {
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    return true;
                }
            }
        }

        return false;
    }

    /*
     * Track context menu overrides
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for a row. Each entry's group id names the action, and its
        // item id carries the row position for onContextItemSelected to read back. The groups are
        // 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4 share. The ringtone
        // entry also needs telephony, and an invalid position adds no entries.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        // Item ids of -1 are left to the base class, so menu items without a row position are not
        // taken as row actions.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int itemGroupID = item.getGroupId();

        boolean itemProcessed = false;
        switch (itemGroupID) {
            // All three sound types follow one chain. Without write-settings access, the system
            // settings screen is requested first and onActivityResult resumes the chain. Otherwise
            // the storage permission is checked, and setRingtone runs once it is granted.
            case 1: // set ringtone
                if (ringtoneEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(1, position);
                    } else {
                        requestStoragePermission(1, position);
                    }
                }
                break;

            case 2: // set notification sound
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(2, position);
                    } else {
                        requestStoragePermission(2, position);
                    }
                }
                break;

            case 3: // set alarm sound
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(3, position);
                    } else {
                        requestStoragePermission(3, position);
                    }
                }
                break;

            case 4: // share
                // Row sharing describes the item itself rather than the service's track. When
                // buildListeningText gives nothing, the app name is used.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = buildListeningText(selectedItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // The item is parked in pendingItem and dialog 3 is shown. onPrepareDialog for id 3
            // starts the fetch, and the result replaces the progress dialog with the info dialog.
            case 6: // Track info
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;

            // Pause, stop and rewind touch playback only when the service plays this playlist and
            // the row is its current track. Acting on another row leaves the playing track alone.
            case 16: // pause current track
                if (audioService != null) {
                    if (playlist != null) {
                        boolean playingQueue =
                                playlist.isSameAs(audioService.getPlaylist());
                        if (playingQueue && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 17: // stop current track
                if (audioService != null) {
                    if (playlist != null) {
                        boolean playingQueue =
                                playlist.isSameAs(audioService.getPlaylist());
                        if (playingQueue && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }

                break;

            // For the playing track, the service seeks to 0 and the cached progress is reset. For
            // any other row only the cached progress is reset, which needs the cache service. The
            // list is redrawn only if one of these took place.
            case 18: // rewind track to the beginning
                if (audioService != null) {
                    if (playlist != null) {
                        boolean playingQueue =
                                playlist.isSameAs(audioService.getPlaylist());
                        if (playingQueue && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            itemProcessed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                itemProcessed = true;
                            }
                        }

                        if (itemProcessed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            // Download then play, for remote non-live items only. A PLAY intent for AudioService
            // carries the index, player type, playlist id, manager prefix and title, and is
            // wrapped in a PendingIntent for the cache service to use as its autoplay intent. A
            // manager LOAD of the JSON file is wrapped too and attached as PLAYLIST_LOAD_INTENT.
            // Each PendingIntent gets its own request code from RequestCodes.next().
            case 11: // download to device now and play
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int recentTaskRequestID = RequestCodes.next();
                            Playlist playList = playlist;
                            String itemTitle = audioItem.title;
                            Intent serviceIntent = new Intent(
                                    "com.zenririo.aluthsongslk.audio.action.PLAY"
                                    , null, this, AudioService.class);

                            serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX",
                                    position);
                            serviceIntent.putExtra(
                                    "com.zenririo.aluthsongslk.extra.PLAYER_TYPE",
                                    0);

                            if (playList != null) {
                                serviceIntent.putExtra("com.zenririo.aluthsongslk.extra." +
                                        "PLAYLIST_ID", playList.id);
                            }

                            serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio533810_PlaylistManager.getActionPrefix());

                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                serviceIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE",
                                        itemTitle);
                            }

                            Intent loadIntent =
                                    Audio533810_PlaylistManager.createLoadIntent(
                                            this, "Audio533810_playlist.json");
                            PendingIntent updateIntent =
                                    PendingIntent.getService(this,
                                            RequestCodes.next(), loadIntent, 0);
                            serviceIntent.
                                    putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT",
                                            updateIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    recentTaskRequestID, serviceIntent, 0);
                            // With the cache service bound, the download starts directly.
                            // Otherwise a DOWNLOAD intent carries the URI, the autoplay flag and
                            // the same PendingIntent.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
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
            }
            break;

            // Same source checks as download-and-play, but with autoplay false and no playback
            // intent.
            case 12: // download to device
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one this does nothing.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService
                                    .cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Deletes the downloaded copy either directly or through a DELETE intent to the cache
            // service.
            case 19: // delete downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.zenririo.aluthsongslk.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI",
                                    audioItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Groups 14 and 15 both play the row's track.
            case 14: // play track
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15: // play track
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Remembers the request and row, because the permission answer arrives later in
     * onRequestPermissionsResult. The request code passed to requestPermissions is the sound type
     * code (1, 2 or 3), so the result maps back. When a rationale is due, a dialog explains first,
     * and declining or cancelling clears the pending values. If permission is already granted, the
     * sound is set at once.
     */
    private void requestStoragePermission(int permissionRequest, int position) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        android.support.v4.app.ActivityCompat
                                                .requestPermissions(
                                                        Audio533810.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                android.support.v4.app.ActivityCompat
                        .requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequest);
            }
        } else {
            // Maps the request code to a RingtoneManager type: 1 ringtone, 2 notification, 3
            // alarm. Other values set nothing.
            switch (permissionRequest) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back presses
     * and outside taps go to the cancel listener instead.
     */
    private void showPermissionDialog(final String title,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission. Each sets the sound for pendingTrackIndex
     * when the first result is a grant. An empty results array, as on cancellation, does nothing.
     * The pending values are cleared on every path, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why write-settings access is needed. On OK it opens the system screen for this
     * package with request code 50, and onActivityResult then continues to the storage permission.
     */
    private void requestWriteSettings(int permissionRequest, int position) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings
                                        .ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Write-settings access is a runtime grant only from API 23 (M). On older versions it is
     * treated as already held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                android.provider.Settings.System.canWrite(this) : true;
    }

    /**
     * Bridges StreamInfoTask results to showTrackInfo for the item captured at construction, so an
     * answer is shown for the item its fetch was started for.
     */
    private final class StreamInfoReceiver implements StreamInfoTask.LoadListener {
        private final AudioItem item;

        StreamInfoReceiver(final AudioItem itemToGet) {
            item = itemToGet;
        }

        @Override
        public void onLoaded(final DownloadResult result) {
            showTrackInfo(item, result);
        }

        // Only a page that is not a status page (-1, -3) marks the url bad; other failures may pass.
        @Override
        public void onError(final String url, final int code) {
            if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE) lastBadHtml = url;
        }
    }

    /**
     * Receives tag data for files and assets from the metadata tasks and shows it in the track
     * info dialog.
     */
    private final class TrackMetadataReceiver implements TrackInfoCallback {
        private final AudioItem item;

        TrackMetadataReceiver(final AudioItem itemToGet) {
            item = itemToGet;
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            // info is null when the file has no tags; its fields are then left blank.
            // Cleared first, so a later save no longer records a fetch in progress.
            infoTask = null;
            pendingItem = null;

            if (uiHandler != null) {
                // Dialog calls run through uiHandler, which was created with the activity and so
                // posts to the thread that built it.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);

                        // The tag title is used only when it is non-empty; otherwise the playlist
                        // title stands. The description comes from the playlist item, and stream
                        // details are cleared for files.
                        trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;
                        trackInfoShowing = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Fills the track info fields for a live stream and replaces the progress dialog with the info
     * dialog. A result other than DownloadResult.empty(), compared by reference, puts the current
     * song below the station title after two line separators. Item "Radio" with song "Tune" reads
     * Radio, a blank line, then Tune. The stream section lists online or offline (status 0 is
     * offline), listeners, peak, maximum and bitrate on separate lines. An empty or null result
     * keeps only the item title.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator =
                                System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    item.title + lineSeparator +
                                            lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL other than the last one StreamInfoReceiver marked bad. With no bad
     * URL recorded yet, every non-null URL counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /*
     * Dialog overrides
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
        // runs on every showDialog. Id 2 inflates the info layout and keeps trackInfoView so
        // onPrepareDialog and onSaveInstanceState can reach its views. Id 3 is an indeterminate
        // progress dialog shown while a fetch runs.
        Dialog dialog = null;

        switch (id) {
            case 2: //track info
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both closing paths clear trackInfoShowing, so onSaveInstanceState
                            // stops saving the dialog as open.
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();

                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and clears its state. Once
                // infoTask is already null, nothing is done here.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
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
     * For id 2, each section (artist, album, year, stream details, description) has a heading, a
     * divider line and a text. All three are shown when the field has text and hidden otherwise.
     * The title always shows, falling back to the no-title string. For id 3, the fetch for
     * pendingItem is started. This is also how a fetch saved in the bundle resumes when the dialog
     * is shown again after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(
                                getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog's layout. It is restored only when there is a description.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the fetch by source. Live streams read the stream status page, unless the
            // URL is the one last marked bad, which goes straight to an empty result. Assets are
            // opened from the app package as file descriptors, and anything else goes to
            // HttpMetadataTask. Each task is kept in infoTask so the cancel listener can stop it.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoReceiver receiver = new StreamInfoReceiver(item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(receiver);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        DownloadResult statusInfo = DownloadResult.empty();
                        showTrackInfo(item, statusInfo);
                    }
                } else {
                    pendingItem = item;

                    TrackMetadataReceiver receiver = new TrackMetadataReceiver(item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
                        infoTask = assetInfoTask;
                        try {
                            // Assets in a playlist folder are opened by folder plus file, so
                            // folder "music" and uri "a.mp3" open "music/a.mp3". An empty folder
                            // leaves the uri unchanged.
                            String dataSource = item.uri;
                            if (playlist.folder != null &&
                                    !"".equals(playlist.folder)) {
                                dataSource =
                                        playlist.folder + "/" + dataSource;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(dataSource);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        HttpMetadataTask httpMetadataTask = new HttpMetadataTask(receiver);
                        infoTask = httpMetadataTask;
                        httpMetadataTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example when the dialog is shown again with nothing to
                // fetch, the progress dialog is removed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. resultCode
        // is not used; access is checked directly instead. If it is granted and a request is
        // pending, the chain continues to the storage permission; otherwise the pending values are
        // cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                        pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Telephony check
     */
    private boolean hasTelephony() {
        // A device counts as able to ring unless a telephony manager exists and reports
        // PHONE_TYPE_NONE. A null manager therefore counts as telephony present.
        TelephonyManager manager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE);
    }

    /*
     * Set ringtone, notification sound, or alarm sound
     */
    private void setRingtone(int index, int type) {
        // Validates before handing off. External storage must be mounted, a playlist and an item
        // at the index must exist, the item must not be a live stream, and a ringtone needs
        // telephony. Each failure shows a toast, naming the sound type where the message takes
        // one. On success, SetRingtoneService gets the item, the playlist folder and the
        // RingtoneManager type.
        boolean error = !isStorageMounted();

        if (!error) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() &&
                                type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);

                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService." +
                                    "AUDIO_ITEM", selectedItem);

                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService." +
                                    "AUDIO_FOLDER", playlist.folder);

                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService." +
                                    "RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String label = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * External storage counts as available only in the MEDIA_MOUNTED state, so read-only or
     * removed storage blocks setting sounds.
     */
    private static boolean isStorageMounted() {
        String state = android.os.Environment.getExternalStorageState();
        return android.os.Environment.MEDIA_MOUNTED.equals(state);
    }

    /*
     * Build the "listening to" text for sharing
     */
    private String buildListeningText(AudioItem item) {
        // Builds share text from the item's own fields. Non-empty album, artist and year go in
        // parentheses after the title, in that order and separated by commas. Title "T" with
        // artist "A" and year "Y" gives "T (A, Y)". A shareable URI is appended after a space, and
        // without a title only the URI is used. The result is always wrapped in the listening_to
        // string, even for a null item.
        String text = "";

        if (item != null) {
            text = item.title;

            if (text != null && text.length() > 0) {
                boolean useParentheses = false;
                String album = item.album;
                if (album != null && album.length() > 0) {
                    useParentheses = true;
                }

                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    useParentheses = true;
                }

                String year = item.year;
                if (year != null && year.length() > 0) {
                    useParentheses = true;
                }

                if (useParentheses) {
                    text += " (";
                    if (album != null && album.length() > 0) {
                        text += album;
                        if (artist != null && artist.length() > 0) {
                            text += ", " + artist;
                        }

                        if (year != null && year.length() > 0) {
                            text += ", " + year;
                        }
                    } else if (artist != null && artist.length() > 0) {
                        text += artist;
                        if (year != null && year.length() > 0) {
                            text += ", " + year;
                        }
                    } else {
                        if (year != null && year.length() > 0) {
                            text += year;
                        }
                    }

                    text += ")";
                }

                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                text = "";
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /*
     * Handle button clicks
     */
    @Override
    public void onClick(View v) {
        // Dispatches the control buttons by view id. Play, pause and stop command the service.
        // Previous and next command it only while it plays this playlist, and otherwise just move
        // the local current index.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service first, starting at the local current
                    // index, or at 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingQueue()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // Without a matching queue, only the local index moves and the list is
                    // redrawn; nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingQueue()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast saying which is now
                // on.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each time with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
        }
    }

    /*
     * Handle media control updates and refresh spinner
     */
    private void startRefreshSpinner() {
        // If the refresh menu item does not exist yet, the request is remembered in
        // startProgressPending. onCreateOptionsMenu checks that flag, and onSaveInstanceState
        // carries it across recreation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Also clears the pending request, so a spinner asked for earlier does not start when the menu
     * is built later.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Syncs all playback controls with the service. Without a service, or while it plays another
     * playlist, the controls are reset to a stopped state. Otherwise the seek bar range is the
     * track duration, and the position and times come from the service, with -1 shown as 0:00.
     * While playing, progressUpdater is scheduled 1000 ms out to keep the bar moving.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingQueue()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            startBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            String nowPlaying = statusText;
            String turnOff =
                    getString(R.string.no_track);
            // The title is refreshed from the service when the view was dropped, no status is
            // known, or the status is still the no-track placeholder. Any other status, such as an
            // error message, is kept.
            if (titleView == null || nowPlaying == null ||
                    nowPlaying.equals(turnOff)) {
                nowPlaying = audioService.getNowPlayingText();
                setTitleText(nowPlaying);
            }

            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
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
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // User drags always update the time text, but they seek the service only while it plays
        // this playlist. Changes made by code, such as setProgress, are ignored because fromUser
        // is false.
        SeekBar.OnSeekBarChangeListener l = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress,
                                          boolean fromUser) {
                if (fromUser == true) {
                    if (audioService != null) {
                        if (isPlayingQueue()) {
                            audioService.seekTo(progress);
                        }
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
        };

        seekBar.setOnSeekBarChangeListener(l);
        updatePlayPauseVisibility(audioService.isPlaying());
    }

    /**
     * Starts a manager LOAD of the saved JSON file with the given age limit. The answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver expand
     * instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.zenririo.aluthsongslk.Audio533810.PlaylistManager.action.LOAD"
                , null, this, Audio533810_PlaylistManager.class);

        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager." +
                "extra.FILENAME", "Audio533810_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS"
                , maxAge);
        startService(intent);
    }

    /**
     * The playlist is set on the manager before the SAVE intent starts the service, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.zenririo.aluthsongslk.Audio533810.PlaylistManager.action.SAVE"
                , null, this, Audio533810_PlaylistManager.class);

        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager." +
                "extra.FILENAME", "Audio533810_playlist.json");
        Audio533810_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause shows only when the service is playing this playlist. When both buttons exist, exactly
     * one of them is visible. Null button fields are looked up again first.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && isPlayingQueue()) {
            showPause = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to the primary color and keeps whatever drawable is set.
     * SEQUENTIAL and any other value restore the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.
                                    ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.
                                    ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in the
     * primary color. OFF and any other value use the plain drawable in the secondary color, so
     * color alone tells ALL_TRACKS from OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.
                                    ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.
                                    ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.
                                    ic_repeat_black_24dp));
                    // This tint is replaced by the SRC_IN primary tint on the next line, so the
                    // primary color is what shows.
                    repeatButton.
                            setColorFilter(ThemeUtils
                                    .getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.
                                    ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so rapid taps replace its text rather than creating a new toast each
     * time. Null or empty text is ignored.
     */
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

    /**
     * Time views are looked up once and cached; onStop does not clear them.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText before showing it. The status then survives recreation
     * through onSaveInstanceState and feeds the checks in updatePlaybackUi and the service
     * receiver.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Stops the blinking of the current time and leaves it visible.
    private void startBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A cached file counts only when the cache service is bound, the file name is non-empty, and
     * the file exists at the path the service reports.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the playlist to the service, keeping the current track when the service already plays it.
    private void syncPlaylistAndService(Playlist newPlaylist) {
        // At both call sites the playlist field already equals newPlaylist. When the service's
        // queue differs from it but isSameAs still matches, the current index is carried over. The
        // queue's index is kept if its item is the service's current item; otherwise that item is
        // searched for in the new playlist, first as an item and then by URI. A queue that is
        // neither equal nor the same leaves the service untouched. For example, a queue at index 4
        // matching the service's item makes index 4 current, if valid.
        if (audioService != null && newPlaylist != null) {
            Playlist queue = audioService.getPlaylist();
            if (queue != null) {
                Playlist.sync();
                if (!queue.isEqualTo(playlist)) {
                    if (!queue.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = queue.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(queue.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a queue, so the new playlist
                // carries the service's current state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /*
     * Handle broadcast receivers
     */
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
     * Applies the manager's answers. Loaded and expanded playlists replace the playlist field, get
     * the saved shuffle and repeat modes, are synced with the service and shown. A not-loaded
     * answer starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.Audio533810.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because isSameAs compares against the old
                // playlist. A service with no playlist counts as playing this one.
                boolean playingQueue =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio533810_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistAndService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved back at once. The expanded branch below does not
                    // save, since expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();

                    if (playingQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingQueue()) {
                            AudioService.PlayerState playerState =
                                    audioService.getState();
                            // A paused service is shown by blinking the current time.
                            if (playerState == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.zenririo.aluthsongslk.Audio533810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.zenririo.aluthsongslk.Audio533810.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingQueue =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio533810_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistAndService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.zenririo.aluthsongslk.Audio533810.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.zenririo.aluthsongslk.Audio533810.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String playlistStatusString =
                        intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_LOADING:

                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();

                            break;
                        case ERROR_SAVING:

                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to service broadcasts only while the service plays this playlist, so broadcasts about
     * another playlist leave these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingQueue()) {
                return;
            }

            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                // An unknown state name makes valueOf throw IllegalArgumentException.
                AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(stateString);
                // Preparing already shows the pause button and resets the position. Playing redoes
                // the full update, which reschedules progress. Paused starts the blink. Stopped
                // resets the position and buttons and blanks any title other than the no-track
                // text.
                switch (state) {
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseVisibility(true);
                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        startBlinking();
                    }
                    break;

                    case Paused:
                    {
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    break;

                    case Stopped:
                    {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        startBlinking();

                        if (statusText != null) {
                            String turnOff = getString(R.string.no_track);
                            if (!statusText.equals(turnOff)) {
                                setTitleText("");
                            }
                        }
                    }
                    break;
                }

                // The list is redrawn after every state change so the rows reflect the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are applied only when the seek bar exists; the extra
                // defaults to 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");
                String stateText = getString(R.string.no_track);

                // Empty text becomes the no-track placeholder. While the service is stopped and
                // the current status is not the placeholder, the new title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = stateText;
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(stateText)) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                String errorText =
                        intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                // Error text replaces the title. Through statusText it also stays in place on
                // later updatePlaybackUi calls.
                if (errorText != null) {
                    setTitleText(errorText);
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
     * Reconciles audio cache entries with the playlist on a background thread. The activity field
     * must be set before execute, since doInBackground reads the playlist, service and cache
     * through it. The task returns whether any entry changed. onPostExecute then redraws the list,
     * unless the task was cancelled, as onStop does.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Integer, Boolean> {
        Audio533810 activity;

        @Override
        protected final Boolean doInBackground(Void...params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingQueue = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When another playlist is playing, currentTrack is the placeholder from
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentTrack = null;
                    if (playingQueue) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled() == true) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean equalToTrack = item.matches(currentTrack);
                        if (activity.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // Pinned entries stay pinned only while caching is enabled and the
                            // file exists. Downloaded unpinned entries are pinned if the file
                            // exists, and otherwise reset to NONE.
                            if (cacheItem.pinned) {
                                boolean keepFile = cacheEnabled
                                        && activity.isCachedFileAvailable(cacheItem.fileName);

                                if (keepFile == false) {
                                    activity.audioCacheService.setPinned(url, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile = cacheEnabled
                                            && activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (keepFile == true) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }

                            // The state comes from the cacheItem read above. Queued entries start
                            // downloading when auto-download is on and the item is remote and not
                            // live. Playing or streaming entries that are no longer the current
                            // track become STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (autoDownload == true &&
                                    state == CacheItem.CacheState.QUEUED) {
                                if ((item.isRemote()) && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!playingQueue || !equalToTrack)) {
                                activity.audioCacheService.setStatus(url,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's entry is set to STREAMING, PLAYING or PAUSED from
                        // the service. A stopped service leaves the entry as it is.
                        if (playingQueue && equalToTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(
                                            url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(
                                            url, CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(
                                        url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player service, only pinning is reconciled. Each entry that gets
                    // unpinned, pinned or reset counts as a change; entries skipped by continue do
                    // not.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled() == true) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.pinned) {
                                boolean keepFile = cacheEnabled
                                        && activity.isCachedFileAvailable(cacheItem.fileName);

                                if (keepFile == true) {
                                    continue;
                                }

                                activity.audioCacheService.setPinned(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                boolean keepFile = cacheEnabled
                                        && activity.isCachedFileAvailable(cacheItem.fileName);

                                if (keepFile == true) {
                                    activity.audioCacheService.setPinned(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Surface rotation from onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;
    /**
     * Track index to start once the service is ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks refreshPlaylistView and onServiceConnected to start track 0 when the service is idle.
     */
    private boolean playFirstPending;
    /**
     * True while a refresh spinner waits for its menu item to exist.
     */
    private boolean startProgressPending;
    /**
     * Set for expandable playlists; keeps the refresh item in the menu.
     */
    private boolean refreshPending;
    /**
     * True while the track info dialog is open; saved and restored across recreation.
     */
    boolean trackInfoShowing;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private boolean playlistExpandable;
    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshItem;
    private AudioCacheListener cacheListener;
    private CacheUpdateTask updateTask;
    /**
     * serviceBound follows the connection callbacks. serviceBinding covers the gap between
     * bindService and onServiceConnected.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Switches for the context menu entries and the toolbar share item.
     */
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    private String statusText;
    private boolean retainingInstance;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Each tick flips the current time between visible and invisible, and blinkVisible holds which
     * comes next. Paused states start it, and startBlinking stops it with the text visible.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    private boolean blinkVisible = false;

    /**
     * Redraws the position every 1000 ms while the service plays, and stops rescheduling itself as
     * soon as it does not. updatePlaybackUi posts it first.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Start values, kept until applyColors reads the theme or receives a swatch color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private View trackInfoView;
    /**
     * Track info dialog contents. onPrepareDialog shows a section only when its string is
     * non-empty, and all of them travel through the saved state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int themeId = -1;

    /**
     * Created on the thread that constructs the activity, so posted runnables run there. Metadata
     * callbacks use it to touch dialogs.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Item whose info is being fetched. Non-null means a fetch is pending, which
     * onSaveInstanceState saves and onPrepareDialog resumes.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so cancelling the progress dialog or destroying the activity
     * can stop it.
     */
    MetadataTask infoTask;

    /**
     * Clears the finished fetch, as showTrackInfo does, so the progress dialog's cancel listener
     * and onSaveInstanceState no longer see it.
     */
    void resetTrackInfoState() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * New track info is shown from the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The track info dialog is built afresh for the new track.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }
    /**
     * Volatile, so a write made on another thread, such as from a task callback, is seen by the UI
     * thread in isNewBadHtml. It is also saved in the bundle.
     */
    volatile String lastBadHtml;

    private int swatchColor;
    /**
     * Sound type code (1 to 3) and row awaiting a permission answer; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    /**
     * On connection, the service reference comes from the binder and the controls are synced. A
     * paused service playing this playlist starts the blink. The service gets this playlist when
     * its queue is empty. When its queue is the same playlist, the local field adopts the
     * service's queue object, so both share one current index. Then any autoplay index or
     * first-track request is played and the mode icons are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            boolean playingQueue = isPlayingQueue();
            if (audioService != null) {
                if (playingQueue) {
                    AudioService.PlayerState playerState =
                            audioService.getState();
                    if (playerState == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                AudioService audioSvc = audioService;
                if (audioSvc != null) {
                    Playlist queue = null;
                    queue = audioSvc.getPlaylist();
                    if (queue == null || queue.size() == 0) {
                        audioSvc.setPlaylist(playlist);
                        audioSvc.playerType = 0;
                        audioSvc.setAutoPlay(false);
                    } else {
                        if (playlist.isSameAs(queue)) {
                            playlist = queue;
                            audioSvc.playerType = 0;
                            audioSvc.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(queue);
                            }
                        }
                    }

                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    } else {
                        if (playFirstPending == true) {
                            playTrack(0);
                            playFirstPending = false;
                        }
                    }
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service is given audio_cache.dat as its current file and asked to
     * load and merge Audio533810_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)
                    binder.serviceRef.get();
            cacheBound = true;

            String mergeFile = null;
            String currentFile = "audio_cache.dat";
            mergeFile = "Audio533810_cache.dat";
            audioCacheService.setCurrentFile(currentFile);
            audioCacheService.loadAndMerge(mergeFile);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Disconnect clears the bound flag and the cache listener; audioCacheService keeps its
            // reference.
            cacheBound = false;
            cacheListener = null;
        }
    };

}
