/*
 * Fills the owner's track-info fields for one AudioItem once a TrackInfoCallback delivers its
 * result, then shows dialog 2. Title and description come from the item. Artist, album and year
 * come from the TrackInfo, or are blanked when it is null; shoutcast is always blanked.
 */
package com.zenririo.aluthsongslk;

final class Podcast37358TrackInfoListener implements TrackInfoCallback {

    final AudioItem item;
    final Podcast37358 owner;

    Podcast37358TrackInfoListener(Podcast37358 podcast, AudioItem item) {
        this.owner = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        owner.removeDialog(3);
        owner.resetTrackInfo();

        owner.trackInfoTitle = item.title;

        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoView();

        owner.showingTrackInfo = true;
        // Unlike Podcast37358Task, which prepares the dialog before setting the fields, this runs
        // after the fields are set and the view refreshed, just before showDialog.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
