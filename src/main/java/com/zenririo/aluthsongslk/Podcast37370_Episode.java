package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37370's playlist, from Podcast37370_PlaylistManager's static holder.
 */
public class Podcast37370_Episode extends PodcastEpisodeActivity {

    public Podcast37370_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37370", R.string.Podcast37370_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37370_PlaylistManager.getPlaylist();
    }
}
