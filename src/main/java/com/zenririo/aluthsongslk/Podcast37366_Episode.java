package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37366's playlist, from Podcast37366_PlaylistManager's static holder.
 */
public class Podcast37366_Episode extends PodcastEpisodeActivity {

    public Podcast37366_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37366", R.string.Podcast37366_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37366_PlaylistManager.getSharedPlaylist();
    }
}
