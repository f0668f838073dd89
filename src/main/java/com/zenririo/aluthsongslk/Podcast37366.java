/*
 * Adapts PodcastActivity to the Podcast37366 section. The constructor passes the section's string
 * and array resources, the playlist path, and the manager and episode classes. Status and busy
 * checks forward to Podcast37366_PlaylistManager, and the current playlist is stored and read
 * through its setSharedPlaylist and getSharedPlaylist. Podcast37366_Episode reads the same
 * getSharedPlaylist, so both screens work on the playlist set here. Track-info work is split
 * across four helpers created per request, each holding a reference to this activity.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37366's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37366 extends PodcastActivity {

    public Podcast37366() {
        super("Podcast37366", R.string.Podcast37366_activity_title, R.array.Podcast37366_track_files,
                R.array.Podcast37366_track_titles, R.array.Podcast37366_track_descriptions,
                R.array.Podcast37366_track_types, "Podcast37366/podcast_playlist",
                Podcast37366_PlaylistManager.class, Podcast37366_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37366_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Podcast37366_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37366_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37366_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37366_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37366_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37366_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37366_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        return new Podcast37366StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        // The callback copies artist, album and year from a non-null TrackInfo and blanks them
        // when it is null.
        return new Podcast37366TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        // The fallback helper fills dialog 2 from the item alone and leaves artist, album, year
        // and shoutcast blank.
        return new Podcast37366ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Podcast37366TrackInfoErrorRunnable(this);
    }
}
