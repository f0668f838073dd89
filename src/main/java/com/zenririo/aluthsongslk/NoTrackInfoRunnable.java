/*
 * Runnable that shows the track-info dialog for an item with no fetched details: only the item's
 * title and description are filled in, and the rest are blanked.
 */
package com.zenririo.aluthsongslk;

final class NoTrackInfoRunnable implements Runnable {
  final Audio533924 owner;
  final AudioItem item;

  NoTrackInfoRunnable(Audio533924 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = this.item.title;
    // Empty strings overwrite whatever values these fields held before.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    owner.refreshTrackInfoView();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
