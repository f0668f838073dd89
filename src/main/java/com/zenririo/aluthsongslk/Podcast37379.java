/*
 * Fits one podcast section into the shared PodcastActivity. The constructor passes its title, four
 * parallel track arrays, saved playlist path, and manager and episode classes. Every playlist
 * query goes to a static method of Podcast37379_PlaylistManager, so the playlist state is kept in
 * that class and not in this activity. The last four methods each build a new helper tied to this
 * activity and, where given, the requested item.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37379's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37379 extends PodcastActivity {

    public Podcast37379() {
        // The arrays go in the order files, titles, descriptions, types, and the playlist path
        // starts with the same name as the first argument.
        super("Podcast37379", R.string.Podcast37379_activity_title, R.array.Podcast37379_track_files,
                R.array.Podcast37379_track_titles, R.array.Podcast37379_track_descriptions,
                R.array.Podcast37379_track_types, "Podcast37379/podcast_playlist",
                Podcast37379_PlaylistManager.class, Podcast37379_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37379_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        // The status checks pass this activity as the context, while setCurrentPlaylist and
        // getCurrentPlaylist take none.
        return Podcast37379_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37379_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37379_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37379_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37379_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37379_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37379_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // Each call makes a new helper, so a helper only refers to the item it was built for.
        return new Podcast37379StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37379TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Podcast37379ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Podcast37379TrackInfoErrorRunnable(this);
    }
}
