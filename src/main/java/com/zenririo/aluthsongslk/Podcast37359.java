package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37359's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37359 extends PodcastActivity {

    public Podcast37359() {
        super("Podcast37359", R.string.Podcast37359_activity_title, R.array.Podcast37359_track_files,
                R.array.Podcast37359_track_titles, R.array.Podcast37359_track_descriptions,
                R.array.Podcast37359_track_types, "Podcast37359/podcast_playlist",
                Podcast37359_PlaylistManager.class, Podcast37359_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37359_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Podcast37359_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37359_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37359_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37359_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37359_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37359_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37359_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        return new Podcast37359StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37359TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        // Unlike the callback, this runnable calls prepareTrackInfoDialog before filling the
        // fields.
        return new Podcast37359ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        // Builds a fresh runnable on each call; it needs only the activity.
        return new Podcast37359TrackInfoErrorRunnable(this);
    }
}
