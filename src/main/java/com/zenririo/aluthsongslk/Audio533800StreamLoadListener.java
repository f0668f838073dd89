package com.zenririo.aluthsongslk;

// passes a downloaded item on to showTrackInfo and remembers the url of some load errors
final class Audio533800StreamLoadListener implements StreamInfoTask.LoadListener {
  final Audio533800 activity;
  final AudioItem item;

  Audio533800StreamLoadListener(Audio533800 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(DownloadResult result) {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 keep the url in lastBadHtml. Other errors are ignored.
    if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE) {
      activity.lastBadHtml = url;
    }
  }
}
