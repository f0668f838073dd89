package com.zenririo.aluthsongslk;

final class Podcast37366ShowTrackInfoRunnable
  implements Runnable
{
  final Podcast37366 activity;
  final AudioItem item;

  Podcast37366ShowTrackInfoRunnable(Podcast37366 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback path: only the title and description come from the item. Artist, album, year and
    // shoutcast are blanked.
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoView();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
