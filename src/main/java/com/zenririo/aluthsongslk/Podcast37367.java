/*
 * Plugs the Podcast37367 section into PodcastActivity and forwards its playlist handling to
 * Podcast37367_PlaylistManager. The constructor supplies the section title, the four track arrays,
 * the playlist path, and the manager and episode classes. The status read goes to getStatus. The
 * busy checks, the playlist getter and setter and the load intent come from like-named static
 * manager calls. Podcast37367_Episode reads the playlist with the same getCurrentPlaylist.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37367's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37367 extends PodcastActivity {

    public Podcast37367() {
        super("Podcast37367", R.string.Podcast37367_activity_title, R.array.Podcast37367_track_files,
                R.array.Podcast37367_track_titles, R.array.Podcast37367_track_descriptions,
                R.array.Podcast37367_track_types, "Podcast37367/podcast_playlist",
                Podcast37367_PlaylistManager.class, Podcast37367_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37367_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Podcast37367_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37367_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37367_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37367_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37367_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37367_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37367_PlaylistManager.createLoadIntent(context, filename);
    }

    /**
     * These four factories create a new helper on each call, and each helper holds this activity.
     * The listener and the callback also keep the item, so a late result is matched to it.
     */
    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        return new Podcast37367TrackLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37367TrackInfoCallbackImpl(this, item);
    }

    /**
     * Podcast37367ShowTrackInfoTask fills dialog 2 from the item's own title and description and
     * blanks the other fields.
     */
    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Podcast37367ShowTrackInfoTask(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Podcast37367TrackInfoErrorTask(this);
    }
}
