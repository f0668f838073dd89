/*
 * Gives PodcastActivity the Podcast37365 section's resources, playlist path, manager class and
 * episode class, and delegates its playlist state to Podcast37365_PlaylistManager. The loading and
 * saving checks map onto the manager's isBusyLoading and isBusySaving. The status read, the
 * expanding check and the current-playlist getter and setter use like-named static calls.
 * Podcast37365_Episode fetches the playlist with the same getCurrentPlaylist. The four factories
 * return Podcast37365TrackLoadListener, Podcast37365TrackInfoReceiver,
 * Podcast37365TrackInfoFallback and Podcast37365ToastTrackInfoError, each bound to this activity.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37365's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37365 extends PodcastActivity {

    public Podcast37365() {
        super("Podcast37365", R.string.Podcast37365_activity_title, R.array.Podcast37365_track_files,
                R.array.Podcast37365_track_titles, R.array.Podcast37365_track_descriptions,
                R.array.Podcast37365_track_types, "Podcast37365/podcast_playlist",
                Podcast37365_PlaylistManager.class, Podcast37365_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37365_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Podcast37365_PlaylistManager.readStatus(this);
    }

    /**
     * isLoadingOrExpanding is answered by isBusyLoading, so what counts as busy here is decided in
     * the manager.
     */
    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37365_PlaylistManager.isBusyLoading(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37365_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37365_PlaylistManager.isBusySaving(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37365_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37365_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37365_PlaylistManager.createLoadIntent(context, filename);
    }

    /**
     * A new listener is made per call, which keeps each download result paired with its own item.
     */
    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        return new Podcast37365TrackLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37365TrackInfoReceiver(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Podcast37365TrackInfoFallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Podcast37365ToastTrackInfoError(this);
    }
}
