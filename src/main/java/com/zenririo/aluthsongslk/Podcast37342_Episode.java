package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37342's playlist, from Podcast37342_PlaylistManager's static holder.
 */
public class Podcast37342_Episode extends PodcastEpisodeActivity {

    public Podcast37342_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37342", R.string.Podcast37342_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37342_PlaylistManager.getCurrentPlaylist();
    }
}
