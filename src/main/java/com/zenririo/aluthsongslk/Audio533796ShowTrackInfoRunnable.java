/*
 * Fills an Audio533796's track info from one AudioItem alone and opens dialog 2 after removing
 * dialog 3. Artist, album, year and shoutcast are cleared to empty strings, so only the item's
 * title and description remain.
 */
package com.zenririo.aluthsongslk;

final class Audio533796ShowTrackInfoRunnable
implements Runnable {
    final Audio533796 audio;
    final AudioItem item;

    Audio533796ShowTrackInfoRunnable(Audio533796 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // The dialog is prepared here before any field is assigned, whereas the callback prepares
        // it only after the fields are set.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
