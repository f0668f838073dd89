/*
 * Turns a TrackInfo answer for one AudioItem into the track-info dialog of a Podcast37369. Dialog
 * 3 is removed and the track state reset, then title and description are copied from the item and
 * artist, album and year from the info.
 */
package com.zenririo.aluthsongslk;

final class Podcast37369TrackInfoCallback implements TrackInfoCallback {
    final Podcast37369 activity;
    final AudioItem audioItem;

    Podcast37369TrackInfoCallback(Podcast37369 podcast, AudioItem item) {
        this.activity = podcast;
        this.audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null trackInfo is not treated as an error: the three info fields become empty strings
        // and dialog 2 is still shown.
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
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.refreshTrackInfoView();
        this.activity.showingTrackInfo = true;
        // Runs after the fields are set, unlike Podcast37369ShowTrackInfoRunnable, which calls it
        // first.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
