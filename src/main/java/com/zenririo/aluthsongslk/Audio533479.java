/*
 * Sets up one playlist screen on AudioActivity. The constructor passes its tag, title, four track
 * resource arrays, playlist folder and manager class. Every playlist query and change goes to a
 * static method of Audio533479_PlaylistManager, and the manager's method names often differ from
 * the overridden ones. The four factory methods return new helpers bound to this activity: a load
 * listener, a ready callback, a fallback and an error toast.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * The Audio533479 section's playlist screen: its title, tracks and playlist folder, its own
 * Audio533479_PlaylistManager, and its own track-info helpers Audio533479TrackInfoLoadListener,
 * Audio533479TrackInfoReadyCallback, Audio533479TrackInfoFallback and
 * Audio533479TrackInfoErrorToast.
 */
public class Audio533479 extends AudioActivity {

    public Audio533479() {
        super("Audio533479", R.string.Audio533479_activity_title,
                R.array.Audio533479_track_files, R.array.Audio533479_track_titles,
                R.array.Audio533479_track_descriptions, R.array.Audio533479_track_types,
                "Audio533479/playlist", Audio533479_PlaylistManager.class);
    }

    @Override
    protected String getActionPrefix() {
        return Audio533479_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Audio533479_PlaylistManager.getStatus(this);
    }

    /**
     * Answers with the manager's isLoading. Whether expansion counts as busy depends wholly on
     * that method.
     */
    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio533479_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio533479_PlaylistManager.isExpanding(this);
    }

    /**
     * Answers with the manager's isBusy, so saving and expanding are reported by one combined
     * manager check.
     */
    @Override
    protected boolean isSavingOrExpanding() {
        return Audio533479_PlaylistManager.isBusy(this);
    }

    /**
     * The playlist is stored and read through static calls with no activity argument, so it is not
     * kept on this instance.
     */
    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio533479_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio533479_PlaylistManager.getPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Audio533479_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // A new listener is made for each item, so each result reaches showTrackInfo together with
        // the song it was requested for.
        return new Audio533479TrackInfoLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio533479TrackInfoReadyCallback(this, item);
    }

    /**
     * Both the fallback and the ready callback end by showing dialog 2. The error toast only
     * removes dialog 3 and shows a message.
     */
    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio533479TrackInfoFallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Audio533479TrackInfoErrorToast(this);
    }
}
