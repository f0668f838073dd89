/*
 * Connects one podcast section to the shared PodcastActivity. The constructor supplies the title,
 * the four track arrays, the playlist path and the manager and episode classes. Status, loading,
 * saving and the current playlist are all answered by static calls on
 * Podcast37381_PlaylistManager, so this class holds no playlist state of its own. The four factory
 * methods at the end give the base class new listener, callback and runnable objects bound to this
 * activity.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37381's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37381 extends PodcastActivity {

    public Podcast37381() {
        // Files, titles, descriptions and types are passed as separate arrays in that order; the
        // playlist path begins with the same name as the first argument.
        super("Podcast37381", R.string.Podcast37381_activity_title, R.array.Podcast37381_track_files,
                R.array.Podcast37381_track_titles, R.array.Podcast37381_track_descriptions,
                R.array.Podcast37381_track_types, "Podcast37381/podcast_playlist",
                Podcast37381_PlaylistManager.class, Podcast37381_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37381_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        // The three state checks below pass this activity as their context, but the playlist
        // getter and setter take none.
        return Podcast37381_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37381_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37381_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37381_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37381_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37381_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37381_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // A new helper is made per request, so each one keeps only the item it was given.
        return new Podcast37381StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37381TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Podcast37381ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Podcast37381TrackInfoErrorRunnable(this);
    }
}
