/*
 * Ties the shared PodcastActivity to one section by passing the section name, title, four track
 * resource arrays, playlist path, manager class and episode class to the superclass constructor.
 * Status checks, the current playlist and load Intents are all delegated to static methods of
 * Podcast37356_PlaylistManager, so the playlist set here is the one Podcast37356_Episode reads
 * back through getCurrentPlaylist. Each factory method returns a new listener or runnable on every
 * call, bound to this activity and, where given, one AudioItem. Those objects write the trackInfo
 * fields and showingTrackInfo, and open or remove dialogs on this activity.
 */
package com.zenririo.aluthsongslk;

import android.content.Context;
import android.content.Intent;

/**
 * Podcast37356's screen: PodcastActivity with this section's values, its PlaylistManager's static
 * calls and its own four track-info helpers.
 */
public class Podcast37356 extends PodcastActivity {

    public Podcast37356() {
        super("Podcast37356", R.string.Podcast37356_activity_title, R.array.Podcast37356_track_files,
                R.array.Podcast37356_track_titles, R.array.Podcast37356_track_descriptions,
                R.array.Podcast37356_track_types, "Podcast37356/podcast_playlist",
                Podcast37356_PlaylistManager.class, Podcast37356_Episode.class);
    }

    @Override
    protected String getActionPrefix() {
        return Podcast37356_PlaylistManager.getPackagePrefix();
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        return Podcast37356_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isLoadingOrExpanding() {
        return Podcast37356_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isExpanding() {
        return Podcast37356_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isSavingOrExpanding() {
        return Podcast37356_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Podcast37356_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Podcast37356_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected Intent createLoadIntent(Context context, String filename) {
        return Podcast37356_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    protected StreamInfoTask.LoadListener newStreamInfoListener(AudioItem item) {
        // Binding the item here lets onLoaded pass that same item to showTrackInfo.
        return new Podcast37356StreamLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Podcast37356TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        // Used to show track info from the item alone: it fills only title and description and
        // blanks the other fields.
        return new Podcast37356ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoError() {
        // Removes dialog 3 and shows a toast without touching any track-info field.
        return new Podcast37356TrackInfoErrorRunnable(this);
    }
}
