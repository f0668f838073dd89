/*
 * A TrackInfoCallback that fills the owner's track-info fields from the result and the item, then
 * refreshes the view and shows dialog 2 after removing dialog 3. A null TrackInfo still opens the
 * dialog, with only the title and description filled in.
 */
package com.zenririo.aluthsongslk;

final class Audio533848TrackInfoHandler implements TrackInfoCallback {
    final Audio533848 owner;
    final AudioItem item;
    
    Audio533848TrackInfoHandler(Audio533848 audio533848, AudioItem audioItem) {
        super();
        this.owner = audio533848;
        this.item = audioItem;
    }

    /**
     * Implements TrackInfoCallback.onTrackInfo() method.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty rather than null.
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
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
