package com.zenririo.aluthsongslk;

/**
 * As the null-track-info path of Podcast37356TrackInfoCallback, except that the dialog is prepared before
 * the fields are filled rather than after.
 */
final class Podcast37356ShowTrackInfoRunnable implements Runnable {
    final Podcast37356 podcast;
    final AudioItem item;

    Podcast37356ShowTrackInfoRunnable(Podcast37356 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        this.podcast.prepareTrackInfoDialog();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.refreshTrackInfoView();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
