package com.zenririo.aluthsongslk;

// Show the same track info dialog:
/*package*/ final class Podcast37365TrackInfoFallback implements Runnable {
    /*package access*/ final Podcast37365 podcast;
    /*package access*/ final AudioItem item;

    /*package access*/ Podcast37365TrackInfoFallback(Podcast37365 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same end state as Podcast37365TrackInfoReceiver with null info. The difference is that
        // prepareTrackInfoDialog() runs here before the fields are filled.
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
