/*
 * Takes the track lookup result for one item, fills the Podcast37374 screen's track-info fields
 * from it and the item, then opens dialog 2.
 */
package com.zenririo.aluthsongslk;

 final class Podcast37374TrackInfoCallback  implements TrackInfoCallback {

    final Podcast37374 podcast;

    final AudioItem item;

     Podcast37374TrackInfoCallback (
        Podcast37374  podcast
        , AudioItem item
    ) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the track details.
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = this.item.title;
        // A null lookup still opens the dialog, but artist, album and year become empty strings
        // rather than null.
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }

        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
        // The refresh runs only after all six fields are set, so the view never mixes old and new
        // track values.
        podcast.refreshTrackInfoView();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }

}
