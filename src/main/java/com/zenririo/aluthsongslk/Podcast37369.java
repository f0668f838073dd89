/*
 * Binds the shared PodcastActivity behaviour to this section. The constructor passes its name,
 * resource arrays, playlist asset path, and manager and episode classes to the superclass. Every
 * hook below either calls static methods on Podcast37369_PlaylistManager or builds a new helper
 * holding this activity. Playlist state is therefore reached through the manager's static calls,
 * not through fields of this instance.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37369's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37369 extends PodcastActivity {

    public Podcast37369() {
        super("Podcast37369", R.string.Podcast37369_activity_title, R.array.Podcast37369_track_files,
                R.array.Podcast37369_track_titles, R.array.Podcast37369_track_descriptions,
                R.array.Podcast37369_track_types, "Podcast37369/podcast_playlist",
                Podcast37369_PlaylistManager.class, Podcast37369_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37369_PlaylistManager.getPrefix();
    }

    /**
     * Each status check passes this activity to the manager as its argument and returns the
     * manager's answer unchanged.
     */
    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Podcast37369_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37369_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37369_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37369_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * The setter and getter go to the manager's static pair. Podcast37369_Episode calls the same
     * getCurrentPlaylist, so both screens read one source.
     */
    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37369_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37369_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37369_PlaylistManager.createLoadIntent(context, filename);
    }

    /**
     * Each factory returns a fresh helper bound to this activity, and three of them are also bound
     * to the item. Later callbacks therefore write into this instance's track-info fields.
     */
    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        return new Podcast37369StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37369TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Podcast37369ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Podcast37369TrackInfoErrorRunnable(this);
    }
}
