/*
 * Shows dialog 2 for an AudioItem using only its own title and description, after removing dialog
 * 3.
 */
package com.zenririo.aluthsongslk;

final class Podcast37345ShowTrackInfoRunnable implements java.lang.Runnable {

    final Podcast37345 outer;
    final AudioItem item;

    Podcast37345ShowTrackInfoRunnable(Podcast37345 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // pendingItem is cleared before the fields are set. No resetTrackInfo or
        // refreshTrackInfoView call is made here, so only the fields written below change.
        outer.pendingItem = null;

        // Show the item's own title and description without tag info.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
