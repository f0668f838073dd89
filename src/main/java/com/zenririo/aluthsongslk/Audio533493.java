/*
 * Sets up one playlist screen on AudioActivity. The constructor passes its tag, title, four track
 * resource arrays, playlist folder and manager class. Every playlist query and change goes to a
 * static method of Audio533493_PlaylistManager. The four factory methods build this screen's
 * helpers: a listener that forwards results to showTrackInfo, a callback that fills and shows
 * dialog 2, a fallback that shows it without fetched details, and an error toast.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * The Audio533493 section's playlist screen: its title, tracks and playlist folder, its own
 * Audio533493_PlaylistManager, and its own track-info helpers Audio533493StreamLoadListener..Audio533493TrackInfoErrorRunnable.
 */
public class Audio533493 extends AudioActivity {

    public Audio533493() {
        super("Audio533493", R.string.Audio533493_activity_title,
                R.array.Audio533493_track_files, R.array.Audio533493_track_titles,
                R.array.Audio533493_track_descriptions, R.array.Audio533493_track_types,
                "Audio533493/playlist", Audio533493_PlaylistManager.class);
    }

    @Override
    protected String getActionPrefix() {
        return Audio533493_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        // The status is read through the manager's readStatus, with this activity passed as the
        // context.
        return Audio533493_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio533493_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio533493_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio533493_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // Playlist set and get take no activity, so the current playlist lives outside this
        // instance.
        Audio533493_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio533493_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Audio533493_PlaylistManager.createLoadIntent(context, filename);
    }

    /**
     * Each item gets its own listener, so the result is matched to the item it was requested for.
     */
    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        return new Audio533493StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio533493TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        // The fallback prepares the dialog before filling the fields, while the callback prepares
        // it after the refresh.
        return new Audio533493ShowTrackInfoRunnable(this, item);
    }

    /**
     * The error helper only removes dialog 3 and toasts, so any fields from an earlier track
     * remain.
     */
    @Override
    protected Runnable newTrackInfoError() {
        return new Audio533493TrackInfoErrorRunnable(this);
    }
}
