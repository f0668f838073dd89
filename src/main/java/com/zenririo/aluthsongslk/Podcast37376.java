/*
 * Sets up the shared podcast screen for section Podcast37376. The constructor passes the base
 * class this section's resources and companion classes. Each playlist query is a static call on
 * Podcast37376_PlaylistManager. setCurrentPlaylist writes the same static holder that
 * Podcast37376_Episode reads, so the episode screen shows whatever playlist this screen last
 * stored. The four factory methods give the base class per-request helpers. The helpers forward a
 * stream load, fill dialog 2 from a lookup, fill it with blanks, or report a failed lookup with a
 * toast.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37376's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37376 extends PodcastActivity {

    public Podcast37376() {
        // All seven resource and class arguments name this section; changing one alone would pair
        // this screen with another section's data.
        super("Podcast37376", R.string.Podcast37376_activity_title, R.array.Podcast37376_track_files,
                R.array.Podcast37376_track_titles, R.array.Podcast37376_track_descriptions,
                R.array.Podcast37376_track_types, "Podcast37376/podcast_playlist",
                Podcast37376_PlaylistManager.class, Podcast37376_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37376_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Podcast37376_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37376_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37376_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37376_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37376_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37376_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37376_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        return new Podcast37376StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37376TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        // The runnable fills only this item's title and description, the same result a null lookup
        // would give.
        return new Podcast37376ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        // No item is captured because the error path changes no track field.
        return new Podcast37376TrackInfoErrorRunnable(this);
    }
}
