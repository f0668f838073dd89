package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37348's playlist, from Podcast37348_PlaylistManager's static holder.
 */
public class Podcast37348_Episode extends PodcastEpisodeActivity {

    public Podcast37348_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37348", R.string.Podcast37348_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37348_PlaylistManager.getCurrentPlaylist();
    }
}
