package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37357's playlist, from Podcast37357_PlaylistManager's static holder.
 */
public class Podcast37357_Episode extends PodcastEpisodeActivity {

    public Podcast37357_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37357", R.string.Podcast37357_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37357_PlaylistManager.getSharedPlaylist();
    }
}
