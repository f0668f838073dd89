package com.zenririo.aluthsongslk;

final class Podcast37360DialogRunnable implements Runnable {
    final Podcast37360 podcast;
    final AudioItem item;

    Podcast37360DialogRunnable(Podcast37360 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Same end state as the callback with no track info: only the title and description come
     * from the item. Here prepareTrackInfoDialog runs before the fields are set.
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
