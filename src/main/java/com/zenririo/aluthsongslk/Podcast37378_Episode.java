package com.zenririo.aluthsongslk;

/**
 * One episode of Podcast37378's playlist, from Podcast37378_PlaylistManager's static holder.
 */
public class Podcast37378_Episode extends PodcastEpisodeActivity {

    public Podcast37378_Episode() {
        super("com.zenririo.aluthsongslk.Podcast37378", R.string.Podcast37378_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast37378_PlaylistManager.getCurrentPlaylist();
    }
}
