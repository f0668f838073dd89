package com.zenririo.aluthsongslk;

/**
 * Same result as the null-track-info path of Podcast37356$16, except that access$4000 runs before
 * the fields are filled rather than after.
 */
final class Podcast37356$17 implements Runnable {
    final Podcast37356 podcast;
    final AudioItem item;

    Podcast37356$17(Podcast37356 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast37356.access$3800(this.podcast);
        Podcast37356.access$4000(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast37356.access$3600(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
