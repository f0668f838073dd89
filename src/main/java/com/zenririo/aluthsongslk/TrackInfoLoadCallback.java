/*
 * When track info arrives, closes dialog 3 on the owner, clears its pending item, fills the
 * owner's track-info fields from the stored item and the result, marks the info as showing and
 * opens dialog 2.
 */
package com.zenririo.aluthsongslk;

final class TrackInfoLoadCallback implements TrackInfoCallback {

    final Podcast37363 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Podcast37363 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings rather than null.
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The fields are filled and showingTrackInfo is set before the dialog is shown.
        owner.showDialog(2);
    }

}
