/*
 * Audio533787 is one section's AudioActivity. The constructor passes its name, title, track
 * arrays, playlist path and the Audio533787_PlaylistManager class up to AudioActivity. Status, the
 * loading, expanding and saving checks, the current playlist and load intents are all static calls
 * on that manager, so no manager object lives in the activity. The four factories build a new
 * helper per call. The stream listener forwards a DownloadResult to showTrackInfo, the callback
 * and fallback fill the trackInfo fields from one AudioItem and show dialog 2, and the error
 * runnable removes dialog 3 and shows a toast.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * The Audio533787 section's playlist screen: its title, tracks and playlist folder, its own
 * Audio533787_PlaylistManager, and its own track-info helpers Audio533787StreamLoadListener,
 * Audio533787TrackInfoResultCallback, Audio533787TrackInfoFallbackRunnable and
 * Audio533787TrackInfoErrorRunnable.
 */
public class Audio533787 extends AudioActivity {

    public Audio533787() {
        super("Audio533787", R.string.Audio533787_activity_title,
                R.array.Audio533787_track_files, R.array.Audio533787_track_titles,
                R.array.Audio533787_track_descriptions, R.array.Audio533787_track_types,
                "Audio533787/playlist", Audio533787_PlaylistManager.class);
    }

    @Override
    protected String getActionPrefix() {
        return Audio533787_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        // This manager is queried through readStatus, not through getStatus as Audio533768 and
        // Audio533800 do.
        return Audio533787_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio533787_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio533787_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio533787_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio533787_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio533787_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Audio533787_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        return new Audio533787StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio533787TrackInfoResultCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio533787TrackInfoFallbackRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Audio533787TrackInfoErrorRunnable(this);
    }
}
