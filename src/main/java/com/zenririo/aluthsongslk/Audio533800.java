/*
 * Audio533800 is one section's AudioActivity. The constructor passes its name, title, track
 * arrays, playlist path and the Audio533800_PlaylistManager class up to AudioActivity. Status, the
 * loading, expanding and saving checks, the current playlist and load intents are static calls on
 * that manager, with no manager object kept here. Each factory call returns a new helper. One
 * forwards loaded results to showTrackInfo and keeps the text of two error codes in lastBadHtml,
 * two fill the trackInfo fields for one AudioItem and show dialog 2, and one removes dialog 3 and
 * shows a toast.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * The Audio533800 section's playlist screen: its title, tracks and playlist folder, its own
 * Audio533800_PlaylistManager, and its own track-info helpers Audio533800StreamLoadListener..Audio533800TrackInfoErrorRunnable.
 */
public class Audio533800 extends AudioActivity {

    public Audio533800() {
        super("Audio533800", R.string.Audio533800_activity_title,
                R.array.Audio533800_track_files, R.array.Audio533800_track_titles,
                R.array.Audio533800_track_descriptions, R.array.Audio533800_track_types,
                "Audio533800/playlist", Audio533800_PlaylistManager.class);
    }

    @Override
    protected String getActionPrefix() {
        return Audio533800_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Audio533800_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio533800_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio533800_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio533800_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio533800_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio533800_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Audio533800_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        return new Audio533800StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio533800TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        // The fallback is Audio533800ShowTrackInfoRunnable, which fills only the item's title and
        // description and empties every other trackInfo field.
        return new Audio533800ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Audio533800TrackInfoErrorRunnable(this);
    }
}
