package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37386's playlist, from Podcast37386_PlaylistManager's static holder.
 */
public class Podcast37386_Episode extends PodcastEpisodeActivity {

    public Podcast37386_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37386", R.string.Podcast37386_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37386_PlaylistManager.getCurrentPlaylist();
    }
}
