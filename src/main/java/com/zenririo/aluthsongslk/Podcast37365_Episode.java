package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37365's playlist, from Podcast37365_PlaylistManager's static holder.
 */
public class Podcast37365_Episode extends PodcastEpisodeActivity {

    public Podcast37365_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37365", R.string.Podcast37365_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37365_PlaylistManager.getCurrentPlaylist();
    }
}
