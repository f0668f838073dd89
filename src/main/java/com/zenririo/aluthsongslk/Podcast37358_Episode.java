package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37358's playlist, from Podcast37358_PlaylistManager's static holder.
 */
public class Podcast37358_Episode extends PodcastEpisodeActivity {

    public Podcast37358_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37358", R.string.Podcast37358_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37358_PlaylistManager.getLoadedPlaylist();
    }
}
