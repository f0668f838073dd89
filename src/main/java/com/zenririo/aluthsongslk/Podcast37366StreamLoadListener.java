/*
 * Carries a StreamInfoTask outcome for one AudioItem back to its Podcast37366 activity. A
 * DownloadResult is passed with the item to showTrackInfo, while certain error codes record the
 * failing url in lastBadHtml.
 */
package com.zenririo.aluthsongslk;

final class Podcast37366StreamLoadListener
  implements StreamInfoTask.LoadListener
{
  final Podcast37366 activity;
  final AudioItem item;

  Podcast37366StreamLoadListener(Podcast37366 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(DownloadResult result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 record the message. Every other code is ignored.
    if ((code == StreamInfoTask.NOT_STATUS_PAGE) || (code == StreamInfoTask.NOT_STATUS_LINE))
      this.activity.lastBadHtml = url;
  }
}
