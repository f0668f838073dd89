/*
 * Binds the shared PodcastActivity behaviour to this section. The constructor hands its name,
 * resource arrays, playlist asset path, and manager and episode classes to the superclass. Every
 * hook below either calls static methods of Podcast37373_PlaylistManager or creates a new helper
 * holding this activity, so lookup results come back into this instance's fields.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37373's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37373 extends PodcastActivity {

    public Podcast37373() {
        super("Podcast37373", R.string.Podcast37373_activity_title, R.array.Podcast37373_track_files,
                R.array.Podcast37373_track_titles, R.array.Podcast37373_track_descriptions,
                R.array.Podcast37373_track_types, "Podcast37373/podcast_playlist",
                Podcast37373_PlaylistManager.class, Podcast37373_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37373_PlaylistManager.getActionPrefix();
    }

    /**
     * Each status query passes this activity to the manager and returns its answer unchanged.
     */
    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Podcast37373_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37373_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37373_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37373_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * Setting and reading the current playlist both go through the manager's static pair, not
     * through a field of this instance.
     */
    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37373_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37373_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37373_PlaylistManager.createLoadIntent(context, filename);
    }

    /**
     * A new helper is built per request, and the item is captured at that moment. A later result
     * therefore updates the item it was requested for.
     */
    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        return new Podcast37373StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37373TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Podcast37373ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Podcast37373TrackInfoErrorRunnable(this);
    }
}
