/*
 * Copies a tag-read result for one AudioItem onto Audio533491, closing dialog 3 and clearing
 * trackInfoTask and pendingTrackItem, then opening dialog 2.
 */
package com.zenririo.aluthsongslk;

/**
 * A basic TrackInfoCallback. Fills in the track info dialog and shows it.
 */
final class Audio533491TrackInfoCallback implements TrackInfoCallback
{   
    final Audio533491 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // With a null trackInfo, artist, album and year are empty strings; title and description
        // come from the item either way.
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
        // The scroll resets to 0 and the flag is set before dialog 2 opens.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio533491TrackInfoCallback(Audio533491 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
