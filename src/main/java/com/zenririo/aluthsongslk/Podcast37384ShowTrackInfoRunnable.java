/*
 * Shows Podcast37384's info for one captured item without any looked-up metadata. After closing
 * dialog 3, hiding progress and refreshing the UI, it fills the fields from the item and opens
 * dialog 2.
 */
package com.zenririo.aluthsongslk;

final class Podcast37384ShowTrackInfoRunnable implements Runnable {
  final Podcast37384 podcast;
  
  final AudioItem audioItem;
  
  Podcast37384ShowTrackInfoRunnable(Podcast37384 podcast, AudioItem audioItem) {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void run() {
    // The fallback shows only the item's title and description and blanks every other field before dialog
    // 2 opens.
    this.podcast.removeDialog(3);
    this.podcast.hideProgress();
    this.podcast.refreshUi();
    this.podcast.trackInfoTitle = this.audioItem.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.audioItem.description;
    this.podcast.updateTrackInfo();
    // The flag is raised only once updateTrackInfo has run on the filled fields.
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
