/*
 * Binds the shared PodcastActivity behaviour to this section. The constructor hands its name,
 * resource arrays, playlist asset path, and manager and episode classes to the superclass. The
 * hooks below either delegate to static methods of Podcast37371_PlaylistManager, whose method
 * names differ from the hook names, or build new helpers holding this activity and, where given,
 * the item. These helpers carry lookup results back into this instance.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37371's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37371 extends PodcastActivity {

    public Podcast37371() {
        super("Podcast37371", R.string.Podcast37371_activity_title, R.array.Podcast37371_track_files,
                R.array.Podcast37371_track_titles, R.array.Podcast37371_track_descriptions,
                R.array.Podcast37371_track_types, "Podcast37371/podcast_playlist",
                Podcast37371_PlaylistManager.class, Podcast37371_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37371_PlaylistManager.getActionPrefix();
    }

    /**
     * Status comes from the manager's readStatus, and this activity is passed as its argument.
     */
    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Podcast37371_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37371_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37371_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37371_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * The current-playlist hooks map onto setLastPlaylist and getLastPlaylist.
     * Podcast37371_Episode calls that same getter, so a change to this pair affects both screens.
     */
    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37371_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37371_PlaylistManager.getLastPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37371_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        return new Podcast37371StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37371TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Podcast37371ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Podcast37371TrackInfoErrorRunnable(this);
    }
}
