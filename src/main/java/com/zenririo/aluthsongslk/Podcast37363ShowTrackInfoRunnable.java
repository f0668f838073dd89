/*
 * Shows dialog 2 for one item using only the item's title and description, with the artist, album,
 * year and shoutcast fields blank.
 */
package com.zenririo.aluthsongslk;

final class Podcast37363ShowTrackInfoRunnable implements Runnable {

    final Podcast37363 owner;
    final AudioItem item;

    Podcast37363ShowTrackInfoRunnable(Podcast37363 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The pending item is cleared and the scroll position is set to 0 directly, so each item
        // opens at the top.
        owner.pendingTrackItem = null;
        // It shows only the item's title and description.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
