/*
 * Sets up the shared podcast screen for section Podcast37378. The constructor passes the base
 * class this section's title, four track arrays, playlist path and companion classes. Every
 * playlist query is a static call on Podcast37378_PlaylistManager. The playlist set through
 * setCurrentPlaylist goes into the manager's static holder, which the episode class for this
 * section reads. The four factory methods each return a new helper bound to this activity, and
 * three of them are also bound to one item. That binding lets a stream result, a lookup result or
 * the no-info fallback show the right track in dialog 2.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37378's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37378 extends PodcastActivity {

    public Podcast37378() {
        // Each array and class here belongs to this section; swapping one would show another
        // section's tracks or episode screen.
        super("Podcast37378", R.string.Podcast37378_activity_title, R.array.Podcast37378_track_files,
                R.array.Podcast37378_track_titles, R.array.Podcast37378_track_descriptions,
                R.array.Podcast37378_track_types, "Podcast37378/podcast_playlist",
                Podcast37378_PlaylistManager.class, Podcast37378_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37378_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Podcast37378_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37378_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37378_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37378_PlaylistManager.isSaving(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37378_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37378_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37378_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // The listener hands a loaded result to showTrackInfo with this item and stores the url in
        // lastBadHtml only for the two status-page error codes.
        return new Podcast37378StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37378TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        // The fallback opens dialog 2 with just the item's title and description, blanking artist,
        // album, year and shoutcast.
        return new Podcast37378ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Podcast37378TrackInfoErrorRunnable(this);
    }
}
