package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37368's playlist, from Podcast37368_PlaylistManager's static holder.
 */
public class Podcast37368_Episode extends PodcastEpisodeActivity {

    public Podcast37368_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37368", R.string.Podcast37368_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37368_PlaylistManager.getCurrentPlaylist();
    }
}
