/*
 * Applies a track-info result for the AudioItem in var$tag to Podcast37348's shared trackInfo
 * fields and opens dialog 2. Dialog 3 is removed first, and resetTrackInfo runs before any field
 * is written.
 */
package com.zenririo.aluthsongslk;

final class Podcast37348TrackInfoCallback implements TrackInfoCallback {

    Podcast37348TrackInfoCallback(Podcast37348 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.var$tag = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        this.podcast.trackInfoTitle = var$tag.title;
        // With a null info, artist, album and year become empty strings. Title and description
        // come from the item in both cases.
        if (info != null) {
            this.podcast.trackInfoArtist = info.artist;
            this.podcast.trackInfoAlbum = info.album;
            this.podcast.trackInfoYear = info.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }

        // The shoutcast field is cleared whatever info holds.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = var$tag.description;
        this.podcast.refreshTrackInfoView();
        // The flag is set before preparing and showing dialog 2, so the dialog sees full fields.
        this.podcast.showingTrackInfo = true;
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showDialog(2);
    }

    final Podcast37348 podcast;
    final AudioItem var$tag;
}
