/*
 * Callback that fills the owner's track-info fields from a TrackInfo for one item, then refreshes
 * the view and shows the dialog with id 2.
 */
package com.zenririo.aluthsongslk;

final class TrackInfoReadyListener implements TrackInfoCallback {
  final Audio533924 owner;
  final AudioItem item;

  TrackInfoReadyListener(Audio533924 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.trackInfoTitle = this.item.title;
    // A null TrackInfo still shows the dialog, with artist, album and year empty and only the
    // item's title and description set.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The shoutcast field is cleared on both paths.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = this.item.description;
    owner.refreshTrackInfoView();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
