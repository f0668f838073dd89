package com.zenririo.aluthsongslk;

final class Podcast37348ShowTrackInfoRunnable implements Runnable {

    Podcast37348ShowTrackInfoRunnable(Podcast37348 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.var$tag = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo: title and description are kept and the other
        // fields are blank.
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        // The dialog is prepared before the fields are filled; refreshTrackInfoView then updates
        // the views.
        this.podcast.prepareTrackInfoDialog();
        this.podcast.trackInfoTitle = this.var$tag.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.var$tag.description;
        this.podcast.refreshTrackInfoView();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }

    final Podcast37348 podcast;
    final AudioItem var$tag;
}
