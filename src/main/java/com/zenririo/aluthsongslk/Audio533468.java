/*
 * Sets up one playlist screen on the shared AudioActivity base. The constructor passes its tag,
 * title, four track resource arrays and playlist folder. Every playlist query and change is handed
 * to a static method of Audio533468_PlaylistManager. The four factory methods at the end each
 * return a new helper bound to this activity, for a stream-info load, a track-info result, a
 * fallback and an error.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * The Audio533468 section's playlist screen: its title, tracks and playlist folder, its own
 * Audio533468_PlaylistManager, and its own track-info helpers Audio533468LoadListener,
 * Audio533468TrackInfoCallback, Audio533468TrackInfoRunnable and Audio533468ErrorRunnable.
 */
public class Audio533468 extends AudioActivity {

    public Audio533468() {
        // The manager is passed as a Class object, not an instance, next to the folder string.
        super("Audio533468", R.string.Audio533468_activity_title,
                R.array.Audio533468_track_files, R.array.Audio533468_track_titles,
                R.array.Audio533468_track_descriptions, R.array.Audio533468_track_types,
                "Audio533468/playlist", Audio533468_PlaylistManager.class);
    }

    @Override
    protected String getActionPrefix() {
        return Audio533468_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Audio533468_PlaylistManager.readStatus(this);
    }

    /**
     * Answers with the manager's isBusyLoading. The name differs from this method's, so the
     * loading-or-expanding meaning rests entirely on that manager method.
     */
    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio533468_PlaylistManager.isBusyLoading(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio533468_PlaylistManager.isExpanding(this);
    }

    /**
     * Answers with the manager's isBusySaving, again under a different name.
     */
    @Override
    protected boolean isSavingOrExpanding() {
        return Audio533468_PlaylistManager.isBusySaving(this);
    }

    /**
     * Setting and getting go through static manager calls that take no activity, so the playlist
     * is not kept on this instance.
     */
    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio533468_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio533468_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Audio533468_PlaylistManager.createLoadIntent(context, filename);
    }

    /**
     * Each call makes a new listener tied to this screen and the given item, so a result arrives
     * paired with the track that was requested.
     */
    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        return new Audio533468LoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio533468TrackInfoCallback(this, item);
    }

    /**
     * The fallback takes the item, but the error helper below takes only the activity.
     */
    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio533468TrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Audio533468ErrorRunnable(this);
    }
}
