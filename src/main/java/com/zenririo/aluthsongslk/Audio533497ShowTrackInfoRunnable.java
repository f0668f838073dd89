/*
 * Shows an AudioItem's track info on Audio533497 when no tags are available: dialog 3 closes, the
 * fields are reset and filled from the item with artist, album, year and shoutcast empty, and
 * dialog 2 opens.
 */
package com.zenririo.aluthsongslk;

final class Audio533497ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio533497 audio;

    Audio533497ShowTrackInfoRunnable(Audio533497 parent, AudioItem audioitem) {
        this.audio = parent;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set, while Audio533497TrackInfoCallback runs it after refreshTrackInfoView.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoView();
        // The flag is set after the view is refreshed and before dialog 2 opens.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
