package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37360's playlist, from Podcast37360_PlaylistManager's static holder.
 */
public class Podcast37360_Episode extends PodcastEpisodeActivity {

    public Podcast37360_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37360", R.string.Podcast37360_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37360_PlaylistManager.getCurrentPlaylist();
    }
}
