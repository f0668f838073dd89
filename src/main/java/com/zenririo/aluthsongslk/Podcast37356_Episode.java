package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37356's playlist, from Podcast37356_PlaylistManager's static holder.
 */
public class Podcast37356_Episode extends PodcastEpisodeActivity {

    public Podcast37356_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37356", R.string.Podcast37356_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37356_PlaylistManager.getCurrentPlaylist();
    }
}
