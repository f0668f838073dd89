package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37359's playlist, from Podcast37359_PlaylistManager's static holder.
 */
public class Podcast37359_Episode extends PodcastEpisodeActivity {

    public Podcast37359_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37359", R.string.Podcast37359_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37359_PlaylistManager.getCurrentPlaylist();
    }
}
