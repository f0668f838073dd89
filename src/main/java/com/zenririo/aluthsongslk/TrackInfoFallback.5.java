package com.zenririo.aluthsongslk;

// Show the same track info dialog:
/*package*/ final class TrackInfoFallback implements Runnable {
    /*package access*/ final Podcast37365 podcast;
    /*package access*/ final AudioItem item;

    /*package access*/ TrackInfoFallback(Podcast37365 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // This ends in the same state as TrackInfoReceiver with null info. The difference is that
        // prepareTrackInfoDialog() runs here before the fields are filled.
        podcast.removeDialog(3);
        podcast.stopTrackInfoProgress();
        podcast.prepareTrackInfoDialog();
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackDate = "";
        podcast.trackComment = "";
        podcast.trackPath = item.path;
        podcast.updateTrackInfo();
        podcast.trackInfoReady = true;
        podcast.showDialog(2);
    }
}
