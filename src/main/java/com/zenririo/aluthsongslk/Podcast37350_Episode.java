package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37350's playlist, from Podcast37350_PlaylistManager's static holder.
 */
public class Podcast37350_Episode extends PodcastEpisodeActivity {

    public Podcast37350_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37350", R.string.Podcast37350_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37350_PlaylistManager.getCurrentPlaylist();
    }
}
