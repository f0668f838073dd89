package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37358's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37358 extends PodcastActivity {

    public Podcast37358() {
        super("Podcast37358", R.string.Podcast37358_activity_title, R.array.Podcast37358_track_files,
                R.array.Podcast37358_track_titles, R.array.Podcast37358_track_descriptions,
                R.array.Podcast37358_track_types, "Podcast37358/podcast_playlist",
                Podcast37358_PlaylistManager.class, Podcast37358_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37358_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        // Status comes from the manager, given this activity as context; no state is cached in
        // this class.
        return Podcast37358_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37358_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37358_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37358_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37358_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37358_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37358_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // A new object per request, so each result stays tied to the item it was requested for.
        return new Podcast37358ResultListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37358TrackInfoListener(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Podcast37358Task(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Podcast37358ErrorTask(this);
    }
}
