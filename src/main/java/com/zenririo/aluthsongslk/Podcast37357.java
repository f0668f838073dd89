package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37357's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37357 extends PodcastActivity {

    public Podcast37357() {
        super("Podcast37357", R.string.Podcast37357_activity_title, R.array.Podcast37357_track_files,
                R.array.Podcast37357_track_titles, R.array.Podcast37357_track_descriptions,
                R.array.Podcast37357_track_types, "Podcast37357/podcast_playlist",
                Podcast37357_PlaylistManager.class, Podcast37357_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37357_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Podcast37357_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37357_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37357_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37357_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37357_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37357_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37357_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // One listener per item; only a NOT_STATUS_PAGE or NOT_STATUS_LINE error leaves a trace,
        // in lastBadHtml.
        return new Podcast37357StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37357TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Podcast37357ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        // On the error path the only effects are removing the dialog and showing a toast.
        return new Podcast37357TrackInfoErrorRunnable(this);
    }
}
