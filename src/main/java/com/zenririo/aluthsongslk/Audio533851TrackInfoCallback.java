/*
 * Applies a TrackInfo result for one AudioItem to an Audio533851 and opens dialog 2 after removing
 * dialog 3. The item always supplies the title and description. The result supplies artist, album
 * and year, which become empty strings when it is null, and shoutcast is always emptied.
 */
package com.zenririo.aluthsongslk;

final class Audio533851TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio533851 audio;

    Audio533851TrackInfoCallback(final Audio533851 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoView();
        audio.showingTrackInfo = true;
        // By the time the dialog is prepared, showingTrackInfo is already true and every field is
        // set.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
