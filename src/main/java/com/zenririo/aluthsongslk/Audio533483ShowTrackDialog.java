/*
 * Runnable that shows the track info dialog using only the item's own data. It removes dialog 3,
 * clears and prepares the fields, and takes the title and description from the item. Artist,
 * album, year and shoutcast stay blank. It then refreshes the view, marks info as showing and
 * opens dialog 2.
 */
package com.zenririo.aluthsongslk;

final class Audio533483ShowTrackDialog implements Runnable {
    final Audio533483 audio;

    final AudioItem item;

    Audio533483ShowTrackDialog(Audio533483 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoView();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
