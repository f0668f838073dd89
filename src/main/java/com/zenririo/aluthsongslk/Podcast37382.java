/*
 * Binds one podcast section to PodcastActivity by passing its title, track arrays, playlist path
 * and manager and episode classes to the base constructor. All playlist queries go to static
 * methods of Podcast37382_PlaylistManager, with this activity as the context where the call takes
 * one. The final four methods create fresh helper objects linked to this activity for track-info
 * loading, display and error handling.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37382's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37382 extends PodcastActivity {

    public Podcast37382() {
        // The four arrays are given as files, titles, descriptions and types, and the playlist
        // path starts with the same name as the first argument.
        super("Podcast37382", R.string.Podcast37382_activity_title, R.array.Podcast37382_track_files,
                R.array.Podcast37382_track_titles, R.array.Podcast37382_track_descriptions,
                R.array.Podcast37382_track_types, "Podcast37382/podcast_playlist",
                Podcast37382_PlaylistManager.class, Podcast37382_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37382_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        // This section reads its status through readStatus, not getStatus as the other sections
        // do; the result is returned unchanged.
        return Podcast37382_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37382_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37382_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37382_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // The playlist setter and getter take no context, unlike the state checks above.
        Podcast37382_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37382_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37382_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // Each request gets a new helper, so no helper is shared between items.
        return new Podcast37382StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37382TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Podcast37382ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Podcast37382TrackInfoErrorRunnable(this);
    }
}
