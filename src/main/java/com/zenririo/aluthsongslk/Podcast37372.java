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
import java.util.Date;

/**
 * Allows the user to browse and play episodes of a podcast.
 */
public class Podcast37372 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdCallback {

    /**
     * Tells whether the download options are shown in the context menu of each track.
     */
    private static boolean cacheOptionsEnabled = true;

    /**
     * An object that determines if the parent activity is reachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Returns the class names of the parent activities.
     *
     * @return the parent activity class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns the activity title used for analytics.
     *
     * @return the activity title for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37372_activity_title);
    }

    /**
     * Returns the analytics activity type for this activity.
     *
     * @return the activity type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Returns whether this activity handles a custom window color.
     *
     * @return false, the custom window color is not handled
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns whether this is a child activity in the detail level of the app.
     *
     * @return true if this is a child activity in the detail level of the app; false if this is a top-level activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns whether this activity uses a toolbar.
     *
     * @return true if this activity uses a toolbar; false if it does not
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets the content view to the appropriate layout resource.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks that the parent activity is reachable.
     *
     * @return true if the parent activity is reachable
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this
     *                           Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
     *                           Otherwise, it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed by onStart() and onStop() for registering receivers, so it is set before the
        // first onStart().
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37372_activity_title);

        // Get views that need to be manipulated by code.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows change while the RecyclerView's own size does not, so changes to the adapter
        // contents do not make it measure itself again.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Determine if a dialog was being displayed.
        boolean needsDialog = false;
        // State is restored before the playlist is set up because the dialog flags decide the
        // maximum age passed to loadPlaylist() below.
        if (savedInstanceState != null) {
            mShowingInfoDialog = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_SHOWING_INFO_DIALOG);
            mLastBad7Html = savedInstanceState.getString(SAVED_INSTANCE_STATE_LAST_BAD_7_HTML);
            mPendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_INSTANCE_STATE_GETTING_INFO);
            // needsDialog records that a metadata fetch was under way when the state was saved.
            if (mPendingItem != null) {
                needsDialog = true;
            }
            mTrackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_TITLE);
            mTrackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_ALBUM);
            mTrackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_ARTIST);
            mTrackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_YEAR);
            mTrackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_SHOUTCAST);
            mTrackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_STATE_TRACK_INFO_DESCRIPTION);
            mTrackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_STATE_TRACK_INFO_SCROLL_Y, 0);

            // The status text is shown again right away; showStatusText() also stores it, so it
            // survives the next save.
            mStatusText = savedInstanceState.getString(SAVED_INSTANCE_STATE_STATUS_TEXT);
            if (mStatusText != null) {
                showStatusText(mStatusText);
            }
            // A restored mRefreshAnimating is acted on by onCreateOptionsMenu() once the refresh
            // item exists.
            mRefreshAnimating = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY);
            mNeedRefresh = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_NEED_REFRESH_ACTION);
            mPlaylistIsExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Get the intent that started the activity.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no track is played automatically.
            mAutoPlayTrackIndex = intent.getIntExtra(INTENT_EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
        }

        // Set up the playlist, loading or expanding it if needed.
        mAutoPlayPending = false;
        // Three set-up paths: the manager already holds a playlist; an expandable playlist has to
        // be loaded or expanded; or a fixed playlist is built from the resource arrays right here.
        if (Podcast37372_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start expandability is computed again from the resource arrays; after
            // recreation the values restored from the bundle are kept.
            if (savedInstanceState == null) {
                mNeedRefresh = mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Podcast37372_track_types,
                        R.array.Podcast37372_track_files);
            }
            // An expansion started by an earlier instance is still running, so the animation is
            // requested again; if the refresh item does not exist yet, this only sets
            // mRefreshAnimating.
            if (Podcast37372_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Podcast37372_track_types, R.array.Podcast37372_track_files);
            // When an info dialog was open or a fetch was pending, 0 is passed instead of one day.
            // One day is 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before it is
            // widened to long.
            if (mPlaylistIsExpandable) {
                mNeedRefresh = true;
                long maxAgeMilliSecs = 0;
                if (!mShowingInfoDialog && !needsDialog) {
                    maxAgeMilliSecs = 24 * 60 * 60 * 1000;  // 1 day
                }
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // A fixed playlist needs no round trip through the manager; it is built and shown
                // at once, and mNeedRefresh keeps its restored or default value.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast37372/podcast_playlist_48";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Podcast37372_track_files,
                        R.array.Podcast37372_track_titles, R.array.Podcast37372_track_descriptions,
                        R.array.Podcast37372_track_types);
                trackBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.episodeClassName = "com.zenririo.aluthsongslk.Podcast37372_Episode";
                mPlaylist = trackBuilder.build();
                refreshList();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Save the initial display rotation.
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // mLastRotation stays -1 when no default display is returned.
            mLastRotation = display.getRotation();
        }
    }

    /**
     * Returns the analytics event name for this type of activity.
     *
     * @return the analytics event name
     */
    private static String getAnalyticsEventName() {
        // Returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Called after onCreate() has completed or after onRestart(), right before onResume().
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a change made in PodcastPreferences while this activity was
        // stopped takes effect.
        mPlaybackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the AudioService, creating it if needed.
        if (!mServiceBound && !mServiceStarting) {
            // mServiceStarting blocks a second bindService() in the window between this call and
            // onServiceConnected(), while mServiceBound is still false.
            mServiceStarting = true;
            Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.START", null, this,
                    AudioService.class);
            // PLAYER_TYPE 2 is the same value this class writes to mAudioService.playerType and
            // into its play intents.
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
            bindService(intent, mAudioConnection, BIND_AUTO_CREATE);
        }

