package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37363's playlist, from Podcast37363_PlaylistManager's static holder.
 */
public class Podcast37363_Episode extends PodcastEpisodeActivity {

    public Podcast37363_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37363", R.string.Podcast37363_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37363_PlaylistManager.getCurrentPlaylist();
    }
}
