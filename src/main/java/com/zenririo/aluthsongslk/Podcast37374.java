/*
 * Sets up the shared podcast screen for section Podcast37374. The constructor hands the base class
 * this section's resources, playlist path and companion classes, and each playlist query is a
 * static call on Podcast37374_PlaylistManager. A playlist stored through setCurrentPlaylist goes
 * into the same static holder that Podcast37374_Episode reads, so the episode screen sees whatever
 * this screen last set. Each of the four factory methods builds a new helper on every call. Each
 * helper is bound to this activity, and three of them are also bound to one item.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37374's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37374 extends PodcastActivity {

    public Podcast37374() {
        // Every argument here belongs to this section; passing another section's arrays or classes
        // would mix its tracks or episode screen into this one.
        super("Podcast37374", R.string.Podcast37374_activity_title, R.array.Podcast37374_track_files,
                R.array.Podcast37374_track_titles, R.array.Podcast37374_track_descriptions,
                R.array.Podcast37374_track_types, "Podcast37374/podcast_playlist",
                Podcast37374_PlaylistManager.class, Podcast37374_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37374_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Podcast37374_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37374_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37374_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37374_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37374_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37374_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37374_PlaylistManager.createLoadIntent(context, filename);
    }

    /**
     * The listener passes a loaded result to showTrackInfo with this item, and records the url in
     * lastBadHtml only for the two status-page error codes.
     */
    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        return new Podcast37374StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37374TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Podcast37374ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Podcast37374TrackInfoErrorRunnable(this);
    }
}
