/*
 * Opens the Audio533491 track info dialog for one item without fetched details. It clears
 * trackInfoTask, pendingTrackItem and the scroll position directly, fills the fields and opens
 * dialog 2.
 */
package com.zenririo.aluthsongslk;

final class Audio533491ShowTrackInfoRunnable implements Runnable {
    final Audio533491 owner;
    final AudioItem item;

    Audio533491ShowTrackInfoRunnable(Audio533491 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. All other fields are blank.
        owner.removeDialog(3);
        // Dropping both references before the dialog opens means the item and task are no longer
        // held once it is shown.
        owner.trackInfoTask = null; owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // A scroll position of zero starts dialog 2 at the top instead of where an earlier track
        // left it.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
