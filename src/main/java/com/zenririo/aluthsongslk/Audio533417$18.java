package com.zenririo.aluthsongslk;

/**
 * Same steps as TrackInfoReceiver with no fetched info: artist, album, year and shoutcast are
 * always empty.
 */
final class ShowTrackInfoTask implements Runnable {
    final AudioItem track;

    final Audio533417 outer;

    ShowTrackInfoTask(Audio533417 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.closePlayer();

        outer.cancelNotificationBar();

        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.setTrackArt();
        outer.showingTrackInfo = true;
        // Shown last, after every field is set.
        outer.showDialog(2);
    }
}
