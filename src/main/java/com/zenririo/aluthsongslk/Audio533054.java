/*
 * Sets up AudioActivity for the Audio533054 section by passing its title, four track arrays,
 * playlist folder and manager class to the super constructor. Each override then forwards the
 * playlist queries and changes to static methods of Audio533054_PlaylistManager, passing this
 * screen as the context where one is needed.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * The Audio533054 section's playlist screen: its title, tracks and playlist folder, and its own
 * Audio533054_PlaylistManager. The section has no track-info helpers of its own, so the base's
 * track-info flow runs.
 */
public class Audio533054 extends AudioActivity {

    public Audio533054() {
        super("Audio533054", R.string.Audio533054_activity_title,
                R.array.Audio533054_track_files, R.array.Audio533054_track_titles,
                R.array.Audio533054_track_descriptions, R.array.Audio533054_track_types,
                "Audio533054/playlist", Audio533054_PlaylistManager.class);
    }

    @Override
    protected String getActionPrefix() {
        return Audio533054_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        // Status is read through readStatus, where the other sections' screens call getStatus.
        return Audio533054_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio533054_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio533054_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio533054_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // The playlist goes to the manager's static setter and is not kept in a field of this
        // screen.
        Audio533054_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio533054_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Audio533054_PlaylistManager.createLoadIntent(context, filename);
    }
}
