/*
 * Forwards a StreamInfoTask result for one AudioItem to Audio533870.showTrackInfo. An error stores
 * its text in lastBadHtml only for the two listed codes and is otherwise ignored.
 */
package com.zenririo.aluthsongslk;

final class Audio533870StreamLoadListener
  implements StreamInfoTask.LoadListener
{
  final Audio533870 audio;
  final AudioItem item;
  
  Audio533870StreamLoadListener(Audio533870 activity, AudioItem item)
  {
    this.audio = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(DownloadResult result)
  {
    this.audio.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    if ((code == StreamInfoTask.NOT_STATUS_PAGE) || (code == StreamInfoTask.NOT_STATUS_LINE)) {
      this.audio.lastBadHtml = html;
    }
  }
}
