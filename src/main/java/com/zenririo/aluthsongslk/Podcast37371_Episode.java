package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37371's playlist, from Podcast37371_PlaylistManager's static holder.
 */
public class Podcast37371_Episode extends PodcastEpisodeActivity {

    public Podcast37371_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37371", R.string.Podcast37371_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37371_PlaylistManager.getLastPlaylist();
    }
}
