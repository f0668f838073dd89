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
 * Serves as click listener for the transport buttons and as item-click and context-menu listener
 * for PlaylistAdapter; updatePlaylistView creates that adapter and passes this activity to it
 * three times.
 */
public class Audio533491 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.AdCallback {

    /**
     * Theme resource id, -1 until onCreate resolves it with AppUtils.getThemeResId; the share
     * messages pass it to AppUtils.getAppName.
     */
    int toolbarTheme = -1;
    /**
     * Every receiver in this class is registered and unregistered through this manager, so each
     * one only sees broadcasts sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Sound types go to SetRingtoneService as RINGTONE_TYPE. The dialog ids below are a separate
     * set, so sharing the value 2 with SHOWING_TRACK_INFO_DLG does not clash.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;
    /**
     * Managed dialog ids for showDialog and removeDialog: the progress dialog stays up while a
     * metadata task runs, then showTrackInfo removes it and shows the result dialog.
     */
    private static final int GETTING_TRACK_INFO_DLG = 3;
    private static final int SHOWING_TRACK_INFO_DLG = 2;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to resume the ringtone chain.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Cancelled and cleared in onStop, so a running sync does not outlive the started state.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static parentChecker shared by all instances, passing the fixed key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of the classes treated as parents of this screen come from the
        // activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The localised activity title is reported as the screen name.
        return getString(R.string.Audio533491_activity_title);
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the layout; onCreate then looks up the recycler, the control stub
        // and the ad container in it.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first in onCreate because onStart, which registers the receivers through it,
        // runs only after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533491_activity_title);

        // The controls layout is inflated into the stub at runtime; NO_ID as the inflated id lets
        // the inflated root keep the id from its own layout. If inflation yields nothing, the stub
        // is hidden so no blank space remains.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The button fields are looked up lazily here and again in updatePlayButtons; both keep an
        // existing reference, so whichever runs first fills the field.
        if (btnPlay == null) {
            btnPlay = (ImageButton) findViewById(R.id.play);
        }
        if (btnPlay != null) {
            btnPlay.setOnClickListener(this);
        }

