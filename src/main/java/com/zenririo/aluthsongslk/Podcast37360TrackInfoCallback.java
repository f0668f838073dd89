package com.zenririo.aluthsongslk;

final class Podcast37360TrackInfoCallback implements TrackInfoCallback {
    final Podcast37360 podcast;
    final AudioItem item;

    Podcast37360TrackInfoCallback(Podcast37360 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Dismisses dialog 3 and fills the track fields, from trackInfo or as blanks when it is null.
     * Then it shows dialog 2. The fields are set before refreshTrackInfoView,
     * prepareTrackInfoDialog and showDialog run.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoView();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
