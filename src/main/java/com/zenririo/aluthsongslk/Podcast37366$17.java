package com.zenririo.aluthsongslk;

final class Podcast37366$17
  implements Runnable
{
  final Podcast37366 activity;
  final AudioItem item;

  Podcast37366$17(Podcast37366 paramPodcast37366, AudioItem paramAudioItem)
  {
    this.activity = paramPodcast37366;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Fallback path: only the title and path come from the item. Artist, album, genre and comment
    // are blanked.
    this.activity.removeDialog(3);
    Podcast37366.access$3800(this.activity);
    Podcast37366.access$4000(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    Podcast37366.access$3600(this.activity);
    this.activity.showingInfoDialog = true;
    this.activity.showDialog(2);
  }
}
