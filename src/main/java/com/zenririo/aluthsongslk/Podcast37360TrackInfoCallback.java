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
     * Then it shows dialog 2. The fields are set before updateTrackInfo, refreshViews and
     * showDialog run.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackName = item.name;
        if (trackInfo != null) {
            podcast.trackTitle = trackInfo.title;
            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
        } else {
            podcast.trackTitle = "";
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
        }
        podcast.trackComment = "";
        podcast.trackUrl = item.url;
        podcast.updateTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.refreshViews();
        podcast.showDialog(2);
    }
}
