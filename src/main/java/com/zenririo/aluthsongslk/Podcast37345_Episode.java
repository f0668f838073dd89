package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37345's playlist, from Podcast37345_PlaylistManager's static holder.
 */
public class Podcast37345_Episode extends PodcastEpisodeActivity {

    public Podcast37345_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37345", R.string.Podcast37345_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37345_PlaylistManager.getCurrentPlaylist();
    }
}
