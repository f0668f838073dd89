/*
 * Applies a tag-read result for one AudioItem to Audio533471: it closes dialog 3, clears
 * metadataTask and pendingItem, fills the track-info fields and opens dialog 2.
 */
package com.zenririo.aluthsongslk;

final class Audio533471TrackInfoCallback implements TrackInfoCallback {
    final Audio533471 activity;
    final AudioItem item;

    Audio533471TrackInfoCallback(Audio533471 audio533471, AudioItem item) {
        this.activity = audio533471;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Both lookup fields are cleared before any track-info field is filled.
        this.activity.metadataTask = null; this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo gives empty artist, album and year; title and description always come
        // from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll position restarts at 0 for each shown item.
        this.activity.trackInfoScrollY = 0;
        // Set before showDialog so the dialog sees the panel as showing.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
