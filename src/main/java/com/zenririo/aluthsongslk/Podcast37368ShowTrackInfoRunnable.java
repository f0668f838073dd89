package com.zenririo.aluthsongslk;

final class Podcast37368ShowTrackInfoRunnable implements Runnable
{
  final Podcast37368 podcast;
  final AudioItem item;
  
  Podcast37368ShowTrackInfoRunnable(Podcast37368 podcast, AudioItem item)
  {
    this.podcast = podcast;this.item = item;
  }
  
  @Override
  public final void run()
  {
    // This is the no-info path, which always clears artist, album and year. Unlike
    // Podcast37368TrackInfoCallback, prepareTrackInfoDialog runs here before the fields are filled.
    this.podcast.removeDialog( 3 );
    this.podcast.resetTrackInfo();
    this.podcast.prepareTrackInfoDialog();
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.refreshTrackInfoView();
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog( 2 );
  }
}
