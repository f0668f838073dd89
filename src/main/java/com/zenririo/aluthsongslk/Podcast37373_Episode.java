package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37373's playlist, from Podcast37373_PlaylistManager's static holder.
 */
public class Podcast37373_Episode extends PodcastEpisodeActivity {

    public Podcast37373_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37373", R.string.Podcast37373_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37373_PlaylistManager.getCurrentPlaylist();
    }
}
