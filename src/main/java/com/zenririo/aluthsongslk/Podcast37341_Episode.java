package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37341's playlist, from Podcast37341_PlaylistManager's static holder.
 */
public class Podcast37341_Episode extends PodcastEpisodeActivity {

    public Podcast37341_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37341", R.string.Podcast37341_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37341_PlaylistManager.getCurrentPlaylist();
    }
}
