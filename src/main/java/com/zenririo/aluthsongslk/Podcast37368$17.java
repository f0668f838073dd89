package com.zenririo.aluthsongslk;

final class Podcast37368$17 implements Runnable
{
  final Podcast37368 podcast;
  final AudioItem item;
  
  Podcast37368$17(Podcast37368 podcast, AudioItem item)
  {
    this.podcast = podcast;this.item = item;
  }
  
  @Override
  public final void run()
  {
    // This is the no-info path, which always clears artist, album and year. Unlike
    // Podcast37368$16, access$4000 runs here before the fields are filled.
    this.podcast.removeDialog( 3 );
    Podcast37368.access$3800( this.podcast );
    Podcast37368.access$4000( this.podcast );
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    Podcast37368.access$3600( this.podcast );
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog( 2 );
  }
}
