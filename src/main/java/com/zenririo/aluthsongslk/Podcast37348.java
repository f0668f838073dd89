/*
 * Binds the shared PodcastActivity to Podcast37348's title, track arrays, playlist path, manager
 * class and episode class. Every status and playlist hook delegates to a static
 * Podcast37348_PlaylistManager method, so that state is held by the manager class, not by this
 * instance. Every factory hook returns a new helper bound to this activity.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37348's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37348 extends PodcastActivity {

    public Podcast37348() {
        // Every resource id and class literal here must name Podcast37348; one from another
        // section would mix that section's tracks or classes into this screen.
        super("Podcast37348", R.string.Podcast37348_activity_title, R.array.Podcast37348_track_files,
                R.array.Podcast37348_track_titles, R.array.Podcast37348_track_descriptions,
                R.array.Podcast37348_track_types, "Podcast37348/podcast_playlist",
                Podcast37348_PlaylistManager.class, Podcast37348_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37348_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Podcast37348_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37348_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37348_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37348_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // This writes the same static holder that Podcast37348_Episode.getPlaylist reads, which is
        // how a chosen playlist reaches the episode screen.
        Podcast37348_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37348_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37348_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // A new listener is made for each call and bound to the given item, so each download
        // result lands on the track it was requested for.
        return new Podcast37348StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37348TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Podcast37348ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Podcast37348TrackInfoErrorRunnable(this);
    }
}
