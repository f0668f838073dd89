package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37361's playlist, from Podcast37361_PlaylistManager's static holder.
 */
public class Podcast37361_Episode extends PodcastEpisodeActivity {

    public Podcast37361_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37361", R.string.Podcast37361_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37361_PlaylistManager.getPlaylist();
    }
}
