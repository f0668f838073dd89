package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37344's playlist, from Podcast37344_PlaylistManager's static holder.
 */
public class Podcast37344_Episode extends PodcastEpisodeActivity {

    public Podcast37344_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37344", R.string.Podcast37344_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37344_PlaylistManager.getCurrentPlaylist();
    }
}
