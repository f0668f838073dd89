package com.zenririo.aluthsongslk;

final class Podcast37384TrackInfoCallback implements TrackInfoCallback {
  final Podcast37384 podcast;
  
  final AudioItem audioItem;
  
  Podcast37384TrackInfoCallback(Podcast37384 paramPodcast37384, AudioItem paramAudioItem) {
    this.podcast = paramPodcast37384;
    this.audioItem = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    // The other dialog and the progress indicator are cleared before dialog 2 is shown.
    this.podcast.removeDialog(3);
    this.podcast.hideProgress();
    this.podcast.trackInfoTitle = this.audioItem.title;
    // With no track info, artist, album and year are blanked so values from an earlier track do
    // not show.
    if (paramTrackInfo != null) {
      this.podcast.trackInfoArtist = paramTrackInfo.artist;
      this.podcast.trackInfoAlbum = paramTrackInfo.album;
      this.podcast.trackInfoYear = paramTrackInfo.year;
    } else {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    } 
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.audioItem.description;
    // All info fields must be set before updateTrackInfo reads them.
    this.podcast.updateTrackInfo();
    this.podcast.showingTrackInfo = true;
    this.podcast.refreshUi();
    this.podcast.showDialog(2);
  }
}
