package com.zenririo.aluthsongslk;

final class Audio533870ShowTrackInfoRunnable
  implements Runnable
{
  final Audio533870 this$0;
  final AudioItem val$item;
  
  Audio533870ShowTrackInfoRunnable(Audio533870 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void run()
  {
    // The same display as a successful lookup, but with every looked-up field blank.
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.prepareTrackInfoDialog();
    // The title and description still come from the item.
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.refreshTrackInfoView();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
