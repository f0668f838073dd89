package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37362's playlist, from Podcast37362_PlaylistManager's static holder.
 */
public class Podcast37362_Episode extends PodcastEpisodeActivity {

    public Podcast37362_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37362", R.string.Podcast37362_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37362_PlaylistManager.getCurrentPlaylist();
    }
}
