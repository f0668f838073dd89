package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37361's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37361 extends PodcastActivity {

    public Podcast37361() {
        super("Podcast37361", R.string.Podcast37361_activity_title, R.array.Podcast37361_track_files,
                R.array.Podcast37361_track_titles, R.array.Podcast37361_track_descriptions,
                R.array.Podcast37361_track_types, "Podcast37361/podcast_playlist",
                Podcast37361_PlaylistManager.class, Podcast37361_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37361_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Podcast37361_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37361_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37361_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37361_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37361_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37361_PlaylistManager.getPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37361_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        return new Podcast37361StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        // The callback fills artist, album and year from a non-null TrackInfo and blanks them
        // otherwise.
        return new Podcast37361TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        // The fallback fills only title and description, both from the item.
        return new Podcast37361ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Podcast37361TrackInfoErrorRunnable(this);
    }
}
