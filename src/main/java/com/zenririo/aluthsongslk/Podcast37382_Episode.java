package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37382's playlist, from Podcast37382_PlaylistManager's static holder.
 */
public class Podcast37382_Episode extends PodcastEpisodeActivity {

    public Podcast37382_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37382", R.string.Podcast37382_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37382_PlaylistManager.getCurrentPlaylist();
    }
}
