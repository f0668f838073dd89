/*
 * Sets up one playlist screen on AudioActivity. The constructor passes its tag, title, four track
 * resource arrays, playlist folder and manager class. Every playlist query and change goes to a
 * static method of Audio533483_PlaylistManager, and most of those methods share the overridden
 * names, except loadStatus. The four factory methods at the end each return a new helper bound to
 * this activity, and to the item where one is given.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * The Audio533483 section's playlist screen: its title, tracks and playlist folder, its own
 * Audio533483_PlaylistManager, and its own track-info helpers Audio533483ResultListener,
 * Audio533483TrackInfoListener, Audio533483ShowTrackDialog and Audio533483TrackInfoError.
 */
public class Audio533483 extends AudioActivity {

    public Audio533483() {
        super("Audio533483", R.string.Audio533483_activity_title,
                R.array.Audio533483_track_files, R.array.Audio533483_track_titles,
                R.array.Audio533483_track_descriptions, R.array.Audio533483_track_types,
                "Audio533483/playlist", Audio533483_PlaylistManager.class);
    }

    @Override
    protected String getActionPrefix() {
        return Audio533483_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        // The status comes from the manager's loadStatus, called with this activity as the
        // context.
        return Audio533483_PlaylistManager.loadStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        // Both busy checks pass this activity to the manager, so the answer depends on its
        // per-context state, not on a field here.
        return Audio533483_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio533483_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio533483_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * Unlike the busy checks, setting and getting the playlist take no activity, so this screen
     * keeps no copy of it.
     */
    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio533483_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio533483_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Audio533483_PlaylistManager.createLoadIntent(context, filename);
    }

    /**
     * Each call builds a fresh listener for the given item, so overlapping lookups never share one
     * listener object.
     */
    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        return new Audio533483ResultListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio533483TrackInfoListener(this, item);
    }

    /**
     * The fallback and the callback are built per item, while the error helper takes only the
     * activity.
     */
    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio533483ShowTrackDialog(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Audio533483TrackInfoError(this);
    }
}
