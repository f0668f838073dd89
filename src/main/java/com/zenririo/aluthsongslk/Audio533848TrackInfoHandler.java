package com.zenririo.aluthsongslk;

final class Audio533848TrackInfoHandler implements TrackInfoListener {
    final Audio533848 owner;
    final AudioItem item;
    
    Audio533848TrackInfoHandler(Audio533848 audio533848, AudioItem audioItem) {
        super();
        this.owner = audio533848;
        this.item = audioItem;
    }

    /**
     * Implements TrackInfoListener.onTrackInfoFetched() method.
     */
    @Override
    public final void onTrackInfoFetched(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fetched details are shown in dialog 2.
        owner.removeDialog(3);
        owner.dumpShoutcastResult();
        owner.trackInfoTitle = item.title;
        // With a null trackInfo the dialog still opens, with blank artist, album and year. The
        // title and description always come from the item.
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
        owner.showTrackInfoInViews();
        owner.showingTrackInfo = true;
        owner.setReloadTrackInfoIcon();
        owner.showDialog(2);
    }
}
