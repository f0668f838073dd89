/*
 * Fills the activity's track-info fields for one item and shows dialog 2. Title and description
 * come from the item on both branches, artist, album and year come from the result, and the
 * shoutcast field is blanked.
 */
package com.zenririo.aluthsongslk;

final class Podcast37362TrackInfoCallback implements TrackInfoCallback {
    final Podcast37362 podcast;
    final AudioItem item;

    Podcast37362TrackInfoCallback(Podcast37362 podcast37362, AudioItem audioitem) {
        this.podcast = podcast37362;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        // These fields are assigned after resetTrackInfo, so the values written here override
        // whatever it sets for them.
        this.podcast.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, never null.
        if (trackinfo != null) {
            this.podcast.trackInfoArtist = trackinfo.artist;
            this.podcast.trackInfoAlbum = trackinfo.album;
            this.podcast.trackInfoYear = trackinfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.refreshTrackInfoView();
        // showingTrackInfo is set before dialog 2 is shown, after dialog 3 is removed.
        this.podcast.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs only after the fields are filled and the view is
        // refreshed.
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showDialog(2);
    }
}
