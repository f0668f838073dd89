package com.zenririo.aluthsongslk;

/**
 * A basic TrackInfoListener. Fills in the track info dialog and shows it.
 */
final class Audio533491$17 implements TrackInfoListener
{   
    final Audio533491 owner;
    final AudioItem item;

    @Override
    public final void onInfoLoaded(TrackInfo ti)
    {
        // Dialog 3 is removed and the old track values cleared before dialog 2 is filled in and
        // shown.
        owner.removeDialog(3);
        owner.clearTrackInfoDialog();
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
        owner.updateTrackInfoControls();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoView();
        owner.showDialog(2);
    }

    Audio533491$17(Audio533491 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
