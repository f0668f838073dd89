/*
 * Applies a TrackInfo result for one AudioItem to an Audio533800. It removes dialog 3, resets the
 * state, copies artist, album and year when a result exists, and shows dialog 2 with the item's
 * own title and description. showingTrackInfo is set true before the dialog is prepared and shown.
 */
package com.zenririo.aluthsongslk;

final class Audio533800TrackInfoCallback implements TrackInfoCallback {
  final Audio533800 activity;
  final AudioItem item;

  Audio533800TrackInfoCallback(Audio533800 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

    // show the track info in its own dialog
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      activity.removeDialog(3);
      activity.resetTrackInfo();
      activity.trackInfoTitle = item.title;
      // With a null trackInfo the three fields fall back to empty strings, and the dialog is still
      // shown.
      if (trackInfo != null) {
        activity.trackInfoArtist = trackInfo.artist;
        activity.trackInfoAlbum = trackInfo.album;
        activity.trackInfoYear = trackInfo.year;
      } else {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.refreshTrackInfoView();
      activity.showingTrackInfo = true;
      activity.prepareTrackInfoDialog();
      activity.showDialog(2);
    }
}
