/*
 * Takes the TrackInfo lookup result for one AudioItem and shows it in Podcast37356's dialog 2. The
 * shared trackInfo fields are reset, filled from the item and the result, and refreshed before
 * showingTrackInfo is set and the dialog is prepared and shown.
 */
package com.zenririo.aluthsongslk;

final class Podcast37356TrackInfoCallback implements TrackInfoCallback {
    final Podcast37356 podcast;
    final AudioItem item;

    Podcast37356TrackInfoCallback(Podcast37356 podcast,
                   AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year instead of leaving nulls in the fields.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.refreshTrackInfoView();
        this.podcast.showingTrackInfo = true;
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showDialog(2);
    }
}