        // Start the AudioCacheService singleton instance, then bind to it.
        if (!mAudioCacheBound && !mAudioCacheStarting) {
            // The cache service is started as well as bound, so it keeps running after onStop()
            // unbinds; a service that is only bound is destroyed when its last client unbinds.
            mAudioCacheStarting = true;
            Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, mAudioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (mAudioCacheBound && mAudioCacheService != null) {
            // Reached when onStart() runs while the binding is still live; the cache files are
            // loaded again, as onServiceConnected() does on a fresh bind.
            mAudioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            mAudioCacheService.loadAndMerge(ALT_AUDIO_CACHE_FILENAME);
        }

        // Create the local broadcast receivers the first time onStart() is called.
        if (mAudioCacheReceiver == null) {
            // Receivers are built only when the field is null, that is on the first onStart() and
            // after each onStop() has unregistered them, so this class never registers a receiver
            // twice.
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioCacheReceiver = new AudioCacheServiceReceiver();
            if (mAudioCacheReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mAudioCacheReceiver, intentFilter);
            }
        }
        if (mAudioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zenririo.aluthsongslk.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver, intentFilter);
            }
        }
        if (mSetRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.zenririo.aluthsongslk.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mSetRingtoneReceiver, intentFilter);
            }
        }
        if (mPlaylistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mPlaylistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Called after onStop() if the user is returning to the activity.  Called before onStart().
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // A fixed playlist built from resources has nothing to reload. An expandable one follows
        // the manager's status: EXPANDED runs the expansion again, SAVED loads the saved file with
        // a maximum age of one day (86,400,000 ms), and any other status does nothing.
        if (mPlaylistIsExpandable) {
            // Ensure that the playlist is loaded or expanded again.
            AdManager.refresh();
            PlaylistStatus status = Podcast37372_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Called when the activity starts interacting with the user.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when the hardware or software back button is pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the activity is going into the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so restoreListPosition() in the next refreshList() scrolls back to
        // the same row.
        saveListState();
        mRetainingInstance = false;
    }

    /**
     * Called when delayed ads should be loaded.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Called to signal that this activity is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only an expandable playlist is written back, and no save is started when the manager
        // already reports the playlist saved.
        if (mPlaylistIsExpandable) {
            // Save the playlist if it has not been saved yet.
            if (!Podcast37372_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel the loadTask if it isn't already finished.
        if (mLoadTask != null) {
            // The sync task reads mAudioCacheService on a background thread, so it is cancelled
            // before that field is set to null below. The loops in the task also check
            // isCancelled() between tracks.
            mLoadTask.cancel(true);
            mLoadTask = null;
        }

        // Unbind from the service.
        if (mServiceBound) {
            // Clearing mServiceStarting together with mServiceBound lets the next onStart() bind
            // again; onStart() binds only when both are false.
            unbindService(mAudioConnection);
            mServiceBound = false;
            mServiceStarting = false;
        }
        // The adapter drops its cache listener before the unbind, so rows drawn while stopped do
        // not call into a service this activity no longer holds.
        PlaylistAdapter2 adapter = (PlaylistAdapter2) mRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheListener((AudioCacheListener) null);
        }
        // Runs before the unbind block below, while mAudioCacheService still refers to the bound
        // instance; after that block it is null.
        AudioCacheService.requestSave(this, mAudioCacheService);

        // Unbind from the audio cache service.
        if (mAudioCacheBound) {
            // mAudioCacheService is set to null only here, after the save request above has used
            // it.
            unbindService(mAudioCacheConnection);
            mAudioCacheBound = false;
            mAudioCacheStarting = false;
            mAudioCacheService = null;
        }

        // Unregister the local broadcast receivers.
        if (mAudioCacheReceiver != null) {
            // Each receiver is unregistered and its field reset to null, which is the condition
            // onStart() uses to build and register a fresh one.
            mLocalBroadcastManager.unregisterReceiver(mAudioCacheReceiver);
            mAudioCacheReceiver = null;
        }
        if (mAudioServiceReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // Get rid of view references.
        mTrackTitleView = null;
        mProgressBar = null;

        // Clears mRefreshAnimating as well as stopping the action view, so the flag does not
        // restart the animation when the menu is next created.
        stopRefreshAnimation();

    }

    /**
     * Called before the activity is destroyed because of a configuration change.
     *
     * @return the object returned by the superclass
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        Object object = null;
        mRetainingInstance = true;
        object = super.onRetainCustomNonConfigurationInstance();
        return object;
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    public void onDestroy() {

        // Cancel the fetchTask if it isn't already finished.
        if (mFetchTask != null) {
            // A metadata fetch that is still running is cancelled so it does not keep working for
            // an activity that is going away.
            mFetchTask.cancel(true);
            mFetchTask = null;
        }
        // onSaveInstanceState() runs before this point, so a recreated instance still gets the
        // pending item from the bundle.
        mPendingItem = null;
        mAudioService = null;
        super.onDestroy();
    }

    /**
     * Prior to this activity being stopped, save the current state so that it can be restored in onCreate().
     *
     * @param savedInstanceState the Bundle into which the state should be saved
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only while a fetch is under way; on restore getParcelable()
        // then returns null and needsDialog stays false.
        if (mPendingItem != null) {
            savedInstanceState.putParcelable(SAVED_INSTANCE_STATE_GETTING_INFO, mPendingItem);
        }
        savedInstanceState.putString(SAVED_INSTANCE_STATE_LAST_BAD_7_HTML, mLastBad7Html);
        savedInstanceState.putBoolean(SAVED_INSTANCE_STATE_SHOWING_INFO_DIALOG, mShowingInfoDialog);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise the key is not written and onCreate() falls back to 0.
        if (mShowingInfoDialog) {
            if (mTrackInfoView != null) {
                View view = mTrackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    mTrackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt(SAVED_INSTANCE_STATE_TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_TITLE, mTrackInfoTitle);
        savedInstanceState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_ALBUM, mTrackInfoAlbum);
        savedInstanceState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_ARTIST, mTrackInfoArtist);
        savedInstanceState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_YEAR, mTrackInfoYear);
        savedInstanceState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
        savedInstanceState.putString(SAVED_INSTANCE_STATE_TRACK_INFO_DESCRIPTION, mTrackInfoDescription);
        savedInstanceState.putBoolean(SAVED_INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY, mRefreshAnimating);
        savedInstanceState.putBoolean(SAVED_INSTANCE_STATE_NEED_REFRESH_ACTION, mNeedRefresh);
        savedInstanceState.putBoolean(SAVED_INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE, mPlaylistIsExpandable);
        savedInstanceState.putString(SAVED_INSTANCE_STATE_STATUS_TEXT, mStatusText);
    }

    /**
     * Called after onStart() when the activity is being re-initialized from a saved state.
     *
     * @param savedInstanceState the Bundle that was previously stored by onSaveInstanceState()
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the PlaylistManager service to expand the playlist.
     */
    private void expandPlaylist() {
        // The manager service is started, not bound, so the expansion carries on when this
        // activity stops.
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.action.EXPAND", null, this.getApplicationContext(),
                Podcast37372_PlaylistManager.class);

        // Put an empty playlist with the metadata in the singleton before the expansion begins.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast37372/podcast_playlist_48";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.episodeClassName = "com.zenririo.aluthsongslk.Podcast37372_Episode";
        Podcast37372_PlaylistManager.setCurrentPlaylist(builder.build());

        // Start the playlist expansion.
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37372_track_files);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37372_track_titles);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37372_track_descriptions);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37372_track_types);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37372_playlist.json");
        // The file name is the same Podcast37372_playlist.json that loadPlaylist() and
        // savePlaylist() use.
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // PlaylistManagerReceiver stops the animation on PLAYLIST_EXPANDED or on an ERROR with
        // status ERROR_EXPANDING; onStop() also stops it.
        startRefreshAnimation();
    }

    /**
     * Refreshes the contents of the RecyclerView and starts any pending auto play.
     */
    private void refreshList() {
        // Returns early if the list view has not been looked up yet.
        if (mRecyclerView == null) {
            return;
        }
        // The adapter is created only once, with this activity passed for its listener and
        // callback roles. Later calls put the new playlist into the existing adapter, so its view
        // holders are kept.
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new PlaylistAdapter2(this, this, this, mPlaylist, mAudioCacheService, R.layout.podcast_list_row_podcast37372));
        }
        else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
                // The cache listener is attached again only while the cache service is bound;
                // onStop() removed it.
                if (mAudioCacheService != null) {
                    adapter.setCacheListener(mAudioCacheService);
                }
            }
        }
        // Scrolls to the row stored by saveListState(), or to row 0 when none was stored.
        restoreListPosition();

        // Auto play waits until both the playlist and the bound service exist; until then the
        // request fields keep their values and onServiceConnected() acts on them.
        if (mPlaylist != null && mAudioService != null) {
            boolean isPlayingPlaylist;
            // An explicit track index from the starting intent wins over mAutoPlayPending.
            // Playback starts only when the service is stopped, or paused on a different playlist;
            // a playing track, or this playlist while paused, is left alone. The index is reset to
            // -1 after one attempt either way.
            if (mAutoPlayTrackIndex >= 0) {
                isPlayingPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                if (mAudioService.isStopped()
                        || (mAudioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(mAutoPlayTrackIndex);
                }
                mAutoPlayTrackIndex = -1;
            } else if (mAutoPlayPending) {
                isPlayingPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                if (mAudioService.isStopped()
                        || (mAudioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so mAutoPlayPending is left as it is.
                return;
            }
            mAutoPlayPending = false;
        }
    }

    /**
     * Called when the user clicks one of the items in the RecyclerView.
     *
     * @param index index of the item that was clicked
     */
    @Override
    public final void onItemClick(int index) {
        // A negative index means no row position and is ignored.
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast37372_Episode.class);
        // Removes the activities above an existing episode activity in the task, so episode
        // screens do not pile up on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        // Save a reference to the playlist in a singleton so it can be passed to the next activity.
        Podcast37372_PlaylistManager.setCurrentPlaylist(mPlaylist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Starts the AudioService to play a track, binding to the service if needed.
     *
     * @param index index of track to play
     */
    private void playTrack(int index) {
        // The current index is set before the service gets the playlist, so the service sees the
        // requested track as current. It is set even when the adapter returns no item, in which
        // case nothing is started.
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) mRecyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        // Set the playlist, and tell the service to start.
        if (item != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.playerType = 2;
            mAudioService.setAutoPlay(true);
            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);

            // If a saved position exists for the track, resume from it.
            if (mAudioCacheService != null) {
                int savedPosition = mAudioCacheService.getProgress(item.uri);
                // Only a non-negative saved position is sent as SEEK_TO; a negative value leaves
                // the extra out.
                if (savedPosition >= 0) {
                    intent.putExtra("com.zenririo.aluthsongslk.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            // Dropping the cached title view makes showStatusText() look it up again.
            mTrackTitleView = null;

            // Bind to the service.
            if (!mServiceBound) {
                // If the binding was lost, the play intent also serves as the bind intent;
                // mServiceStarting keeps onStart() from binding a second time meanwhile.
                mServiceStarting = true;
                bindService(intent, mAudioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Set the repeat mode on the playlist, service, and soundboard preferences.
     *
     * @param mode the new repeat mode to use
     * @param message a message to show in a toast, or null
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The repeat mode goes to three places so they agree: the running service, this playlist
        // and the preferences file.
        if (mAudioService != null) {
            mAudioService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }
        // The preferences file is named after SoundBoardActivity, so whatever else reads that file
        // sees this mode. The value is the enum constant's name(), so renaming a RepeatMode
        // constant changes what is stored.
        SharedPreferences prefs = getSharedPreferences("com.zenririo.aluthsongslk.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit() writes synchronously on this thread; its result is not checked.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One Toast is kept and its text replaced, so quick repeated taps update the shown
            // message instead of queuing several toasts.
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }

    }

    /**
     * Returns the shuffle mode to use for the playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.shuffleMode;
            }
            else if (mAudioService != null) {
                mode = mAudioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Set the position of the list to the row that was current at the last call to saveListState().
     */
    private void restoreListPosition() {
        // getPreferences() is private to this activity class, so the listIndex key does not clash
        // with other activities.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }

    }
    /**
     * Stores the current position of the list, so it can be scrolled back to the same place later.
     */
    private void saveListState() {
        if (mLayoutManager != null) {
            // findFirstCompletelyVisibleItemPosition() returns -1 (RecyclerView.NO_POSITION) when
            // no row is fully visible, as with an empty list or a row taller than the view; 0 is
            // stored instead.
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Save the playback state and current track of the playlist.
                    if (mPlaylist != null) {
                        // playerState is stored by enum name, so renaming a PlayerState constant
                        // changes the stored string.
                        editor.putString("playerState", mPlaylist.playerState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Called when the activity's options menu is required.
     *
     * @param menu the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is either pinned to the action bar or removed.
        if (shareOptionEnabled) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only while mNeedRefresh is set. Its reference is kept so
        // startRefreshAnimation() can act on it, and an animation requested before the menu
        // existed starts now.
        if (mNeedRefresh) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mRefreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.  This is called right before the menu is shown, every
     * time it is shown.
     *
     * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu().
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // "Go to current track" option hidden if not playing anything.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        // Runs before every showing of the menu, so the item follows playback: visible only while
        // the service plays this playlist and the playlist has a current index.
        if (item != null) {
            boolean enabled = false;
            if (mPlaylist != null && mAudioService != null) {
                boolean isPlayingPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                int playlistIndex = mPlaylist.getCurrentIndex();
                if (isPlayingPlaylist && playlistIndex != -1) {
                    enabled = true;
                }
            }
            item.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when the user selects an item from the options menu.
     *
     * @param item the menu item that was selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.goto_current_track) {
            // The same check as in onPrepareOptionsMenu(), made again because playback can change
            // between showing the menu and the tap.
            if (mPlaylist != null && mAudioService != null) {
                boolean isPlayingPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                int playlistIndex = mPlaylist.getCurrentIndex();
                if (isPlayingPlaylist && playlistIndex != -1) {
                    Intent intent = new Intent(this, Podcast37372_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", playlistIndex);

                    // Save a reference to the playlist in a singleton so it can be passed to the next activity.
                    Podcast37372_PlaylistManager.setCurrentPlaylist(mPlaylist);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        }
        else if (id == R.id.refresh) {
            // The list position is saved first; the expansion ends in refreshList(), which scrolls
            // back to it.
            saveListState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.preferences) {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
        }
        else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        }
        else if (id == R.id.repeat_mode_off) {
            // Repeat items count as handled only when a playlist exists; otherwise the base class
            // gets the selection.
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.share) {
            String shareMessage = "";
            // Share text order: the service's now-playing title and URI, then the playlist's
            // current track, then a default built from the app title.
            if (mAudioService != null && mAudioService.hasTrack()) {

                // Construct a share message that describes the track that's currently playing.
                String trackTitle = mAudioService.getNowPlayingText();
                // The R.string.no_track placeholder is not shared as a title.
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    shareMessage = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = mAudioService.getCurrentItem();
                if (audioItem != null) {
                    if (shareMessage.length() > 0) {
                        shareMessage += " ";
                    }
                    shareMessage += audioItem.uri;
                }
            }
            else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {

                // Otherwise describe the playlist's current track.
                shareMessage = buildNowPlayingText(mPlaylist.getCurrentItem());
            }
            if (shareMessage.length() == 0) {

                // Use the default share message that is specific to this activity.
                shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, currentIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            if (mAudioService != null) {
                startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
            }
            handled = true;
        }

        // Unhandled ids, and repeat ids without a playlist, go to the base class.
        return handled || super.onOptionsItemSelected(item);

    }

    /**
     * Returns whether the AudioService is playing this activity's playlist.
     *
     * @return true if the service's playlist matches this activity's playlist
     */
    private boolean isPlayingPlaylist() {
        return (mAudioService != null && mPlaylist != null && mPlaylist.isSameAs(mAudioService.getPlaylist()));
    }

    /**
     * Called when the user long-presses an item in the audio playlist.  Adds the context menu
     * options, depending on the cache state of the item and on the playback state.
     *
     * @param menu  the context menu to add items to
     * @param index the item that was long-pressed
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Every item added here uses the group id for the action and the playlist index as its
        // item id; onContextItemSelected() reads the index back with getItemId().
        if (mPlaylist == null || !mPlaylist.isValidIndex(index)) {
            return;
        }

        AudioItem item = mPlaylist.getItem(index);

        // Use the track title as the menu header.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Show offline caching options if the cache service is bound.
        if (mAudioCacheService != null) {

            // Show download options for remote tracks that are not cached yet.
            if (item != null && item.isRemote() && !item.isAsset() && !mAudioCacheService.isCached(item.uri)) {
                // The download items are offered only when the cache service reports none of
                // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING for the URI; a null state counts as
                // downloadable.
                if (cacheOptionsEnabled) {
                    String fromUri = item.uri;
                    CacheItem.CacheState cacheState = null;
                    if (mAudioCacheService != null) {
                        cacheState = mAudioCacheService.getStatus(fromUri);
                    }
                    boolean canCache = (cacheState == CacheItem.CacheState.QUEUED
                            || cacheState == CacheItem.CacheState.DOWNLOADING
                            || cacheState == CacheItem.CacheState.DOWNLOADED
                            || cacheState == CacheItem.CacheState.PLAYING) ? false : true;
                    if (canCache) {
                        // Download-and-play is left out while the track is streaming, but plain
                        // download is still offered.
                        if (mAudioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(CONTEXT_GROUP_ID_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_GROUP_ID_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                    }
                }

                // Show option to cancel if the track is downloading.
                boolean isDownloading = false;
                String fromUri = item.uri;
                if (mAudioCacheService != null) {
                    isDownloading = (mAudioCacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING);
                }
                if (isDownloading) {
                    menu.add(CONTEXT_GROUP_ID_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                }

                // Show option to stream unless the track is streaming, downloading, downloaded or playing.
                String fromUri2 = item.uri;
                CacheItem.CacheState cacheState2 = null;
                if (mAudioCacheService != null) {
                    cacheState2 = mAudioCacheService.getStatus(fromUri2);
                }
                boolean canStream = !(cacheState2 == CacheItem.CacheState.STREAMING
                        || cacheState2 == CacheItem.CacheState.DOWNLOADING
                        || cacheState2 == CacheItem.CacheState.DOWNLOADED
                        || cacheState2 == CacheItem.CacheState.PLAYING);
                if (canStream) {
                    menu.add(CONTEXT_GROUP_ID_STREAM, index, 0, R.string.audio_context_menu_stream);
                }
                // isActiveTrack stays false without a service, so the && tests below stop before
                // any call on mAudioService.
                boolean isActiveTrack = false;
                if (mAudioService != null) {
                    isActiveTrack = (mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index));
                }
                if (isActiveTrack && mAudioService.isPlaying()) {
                    menu.add(CONTEXT_GROUP_ID_PAUSE, index, 0, R.string.audio_context_menu_pause);
                }
                // Rewind for the active track depends on the player position; for any other track
                // it depends on the position saved in the cache service.
                if (isActiveTrack && (mAudioService.isPlaying() || mAudioService.isPaused())) {
                    menu.add(CONTEXT_GROUP_ID_STOP, index, 0, R.string.audio_context_menu_stop);
                    if (mAudioService != null) {
                        if (mAudioService.getPosition() > 0) {
                            menu.add(CONTEXT_GROUP_ID_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    if (mAudioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_GROUP_ID_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }

            }

            // Otherwise show the playback options.
            else {
                // This branch covers local files and tracks that are already cached. Without a
                // service isActiveTrack stays false, so the calls on mAudioService further down
                // are not reached.
                boolean isActiveTrack = false;
                if (mAudioService != null) {
                    isActiveTrack = (mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index));
                }
                AudioService.PlayerState playerState = mPlaylist.playerState;
                // Play is hidden only for the active track while it is Playing; Pause is offered
                // while Playing or Preparing, Stop in any state but Stopped. The state comes from
                // the playlist, which syncPlaylistWithService() fills from the service.
                if (!isActiveTrack || playerState != AudioService.PlayerState.Playing) {
                    menu.add(CONTEXT_GROUP_ID_PLAY, index, 0, R.string.audio_context_menu_play);
                }
                if (isActiveTrack) {
                    if (playerState == AudioService.PlayerState.Playing
                            || playerState == AudioService.PlayerState.Preparing) {
                        menu.add(CONTEXT_GROUP_ID_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.PlayerState.Stopped) {
                        menu.add(CONTEXT_GROUP_ID_STOP, index, 0, R.string.audio_context_menu_stop);
                    }
                    if (mAudioService != null) {
                        if (mAudioService.getPosition() > 0) {
                            menu.add(CONTEXT_GROUP_ID_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    if (mAudioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_GROUP_ID_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                if (item != null && mAudioCacheService.isCached(item.uri)) {
                    menu.add(CONTEXT_GROUP_ID_DELETE_DOWNLOADED, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Show other non-caching-related options that live in the context menu.
        if (shareMenuEnabled) {
            menu.add(CONTEXT_GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * Called when the user selects an item from a context menu.
     *
     * @param menuItem the menu item that was selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // No item added in onCreateContextMenu() has id -1, since those ids are valid playlist
        // indexes; the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case CONTEXT_GROUP_ID_DOWNLOAD_AND_PLAY: {
                if (mPlaylist != null) {
                    AudioItem item = mPlaylist.getItem(itemId);
                    // Live streams are never downloaded; the same test guards the plain download
                    // below.
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // PendingIntents with equal intents and the same request code are the same
                        // token, and extras do not count toward equality; a fresh code keeps this
                        // track's TRACK_INDEX from being lost to an earlier PendingIntent.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, mPlaylist, itemId, item.title, requestCode);
                        if (pendingIntent != null) {
                            if (mAudioCacheService != null) {
                                String fromUri = item.uri;
                                mAudioCacheService.startDownload(fromUri, false, true, pendingIntent);
                            }

                            // Without a bound cache service, start the download through an intent.
                            else {
                                // Without a binding the same download is sent as a started-service
                                // command carrying the URI, the autoplay flag and the
                                // PendingIntent.
                                Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", item.uri);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", true);
                                intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case CONTEXT_GROUP_ID_DOWNLOAD: {
                if (mPlaylist != null) {
                    AudioItem item = mPlaylist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (mAudioCacheService != null) {
                            String fromUri = item.uri;
                            mAudioCacheService.download(fromUri, false);
                        }

                        // Without a bound cache service, start the download through an intent.
                        else {
                            Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", item.uri);
                            intent.putExtra("com.zenririo.aluthsongslk.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            }
            case CONTEXT_GROUP_ID_CANCEL_DOWNLOAD: {
                if (mPlaylist != null) {
                    if (mAudioCacheService != null) {
                        AudioItem item = mPlaylist.getItem(itemId);
                        if (item != null) {
                            String fromUri = item.uri;
                            mAudioCacheService.cancelDownload(fromUri);
                        }
                    }
                }
                break;
            }
            case CONTEXT_GROUP_ID_STREAM: {
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_GROUP_ID_PLAY: {
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_GROUP_ID_STOP: {
                // Stop and Pause act only when the service plays this playlist and the item is its
                // current track; otherwise the selection does nothing.
                boolean isActiveTrack = false;
                if (mAudioService != null && mPlaylist != null) {
                    isActiveTrack = (mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(itemId));
                    if (isActiveTrack) {
                        mAudioService.playerType = 2;
                        mAudioService.setAutoPlay(true);
                        startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                    }
                }
                break;

            }
            case CONTEXT_GROUP_ID_PAUSE: {
                boolean isActiveTrack = false;
                if (mAudioService != null && mPlaylist != null) {
                    isActiveTrack = (mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(itemId));
                    if (isActiveTrack) {
                        mAudioService.playerType = 2;
                        mAudioService.setAutoPlay(true);
                        startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                    }
                }
                break;

            }
            case CONTEXT_GROUP_ID_REWIND: {
                // The active track is sought to 0 and its saved position cleared; another track
                // only has its saved position cleared. Either way the rows are redrawn to show the
                // new positions.
                boolean resetRewindTime = false;
                if (mAudioService != null && mPlaylist != null) {
                    boolean isActiveTrack = (mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(itemId));
                    if (isActiveTrack) {
                        mAudioService.playerType = 2;
                        mAudioService.setAutoPlay(true);
                        mAudioService.seekTo(0);
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setProgress(mPlaylist.getUri(itemId), 0);
                        }
                        resetRewindTime = true;
                    }

                    // Reset the saved position of a track that is not playing.
                    else if (mAudioCacheService != null) {
                        mAudioCacheService.setProgress(mPlaylist.getUri(itemId), 0);
                        resetRewindTime = true;
                    }
                    if (resetRewindTime) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            }
            case CONTEXT_GROUP_ID_DELETE_DOWNLOADED: {
                if (mPlaylist != null) {
                    AudioItem item = mPlaylist.getItem(itemId);
                    if (item != null) {
                        if (mAudioCacheService != null) {
                            String fromUri = item.uri;
                            mAudioCacheService.deleteFile(fromUri);
                        }

                        // Without a bound cache service, start the delete through an intent.
                        else {
                            Intent intent = new Intent("com.zenririo.aluthsongslk.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenririo.aluthsongslk.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_GROUP_ID_SHARE: {
                Intent intent = null;
                // Sharing is checked against shareMenuEnabled here as well as when the menu is
                // built.
                if (shareMenuEnabled) {

                    // Show the standard Android intent chooser.
                    if (mPlaylist != null) {
                        AudioItem item = mPlaylist.getItem(itemId);
                        if (item != null) {
                            String shareMessage = buildNowPlayingText(item);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, currentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_ID_TRACK_INFO: {
                if (mPlaylist != null) {
                    AudioItem item = mPlaylist.getItem(itemId);
                    if (item != null) {
                        // The item is stored in mPendingItem before showDialog();
                        // onPrepareDialog() for DIALOG_GET_TRACK_INFO picks it up and starts the
                        // fetch.
                        mPendingItem = item;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_ID_SET_RINGTONE: {
                // Each setting action needs WRITE_SETTINGS first and storage permission second;
                // ensureStoragePermission() runs the action once both are granted. Each case is
                // gated by its own flag field.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CONTEXT_GROUP_ID_SET_RINGTONE, itemId);
                    }
                    else {
                        ensureWriteSettingsPermission(CONTEXT_GROUP_ID_SET_RINGTONE, itemId);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_ID_SET_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CONTEXT_GROUP_ID_SET_NOTIFICATION_SOUND, itemId);
                    }
                    else {
                        ensureWriteSettingsPermission(CONTEXT_GROUP_ID_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_ID_SET_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(CONTEXT_GROUP_ID_SET_ALARM, itemId);
                    }
                    else {
                        ensureWriteSettingsPermission(CONTEXT_GROUP_ID_SET_ALARM, itemId);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every handled group reports true, even when its checks skipped the action.
        return true;
    }

    /**
     * Returns a PendingIntent that can be used to start the AudioService and play a track in the
     * playlist.
     *
     * @param context      the context
     * @param playlist     the playlist
     * @param index        index of the track to play
     * @param title        the track title
     * @param requestCode  unique request code of the returned PendingIntent
     *
     * @return a PendingIntent that can be used to start the AudioService
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title,
                                                 int requestCode) {
        // With flags 0, an existing PendingIntent for this request code and an equal intent is
        // returned unchanged, with its old extras.
        return PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Returns an Intent that can be used to start the AudioService and play a track in the playlist.
     *
     * @param context      the context
     * @param playlist     the playlist
     * @param index        index of the track to play
     * @param title        the track title
     *
     * @return an Intent that can be used to start the AudioService
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        // The intent carries the playlist id, the manager prefix and a PendingIntent that loads
        // Podcast37372_playlist.json, not the Playlist object itself.
        Intent intent = new Intent("com.zenririo.aluthsongslk.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", index);
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_MANAGER_PREFIX", Podcast37372_PlaylistManager.getActionPrefix());
        // An empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.zenririo.aluthsongslk.extra.TITLE", title);
        }

        // Pending intent the service can use to load the playlist again.
        Intent loadIntent = Podcast37372_PlaylistManager.createLoadIntent(context, "Podcast37372_playlist.json");
        // Each call takes a new request code from RequestCodes.next().
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Ensures that the app has permission to write to external storage, then sets the track as a
     * ringtone, notification sound or alarm sound, depending on the request code.
     *
     * @param requestCode the action type
     * @param index       index of the item in the audio playlist
     */
    private void ensureStoragePermission(int requestCode, int index) {
        // The action and index are kept in fields because the permission callback returns only the
        // request code. The request code is the context group id itself (1, 2 or 3), so
        // onRequestPermissionsResult() switches on the same constants.
        mPendingPermissionRequest = requestCode;
        mPendingTrackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog comes first only when the platform says one is due. Its positive
            // button then requests the permission, and any other button or a cancel clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case AlertDialog.BUTTON_NEGATIVE:
                                mPendingPermissionRequest = -1;
                                mPendingTrackIndex = -1;
                                break;
                            case AlertDialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast37372.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        mPendingPermissionRequest);
                                break;
                            default:
                                mPendingPermissionRequest = -1;
                                mPendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                  public final void onCancel (DialogInterface dialog) {
                      mPendingPermissionRequest = -1;
                      mPendingTrackIndex = -1;
                  }
                };
                showPermissionRationale(msg, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted, so the action runs immediately. Type codes: 1 =
            // ringtone, 2 = notification sound, 4 = alarm sound.
            switch (requestCode) {
                case CONTEXT_GROUP_ID_SET_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_GROUP_ID_SET_NOTIFICATION_SOUND:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_GROUP_ID_SET_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            mPendingPermissionRequest = -1;
            mPendingTrackIndex = -1;
        }
    }

    /**
     * Shows an alert dialog that presents a rationale for why a user might want to grant a permission to the app.
     *
     * @param rationale      the rationale
     * @param listener       a DialogInterface.OnClickListener that will be notified when the user clicks a button
     * @param cancelListener a DialogInterface.OnCancelListener that will be notified when the dialog is canceled
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * An empty grantResults array, as after an interrupted request, is treated as denied. The
     * pending fields are cleared after every result, including request codes this class does not
     * handle.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_GROUP_ID_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_GROUP_ID_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_GROUP_ID_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        mPendingPermissionRequest = -1;
        mPendingTrackIndex = -1;
    }

    /**
     * Asks the user to let the app write the system settings, opening the system settings screen
     * for that.  The pending request is completed in onActivityResult().
     *
     * @param requestCode the action type
     * @param index       index of the item in the audio playlist
     */
    private void ensureWriteSettingsPermission(int requestCode, int index) {
        // Writing system settings is granted on a system screen, not in a runtime permission
        // dialog. The chosen action and index stay pending until onActivityResult() sees
        // PERMISSION_REQUEST_WRITE_SETTINGS.
        mPendingPermissionRequest = requestCode;
        mPendingTrackIndex = index;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen for this app.
                        intent.setData(Uri.parse("package:com.zenririo.aluthsongslk"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                    default:
                        mPendingPermissionRequest = -1;
                        mPendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel (DialogInterface dialog) {
                mPendingPermissionRequest = -1;
                mPendingTrackIndex = -1;
            }
        };
        showPermissionRationale(rationale, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Settings.System.canWrite() exists only from API 23 (M); below that WRITE_SETTINGS is
        // granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Clears the finished lookup, as fetchTrackInfo() does, so the progress dialog's cancel
     * listener finds no task.
     */
    void resetTrackInfo() {
        mFetchTask = null;
        mPendingItem = null;
    }

    /**
     * New track info is shown from the top.
     */
    void refreshTrackInfoView() {
        mTrackInfoScrollY = 0;
    }

    /**
     * The track info dialog is built afresh for the new track.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Shows the track info dialog for an item once its metadata has been fetched.
     *
     * @param item   an AudioItem that represents the audio to show information for
     * @param result the fetched metadata, or null
     */
    void fetchTrackInfo(final AudioItem item, final DownloadResult result) {
        // The task and pending item are cleared before the post, so the progress dialog's cancel
        // listener finds no task and does nothing.
        mFetchTask = null;
        mPendingItem = null;
        if (mainHandler != null) {
            // mainHandler was created with the activity on the main thread, so the dialog work
            // below runs there.
            mainHandler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // null and DownloadResult.empty() both mean no metadata; the dialog then shows
                    // just the item's title and description.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: title "Episode 1" and song "Song A" give "Episode 1", two line
                        // separators, then "Song A".
                        if (result.getSongTitle().length() > 0) {
                            mTrackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        else {
                            mTrackInfoTitle = item.title;
                        }
                        // A non-zero status is shown as online, 0 as offline.
                        String status = getString((result.status != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        mTrackInfoShoutcast = status + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        mTrackInfoTitle = item.title;
                        mTrackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog() hides
                    // those sections.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = item.description;
                    // A newly fetched result starts the dialog scrolled to the top.
                    mTrackInfoScrollY = 0;
                    mShowingInfoDialog = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Returns whether the URL differs from the last one whose HTML metadata was bad.
     *
     * @param url URL to test
     */
    private boolean isNewMetadata(String url) {
        // A null URL is never new.
        return (url != null) && (!url.equals(mLastBad7Html));
    }

    /**
     * Creates the dialogs that are shown with showDialog().
     *
     * @param id the id of the dialog
     *
     * @return the newly created dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in mTrackInfoView because onPrepareDialog() fills it
                // and onSaveInstanceState() reads its scroll position.
                mTrackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            /**
                             * This method will be invoked when a button in the dialog is clicked.
                             *
                             * @param dialog the dialog that was clicked
                             * @param whichButton the button that was clicked
                             */
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The button and a cancel both clear mShowingInfoDialog, so a
                                // closed dialog is not saved as open.
                                mShowingInfoDialog = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            /**
                             * This method will be invoked when the dialog is canceled.
                             *
                             * @param dialog the dialog that was canceled
                             */
                            public void onCancel(DialogInterface dialog) {
                                mShowingInfoDialog = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    /**
                     * This method will be invoked when the dialog is canceled.
                     *
                     * @param dialog the dialog that was canceled
                     */
                    public void onCancel(DialogInterface dialog) {
                        // The task is cancelled and the dialog removed only while a fetch is
                        // running; once fetchTrackInfo() has cleared mFetchTask, it removes the
                        // dialog itself.
                        if (mFetchTask != null) {
                            mFetchTask.cancel(true);
                            mFetchTask = null;
                            mPendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Prepare a Dialog just before showing it.
     *
     * @param id the id of the dialog
     * @param dialog the dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Skipped while the dialog is not marked as showing or no view has been inflated.
                if (!mShowingInfoDialog || mTrackInfoView == null) {
                    break;
                }
                TextView titleView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                        titleView.setText(mTrackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section's heading, divider line and text are shown or hidden together, so
                // an empty field leaves no empty heading behind.
                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(mTrackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(mTrackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(mTrackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(mTrackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(mTrackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Scroll the dialog to the position the user had scrolled to before.
                        final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has been laid out
                            // and the text has a height to scroll within.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                // With no pending item there is nothing to fetch. The dialog is removed through a
                // post because it is still being prepared for showing at this point.
                if (mPendingItem == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public final void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
                final AudioItem item = mPendingItem;

                // Live streams are fetched only when their URL is not the one last recorded in
                // mLastBad7Html; otherwise the dialog is shown with DownloadResult.empty().
                if (item.type.isLiveStream()) {
                    if (isNewMetadata(item.uri)) {
                        mPendingItem = item;
                        StreamInfoTask.LoadListener listener = new StreamInfoTask.LoadListener() {
                            /**
                             * Called with the result from the stream metadata fetch task.
                             *
                             * @param result the fetched metadata
                             */
                            public void onLoaded(DownloadResult result) {
                                fetchTrackInfo(item, result);
                            }

                            public void onError(String url, int code) {
                                // onLoaded follows with DownloadResult.empty(), which closes the dialog.
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        mFetchTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        fetchTrackInfo(item, DownloadResult.empty());
                    }
                }

                // Not a live stream, so read the metadata of the file.
                else {
                    mPendingItem = item;
                    TrackInfoCallback listener = new Podcast37372TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        mFetchTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = mPlaylist.folder;
                            // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; a
                            // null or empty folder leaves the uri as the path.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd() throws an IOException for an asset stored compressed; the
                            // catch below then shows the dialog without metadata.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            mFetchTask = null;
                            mPendingItem = null;
                            if (mainHandler != null) {
                                // fetchTrackInfo() is posted rather than called, so it runs after
                                // this prepare call has returned.
                                mainHandler.post(new Runnable() {
                                    public final void run() {
                                        fetchTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }

                    // Read the metadata from the remote file.
                    else {
                        HttpMetadataTask task = new HttpMetadataTask(listener);
                        mFetchTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Does nothing when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS: {
                // resultCode is not looked at; the permission is checked again with
                // canWriteSettings(). If it is granted, storage permission comes next; otherwise
                // the pending action is dropped.
                if (canWriteSettings()) {
                    if (mPendingPermissionRequest != -1 && mPendingTrackIndex != -1) {
                        ensureStoragePermission(mPendingPermissionRequest, mPendingTrackIndex);
                    }
                } else {
                    mPendingPermissionRequest = -1;
                    mPendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true if the device has telephony capabilities, false otherwise.
     *
     * @return true if the device has telephony capabilities, otherwise false
     */
    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
        // telephony.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Asks the SetRingtoneService to set the track at the specified position as a ringtone,
     * notification sound or alarm sound, depending on the specified type.
     *
     * @param index            position in the playlist of the track
     * @param type             1 for a ringtone, 2 for a notification sound, 4 for an alarm sound
     *
     */
    private void setAsRingtone(int index, int type) {
        // Checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, then telephony for ringtones (type 1) only. Each failure ends in a Toast instead
        // of starting SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (mPlaylist != null) {
                AudioItem item = null;
                if (mPlaylist.isValidIndex(index)) {
                    item = mPlaylist.getItem(index);
                }
                if (item != null) {
                    // Live streams cannot be set as sounds.
                    if (!item.type.isLiveStream()) {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                            intent.putExtra("com.zenririo.aluthsongslk.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                    else {
                        String ringtoneTypeName = getRingtoneTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String ringtoneTypeName = getRingtoneTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the name of a ringtone type.
     *
     * @param type      1 for a ringtone, 2 for a notification sound, 4 for an alarm sound
     *
     * @return name of the ringtone type
     */
    private String getRingtoneTypeName(int type) {
        // Only 1, 2 and 4 are valid, and any other type throws IllegalArgumentException; the
        // callers in this class pass only those three.
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks if external storage is available for read and write.
     *
     * @return true if external storage is available for read and write; false, otherwise
     */
    private static boolean isExternalStorageMounted() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        // We can read and write the media.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
        }

        return mExternalStorageAvailable;
    }

    /**
     * Returns a "listening to" message that describes a track with its title, artist, album, date and URI.
     *
     * @param item AudioItem to describe
     * @return the message describing the track
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {

            // Build a text string that describes the track.
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String dateString = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDateString = (dateString != null && dateString.length() > 0);
                // Example: title "Ep 1", artist "Artist", album "Talks", no date and uri "ep1.mp3"
                // give "Ep 1 (Artist, Talks) ep1.mp3", which is then put into
                // R.string.listening_to. With only a date, the parentheses hold just the formatted
                // date.
                if (hasArtist || hasAlbum || hasDateString) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasDateString) {
                            Date date = DateParser.parse(dateString);
                            // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short date in the
                            // device's locale format.
                            String month = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                            trackTitle += ", " + month;
                        }
                    }
                    else if (hasAlbum) {
                        trackTitle += album;
                        if (hasDateString) {
                            Date date = DateParser.parse(dateString);
                            String month = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                            trackTitle += ", " + month;
                        }
                    }
                    else if (hasDateString) {
                        Date date = DateParser.parse(dateString);
                        String month = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                        trackTitle += month;
                    }
                    trackTitle += ")";
                }
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += item.uri;
                nowPlayingText = trackTitle;
            }
            else {
                // Without a title only the URI is used; with neither, an empty string is put into
                // the listening_to text.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Called when one of the View objects managed by this Activity is clicked.
     *
     * @param v the View that was clicked
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (mAudioService != null) {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.playerType = 2;
                Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());

                // Without a playlist the play intent asks for index 0.
                int playlistIndex = (mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0;
                intent.putExtra("com.zenririo.aluthsongslk.extra.TRACK_INDEX", playlistIndex);
                intent.putExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 2);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (mAudioService != null) {
                startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (mAudioService != null) {
                startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service. Otherwise
            // only the playlist's current index moves and the rows are redrawn; nothing is played.
            if (isPlayingPlaylist()) {
                startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
            }
            else {
                if (mPlaylist != null) {
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
            }
            else {
                if (mPlaylist != null) {
                    mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            }
            else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = (mPlaylist != null) ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            String msg;
            // Each case sets the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF and shows
            // a toast naming it.
            switch (repeatMode) {
                case OFF:
                    msg = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    break;
                case ONE_TRACK:
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                    break;
                case ALL_TRACKS:
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts the refresh animation in the action bar, if the refresh action is already visible,
     * and sets a flag so the animation can be started when the refresh action is rendered.
     */
    private void startRefreshAnimation() {
        // If the refresh item exists, the animation starts now and the flag is cleared; otherwise
        // the flag is set so onCreateOptionsMenu() starts it later. The flag is also kept in the
        // saved state.
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshMenuItem);
            mRefreshAnimating = false;
        }
        else {
            mRefreshAnimating = true;
        }
    }

    /**
     * Stops the refresh animation in the action bar, if the refresh action is already visible,
     * and clears the flag that starts the animation when the refresh action is rendered.
     */
    private void stopRefreshAnimation() {
        // The flag is cleared even when there is no item, so a later onCreateOptionsMenu() does
        // not start the animation.
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }
        mRefreshAnimating = false;
    }

    /**
     * Instructs the PlaylistManager to load a saved playlist.
     *
     * @param maxAgeMilliSecs maximum age in milliseconds of the saved playlist before it is considered stale
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.action.LOAD", null, this,
                Podcast37372_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37372_playlist.json");
        // maxAgeMilliSecs is put as a long extra; the callers here pass 0 or one day (86,400,000
        // ms).
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Instructs the PlaylistManager to save the playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.action.SAVE", null, this,
                Podcast37372_PlaylistManager.class);
        intent.putExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.FILENAME", "Podcast37372_playlist.json");
        // The SAVE intent carries only the file name; the playlist itself goes to the manager
        // through setPlaylist().
        Podcast37372_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Displays a status message in the current track TextView.
     *
     * @param statusText the message to display
     */
    private void showStatusText(String statusText) {
        // Stored so onSaveInstanceState() keeps it and onCreate() shows it again.
        mStatusText = statusText;

        // The view is looked up on demand; onStop() and playTrack() drop the cached reference.
        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(statusText);
        }
    }

    /**
     * Stores the toolbar color taken from the swatch.
     *
     * @param swatchColor the dominant color from the bitmap swatch, or -1
     * @param swatchFlags the swatch flags
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchFlags) {
        // -1 means no swatch color, and the previous toolbarColor is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Returns whether the cached file with the given name exists.
     *
     * @param fileName name of the cached file
     * @return true if the cache service is bound and the file exists
     */
    private boolean isCachedFileFound(String fileName) {
        // Touches the file system and is called from CacheSyncTask's background thread. Gives
        // false when the cache service is not bound or the name is null or empty.
        AudioCacheService service = mAudioCacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Hands a new playlist to the AudioService, keeping the current track of the service's matching playlist.
     *
     * @param playlist the new playlist
     */
    private void syncPlaylistWithService(Playlist playlist) {
        // Nothing is done without a bound service or a playlist.
        if (mAudioService != null && playlist != null) {
            Playlist serviceCopy = mAudioService.getPlaylist();
            if (serviceCopy != null) {
                Playlist.sync();
                // If the service already holds this very instance, only the player state is
                // copied. A different service playlist that does not match is left in the service,
                // and this method returns without handing ours over.
                if (!serviceCopy.isEqualTo(mPlaylist)) {
                    if (!serviceCopy.isSameAs(playlist)) {
                        return;
                    }
                    int trackIndex = serviceCopy.getCurrentIndex();

                    // If the current index does not hold the service's current item, search for the item.
                    if (trackIndex == -1 || !AudioItem.areSame(serviceCopy.getItem(trackIndex), mAudioService.getCurrentItem())) {
                        AudioItem item = mAudioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = playlist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }

                // Take over the playback state of the service.
                playlist.playerState = mAudioService.getState();
            }
            // Also reached when the service had no playlist at all; the new one is then handed
            // over without copying any index or state.
            mAudioService.setPlaylist(playlist);
            mAudioService.playerType = 2;
        }
    }

    /**
     * Implements a BroadcastReceiver that handles messages from the SetRingtone Service.
     */
    private class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Called when a broadcast message is received.
         *
         * @param context application context
         * @param intent incoming Intent
         */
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
     * Implements a BroadcastReceiver that handles messages from the PlaylistManager.
     */
    private class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Called when a broadcast message is received.
         *
         * @param context application context
         * @param intent incoming Intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before mPlaylist is replaced, so it compares the service with the old
                // playlist; a service without a playlist counts as playing ours.
                boolean isPlayingPlaylist = (mAudioService != null
                        && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mPlaylist)));
                // The new playlist gets repeat OFF and the shuffle mode from getShuffleMode(), not
                // the values it was loaded with.
                Playlist.RepeatMode prevRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                Playlist playlist = Podcast37372_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = prevRepeatMode;
                    mPlaylist.shuffleMode = prevShuffleMode;
                    // syncPlaylistWithService() runs before refreshList(), so the index and player
                    // state copied from the service are in place when rows are drawn and auto play
                    // is decided.
                    syncPlaylistWithService(mPlaylist);
                    refreshList();
                    // The expanded case below does not call savePlaylist(); its expansion intent
                    // carried SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 2;
                    }
                    // The menu is rebuilt so the go-to-current and refresh items match the new
                    // playlist.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays.
                expandPlaylist();
            }
            else if ("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = (mAudioService != null &&
                        (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mPlaylist)));
                Playlist.RepeatMode prevRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                Playlist playlist = Podcast37372_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = prevRepeatMode;
                    mPlaylist.shuffleMode = prevShuffleMode;
                    syncPlaylistWithService(mPlaylist);
                    refreshList();
                    if (isPlayingPlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            }
            else if ("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.zenririo.aluthsongslk.Podcast37372.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.zenririo.aluthsongslk.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf() throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING stops the animation; loading
                    // and saving errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles broadcast messages from AudioCacheService.
     */
    private class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Called when a broadcast message is received.
         *
         * @param context application context
         * @param intent incoming Intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenririo.aluthsongslk.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Any status change redraws every row.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.zenririo.aluthsongslk.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && mPlaylist != null) {
                    mPlaylist.indexOfUri(fromUri);
                }
            }

            // Display a Toast to confirm that a track was deleted.
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && mPlaylist != null) {
                    // The toast is shown only for tracks in this playlist; deletions of other
                    // tracks are ignored.
                    int index = mPlaylist.indexOfUri(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast37372.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Sync the cache states and refresh the list.
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zenririo.aluthsongslk.extra.FILENAME");
                // Either cache file starts a sync, so one bind can start two tasks. mLoadTask
                // keeps only the latest, and that is the one onStop() cancels.
                if (filename != null && (filename.equals(AUDIO_CACHE_FILENAME) ||
                        filename.equals(ALT_AUDIO_CACHE_FILENAME))) {
                    mLoadTask = new CacheSyncTask();
                    if (mLoadTask != null) {
                        mLoadTask.execute();
                    }
                    // Rows are redrawn right away with the loaded data; the task redraws again if
                    // it changes any state.
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.CANCELLED".equals(action)) {

            }
            else if ("com.zenririo.aluthsongslk.AudioCache.broadcast.ERROR".equals(action)) {
                String expMsg = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                // Empty error messages are not shown.
                if (expMsg != null && expMsg.length() > 0) {
                    Toast.makeText(Podcast37372.this, expMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles broadcast messages from AudioService.
     */
    private class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Called when a broadcast message is received.
         *
         * @param context application Context
         * @param intent the Intent object that is broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts while the service plays another playlist are ignored, including its
            // errors.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.zenririo.aluthsongslk.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.zenririo.aluthsongslk.extra.STATE");
                intent.getIntExtra("com.zenririo.aluthsongslk.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.zenririo.aluthsongslk.broadcast.POSITION_CHANGED".equals(action)) {
                if (mProgressBar != null) {
                    // Updates only while a progress bar is attached; SEEK_POSITION defaults to 0.
                    int seekPosition = intent.getIntExtra("com.zenririo.aluthsongslk.extra.SEEK_POSITION", 0);
                    mProgressBar.setProgress(seekPosition);
                    if (mTimeCurrentView == null) {
                        mTimeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (mTimeCurrentView != null) {
                        mTimeCurrentView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            }
            else if ("com.zenririo.aluthsongslk.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            }
            else if ("com.zenririo.aluthsongslk.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.zenririo.aluthsongslk.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.zenririo.aluthsongslk.extra.ERROR_MESSAGE");
                // The error replaces the track title line and is kept in mStatusText for the saved
                // state.
                if (msg != null) {
                    showStatusText(msg);
                }
            }
        }
    }

    /**
     * Syncs the cache states of the playlist tracks with the cached files and the playback state
     * of the AudioService.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Returns true if any cache state changed.
         *
         * @param params not used
         * @return true if any cache state changed
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Runs on a background thread and reads mPlaylist and mAudioService directly; the
            // cache service is read once here, since onStop() sets its field to null. The loops
            // check isCancelled() for each track, so a cancel() from onStop() ends them between
            // items.
            Playlist playlist = mPlaylist;
            AudioCacheService mAudioCacheService = Podcast37372.this.mAudioCacheService;
            boolean changed = false;
            if (playlist != null && mAudioCacheService != null) {
                // With a bound AudioService the sync checks cached files, resumes queued downloads
                // and mirrors playback states; without one it only checks cached files.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (mAudioService != null) {
                    boolean isPlayingPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no track of this playlist is treated as current.
                    AudioItem currentItem = isPlayingPlaylist ? mAudioService.getCurrentItem() : AudioItem.empty();
                    int size = mPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = mPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (mAudioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = mAudioCacheService.getItem(fromUri);

                                // Clear the cached flag if the cached file is gone.
                                if (cacheItem.pinned) {
                                    // Caching that is switched off counts the same as a missing
                                    // file.
                                    if (!(cacheEnabled && isCachedFileFound(cacheItem.fileName))) {
                                        mAudioCacheService.setPinned(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFileFound(cacheItem.fileName)) {
                                        mAudioCacheService.setPinned(fromUri, true);
                                    } else {
                                        mAudioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only when resuming is enabled,
                                // and only for remote tracks that are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        mAudioCacheService.download(item.uri, false);
                                    }
                                }

                                // A track that is not the one being played is stopped.
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrentItem)) {
                                    mAudioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Take over the state of the media player for the track being played.
                            if (isPlayingPlaylist && isCurrentItem) {
                                // The current track mirrors the player: STREAMING or PLAYING while
                                // playing, PAUSED while paused. In any other player state it is
                                // left alone and does not count as a change.
                                if (mAudioService.isPlaying()) {
                                    if (mAudioService.isStreaming()) {
                                        mAudioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        mAudioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!mAudioService.isPaused()) {
                                        continue;
                                    }
                                    mAudioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached-file rules run; a cached track whose file
                    // is still present is skipped without marking a change.
                    int size = mPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = mPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (mAudioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = mAudioCacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && isCachedFileFound(cacheItem.fileName)) {
                                        continue;
                                    }
                                    mAudioCacheService.setPinned(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && isCachedFileFound(cacheItem.fileName)) {
                                        mAudioCacheService.setPinned(fromUri, true);
                                    } else {
                                        mAudioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (mPlaylist != null) {
                AudioCacheService cacheService = mAudioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Notifies the list adapter if any cache state changed.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled run or a run that changed nothing does not redraw the rows.
            if (!isCancelled() && changed && mRecyclerView != null) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Performs final initialization when the audio cache service is bound to this activity.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {

        /**
         * Performs final initialization when the audio cache service is bound to this activity.
         *
         * @param className name of the component that represents the connection to the service
         * @param service the IBinder that is used to communicate with the service
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the cache service through serviceReference; mAudioCacheBound
            // is set only here.
            mAudioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            mAudioCacheBound = true;

            // Both cache files are loaded on every bind: the shared audio_cache.dat and this
            // activity's Podcast37372_cache.dat.
            mAudioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            mAudioCacheService.loadAndMerge(ALT_AUDIO_CACHE_FILENAME);

            if (mAudioService != null && mPlaylist != null
                    && mPlaylist.isSameAs(mAudioService.getPlaylist())) {
                // The playlist is marked active only when the service is already playing this
                // playlist.
                mAudioService.setAutoPlay(true);
            }
            PlaylistAdapter2 adapter = (PlaylistAdapter2) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener(mAudioCacheService);
            }
            // A sync also runs right away; AudioCacheServiceReceiver starts another one when a
            // LOADED broadcast names one of these two files.
            mLoadTask = new CacheSyncTask();
            if (mLoadTask != null) {
                mLoadTask.execute();
            }
        }

        /**
         * This method is called when the connection to the service has been lost.
         *
         * @param name the component name of the service whose connection has been lost
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; mAudioCacheService and mAudioCacheStarting keep
            // their values until onStop().
            mAudioCacheBound = false;
            mCacheListener = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener((AudioCacheListener) null);
            }
        }
    };

    /**
     * Performs final initialization when the audio service is bound to this activity.
     */
    private ServiceConnection mAudioConnection = new ServiceConnection() {

        /**
         * Performs final initialization when the audio service is bound to this activity.
         *
         * @param className name of the component that represents the connection to the service
         * @param service the IBinder that is used to communicate with the service
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through serviceReference; from here on
            // mServiceBound describes a live binding.
            mAudioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            mServiceBound = true;
            if (mPlaylist != null && mAudioService != null) {
                Playlist serviceCopy = mAudioService.getPlaylist();
                // A non-empty service playlist that matches ours is adopted: mPlaylist becomes the
                // service's own instance, so the current index and player state are shared from
                // then on. A non-empty playlist that does not match is left playing, and ours is
                // not handed over. An empty or missing one is replaced by ours.
                if (serviceCopy != null && serviceCopy.size() != 0) {
                    if (mPlaylist.isSameAs(serviceCopy)) {
                        mPlaylist = serviceCopy;
                        mAudioService.playerType = 2;
                        mAudioService.setAutoPlay(true);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceCopy);
                        }
                    }
                }
                else {

                    // The service has no playlist yet, so set it.
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playerType = 2;
                    mAudioService.setAutoPlay(true);
                }

                mLoadTask = new CacheSyncTask();
                if (mLoadTask != null) {
                    mLoadTask.execute();
                }
                // Auto play requests that refreshList() left waiting are handled here, and an
                // explicit index wins over mAutoPlayPending. Unlike refreshList(), this path
                // starts the track without checking whether the service is already playing.
                if (mAutoPlayTrackIndex >= 0) {
                    playTrack(mAutoPlayTrackIndex);
                    mAutoPlayTrackIndex = -1;
                    mAutoPlayPending = false;
                }
                else if (mAutoPlayPending) {
                    playTrack(0);
                    mAutoPlayPending = false;
                }
            }
            // Runs even without a playlist, so the go-to-current item is re-evaluated now that a
            // service exists.
            supportInvalidateOptionsMenu();
        }

        /**
         * Called when the connection to the AudioService has been lost.
         *
         * @param className name of the component that represents the connection to the service
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; mAudioService keeps its reference until onDestroy().
            mServiceBound = false;
        }
    };

    /**
     * Blinks the elapsed time view.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public final void run() {
            // Each tick applies the current flag and then flips it, so the view alternates between
            // visible and invisible; nothing happens before the view has been looked up.
            if (mTimeCurrentView != null) {
                if (mBlinkVisible) {
                    mTimeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    mTimeCurrentView.setVisibility(View.INVISIBLE);
                }
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    /**
     * Updates the position of the progress bar every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            // Reschedules itself every 1000 ms only while playing, so it stops by itself once
            // playback pauses or stops. A position of -1 is passed to the bar as it is, and the
            // time shows 0:00.
            if (mAudioService != null) {
                if (mProgressBar != null) {
                    int position = mAudioService.getPosition();
                    if (position != -1) {
                        mProgressBar.setProgress(position);
                        if (mTimeCurrentView == null) {
                            mTimeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (mTimeCurrentView != null) {
                            mTimeCurrentView.setText(TimeFormatter.format(position));
                        }
                    }
                    else {
                        mProgressBar.setProgress(position);
                        if (mTimeCurrentView == null) {
                            mTimeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (mTimeCurrentView != null) {
                            mTimeCurrentView.setText("0:00");
                        }
                    }
                    if (mAudioService.isPlaying()) {
                        mProgressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The AudioService lets Podcast episodes play in the background.
     */
    private AudioService mAudioService;

    /**
     * The playlist this screen shows.
     */
    private Playlist mPlaylist;

    /**
     * Broadcast receiver to handle messages from the AudioCacheService.
     */
    private AudioCacheServiceReceiver mAudioCacheReceiver;

    /**
     * Broadcast receiver to handle messages from the AudioService.
     */
    private AudioServiceReceiver mAudioServiceReceiver;

    /**
     * Broadcast receiver to handle messages from the SetRingtoneService.
     */
    private SetRingtoneReceiver mSetRingtoneReceiver;

    /**
     * Broadcast receiver to handle messages from PlaylistManager.
     */
    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    /**
     * Local Broadcast Manager.
     */
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * The AudioCacheService manages the cached media files and their download queue.
     */
    private AudioCacheService mAudioCacheService;

    /**
     * Set to null when the cache service disconnects.
     */
    private AudioCacheListener mCacheListener;

    /**
     * Syncs the cache states of the playlist tracks in the background.
     */
    private CacheSyncTask mLoadTask;

    /**
     * Shows the current track title or a status message.
     */
    private TextView mTrackTitleView;

    /**
     * Shows how much of the current track has been played.
     */
    private SeekBar mProgressBar;

    /**
     * Looked up in onCreate(); receivers and tasks use it without a null check, so it has to be
     * set before onStart() registers them.
     */
    protected RecyclerView mRecyclerView;

    /**
     * Set in onCreate() and used to save and restore the first fully visible row.
     */
    protected LinearLayoutManager mLayoutManager;

    /**
     * Shows the elapsed playing time for the current track.
     */
    private TextView mTimeCurrentView;

    /**
     * Stores the initial display rotation.
     */
    private int mLastRotation = -1;

    /**
     * Tells whether the first track should be played once the playlist and the service are ready.
     */
    private boolean mAutoPlayPending;

    /**
     * Tells which track should be played automatically, or -1 for none.
     */
    private int mAutoPlayTrackIndex = -1;

    /**
     * Set when the activity is recreated for a configuration change; cleared in onPause().
     */
    private boolean mRetainingInstance;

    /**
     * State of the binding to the AudioCacheService.
     */
    private boolean mAudioCacheStarting;
    /**
     * The Starting flag is set when bindService() is called and the Bound flag when
     * onServiceConnected() runs; onStart() binds only while both are false.
     */
    private boolean mAudioCacheBound;

    /**
     * State of the binding to the AudioService.
     */
    private boolean mServiceStarting;
    /**
     * Same pair of rules as for the cache service: onStart() binds only while both flags are
     * false, and onStop() clears both.
     */
    private boolean mServiceBound;
    /**
     * The pending context group id (1, 2 or 3) and playlist index of a setting action; -1 in both
     * means nothing is pending. They are always set and cleared together.
     */
    private int mPendingPermissionRequest = -1;
    private int mPendingTrackIndex = -1;

    /**
     * Replaced from PodcastPreferences in every onStart().
     */
    private PlayerType mPlaybackMode = PlayerType.STREAM;

    /**
     * Created on first use in setRepeatMode() and reused after that.
     */
    private Toast mToast = null;

    private int mTitleTextColor = -536870913;
    private int mSubtitleTextColor = -536870913;

    /**
     * Set from the toolbar swatch; a swatch color of -1 leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * Passed to AppUtils.getAppName() for the default share text.
     */
    int currentIndex = -1;

    // Options that are shown in the menus.
    private boolean ringtoneEnabled = false;
    /**
     * notificationEnabled gates the notification sound action; ringtoneEnabled above it gates the
     * ringtone action, and alarmEnabled below gates the alarm action.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareMenuEnabled gates sharing from the context menu; shareOptionEnabled gates the share
     * item of the options menu.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Used for blinking the elapsed time view.
     */
    private boolean mBlinkVisible = false;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The task that fetches the metadata of a track.
     */
    MetadataTask mFetchTask;

    /**
     * The item whose metadata is being fetched.
     */
    AudioItem mPendingItem;

    /**
     * URL whose HTML metadata was last found to be bad.
     */
    volatile String mLastBad7Html;

    // Holds a reference to the refresh action item while it is visible.
    private MenuItem mRefreshMenuItem;

    // Track information shown in the info dialog.
    private View mTrackInfoView;
    /**
     * True from showDialog(DIALOG_TRACK_INFO) in fetchTrackInfo() or Podcast37372TrackInfoCallback
     * until the dialog's button or a cancel; kept in the saved state.
     */
    boolean mShowingInfoDialog;
    /**
     * Vertical scroll of the info dialog; saved only while the dialog shows and reset to 0 for
     * each new result.
     */
    int mTrackInfoScrollY;
    private String mStatusText;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    String mTrackInfoTitle;

    // Indicates whether the "refresh" action should be visible, and whether it should be animating.
    private boolean mPlaylistIsExpandable;
    /**
     * Set when an animation was requested before the refresh item existed.
     */
    private boolean mRefreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu() keeps the refresh item.
     */
    private boolean mNeedRefresh = false;

    // Names of the cache files.
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * AudioCacheServiceReceiver starts a sync only for LOADED broadcasts naming one of these two
     * files.
     */
    private static final String ALT_AUDIO_CACHE_FILENAME = "Podcast37372_cache.dat";

    // Keys to use for saving the activity state.
    private static final String SAVED_INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Each key must stay distinct; a repeated key would make one saved value overwrite another in
     * the bundle.
     */
    private static final String SAVED_INSTANCE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_INSTANCE_STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_INSTANCE_STATE_STATUS_TEXT = "StatusText";
    private static final String SAVED_INSTANCE_STATE_GETTING_INFO = "GettingTrackInfo";
    private static final String SAVED_INSTANCE_STATE_SHOWING_INFO_DIALOG = "ShowingTrackInfo";
    private static final String SAVED_INSTANCE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_INSTANCE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_INSTANCE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_INSTANCE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_INSTANCE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_INSTANCE_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_INSTANCE_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_INSTANCE_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    // Dialog ids.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for showDialog(); onCreateDialog() passes any other id to the base class.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Codes used to identify which context-menu item was selected by the user.
    private static final int CONTEXT_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    /**
     * Group ids tell the context menu actions apart, while the item id carries the playlist index.
     * 1, 2 and 3 also serve as permission request codes, so they must stay non-negative and
     * distinct from any other permission request of this activity.
     */
    private static final int CONTEXT_GROUP_ID_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_ID_STREAM = 14;
    private static final int CONTEXT_GROUP_ID_PLAY = 15;
    private static final int CONTEXT_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_GROUP_ID_STOP = 17;
    private static final int CONTEXT_GROUP_ID_REWIND = 18;
    private static final int CONTEXT_GROUP_ID_DELETE_DOWNLOADED = 19;
    private static final int CONTEXT_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_GROUP_ID_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_ID_SET_RINGTONE = 1;
    private static final int CONTEXT_GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ID_SET_ALARM = 3;

    // Extras that can be added to the intent that starts the activity.
    private static final String INTENT_EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * The request code given to startActivityForResult() for the write settings screen and matched
     * in onActivityResult().
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
}
