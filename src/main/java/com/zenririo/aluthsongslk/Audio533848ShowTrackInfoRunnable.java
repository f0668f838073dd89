/*
 * A Runnable that opens the track-info dialog using only the item's title and description. It
 * clears the artist, album, year and Shoutcast fields, refreshes the owner's view, marks the info
 * as showing and then shows dialog 2.
 */
package com.zenririo.aluthsongslk;

final class Audio533848ShowTrackInfoRunnable implements Runnable {
    final Audio533848 owner;
    final AudioItem item;
    
    Audio533848ShowTrackInfoRunnable(Audio533848 audio533848,
                                     AudioItem audioItem) {
        super();
        this.owner = audio533848;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);                
    }

}
