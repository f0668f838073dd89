/*
 * Adapts the shared AudioActivity to one section. The constructor gives the superclass the section
 * name, the title and track-array resource ids, the playlist folder path and the manager class.
 * Every override either forwards to a static Audio533890_PlaylistManager method or creates a
 * track-info helper bound to this activity. No fields are declared here.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * The Audio533890 section's playlist screen: its title, tracks and playlist folder, its own
 * Audio533890_PlaylistManager, and its own track-info helpers Audio533890StreamLoadListener..Audio533890TrackInfoErrorRunnable.
 */
public class Audio533890 extends AudioActivity {

    public Audio533890() {
        super("Audio533890", R.string.Audio533890_activity_title,
                R.array.Audio533890_track_files, R.array.Audio533890_track_titles,
                R.array.Audio533890_track_descriptions, R.array.Audio533890_track_types,
                "Audio533890/playlist", Audio533890_PlaylistManager.class);
    }

    @Override
    protected String getActionPrefix() {
        return Audio533890_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        // The status query and the three state checks pass this activity as the context, but the
        // playlist getter and setter do not.
        return Audio533890_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio533890_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio533890_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio533890_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // The playlist is handed to the manager rather than kept in a field here, and
        // getCurrentPlaylist reads it back through getLoadedPlaylist.
        Audio533890_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio533890_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Audio533890_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // Builds a new listener for each item, so each lookup result reaches this activity
        // together with the item it was started for.
        return new Audio533890StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio533890TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio533890ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Audio533890TrackInfoErrorRunnable(this);
    }
}
