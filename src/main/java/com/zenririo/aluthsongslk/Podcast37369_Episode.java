package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37369's playlist, from Podcast37369_PlaylistManager's static holder.
 */
public class Podcast37369_Episode extends PodcastEpisodeActivity {

    public Podcast37369_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37369", R.string.Podcast37369_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37369_PlaylistManager.getCurrentPlaylist();
    }
}
