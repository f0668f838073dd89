package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37364's playlist, from Podcast37364_PlaylistManager's static holder.
 */
public class Podcast37364_Episode extends PodcastEpisodeActivity {

    public Podcast37364_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37364", R.string.Podcast37364_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37364_PlaylistManager.getCurrentPlaylist();
    }
}
