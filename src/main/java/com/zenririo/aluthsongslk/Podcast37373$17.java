package com.zenririo.aluthsongslk;

final class Podcast37373$17
implements Runnable {
    final Podcast37373 podcast;
    final AudioItem item;

    Podcast37373$17(Podcast37373 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Shows the track info dialog with only the item's own title and description. Artist, album
     * and year are blanked.
     */
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast37373.clearTrackInfo(this.podcast);
        // Unlike the lookup callback, this prepares the dialog before the fields are filled.
        Podcast37373.prepareTrackInfoDialog(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast37373.updateTrackInfoViews(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
