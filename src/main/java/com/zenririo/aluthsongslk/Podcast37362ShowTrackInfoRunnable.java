package com.zenririo.aluthsongslk;

final class Podcast37362ShowTrackInfoRunnable implements Runnable {
    final Podcast37362 podcast;
    final AudioItem item;

    Podcast37362ShowTrackInfoRunnable(Podcast37362 podcast37362, AudioItem audioitem) {
        this.podcast = podcast37362;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        // Fills the info fields with the item's title and description only and leaves the rest
        // empty. Here prepareTrackInfoDialog runs before the fields are set.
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
