/*
 * Writes the TrackInfo found for one AudioItem into Audio533535's track info fields, then opens
 * dialog 2. Title and description always come from the item, while artist, album and year come
 * from the result.
 */
package com.zenririo.aluthsongslk;

final class Audio533535TrackInfoCallback implements
    TrackInfoCallback {
  final  Audio533535 audio;

  final  AudioItem item;

  Audio533535TrackInfoCallback(Audio533535 audio, AudioItem item) {
    this.audio =audio;
    this.item = item;
  }

  /**
   * Dismisses dialog 3 before showing dialog 2. A null TrackInfo leaves artist, album and year
   * empty instead of keeping stale values.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Emptied on both branches, whatever trackInfo holds.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    // Here resetTrackInfoState runs after updateTrackInfoViews and the flag.
    // Audio533535ShowTrackInfoRunnable calls it before any field is assigned.
    this.audio.resetTrackInfoState();
    this.audio.showDialog(2);
  }
}
