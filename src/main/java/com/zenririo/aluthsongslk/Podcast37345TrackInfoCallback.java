/*
 * Shows the TrackInfo lookup result for one AudioItem in Podcast37345's dialog 2, closing dialog 3
 * first. The item supplies title and description; the result supplies artist, album and year.
 */
package com.zenririo.aluthsongslk;

final class Podcast37345TrackInfoCallback implements TrackInfoCallback {

    final Podcast37345 outer;
    final AudioItem item;

    Podcast37345TrackInfoCallback(Podcast37345 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);

        // pendingItem is cleared before any field is written.
        outer.pendingItem = null;

        // Tag fields stay empty when no info came back.
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text is blanked on both branches.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Scroll offset restarts at 0 for the new text.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
