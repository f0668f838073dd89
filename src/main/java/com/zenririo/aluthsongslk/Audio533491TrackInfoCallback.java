package com.zenririo.aluthsongslk;

/**
 * A basic TrackInfoCallback. Fills in the track info dialog and shows it.
 */
final class Audio533491TrackInfoCallback implements TrackInfoCallback
{   
    final Audio533491 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        // Dialog 3 is removed and the old track values cleared before dialog 2 is filled in and
        // shown.
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null info gives blank artist, album and year, so values from an earlier track do not
        // remain.
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio533491TrackInfoCallback(Audio533491 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
