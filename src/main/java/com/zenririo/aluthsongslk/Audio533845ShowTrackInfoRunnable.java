/*
 * Sets an Audio533845's track info from the AudioItem's title and description only, empties the
 * other fields, refreshes the view and shows dialog 2. Before that it removes dialog 3 and
 * prepares the dialog. The parentheses around the values change nothing in Java.
 */
package com.zenririo.aluthsongslk;

final class Audio533845ShowTrackInfoRunnable implements Runnable {

    Audio533845ShowTrackInfoRunnable(final Audio533845 audio, final AudioItem item) {this.audio = audio; this.item = item;}


    @Override
    public final void run() {
        audio.removeDialog((3));
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = (item.title);
        audio.trackInfoArtist = ("");
        audio.trackInfoAlbum = ("");
        audio.trackInfoYear = ("");
        audio.trackInfoShoutcast = ("");
        audio.trackInfoDescription = (item.description);
        audio.refreshTrackInfoView();
        audio.showingTrackInfo = true;
        audio.showDialog((2));
    }


    final Audio533845 audio;

    final AudioItem   item;
}
