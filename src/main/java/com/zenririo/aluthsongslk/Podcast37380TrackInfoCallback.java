/*
 * Copies a track info lookup result for one audio item into Podcast37380's fields and opens dialog
 * 2; a null result blanks artist, album and year.
 */
package com.zenririo.aluthsongslk;

final class Podcast37380TrackInfoCallback implements TrackInfoCallback {
    final Podcast37380 podcast;
    final AudioItem item;

    Podcast37380TrackInfoCallback(Podcast37380 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        podcast.removeDialog(3);
        // The cover art state is saved before any field changes and restored once all are set.
        podcast.saveCoverArtState();
        podcast.trackInfoTitle = this.item.title;
        if (ti != null) {
            podcast.trackInfoArtist = ti.artist;
            podcast.trackInfoAlbum = ti.album;
            podcast.trackInfoYear = ti.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = this.item.description;
        podcast.restoreTrackInfoArtBitmap();
        podcast.showingTrackInfo = true;
        // Unlike the no-info runnable, the flags are reset at the end, after showingTrackInfo is
        // set.
        podcast.resetTrackInfoFlags();
        podcast.showDialog(2);
    }
}
