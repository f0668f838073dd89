/*
 * Audio533768 is one section's AudioActivity. The constructor supplies the section's resources,
 * playlist path and manager class, and the overrides delegate their work. Playlist status, the
 * loading, expanding and saving checks, the current playlist and load intents all come from static
 * calls on Audio533768_PlaylistManager, so this activity holds no manager object. The four factory
 * methods each build a fresh helper per call, bound to this activity and, where given, one
 * AudioItem. Those helpers write into the activity's trackInfo fields and lastBadHtml, or remove
 * dialog 3 and show a toast.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * The Audio533768 section's playlist screen: its title, tracks and playlist folder, its own
 * Audio533768_PlaylistManager, and its own track-info helpers Audio533768TrackLoadListener,
 * Audio533768TrackInfoCallbackImpl, Audio533768TrackInfoFallback and Audio533768ToastOnFailure.
 */
public class Audio533768 extends AudioActivity {

    public Audio533768() {
        // The arguments go to AudioActivity in this order: the name "Audio533768", the title
        // string, the track files, titles, descriptions and types arrays, the playlist path, and
        // the manager class.
        super("Audio533768", R.string.Audio533768_activity_title,
                R.array.Audio533768_track_files, R.array.Audio533768_track_titles,
                R.array.Audio533768_track_descriptions, R.array.Audio533768_track_types,
                "Audio533768/playlist", Audio533768_PlaylistManager.class);
    }

    @Override
    protected String getActionPrefix() {
        return Audio533768_PlaylistManager.getActionPrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Audio533768_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Audio533768_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Audio533768_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Audio533768_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audio533768_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audio533768_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Audio533768_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        return new Audio533768TrackLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio533768TrackInfoCallbackImpl(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio533768TrackInfoFallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        return new Audio533768ToastOnFailure(this);
    }
}
