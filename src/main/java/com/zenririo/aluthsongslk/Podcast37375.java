/*
 * Sets up the shared podcast screen for section Podcast37375. The constructor passes the base
 * class this section's title, four track arrays, playlist path, manager class and episode class.
 * Every status and playlist question goes to a static method of Podcast37375_PlaylistManager. The
 * current playlist lives in that manager's static holder, and Podcast37375_Episode reads the same
 * holder. Each of the four factory methods creates a new helper per call that keeps this activity.
 * Three of them also keep a single item, so a result that arrives later is shown for the item it
 * was requested for.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37375's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37375 extends PodcastActivity {

    public Podcast37375() {
        // The playlist path and both class arguments are this section's own, matching the static
        // calls made below.
        super("Podcast37375", R.string.Podcast37375_activity_title, R.array.Podcast37375_track_files,
                R.array.Podcast37375_track_titles, R.array.Podcast37375_track_descriptions,
                R.array.Podcast37375_track_types, "Podcast37375/podcast_playlist",
                Podcast37375_PlaylistManager.class, Podcast37375_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37375_PlaylistManager.getPrefsName();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Podcast37375_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37375_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37375_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37375_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37375_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37375_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37375_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // On success the listener calls showTrackInfo with this item; on error it records the url
        // only for the two status-page codes and ignores others.
        return new Podcast37375StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37375TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        // Used when there is no lookup result; it opens dialog 2 with the item's title and
        // description and blanks the rest.
        return new Podcast37375ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Podcast37375TrackInfoErrorRunnable(this);
    }
}
