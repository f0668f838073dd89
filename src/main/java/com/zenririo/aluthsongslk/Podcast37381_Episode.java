package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37381's playlist, from Podcast37381_PlaylistManager's static holder.
 */
public class Podcast37381_Episode extends PodcastEpisodeActivity {

    public Podcast37381_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37381", R.string.Podcast37381_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37381_PlaylistManager.getCurrentPlaylist();
    }
}
