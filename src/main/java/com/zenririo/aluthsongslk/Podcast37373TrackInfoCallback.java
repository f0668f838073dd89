/*
 * Applies a TrackInfo answer for one AudioItem to a Podcast37373. After dialog 3 is removed and
 * the state reset, title and description come from the item, and artist, album and year come from
 * the info.
 */
package com.zenririo.aluthsongslk;

final class Podcast37373TrackInfoCallback
implements TrackInfoCallback {
    final Podcast37373 podcast;
    final AudioItem item;

    Podcast37373TrackInfoCallback(Podcast37373 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        this.podcast.trackInfoTitle = this.item.title;
        // A null trackInfo blanks those three fields rather than skipping the dialog.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // Blanked on both branches.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        this.podcast.refreshTrackInfoView();
        this.podcast.showingTrackInfo = true;
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showDialog(2);
    }
}
