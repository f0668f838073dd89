/*
 * Shows an AudioItem's track info on Audio533417 when no tags are available, closing dialog 3 and
 * opening dialog 2 with only title and description filled.
 */
package com.zenririo.aluthsongslk;

/**
 * Same steps as Audio533417TrackInfoCallback with no fetched info: artist, album, year and shoutcast are
 * always empty.
 */
final class Audio533417ShowTrackInfoRunnable implements Runnable {
    final AudioItem track;

    final Audio533417 outer;

    Audio533417ShowTrackInfoRunnable(Audio533417 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.resetTrackInfo();

        // prepareTrackInfoDialog runs here before the fields are set, whereas the callback runs it
        // after refreshTrackInfoView.
        outer.prepareTrackInfoDialog();

        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
