package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37375's playlist, from Podcast37375_PlaylistManager's static holder.
 */
public class Podcast37375_Episode extends PodcastEpisodeActivity {

    public Podcast37375_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37375", R.string.Podcast37375_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37375_PlaylistManager.getCurrentPlaylist();
    }
}
