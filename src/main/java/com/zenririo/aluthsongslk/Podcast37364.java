/*
 * Sets up the shared podcast screen for the Podcast37364 section and sends its playlist state to
 * Podcast37364_PlaylistManager. The constructor hands PodcastActivity this section's title, its
 * track file, title, description and type arrays, the playlist path, and the manager and episode
 * classes. The status lookup goes to the manager's getStatus, and the busy checks and the current
 * playlist go to matching static calls. Podcast37364_Episode reads the playlist through the same
 * getCurrentPlaylist, which lets the episode screen see what this screen set.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37364's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37364 extends PodcastActivity {

    public Podcast37364() {
        super("Podcast37364", R.string.Podcast37364_activity_title, R.array.Podcast37364_track_files,
                R.array.Podcast37364_track_titles, R.array.Podcast37364_track_descriptions,
                R.array.Podcast37364_track_types, "Podcast37364/podcast_playlist",
                Podcast37364_PlaylistManager.class, Podcast37364_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37364_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Podcast37364_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37364_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37364_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37364_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37364_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37364_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37364_PlaylistManager.createLoadIntent(context, filename);
    }

    /**
     * Each factory call builds a new helper that holds this activity and, where one is given, the
     * item, so a late result is applied to the item it was created with.
     */
    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        return new Podcast37364StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37364TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Podcast37364ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Podcast37364TrackInfoErrorRunnable(this);
    }
}
