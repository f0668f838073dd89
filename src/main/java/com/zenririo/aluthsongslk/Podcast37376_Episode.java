package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37376's playlist, from Podcast37376_PlaylistManager's static holder.
 */
public class Podcast37376_Episode extends PodcastEpisodeActivity {

    public Podcast37376_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37376", R.string.Podcast37376_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37376_PlaylistManager.getCurrentPlaylist();
    }
}
