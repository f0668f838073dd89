/*
 * Shows an Audio533870's track info using only the AudioItem's title and description, with the
 * other fields emptied after a reset. Dialog 3 is removed first and dialog 2 is shown last, with
 * showingTrackInfo set just before it.
 */
package com.zenririo.aluthsongslk;

final class Audio533870ShowTrackInfoRunnable
  implements Runnable
{
  final Audio533870 audio;
  final AudioItem item;
  
  Audio533870ShowTrackInfoRunnable(Audio533870 activity, AudioItem item)
  {
    this.audio = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    // The dialog is prepared before the fields are assigned, the reverse of the callback.
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoView();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
