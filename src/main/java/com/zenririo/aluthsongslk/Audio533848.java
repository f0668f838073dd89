/*
 * Fits the shared AudioActivity to one section. The constructor gives the superclass the section
 * name, the title and track-array resource ids, the playlist folder path and the manager class.
 * Each override either forwards to a static Audio533848_PlaylistManager method or builds a new
 * track-info helper tied to this activity. The class declares no fields of its own.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * The Audio533848 section's playlist screen: its title, tracks and playlist folder, its own
 * Audio533848_PlaylistManager, and its own track-info helpers Audio533848ResultHandler,
 * Audio533848TrackInfoHandler, Audio533848ShowTrackInfoRunnable and
 * Audio533848TrackInfoErrorRunnable.
 */
public class Audio533848 extends AudioActivity {

    public Audio533848() {
        super("Audio533848", R.string.Audio533848_activity_title,
                R.array.Audio533848_track_files, R.array.Audio533848_track_titles,
                R.array.Audio533848_track_descriptions, R.array.Audio533848_track_types,
                "Audio533848/playlist", Audio533848_PlaylistManager.class);
    }

    @Override
    protected String getActionPrefix() {
        return Audio533848_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        // The status query and the three state checks below pass this activity to the manager, but
        // the playlist getter and setter take no context.
        return Audio533848_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio533848_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio533848_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio533848_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // The playlist is handed to a static manager call rather than kept in a field here, and
        // getCurrentPlaylist asks the manager for it.
        Audio533848_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio533848_PlaylistManager.getPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Audio533848_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // Each factory returns a new object bound to this activity, and all of them except the
        // error runnable are also bound to the given item.
        return new Audio533848ResultHandler(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio533848TrackInfoHandler(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio533848ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Audio533848TrackInfoErrorRunnable(this);
    }
}
