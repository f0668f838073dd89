/*
 * Applies a TrackInfo result for one AudioItem to an Audio533941. Dialog 3 is removed and the
 * fields are reset. The title and description are taken from the item, and artist, album and year
 * from the result, or emptied if it is null. Then the view is refreshed and dialog 2 is shown.
 */
package com.zenririo.aluthsongslk;

final class Audio533941TrackInfoCallback implements TrackInfoCallback {

    final AudioItem item;
    final Audio533941 audio;

    Audio533941TrackInfoCallback(Audio533941 audio, AudioItem item) {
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
        // Preparation happens after the fields are set, unlike in the runnable.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
