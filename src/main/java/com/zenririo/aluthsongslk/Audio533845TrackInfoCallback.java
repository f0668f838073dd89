/*
 * Fills the Audio533845 track info from a TrackInfo result. Dialog 3 is removed, the state is
 * reset and the item's title and description are set. Artist, album and year come from the result,
 * or are emptied when it is null. The view is refreshed and dialog 2 is shown afterwards.
 */
package com.zenririo.aluthsongslk;

final class Audio533845TrackInfoCallback implements TrackInfoCallback {

    Audio533845TrackInfoCallback(final Audio533845 audio, final AudioItem item) {this.audio = audio; this.item = item;}


    @Override
    public final void onTrackInfo(final TrackInfo result) {
        audio.removeDialog((3));
        audio.resetTrackInfo();
        audio.trackInfoTitle = (item.title);
        if (result != null) {
            audio.trackInfoArtist = (result.artist);
            audio.trackInfoAlbum = (result.album);
            audio.trackInfoYear = (result.year);
        } else {
            audio.trackInfoArtist = ("");
            audio.trackInfoAlbum = ("");
            audio.trackInfoYear = ("");
        }
        audio.trackInfoShoutcast = ("");
        audio.trackInfoDescription = (item.description);
        audio.refreshTrackInfoView();
        audio.showingTrackInfo = true;
        // prepareTrackInfoDialog comes after the refresh here, whereas the runnable calls it
        // before setting any field.
        audio.prepareTrackInfoDialog();
        audio.showDialog((2));
    }


    final Audio533845 audio;

    final AudioItem   item;
}
