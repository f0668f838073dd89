/*
 * Binds the shared podcast list screen to section Podcast37386. PodcastActivity calls these hooks
 * from its lifecycle, menus and receivers. Every playlist hook is a direct static call on
 * Podcast37386_PlaylistManager, whose slot Podcast37386_Episode also reads. The factories are used
 * when the progress dialog is prepared: the stream listener for live items, the callback for
 * files, and the fallback and error runnables for failures.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37386's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37386 extends PodcastActivity {

    public Podcast37386() {
        // With this id, the playlist file is Podcast37386_playlist.json and the section cache file
        // is Podcast37386_cache.dat.
        super("Podcast37386", R.string.Podcast37386_activity_title, R.array.Podcast37386_track_files,
                R.array.Podcast37386_track_titles, R.array.Podcast37386_track_descriptions,
                R.array.Podcast37386_track_types, "Podcast37386/podcast_playlist",
                Podcast37386_PlaylistManager.class, Podcast37386_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37386_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Podcast37386_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37386_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37386_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37386_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // PodcastActivity sets this before launching an episode or saving, since both read the
        // manager's slot.
        Podcast37386_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37386_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37386_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        return new Podcast37386StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37386TrackInfoCallback(this, item);
    }

    /**
     * Posted on the main handler when the asset cannot be opened.
     */
    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Podcast37386ShowTrackInfoRunnable(this, item);
    }

    /**
     * Posted when no item is pending as the progress dialog is prepared.
     */
    @Override
    protected Runnable newTrackInfoError() {
        return new Podcast37386TrackInfoErrorRunnable(this);
    }
}
