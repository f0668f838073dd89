/*
 * Runs on an Audio533800 to show track info that has no lookup data. Dialog 3 goes away, the
 * fields are reset, and dialog 2 opens with artist, album, year and shoutcast empty.
 */
package com.zenririo.aluthsongslk;

final class Audio533800ShowTrackInfoRunnable implements Runnable {
  final Audio533800 activity;
  final AudioItem item;

  Audio533800ShowTrackInfoRunnable(Audio533800 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

    // show the item's own title and description as track info
    @Override
    public final void run() {
      activity.removeDialog(3);
      activity.resetTrackInfo();
      // Preparation happens before the fields are assigned here, whereas the callback prepares
      // after assigning and refreshing.
      activity.prepareTrackInfoDialog();
      activity.trackInfoTitle = item.title;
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
