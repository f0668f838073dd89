/*
 * Opens dialog 2 for an audio item when no track info is available, filling Podcast37380's fields
 * with the item's title and description and leaving the rest blank.
 */
package com.zenririo.aluthsongslk;

final class Podcast37380ShowTrackInfoRunnable implements Runnable {
    final Podcast37380 podcast;
    final AudioItem item;

    Podcast37380ShowTrackInfoRunnable(Podcast37380 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        // Cover art state is saved here and restored by restoreTrackInfoArtBitmap after the fields
        // are set.
        podcast.saveCoverArtState();
        podcast.resetTrackInfoFlags();
        podcast.trackInfoTitle = this.item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
        podcast.restoreTrackInfoArtBitmap();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
