/*
 * Opens the Audio533471 track info dialog for one item without fetched details. It closes dialog
 * 3, drops the pending lookup, fills only the title and description, resets the scroll position
 * and opens dialog 2.
 */
package com.zenririo.aluthsongslk;

final class Audio533471ShowTrackInfoRunnable implements Runnable {
    final Audio533471 activity;
    final AudioItem item;

    Audio533471ShowTrackInfoRunnable(Audio533471 audio533471, AudioItem item) {
        this.activity = audio533471;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Both references are nulled, so the finished lookup and its item are no longer held
        // before the dialog opens.
        this.activity.metadataTask = null; this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Only the item's own title and description are shown; the other fields are cleared.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
