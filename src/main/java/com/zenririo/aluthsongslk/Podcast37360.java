package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37360's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37360 extends PodcastActivity {

    public Podcast37360() {
        super("Podcast37360", R.string.Podcast37360_activity_title, R.array.Podcast37360_track_files,
                R.array.Podcast37360_track_titles, R.array.Podcast37360_track_descriptions,
                R.array.Podcast37360_track_types, "Podcast37360/podcast_playlist",
                Podcast37360_PlaylistManager.class, Podcast37360_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37360_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Podcast37360_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37360_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37360_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37360_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // Nothing is stored in this instance; a later getCurrentPlaylist here or in
        // Podcast37360_Episode reads what the manager holds.
        Podcast37360_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37360_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37360_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        return new Podcast37360ResultListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37360TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Podcast37360DialogRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        // The only factory without an item, since its runnable receives just the activity.
        return new Podcast37360ErrorToastRunnable(this);
    }
}
