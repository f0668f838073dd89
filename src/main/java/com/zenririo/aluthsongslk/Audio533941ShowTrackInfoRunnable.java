/*
 * Shows track info on an Audio533941 built only from an AudioItem's title and description, with
 * artist, album, year and shoutcast emptied. Dialog 3 is removed first, the dialog is prepared
 * before the fields are set, and dialog 2 is shown last.
 */
package com.zenririo.aluthsongslk;

final class Audio533941ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio533941 audio;

    Audio533941ShowTrackInfoRunnable(Audio533941 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
