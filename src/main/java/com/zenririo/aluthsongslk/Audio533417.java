/*
 * Sets up AudioActivity for the Audio533417 section by passing its title, four track arrays,
 * playlist folder and manager class to the super constructor. The playlist overrides forward
 * directly to static methods of Audio533417_PlaylistManager, with this screen as the context for
 * the status queries. The four factory overrides create one helper per request, each bound to this
 * screen, and the helpers write its track-info fields and show or remove its dialogs.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * The Audio533417 section's playlist screen: its title, tracks and playlist folder, its own
 * Audio533417_PlaylistManager, and its own track-info helpers Audio533417StreamLoadListener..Audio533417TrackInfoErrorRunnable.
 */
public class Audio533417 extends AudioActivity {

    public Audio533417() {
        super("Audio533417", R.string.Audio533417_activity_title,
                R.array.Audio533417_track_files, R.array.Audio533417_track_titles,
                R.array.Audio533417_track_descriptions, R.array.Audio533417_track_types,
                "Audio533417/playlist", Audio533417_PlaylistManager.class);
    }

    @Override
    protected String getActionPrefix() {
        return Audio533417_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Audio533417_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio533417_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio533417_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio533417_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio533417_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio533417_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Audio533417_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // Each listener stores this screen and the item, so a result arriving later is shown for
        // the item it was requested for.
        return new Audio533417StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio533417TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        // The fallback calls prepareTrackInfoDialog before setting the fields, while the callback
        // from newTrackInfoCallback calls it after them. Both end with showDialog(2).
        return new Audio533417ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        // Takes no item, because the error path only removes dialog 3 and shows a toast.
        return new Audio533417TrackInfoErrorRunnable(this);
    }
}
