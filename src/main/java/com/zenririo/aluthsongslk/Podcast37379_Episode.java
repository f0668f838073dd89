package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37379's playlist, from Podcast37379_PlaylistManager's static holder.
 */
public class Podcast37379_Episode extends PodcastEpisodeActivity {

    public Podcast37379_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37379", R.string.Podcast37379_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37379_PlaylistManager.getCurrentPlaylist();
    }
}
