/*
 * Callback for a track-info lookup on one AudioItem. Whether or not info arrives, it removes
 * dialog 3, resets the fields, takes the title and description from the item, refreshes the view
 * and opens dialog 2.
 */
package com.zenririo.aluthsongslk;

final class Audio533483TrackInfoListener implements TrackInfoCallback {
    final Audio533483 audio;

    final AudioItem item;

    Audio533483TrackInfoListener(Audio533483 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year set to empty
        // strings rather than null.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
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
