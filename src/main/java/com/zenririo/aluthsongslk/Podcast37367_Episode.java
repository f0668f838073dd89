package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37367's playlist, from Podcast37367_PlaylistManager's static holder.
 */
public class Podcast37367_Episode extends PodcastEpisodeActivity {

    public Podcast37367_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37367", R.string.Podcast37367_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37367_PlaylistManager.getCurrentPlaylist();
    }
}
