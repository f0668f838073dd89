/*
 * Sets up AudioActivity for the Audio533453 section by giving the super constructor its title,
 * four track arrays, playlist folder and manager class. The playlist overrides forward to static
 * methods of Audio533453_PlaylistManager, passing this screen as the context for the status
 * queries. The four factory overrides each build a new helper bound to this screen, and the
 * fallback among them fills the track-info fields from the item alone.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * The Audio533453 section's playlist screen: its title, tracks and playlist folder, its own
 * Audio533453_PlaylistManager, and its own track-info helpers Audio533453StreamLoadListener..Audio533453TrackInfoErrorRunnable.
 */
public class Audio533453 extends AudioActivity {

    public Audio533453() {
        super("Audio533453", R.string.Audio533453_activity_title,
                R.array.Audio533453_track_files, R.array.Audio533453_track_titles,
                R.array.Audio533453_track_descriptions, R.array.Audio533453_track_types,
                "Audio533453/playlist", Audio533453_PlaylistManager.class);
    }

    @Override
    protected String getActionPrefix() {
        return Audio533453_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Audio533453_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio533453_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio533453_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio533453_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        // This section's manager names these setSharedPlaylist and getSharedPlaylist. The screen
        // still presents them to the base class as setCurrentPlaylist and getCurrentPlaylist.
        Audio533453_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio533453_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Audio533453_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // A new listener per request keeps this item, so a late result is matched to the item that
        // asked for it.
        return new Audio533453StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio533453TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        // The fallback removes dialog 3, resets and prepares the track-info dialog, fills title
        // and description from the item, and blanks the rest before showDialog(2).
        return new Audio533453ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Audio533453TrackInfoErrorRunnable(this);
    }
}
