/*
 * Receives the track info lookup result for one audio item, fills Podcast37384's track info fields
 * from the item and the result, and opens dialog 2.
 */
package com.zenririo.aluthsongslk;

final class Podcast37384TrackInfoCallback implements TrackInfoCallback {
  final Podcast37384 podcast;
  
  final AudioItem audioItem;
  
  Podcast37384TrackInfoCallback(Podcast37384 podcast, AudioItem audioItem) {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.podcast.removeDialog(3);
    // Dialog 3 and the progress display are cleared before any field is written.
    this.podcast.hideProgress();
    this.podcast.trackInfoTitle = this.audioItem.title;
    // With no track info, artist, album and year are blanked so values from an earlier track do
    // not show.
    if (info != null) {
      this.podcast.trackInfoArtist = info.artist;
      this.podcast.trackInfoAlbum = info.album;
      this.podcast.trackInfoYear = info.year;
    } else {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    } 
    // Shoutcast is blanked on both paths, and the description always comes from the item.
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.audioItem.description;
    this.podcast.updateTrackInfo();
    this.podcast.showingTrackInfo = true;
    this.podcast.refreshUi();
    this.podcast.showDialog(2);
  }
}
