/*
 * Runnable that removes dialog 3 and shows dialog 2 with track info for an AudioItem, using the
 * item's title and description.
 */
package com.zenririo.aluthsongslk;

final class Audio533891ShowTrackInfoRunnable implements Runnable {
    final Audio533891 activity;
    final AudioItem item;

    Audio533891ShowTrackInfoRunnable(Audio533891 parent, AudioItem item) {
        this.activity = parent;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from the previous track do not
        // show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
