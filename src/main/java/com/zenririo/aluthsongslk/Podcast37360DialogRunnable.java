package com.zenririo.aluthsongslk;

final class Podcast37360DialogRunnable implements Runnable {
    final Podcast37360 podcast;
    final AudioItem item;

    Podcast37360DialogRunnable(Podcast37360 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Same end state as the callback with no track info: only the name and URL come from the item.
     * Here refreshViews runs before the fields are set.
     */
    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.refreshViews();
        podcast.trackName = item.name;
        podcast.trackTitle = "";
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackComment = "";
        podcast.trackUrl = item.url;
        podcast.updateTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
