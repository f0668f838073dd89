package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37372's playlist, from Podcast37372_PlaylistManager's static holder.
 */
public class Podcast37372_Episode extends PodcastEpisodeActivity {

    public Podcast37372_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37372", R.string.Podcast37372_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37372_PlaylistManager.getCurrentPlaylist();
    }
}
