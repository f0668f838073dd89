package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37383's playlist, from Podcast37383_PlaylistManager's static holder.
 */
public class Podcast37383_Episode extends PodcastEpisodeActivity {

    public Podcast37383_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37383", R.string.Podcast37383_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37383_PlaylistManager.getCurrentPlaylist();
    }
}
