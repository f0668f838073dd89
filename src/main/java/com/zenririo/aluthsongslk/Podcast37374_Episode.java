package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37374's playlist, from Podcast37374_PlaylistManager's static holder.
 */
public class Podcast37374_Episode extends PodcastEpisodeActivity {

    public Podcast37374_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37374", R.string.Podcast37374_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37374_PlaylistManager.getCurrentPlaylist();
    }
}
