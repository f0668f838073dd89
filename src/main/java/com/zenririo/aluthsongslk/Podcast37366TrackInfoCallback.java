/*
 * Applies a TrackInfo answer for one AudioItem to a Podcast37366 activity and opens dialog 2 in
 * place of dialog 3. Title and description come from the item, and artist, album and year come
 * from the info or are blanked when it is null.
 */
package com.zenririo.aluthsongslk;

final class Podcast37366TrackInfoCallback
  implements TrackInfoCallback
{
  final Podcast37366 activity;
  final AudioItem item;

  Podcast37366TrackInfoCallback(Podcast37366 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast text is always cleared, whether or not info arrived.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoView();
    this.activity.showingTrackInfo = true;
    // Runs after the fields are filled, whereas Podcast37366ShowTrackInfoRunnable calls it before
    // filling them.
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
