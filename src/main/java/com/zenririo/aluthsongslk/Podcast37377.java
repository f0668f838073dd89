/*
 * Sets up the shared podcast screen for section Podcast37377. The constructor passes the base
 * class this section's title, track arrays, playlist path, manager class and episode class. Each
 * playlist query is a static call on Podcast37377_PlaylistManager. The playlist set here is stored
 * in the manager's static holder, and Podcast37377_Episode reads the same holder. The four factory
 * methods return fresh helpers on each call. Three of them are tied to one item, so concurrent
 * requests for different items do not overwrite each other's target.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37377's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37377 extends PodcastActivity {

    public Podcast37377() {
        // The episode class passed here reads its playlist from the same manager this class writes
        // through.
        super("Podcast37377", R.string.Podcast37377_activity_title, R.array.Podcast37377_track_files,
                R.array.Podcast37377_track_titles, R.array.Podcast37377_track_descriptions,
                R.array.Podcast37377_track_types, "Podcast37377/podcast_playlist",
                Podcast37377_PlaylistManager.class, Podcast37377_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37377_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Podcast37377_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37377_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37377_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37377_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37377_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37377_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37377_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // The listener forwards success to showTrackInfo for this item and records the url only on
        // the two status-page error codes.
        return new Podcast37377StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37377TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Podcast37377ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        // The runnable closes dialog 3 and shows a toast; it needs no item because it leaves the
        // track fields as they were.
        return new Podcast37377TrackInfoErrorRunnable(this);
    }
}
