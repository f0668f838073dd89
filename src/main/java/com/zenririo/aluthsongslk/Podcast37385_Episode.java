package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37385's playlist, from Podcast37385_PlaylistManager's static holder.
 */
public class Podcast37385_Episode extends PodcastEpisodeActivity {

    public Podcast37385_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37385", R.string.Podcast37385_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37385_PlaylistManager.getLoadedPlaylist();
    }
}