        if (btnPause == null) {
            btnPause = (ImageButton) findViewById(R.id.pause);
        }
        if (btnPause != null) {
            btnPause.setOnClickListener(this);
        }

        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }

        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }

        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        // recyclerView is used without a null check here and in several handlers, so audio_main
        // must contain R.id.recycler. The layout manager is kept in a field because
        // saveListPosition and restoreListPosition read it and scroll it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not resolved yet; a value already set is kept.
        if (this.toolbarTheme == -1) {
            this.toolbarTheme = AppUtils.getThemeResId(this);
        }

        // Becomes true when a track-info request was in flight when the state was saved; it
        // changes the maximum age passed to loadPlaylist below.
        boolean getTrackInfo = false;
        // Restores exactly the keys written by onSaveInstanceState; a key renamed in one place and
        // not the other yields null, false or 0 without any error.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            getTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Pushes the saved status text back into the title view so an error message or track
            // title survives recreation; setTrackTitle also stores it again in statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack names a track index to start, -1 meaning none. It is consumed by
        // updatePlaylistView or onServiceConnected, whichever first sees both a playlist and a
        // bound service.
        final Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // When the manager is idle, this chooses how the playlist is obtained; when it is already
        // loading or expanding, no second request is started and only the flags and the refresh
        // spinner are set.
        if (!Audio533491_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533491_track_types, R.array.Audio533491_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 86400000 ms is 24 hours; 0 is passed instead when a track-info
                // dialog or fetch is being restored. The answer arrives as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                long maxAge = (!showingTrackInfo && !getTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types arrays; the id string is the same one expandPlaylist
                // uses, so both paths give the playlist the same id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio533491/playlist_23";

                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio533491_track_files,
                        R.array.Audio533491_track_titles,
                        R.array.Audio533491_track_descriptions,
                        R.array.Audio533491_track_types);

                trackExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                // getShuffleMode and getRepeatMode read the preferences first, so a mode chosen in
                // an earlier session carries into the new playlist.
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                // updatePlaylistView installs the adapter and may start the AutoPlayTrack index if
                // the service is already bound.
                playlist = trackExpander.build();
                updatePlaylistView();
            }

        } else {
            // Only on a fresh start, because a restored bundle already carried both flags.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio533491_track_types, R.array.Audio533491_track_files);
            }
            // Shows the refresh spinner, or defers it through startProgressWhenReady until the
            // menu exists.
            if (Audio533491_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded as a Surface rotation constant; it stays -1 when no
        // display is returned.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColors to take the accent from the toolbar theme.
        applyColors(-1);
    }

    /**
     * A swatchColor of -1 means no palette colour: the accent becomes the toolbar theme's primary
     * colour, or keeps its current value when the theme attribute does not resolve (resId 0). An
     * ARGB value of exactly -1, opaque white, therefore also takes the theme path. iconColor
     * starts as the accent and is replaced by the theme's secondary colour when the attribute
     * resolves; transport buttons and time texts get the accent, while the shuffle and repeat
     * indicators get iconColor, which updateShuffleButton and updateRepeatButton also use for
     * their off state.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            this.accentColor = swatchColor;
        }
        this.iconColor = this.accentColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), this.accentColor);
        }

        ImageView imgPlay = (ImageView) findViewById(R.id.play);
        if (imgPlay != null) {
            imgPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgPause = (ImageView) findViewById(R.id.pause);
        if (imgPause != null) {
            imgPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track_title = (TextView) findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(accentColor);
        }

        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(accentColor);
        }

        ImageView imgPrev = (ImageView) findViewById(R.id.prev);
        if (imgPrev != null) {
            imgPrev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgNext = (ImageView) findViewById(R.id.next);
        if (imgNext != null) {
            imgNext.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgIndicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgIndicatorShuffle != null) {
            imgIndicatorShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgIndicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgIndicatorRepeat != null) {
            imgIndicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 means none, so the controls bar keeps its layout background; otherwise the
     * swatch fills it. The toolbar text colour, not the swatch, is then passed as the accent, so
     * the control tints match the toolbar text.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * "Audio" lower-cased plus the suffix gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // The configured play mode is read on every start, so a preference change takes effect
        // when the screen comes back.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags guard against binding twice: serviceBinding is set before bindService is
        // called and serviceBound once onServiceConnected runs, and onStop clears both after
        // unbinding. BIND_AUTO_CREATE creates AudioService if it is not running; PLAYER_TYPE 0
        // matches the player type this activity sets on the service in every other place.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls it, so each start and stop pair registers it once. This one
        // follows the service's state, position, now-playing text, track and error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listens for the two outcome actions of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts,
        // which complete the requests started by loadPlaylist, expandPlaylist and savePlaylist.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.Audio533491.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533491.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Audio533491.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The bind may still be pending here; onServiceConnected refreshes the controls again once
        // the service is connected.
        refreshPlaybackUi();
    }

    /**
     * Only an expandable playlist is re-synced on return: the manager's last status selects a new
     * expansion when it had finished one, or a reload accepting a file up to 24 hours old when it
     * had saved one. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio533491_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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

    /**
     * The scroll position is saved on every pause so restoreListPosition can return to it after a
     * reload. retainingConfig marks only the span from onRetainCustomNonConfigurationInstance to
     * the next pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the banner when the base class reports a delayed ad load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written back unless the manager is already saving or
        // expanding, so no second job is started on the same file.
        if (playlistExpandable && !Audio533491_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with true may interrupt the background thread, and AsyncTask then calls
        // onCancelled instead of onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is reset along with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping these cached views makes refreshPlaybackUi and setTrackTitle look them up
        // again, and a null titleView also forces the title to be rewritten from the service.
        // hideRefreshAction collapses the spinner and clears the deferred-start flag.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled and the pending item dropped so no result is shown for a
        // destroyed activity; the blink timer is stopped so it no longer touches the current-time
        // view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is running; onCreate treats the presence of this key as a
        // fetch to resume.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog, since trackInfoScrollY is otherwise
        // only set by showTrackInfo and by restoring.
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
     * Clears the task and the pending item at once, then posts the rest to mainHandler so the
     * dialog calls run on the main thread whichever thread calls this. For a non-empty result the
     * title gains two line separators and the stream's song title, so "Radio" becomes "Radio", a
     * blank line, then the song; a five-line block lists online or offline (status not 0 means
     * online), current and unique listeners, peak, maximum and bitrate. A missing or empty result
     * keeps only the item title and an empty block, which onPrepareDialog hides. Artist, album and
     * year are emptied, so their sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DLG);
                    if (result != null && result != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(SHOWING_TRACK_INFO_DLG);
                    hasNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from lastBadHtml. onPrepareDialog uses it to
     * decide whether a live stream's status is fetched: a null url, or one equal to lastBadHtml,
     * skips the fetch and shows the dialog with an empty result.
     */
    private boolean hasNewStatus(String url) {
        boolean newStatus = false;
        if (url != null && !url.equals(lastBadHtml)) {
            newStatus = true;
        }
        return newStatus;
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. The result view is kept
     * in trackInfoView because onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case SHOWING_TRACK_INFO_DLG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                // Clearing the flag on OK and on cancel means a saved state no
                                // longer marks the dialog as showing, and onPrepareDialog stops
                                // filling it.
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
            case GETTING_TRACK_INFO_DLG:
                // An indeterminate spinner shown while the fetch started in onPrepareDialog runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out cancels the running task, forgets the item and removes the
                        // dialog, so the next showDialog builds and prepares it anew. With no task
                        // set, cancelling only closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DLG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs before each display of a managed dialog, so the track fields set by showTrackInfo or
     * restored from the bundle are bound here rather than in onCreateDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case SHOWING_TRACK_INFO_DLG:
                // Each section is a heading, a divider and a text view, all shown when the
                // matching string is non-empty and all GONE otherwise; only the title has a
                // fallback, the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textTitle != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textTitle.setText(trackInfoTitle);
                        } else {
                            textTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable so it runs after
                            // the new text is laid out; ScrollView limits scrollTo to the content
                            // height, so scrolling before layout could stop short. The offset is
                            // only restored when a description is shown.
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
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // The fetch starts here rather than in the context-menu handler, so every showDialog
            // of this id with a pendingTrackItem starts a request, including one whose item came
            // back from the saved bundle.
            case GETTING_TRACK_INFO_DLG:
                if (pendingTrackItem != null) {
                    final AudioItem _item = pendingTrackItem;
                    // A live stream has its status fetched by StreamInfoTask unless hasNewStatus
                    // rules it out, in which case the dialog is shown at once with an empty
                    // result.
                    if (_item.type.isLiveStream()) {
                        if (hasNewStatus(_item.uri)) {
                            pendingTrackItem = _item;
                            Audio533491StreamLoadListener listener = new Audio533491StreamLoadListener(this, _item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(_item.uri);
                        } else {
                            showTrackInfo(_item, DownloadResult.empty());
                        }
                    } else {
                        // Other tracks have their tags read: bundled assets through a file
                        // descriptor, remote files through HTTP, both reporting to
                        // Audio533491TrackInfoCallback.
                        pendingTrackItem = _item;
                        Audio533491TrackInfoCallback listener = new Audio533491TrackInfoCallback(this, _item);
                        if (_item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                // The asset path joins the playlist folder and the item uri with
                                // "/", so folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder uses the uri alone.
                                final String fn = _item.uri;
                                final String folderPath = playlist.folder;
                                String path;
                                if (folderPath != null && !"".equals(folderPath)) {
                                    path = folderPath + "/" + fn;
                                } else {
                                    path = fn;
                                }
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio533491ShowTrackInfoRunnable(this, _item));
                                }
                            }
                        } else {
                            HttpMetadataTask task = new HttpMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(_item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the error runnable is
                    // posted instead.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio533491TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Puts a playlist with no tracks yet, carrying the fixed id and the current modes, into the
     * manager's static slot, then asks the manager to expand the four resource arrays into
     * Audio533491_playlist.json and save afterwards. The reply comes as PLAYLIST_EXPANDED or
     * ERROR; the expanded case and the ERROR_EXPANDING status both hide the spinner started here.
     */
    void expandPlaylist() {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533491.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio533491_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio533491/playlist_23";

        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio533491_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533491_track_files);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533491_track_titles);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533491_track_descriptions);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533491_track_types);

        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533491_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The first call creates the adapter; later calls only swap its playlist. Auto-play runs only
     * once both a playlist and the service exist, and starts when the service is stopped, or
     * paused on a different playlist, since && binds tighter than ||. For example AutoPlayTrack 3
     * with the service paused on another playlist plays track 3, while a playing service is left
     * alone; the index is consumed either way.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533491));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean samePlaylists;
            if (autoPlayIndex >= 0) {
                samePlaylists = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylists) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                samePlaylists = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylists) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The local cursor moves even without a service, so the list can mark the row. With an item
     * and a service, the service receives this playlist and a play intent for the index. Clearing
     * titleView makes refreshPlaybackUi rewrite the title from the service. If the service is not
     * bound yet, the same intent is used to bind, and onServiceConnected refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Playback modes live in this named file, separate from getPreferences, which holds the
     * activity's list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.zenririo.aluthsongslk.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, repaints the indicator, and stores
     * it under REPEAT_MODE by enum name with a synchronous commit, so getRepeatMode sees it at
     * once. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The local playlist is reordered when SHUFFLE is chosen; the service's playlist is reshuffled
     * only when its order differs from the local one, or there is no local one, so a service
     * holding the already shuffled local playlist is not shuffled a second time. Choosing
     * SEQUENTIAL only changes the mode fields here. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist audioServicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleButton(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored value comes first; getSavedRepeatMode yields OFF when nothing is stored, so the
     * playlist and service fallbacks are reached only when getPrefs returns null.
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
     * Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the final
     * fallback.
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
     * A stored string that is not a RepeatMode name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Likewise for ShuffleMode names stored under PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the index saved by saveListPosition in the activity's own preferences, 0 when
     * nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, returned when no row is fully visible, is saved as
     * 0. With a playlist, its player state name and current index are stored alongside, and commit
     * writes all three before the method returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is pinned to the action bar when sharing is enabled and removed otherwise.
     * The refresh item stays only when needRefreshAction is set, and if an expansion began before
     * the menu existed (startProgressWhenReady), its spinner starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareEnabled) {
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

        if (this.needRefreshAction) {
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

    /**
     * Checks the submenu entries that match the current modes: SEQUENTIAL checks shuffle_mode_off
     * and any other value shuffle_mode_on; ALL_TRACKS and ONE_TRACK check their own entries and
     * every other repeat mode checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int shuffleModeSubItemIndex;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeSubItemIndex = R.id.shuffle_mode_off;
                } else {
                    shuffleModeSubItemIndex = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeSubItem = shuffleModeMenu.findItem(shuffleModeSubItemIndex);
                if (shuffleModeSubItem != null) {
                    shuffleModeSubItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                int repeatModeSubItemIndex;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeSubItemIndex = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeSubItemIndex = R.id.repeat_mode_single;
                        break;
                    default:
                        repeatModeSubItemIndex = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeSubItem = repeatModeMenu.findItem(repeatModeSubItemIndex);
                if (repeatModeSubItem != null) {
                    repeatModeSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for unrecognised items and for the shuffle entries, which are then also
     * passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            // This screen only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first because the expanded playlist reaches
            // updatePlaylistView, which scrolls back to the saved row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries need a local playlist; without one they go on to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Stop counts as handled even without a service, so it does not reach the base class.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // The text prefers the service's track: listening_to formatted with the
                // now-playing text, unless that text is the no_track string, then a space and the
                // uri when the item has a shareable URL. Without a service track, the local
                // current item is described; an empty text falls back to listening_to with the app
                // name.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, toolbarTheme));
                }
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the service holds a playlist that isSameAs the local one, whether or not audio
     * is currently playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry's item id is the row position and its group id the action, so
     * onContextItemSelected recovers both from the MenuItem. An invalid position adds nothing, and
     * the ringtone entry appears only on devices with a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // Track info is offered only when the position resolves to an item, whose title then heads
        // the menu.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.allowRingtone && isPhone()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.allowNotificationSound) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.allowAlarmSound) {
            menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.allowShare) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Any handled group returns true even when its checks kept it from acting; an item id of -1 or
     * an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
            // Only records the item; showDialog then runs onPrepareDialog, which starts the fetch.
            case MENU_GROUP_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null) {
                        this.pendingTrackItem = trackItem;
                        showDialog(GETTING_TRACK_INFO_DLG);
                    }
                }
                break;
            case MENU_GROUP_TRACK_PLAY: {
                if (this.playlist != null) {
                    final AudioItem trackItem = this.playlist.getItem(position);
                    // Only remote tracks that are not live streams are downloaded before playing.
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents apart: the system matches
                        // PendingIntents by intent and request code but not by extras, so with
                        // flags 0 a reused code would return an earlier PendingIntent with its old
                        // extras.
                        final int requestCode = RequestCodes.next();

                        final Playlist playlist = this.playlist;
                        final String title = trackItem.title;

                        // The play intent is handed to the cache service instead of being started
                        // here, so it carries its own index, player type, playlist id, manager
                        // action prefix, title, and a PendingIntent that reloads
                        // Audio533491_playlist.json through the manager.
                        Intent playIntent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Audio533491_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio533491_PlaylistManager.createLoadIntent(this, "Audio533491_playlist.json");
                        playIntent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(),
                                loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent starts
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", autoplayIntent);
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
            case MENU_GROUP_TRACK_DOWNLOAD: {
                if (this.playlist != null) {
                    final AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        // Same download path without auto-play.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_TRACK_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && audioCacheService != null) {
                    final AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Deletion goes straight to the bound cache service, or through a DELETE intent while
            // it is not bound.
            case MENU_GROUP_TRACK_DELETE:
                if (this.playlist != null) {
                    final AudioItem trackItem = this.playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Both play groups start the track the same way through playTrack.
            case MENU_GROUP_TRACK_PLAY_ASYNC:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            case MENU_GROUP_TRACK_PLAY_SYNC:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            case MENU_GROUP_TRACK_PAUSE:
                // Pause and stop act only on the row the service is currently playing from this
                // playlist; other rows are ignored.
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_TRACK_STOP:
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track the service seeks to 0 and the stored progress is reset; for
            // any other row only the stored progress is reset, which needs the cache service. The
            // rows are redrawn when either happened.
            case MENU_GROUP_TRACK_SEEK_TO_START:
                if (audioService != null && this.playlist != null) {
                    boolean seeked = false;
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        seeked = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            seeked = true;
                        }
                    }
                    if (seeked) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // The ringtone, notification and alarm groups share one chain: without write-settings
            // access (API 23 and up), requestWriteSettings opens the system screen and
            // onActivityResult continues; otherwise requestStoragePermission follows directly, and
            // once storage access is granted setRingtoneOrSound runs. The menu group travels
            // through the chain as the request code.
            case MENU_GROUP_RINGTONE:
                if (this.allowRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettings(MENU_GROUP_RINGTONE, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (this.allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(MENU_GROUP_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (this.allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENU_GROUP_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(MENU_GROUP_ALARM_SOUND, position);
                    }
                }
                break;
            // The message comes from describeTrack; an empty text falls back to listening_to with
            // the app name.
            case MENU_GROUP_SHARE:
                if (this.allowShare) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(position);
                        if (trackItem != null) {
                            String message = describeTrack(trackItem);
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
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Menu group (1, 2 or 3) and row position kept across the asynchronous permission steps; -1 in
     * either means nothing is pending. The dialogs' cancel paths and the result callbacks reset
     * both.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Records the pending action first so the callbacks can finish it. Without storage permission,
     * a rationale dialog is shown when the system advises one, otherwise the request goes out at
     * once with the menu group as request code. With permission, the group maps to a sound type, 1
     * to SOUND_TYPE_RINGTONE, 2 to SOUND_TYPE_NOTIFICATION and 3 to SOUND_TYPE_ALARM (4), and the
     * pending state is cleared.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored permissionRequestCode, so the result arrives in
                                // onRequestPermissionsResult under the same menu group.
                                ActivityCompat.requestPermissions(Audio533491.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case MENU_GROUP_RINGTONE:
                    setRingtoneOrSound(itemIndex, SOUND_TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    setRingtoneOrSound(itemIndex, SOUND_TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    setRingtoneOrSound(itemIndex, SOUND_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The same click handler serves OK and Cancel and tells them apart by the button id it
     * receives; dismissing with back or outside the dialog calls cancelHandler instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener okHandler, final DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * An empty grantResults, which the platform delivers when a request is interrupted, counts as
     * a denial. The sound is set with pendingItemIndex before the pending state is cleared, and
     * the clearing happens for every request code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Records the pending action, then on OK opens the system screen where the user lets this
     * package modify system settings; the package: uri points that screen at this app. The result
     * comes back through onActivityResult as WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Write-settings access is a runtime grant only from API 23 (M); earlier versions need no
     * check.
     */
    private boolean canWriteSettings() {
        boolean canDoIt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDoIt = Settings.System.canWrite(this);
        } else {
            canDoIt = true;
        }
        return canDoIt;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted; access is read again with canWriteSettings. When
        // granted, the pending action continues to the storage step; otherwise the pending state
        // is dropped.
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    // Both fields must still be set; a cancel in between would have reset them to
                    // -1.
                    if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                        requestStoragePermission(permissionRequestCode, pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE, a device
     * without a voice radio, counts as not a phone.
     */
    private boolean isPhone() {
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }
        return isPhone;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone. Each failure shows a toast, using getTypeLabel where the message
     * names the kind of sound. On success SetRingtoneService receives the item, the playlist
     * folder and the sound type.
     */
    private void setRingtoneOrSound(int itemIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs a phone radio; notification and alarm sounds are set on
                        // any device.
                        if (isPhone() || type != SOUND_TYPE_RINGTONE) {

                            final Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(service);

                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only SOUND_TYPE_RINGTONE, SOUND_TYPE_NOTIFICATION and SOUND_TYPE_ALARM. Any other value
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String typeLabel;
        switch (type) {
            case SOUND_TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case SOUND_TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case SOUND_TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * Only MEDIA_MOUNTED passes; a read-only mount or removed storage counts as unavailable.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (album, artist, year)" from whichever of the three are non-empty: title
     * "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)", and with none of
     * them just "Song". A shareable URL is appended after a space. Without a title the uri alone
     * is used, a null item gives an empty string, and the result is then formatted into
     * listening_to.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                desc = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    desc += " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            desc += artist;
                            if (hasYear) {
                                desc += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                desc += year;
                            }
                        }
                    }
                    desc += ")";
                }
                if (item.hasShareableUrl()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    /**
     * Transport buttons send actions to the service through startService; the play button first
     * hands this playlist to the service and starts at its current index, or 0 without a playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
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
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the rows are redrawn, without starting
                // audio.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each with a toast naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
    }

    /**
     * Expands the refresh item's action view when the menu already exists; otherwise
     * startProgressWhenReady asks onCreateOptionsMenu to do it later. The flag is saved in the
     * bundle, so a deferred spinner survives recreation.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when there is one and clears any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on each call. The active state is shown only when the service
     * holds this playlist; otherwise everything resets to 0:00, no_track and the play button, and
     * the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten from the service only when no view is cached, no text
                    // is set, or it shows no_track, so an error message set earlier stays until
                    // one of those holds.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    // A position or duration of -1 from the service is shown as 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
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
                    // While playing, progressUpdater runs after 1000 ms and then reschedules
                    // itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only while it holds this playlist;
                        // setProgress calls made by this class arrive with fromUser false and are
                        // ignored.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeCurrent();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passes the file name and the maximum age in milliseconds to the manager; its answer arrives
     * as PLAYLIST_LOADED, handled by taking the manager's current playlist, or
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533491.PlaylistManager.action.LOAD", null,
                this, Audio533491_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533491_playlist.json");
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist must be placed in the manager's
     * static slot before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Audio533491.PlaylistManager.action.SAVE", null,
                this, Audio533491_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Audio533491_playlist.json");
        Audio533491_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and while the service
     * holds this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isCurrentPlaylistPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (btnPlay == null) {
            btnPlay = (ImageButton) findViewById(R.id.play);
        }
        if (btnPlay != null) {
            if (isCurrentPlaylistPlaying) {
                btnPlay.setVisibility(View.GONE);
            } else {
                btnPlay.setVisibility(View.VISIBLE);
            }
        }

        if (btnPause == null) {
            btnPause = (ImageButton) findViewById(R.id.pause);
        }
        if (btnPause != null) {
            if (isCurrentPlaylistPlaying) {
                btnPause.setVisibility(View.VISIBLE);
            } else {
                btnPause.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the indicator with the accent; SEQUENTIAL and any other value restore the
     * plain shuffle icon tinted with iconColor.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton btnIndicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnIndicatorShuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    btnIndicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case SEQUENTIAL:
                    btnIndicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btnIndicatorShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon
     * and differ by tint, the accent for ALL_TRACKS and iconColor for OFF and any other value.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView imgIndicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgIndicatorRepeat != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imgIndicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgIndicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imgIndicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imgIndicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgIndicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case OFF:
                    imgIndicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgIndicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
     */
    private void showToast(String txt) {
        if (txt != null && txt.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(txt);
                toast.show();
            }
        }
    }

    /**
     * Views are found lazily and cached; onStop drops only titleView and seekBar, so the two time
     * views keep their references.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when no title view exists; it is what onSaveInstanceState stores
     * and what refreshPlaybackUi compares against no_track.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Stops the blink and forces the label visible, so a stop or a new track does not leave it
     * hidden halfway through a blink.
     */
    private void showTimeCurrent() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * file at the path the service reports.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Resets the seek bar, looking it up again if onStop dropped it, and the current-time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Used when playback is paused; the timer's runnable toggles the current-time label.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Hands the given playlist to the service, carrying over the track and state the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Playlist.sync() runs first, and with no service playlist the new one is handed over
        // directly. When the service's playlist is not equal to the local one and is a different
        // playlist from the new one, the method returns and the service is left alone. Otherwise
        // the service's current index is kept if it still points at the service's current item; if
        // not, that item is looked up in the new playlist by item and then by uri, so an item
        // moved from index 2 to 5 by a reload is found at 5. Only a valid index is applied, and
        // the service's player state is copied before the service receives the new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Repaints both indicators from the stored modes.
     */
    private void updateModeButtons() {
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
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
    protected void onUserLeaveHint() {
    }

    /**
     * Context-menu group ids: 1 to 4 and 6 are added by onCreateContextMenu, and 1 to 3 also serve
     * as permission request codes matched in onRequestPermissionsResult, so these values must stay
     * distinct from each other.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_TRACK_PLAY = 11;
    private static final int MENU_GROUP_TRACK_DOWNLOAD = 12;
    private static final int MENU_GROUP_TRACK_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_TRACK_PLAY_ASYNC = 14;
    private static final int MENU_GROUP_TRACK_PLAY_SYNC = 15;
    private static final int MENU_GROUP_TRACK_PAUSE = 16;
    private static final int MENU_GROUP_TRACK_STOP = 17;
    private static final int MENU_GROUP_TRACK_SEEK_TO_START = 18;
    private static final int MENU_GROUP_TRACK_DELETE = 19;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_RINGTONE = 1;

    private int toolbarColor;
    /**
     * Tint used until applyColors replaces it, and kept when the toolbar theme attribute does not
     * resolve and no swatch was given.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private String statusText;
    protected RecyclerView recyclerView;
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack extra; -1 when none is pending.
     */
    private int autoPlayIndex = -1;
    /**
     * Display rotation recorded in onCreate; -1 when no display was available.
     */
    private int rotation = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only when needRefreshAction is true; null before the menu exists, which is why
     * showRefreshAction may defer.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set in onServiceConnected and cleared in onDestroy; onServiceDisconnected leaves it set, and
     * most handlers check it for null before use.
     */
    private AudioService audioService;
    /**
     * Together these keep onStart and playTrack from binding a second time while a bind is pending
     * or in place.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ImageButton btnPlay;
    private ImageButton btnPause;

    /**
     * Each flag gates both its context-menu entry and the matching branch of
     * onContextItemSelected; shareEnabled controls the toolbar share item.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean shareEnabled = true;

    /**
     * Reconciles each playlist entry's cache record with the cache settings, the files on disk and
     * the service's current playback on a background thread, returning whether anything changed.
     * It reads everything through its activity field, which must be assigned before execute, and
     * leaves its loop as soon as it is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio533491 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service, entries still marked playing or streaming are stopped unless
                // they are this playlist's current item, and the current item gets STREAMING,
                // PLAYING or PAUSED from the service.
                if (activity.audioService != null) {
                    final boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isThisPlaying only matters together with isPlayingPlaylist, so when the
                    // service holds another playlist every playing or streaming entry here is set
                    // to STOPPED.
                    final AudioItem playingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem playItem = activity.playlist.getItem(i);
                        if (playItem != null) {
                            final String url = playItem.uri;
                            final boolean isThisPlaying = playItem.matches(playingItem);
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem dlItem = activity.audioCacheService.getItem(url);
                                // A pinned entry stays pinned only while cacheEnabled is on and its
                                // file still exists on disk.
                                if (dlItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(dlItem.fileName))) {
                                        activity.audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else if (dlItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry becomes pinned when caching is
                                    // on and its file exists, and otherwise falls back to NONE;
                                    // either way the list needs a redraw.
                                    if (cacheEnabled && activity.isCachedFilePresent(dlItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = dlItem.state;
                                // state comes from the record fetched before the updates above. A
                                // QUEUED remote item that is not a live stream is downloaded when
                                // auto-download is on.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playItem.isRemote() && !playItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(playItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isThisPlaying)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isPlayingPlaylist && isThisPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A stopped service leaves the current item's status as it is
                                    // and skips the changed flag through continue.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without a service only pinning is reconciled: pinned entries whose file is
                    // gone, or whose caching is off, are unpinned, and DOWNLOADED ones are pinned
                    // or reset as above; entries that are already consistent are skipped with
                    // continue and do not mark a change.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem playItem = activity.playlist.getItem(i);
                        if (playItem != null) {
                            final String url = playItem.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem dlItem = activity.audioCacheService.getItem(url);
                                if (dlItem.pinned) {
                                    if (cacheEnabled && activity.isCachedFilePresent(dlItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(url, false);
                                } else {
                                    if (dlItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(dlItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The Boolean from doInBackground is unboxed; the list is redrawn only when something
            // changed and the task was not cancelled.
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenririo.aluthsongslk.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Completes the manager's requests. For LOADED and EXPANDED, updateService is decided before
     * the local playlist is replaced: true when the service exists and has no playlist or one that
     * isSameAs the old local playlist. The new playlist is read from the manager's static slot,
     * given the stored modes, synced with the service and shown; LOADED also saves it back and
     * refreshes playback, while EXPANDED hides the spinner. NOT_LOADED starts an expansion, and an
     * ERROR whose status is ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.Audio533491.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio533491_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeButtons();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.zenririo.aluthsongslk.Audio533491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.zenririo.aluthsongslk.Audio533491.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio533491_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeButtons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // PLAYLIST_SAVED needs no action; for ERROR the STATUS extra names a PlaylistStatus,
            // and only ERROR_EXPANDING changes the screen.
            if (!"com.zenririo.aluthsongslk.Audio533491.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zenririo.aluthsongslk.Audio533491.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so playback of another
     * playlist does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            // STATE carries a PlayerState name. Preparing shows the title and the pause button
            // with progress at 0:00; Stopped resets progress and blanks a real title; Playing runs
            // a full refresh, which also restarts progress updates; Paused shows play and starts
            // blinking. The rows are redrawn afterwards for every state.
            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        showTimeCurrent();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        showTimeCurrent();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        showTimeCurrent();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // SEEK_POSITION defaults to 0 when absent.
            if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty text becomes no_track. A non-empty text is blanked while the service is
            // stopped and a real title is on screen, so a stale title is not put back after a
            // stop.
            if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zenririo.aluthsongslk.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no action here; an ERROR message replaces the title and stays
            // until the rules in refreshPlaybackUi or a later broadcast overwrite it.
            if (!"com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private static boolean firstRun = true;
    /**
     * One checker shared by all instances, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The playlist shown by the adapter; onServiceConnected may replace it with the service's own
     * instance, and PlaylistManagerReceiver with the manager's.
     */
    private Playlist playlist;
    /**
     * Set by cacheServiceConnection; while it is null, handlers fall back to intents sent to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean retainingConfig;
    /**
     * Created in the instance initializer, so it exists before onCreate; onDestroy stops it.
     */
    private BlinkTimer blinkTimer;
    /**
     * Created in the instance initializer; it reposts itself on seekBar every second while the
     * service plays.
     */
    private Runnable progressUpdater;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheListener cacheListener;

    /**
     * Cached lookups; a null titleView makes refreshPlaybackUi rewrite the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Whether the refresh menu item is kept, true only for expandable playlists; saved in the
     * bundle.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the result dialog is confirmed or cancelled; onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; non-null from the context-menu choice until
     * showTrackInfo or a cancel clears it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the cancel paths and onDestroy can stop it.
     */
    MetadataTask trackInfoTask;
    /**
     * volatile, so a value written on any thread is seen by hasNewStatus on the main thread; saved
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    private Toast toast = null;

    /**
     * On connect the controls are refreshed and blinking resumes when the service is paused on
     * this playlist. Playlists are then reconciled: a non-empty service playlist that isSameAs the
     * local one replaces it, so the list and the service share one instance with the service's
     * current index; an empty or missing one receives the local playlist; a different one is left
     * alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service instance; the code
            // below checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play index starts here without checking the service state, unlike
                // updatePlaylistView, which starts it only when the service is stopped or paused
                // on another playlist.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeButtons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect audio_cache.dat is set as the current file before Audio533491_cache.dat is
     * merged, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio533491_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The service reference is kept; only the flag and the listener are cleared.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Whether the playlist comes from the manager; read by onRestart and onStop and saved in the
     * bundle.
     */
    private boolean playlistExpandable;

    {
        // Each tick flips the current-time label; starting from blinkVisible false, the first tick
        // hides it and the next shows it.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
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

        // Reads the service position every second; a position of -1 is passed to setProgress,
        // which clamps it to the bar's minimum, and shown as 0:00. The chain ends once the service
        // stops playing or seekBar is null.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        final int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Next visibility for the blink toggle.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it touch views and dialogs there.
     */
    private final Handler mainHandler = new Handler();
}
