package com.zenririo.aluthsongslk;

 final class Podcast37374$16  implements TrackInfoCallback {

    final Podcast37374 podcast;

    final AudioItem item;

     Podcast37374$16 (
        Podcast37374  podcast
        , AudioItem item
    ) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the track details.
        podcast.removeDialog(3);
        podcast.stopTrackInfoLoading();
        podcast.trackTitle = this.item.title;
        if (info != null) {
            podcast.trackArtist = info.artist;
            podcast.trackAlbum = info.album;
            podcast.trackYear = info.year;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }

        podcast.trackComment = "";
        podcast.trackDescription = this.item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.refreshControls();
        podcast.showDialog(2);
    }

}
