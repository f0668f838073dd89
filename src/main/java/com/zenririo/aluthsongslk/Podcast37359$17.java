package com.zenririo.aluthsongslk;

final class Podcast37359$17 implements Runnable {
    final Podcast37359 podcast;
    final AudioItem item;

    Podcast37359$17(Podcast37359 podcastActivity, AudioItem audioItem) {
        podcast = podcastActivity;
        item = audioItem;
    }

    /**
     * This fills the same fields as the track-info callback, but only title and url have values,
     * so dialog 2 still opens without any track info.
     */
    @Override
    public final void run() {

        podcast.removeDialog(3);
        Podcast37359.access$3800(podcast);
        Podcast37359.access$4000(podcast);

        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoGenre = "";
        podcast.trackInfoComment = "";
        podcast.trackInfoUrl = item.url;

        Podcast37359.access$3600(podcast);

        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
