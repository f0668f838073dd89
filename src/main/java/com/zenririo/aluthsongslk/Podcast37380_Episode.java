package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37380's playlist, from Podcast37380_PlaylistManager's static holder.
 */
public class Podcast37380_Episode extends PodcastEpisodeActivity {

    public Podcast37380_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37380", R.string.Podcast37380_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37380_PlaylistManager.getLoadedPlaylist();
    }
}
