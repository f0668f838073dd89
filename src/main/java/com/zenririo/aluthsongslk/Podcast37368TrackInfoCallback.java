/*
 * Applies a TrackInfo answer for one AudioItem to a Podcast37368 activity: dialog 3 is removed,
 * the track state is reset and refilled, and dialog 2 is shown.
 */
package com.zenririo.aluthsongslk;

final class Podcast37368TrackInfoCallback implements TrackInfoCallback
{
  final Podcast37368 podcast;
  final AudioItem item;
  
  Podcast37368TrackInfoCallback(Podcast37368 podcast, AudioItem item)
  {
    this.podcast = podcast;this.item = item;
  }
  
  @Override
  public final void onTrackInfo( TrackInfo trackInfo )
  {
    this.podcast.removeDialog( 3 );
    this.podcast.resetTrackInfo();
    this.podcast.trackInfoTitle = this.item.title;
    // With a null trackInfo, artist, album and year are blanked, so dialog 2 still shows the
    // item's title and description.
    if ( trackInfo != null )
    {
      this.podcast.trackInfoArtist = trackInfo.artist;
      this.podcast.trackInfoAlbum = trackInfo.album;
      this.podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    this.podcast.refreshTrackInfoView();
    this.podcast.showingTrackInfo = true;
    this.podcast.prepareTrackInfoDialog();
    this.podcast.showDialog( 2 );
  }
}
