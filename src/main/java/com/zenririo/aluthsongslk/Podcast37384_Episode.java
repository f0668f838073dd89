package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37384's playlist, from Podcast37384_PlaylistManager's static holder.
 */
public class Podcast37384_Episode extends PodcastEpisodeActivity {

    public Podcast37384_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37384", R.string.Podcast37384_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37384_PlaylistManager.getLoadedPlaylist();
    }
}
