/*
 * Sets up AudioActivity for the Audio533362 section by giving the super constructor its title,
 * four track arrays, playlist folder and manager class. The playlist overrides are one-line
 * forwards to static methods of Audio533362_PlaylistManager, with this screen as the context where
 * one is needed. The four factory overrides build a fresh helper per request. Each helper holds
 * this screen so it can write the track-info fields and show or remove dialogs.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * The Audio533362 section's playlist screen: its title, tracks and playlist folder, its own
 * Audio533362_PlaylistManager, and its own track-info helpers Audio533362StreamLoadListener..Audio533362TrackInfoErrorRunnable.
 */
public class Audio533362 extends AudioActivity {

    public Audio533362() {
        super("Audio533362", R.string.Audio533362_activity_title,
                R.array.Audio533362_track_files, R.array.Audio533362_track_titles,
                R.array.Audio533362_track_descriptions, R.array.Audio533362_track_types,
                "Audio533362/playlist", Audio533362_PlaylistManager.class);
    }

    @Override
    protected String getActionPrefix() {
        return Audio533362_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Audio533362_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio533362_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio533362_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio533362_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio533362_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio533362_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Audio533362_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // A new listener per call keeps the given item, so onLoaded later hands that same item to
        // showTrackInfo together with the result.
        return new Audio533362StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio533362TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        // The fallback fills only title and description from the item and blanks the other fields
        // before showing dialog 2.
        return new Audio533362ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        // No item is taken, since the error runnable only removes dialog 3 and shows a toast.
        return new Audio533362TrackInfoErrorRunnable(this);
    }
}
