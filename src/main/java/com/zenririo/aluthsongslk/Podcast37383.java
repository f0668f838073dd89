/*
 * Plugs one podcast section into PodcastActivity. The constructor hands over the title, four track
 * arrays, playlist path and manager and episode classes. Every playlist question is forwarded to a
 * static call on Podcast37383_PlaylistManager, so that class holds the state and this activity
 * only routes to it. The last four methods return new helper objects bound to this activity, and
 * to the requested item where one is given.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37383's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37383 extends PodcastActivity {

    public Podcast37383() {
        // The arrays follow the order files, titles, descriptions, types; the playlist path begins
        // with the same name as the first argument.
        super("Podcast37383", R.string.Podcast37383_activity_title, R.array.Podcast37383_track_files,
                R.array.Podcast37383_track_titles, R.array.Podcast37383_track_descriptions,
                R.array.Podcast37383_track_types, "Podcast37383/podcast_playlist",
                Podcast37383_PlaylistManager.class, Podcast37383_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37383_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        // The status checks pass this activity in as the context, while setCurrentPlaylist and
        // getCurrentPlaylist take no context at all.
        return Podcast37383_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37383_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37383_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37383_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37383_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37383_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37383_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // A new helper is built per call, so each keeps only the item it was made for.
        return new Podcast37383StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37383TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Podcast37383ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Podcast37383TrackInfoErrorRunnable(this);
    }
}
