/*
 * Shows one AudioItem's own title and description in dialog 2 for Audio533535. Artist, album, year
 * and shoutcast are set to empty strings, and no lookup result is used.
 */
package com.zenririo.aluthsongslk;

final class Audio533535ShowTrackInfoRunnable implements Runnable {
  final Audio533535 audio;

  final AudioItem item;

  Audio533535ShowTrackInfoRunnable(Audio533535 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    // Both clearTrackInfo and resetTrackInfoState run before any field is assigned.
    this.audio.resetTrackInfoState();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
