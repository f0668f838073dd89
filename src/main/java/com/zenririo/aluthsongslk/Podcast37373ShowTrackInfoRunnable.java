/*
 * Fallback for a Podcast37373 without TrackInfo: dialog 3 gives way to dialog 2 showing the item's
 * title and description, with the other track fields blanked.
 */
package com.zenririo.aluthsongslk;

final class Podcast37373ShowTrackInfoRunnable
implements Runnable {
    final Podcast37373 podcast;
    final AudioItem item;

    Podcast37373ShowTrackInfoRunnable(Podcast37373 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        // Runs before the fields are set, unlike Podcast37373TrackInfoCallback, which calls it
        // after refreshTrackInfoView.
        this.podcast.prepareTrackInfoDialog();
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.refreshTrackInfoView();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
