/*
 * Fills the owner's track-info fields from a lookup result and the item, then swaps the progress
 * dialog for the track-info dialog, with the scroll position reset to the top.
 */
package com.zenririo.aluthsongslk;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio533188 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio533188 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year blanked.
        if (trackInfo != null) {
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

        owner.trackInfoScrollPosition = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
