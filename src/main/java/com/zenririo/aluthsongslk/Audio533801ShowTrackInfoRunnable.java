/*
 * Shows one AudioItem's own title and description as Audio533801's track info in dialog 2. Artist,
 * album, year and shoutcast are emptied rather than filled from a lookup.
 */
package com.zenririo.aluthsongslk;

final class Audio533801ShowTrackInfoRunnable implements Runnable {
    final Audio533801 audio;
    final AudioItem item;

    Audio533801ShowTrackInfoRunnable(Audio533801 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // prepareTrackInfoDialog runs after resetTrackInfo and before any field is written.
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
