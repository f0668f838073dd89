/*
 * Copies a tag-read result for one AudioItem onto Audio533497: dialog 3 closes, the fields are
 * reset and refilled, the view is refreshed and dialog 2 opens.
 */
package com.zenririo.aluthsongslk;

final class Audio533497TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio533497 audio;

    Audio533497TrackInfoCallback(Audio533497 parent, AudioItem audioitem) {
        this.audio = parent;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null trackinfo gives empty artist, album and year; title and description always come
        // from the item.
        if (trackinfo != null) {
            this.audio.trackInfoArtist = trackinfo.artist;
            this.audio.trackInfoAlbum = trackinfo.album;
            this.audio.trackInfoYear = trackinfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoView();
        this.audio.showingTrackInfo = true;
        // Unlike the show-track-info runnable, prepareTrackInfoDialog runs last here, just before
        // showDialog(2).
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
