/*
 * Closes the progress dialog and opens the track-info dialog for an item using only its own title
 * and description, clearing the owner's lookup task and blanking the artist, album, year and
 * shoutcast fields so values from an earlier lookup do not show.
 */
package com.zenririo.aluthsongslk;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio533188 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio533188 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollPosition = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
