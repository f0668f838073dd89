/*
 * Fallback for a Podcast37374 without TrackInfo: it swaps dialog 3 for dialog 2 holding the item's
 * title and description, blanking artist, album, year and shoutcast. prepareTrackInfoDialog runs
 * before those fields are assigned, and refreshTrackInfoView runs after them.
 */
package com.zenririo.aluthsongslk;

 final class Podcast37374ShowTrackInfoRunnable  implements  Runnable {

    final Podcast37374 podcast;

    final AudioItem item;

     Podcast37374ShowTrackInfoRunnable (
        Podcast37374  podcast
        , AudioItem item
    ) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = this.item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
        podcast.refreshTrackInfoView();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

}
