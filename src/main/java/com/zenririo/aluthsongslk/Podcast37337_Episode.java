package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37337's playlist, from Podcast37337_PlaylistManager's static holder.
 */
public class Podcast37337_Episode extends PodcastEpisodeActivity {

    public Podcast37337_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37337", R.string.Podcast37337_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37337_PlaylistManager.getCurrentPlaylist();
    }
}
