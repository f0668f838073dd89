package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37377's playlist, from Podcast37377_PlaylistManager's static holder.
 */
public class Podcast37377_Episode extends PodcastEpisodeActivity {

    public Podcast37377_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37377", R.string.Podcast37377_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37377_PlaylistManager.getCurrentPlaylist();
    }
}
