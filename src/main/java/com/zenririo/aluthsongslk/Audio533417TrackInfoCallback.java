/*
 * Copies a tag-read result for one AudioItem onto Audio533417 and opens dialog 2, after closing
 * dialog 3 and resetting the fields.
 */
package com.zenririo.aluthsongslk;

final class Audio533417TrackInfoCallback implements TrackInfoCallback {
    final AudioItem track;
final Audio533417 outer;

    Audio533417TrackInfoCallback(Audio533417 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }
    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);

        outer.resetTrackInfo();

        outer.trackInfoTitle = track.title;
        // A null info gives empty strings for artist, album and year; title and description always
        // come from the item.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;

        // prepareTrackInfoDialog runs after the fields are set and the view refreshed, just before
        // showDialog(2).
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
