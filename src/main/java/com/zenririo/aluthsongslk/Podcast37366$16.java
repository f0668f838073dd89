package com.zenririo.aluthsongslk;

final class Podcast37366$16
  implements TrackInfoCallback
{
  final Podcast37366 activity;
  final AudioItem item;

  Podcast37366$16(Podcast37366 paramPodcast37366, AudioItem paramAudioItem)
  {
    this.activity = paramPodcast37366;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    Podcast37366.access$3800(this.activity);
    this.activity.infoTitle = this.item.title;
    // Null info blanks the fields so values from a previously shown item do not carry over.
    if (paramTrackInfo != null)
    {
      this.activity.infoArtist = paramTrackInfo.artist;
      this.activity.infoAlbum = paramTrackInfo.album;
      this.activity.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    // The comment is always cleared, whether or not info arrived.
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    Podcast37366.access$3600(this.activity);
    // Set before showDialog(2) is called.
    this.activity.showingInfoDialog = true;
    Podcast37366.access$4000(this.activity);
    this.activity.showDialog(2);
  }
}
