/*
 * Turns a TrackInfo lookup result into the Audio533796 track info dialog: dialog 3 is removed, the
 * fields are reset and refilled, the views are updated, and dialog 2 is shown. Title and
 * description always come from the AudioItem, never from the TrackInfo.
 */
package com.zenririo.aluthsongslk;

final class Audio533796TrackInfoCallback
implements TrackInfoCallback {
    final Audio533796 audio;
    final AudioItem item;

    Audio533796TrackInfoCallback(Audio533796 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null result is treated as no data, so artist, album and year become empty strings
        // rather than being left null.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        // prepareTrackInfoDialog runs only after the fields are filled and the views updated, the
        // reverse of the runnable's order.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
