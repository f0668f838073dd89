/*
 * Applies a TrackInfo lookup for one AudioItem to an Audio533870. Dialog 3 is removed, the fields
 * are reset and refilled, the view is refreshed, and dialog 2 is shown. Title and description come
 * from the item; artist, album and year come from the result, or become empty strings when it is
 * null.
 */
package com.zenririo.aluthsongslk;

final class Audio533870TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio533870 audio;
  final AudioItem item;
  
  Audio533870TrackInfoCallback(Audio533870 activity, AudioItem item)
  {
    this.audio = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoView();
    this.audio.showingTrackInfo = true;
    // Preparation follows the refresh, the opposite of the runnable's order.
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
