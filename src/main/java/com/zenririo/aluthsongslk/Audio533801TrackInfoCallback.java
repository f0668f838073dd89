/*
 * Copies one lookup result onto the activity's track-info fields and opens dialog 2: dialog 3 is
 * removed, the fields are reset and refilled, the view is refreshed, the flag is set, and the
 * dialog is prepared before it is shown.
 */
package com.zenririo.aluthsongslk;

final class Audio533801TrackInfoCallback implements TrackInfoCallback {
    final Audio533801 audio;
    final AudioItem item;

    Audio533801TrackInfoCallback(Audio533801 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, while title and description still come from
        // the item.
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
        this.audio.refreshTrackInfoView();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
