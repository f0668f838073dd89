package com.zenririo.aluthsongslk;

final class Podcast37359ShowTrackInfoRunnable implements Runnable {
    final Podcast37359 podcast;
    final AudioItem item;

    Podcast37359ShowTrackInfoRunnable(Podcast37359 podcastActivity, AudioItem audioItem) {
        podcast = podcastActivity;
        item = audioItem;
    }

    /**
     * This fills the same fields as the track-info callback, but only title and description
     * have values, so dialog 2 still opens without any track info.
     */
    @Override
    public final void run() {

        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.prepareTrackInfoDialog();

        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.refreshTrackInfoView();

        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
