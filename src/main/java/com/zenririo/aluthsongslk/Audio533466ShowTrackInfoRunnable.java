/*
 * Shows track info built from the AudioItem alone: title and description come from the item,
 * artist, album, year and shoutcast are blanked, and the activity's dialog 3 gives way to dialog
 * 2.
 */
package com.zenririo.aluthsongslk;

final class Audio533466ShowTrackInfoRunnable implements Runnable {
    final Audio533466 activity;
    final AudioItem item;

    Audio533466ShowTrackInfoRunnable(Audio533466 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
	public final void run() {
        activity.removeDialog(3);

        activity.trackInfoTask = null; activity.pendingTrackItem = null;

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Each new track's info starts scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
