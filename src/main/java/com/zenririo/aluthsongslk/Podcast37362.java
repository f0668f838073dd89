/*
 * Configures the shared podcast screen for one section and routes its playlist work to
 * Podcast37362_PlaylistManager. The constructor passes PodcastActivity the title, the four track
 * arrays, the playlist path, the manager class and the episode class. Each status check, the load
 * intent and the current-playlist getter and setter forward to static manager calls.
 * Podcast37362_Episode reads the same static getter, so it sees the playlist set here. The last
 * four overrides each return a new helper bound to this activity, and to the item where one is
 * passed, for track-info results, the item-only display and the error toast.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37362's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37362 extends PodcastActivity {

    public Podcast37362() {
        super("Podcast37362", R.string.Podcast37362_activity_title, R.array.Podcast37362_track_files,
                R.array.Podcast37362_track_titles, R.array.Podcast37362_track_descriptions,
                R.array.Podcast37362_track_types, "Podcast37362/podcast_playlist",
                Podcast37362_PlaylistManager.class, Podcast37362_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37362_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Podcast37362_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37362_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37362_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37362_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37362_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37362_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37362_PlaylistManager.createLoadIntent(context, filename);
    }

    /**
     * A new listener is made for each request, so each download result stays tied to the item it
     * was created for.
     */
    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        return new Podcast37362StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37362TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Podcast37362ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Podcast37362TrackInfoErrorRunnable(this);
    }
}
