/*
 * Connects a StreamInfoTask to Audio533535 for one AudioItem. A loaded DownloadResult goes to
 * showTrackInfo together with that item, and errors with the two listed codes leave their text in
 * lastBadHtml.
 */
package com.zenririo.aluthsongslk;

final class Audio533535StreamLoadListener implements StreamInfoTask.LoadListener {
  final Audio533535 audio;

  final AudioItem item;

  Audio533535StreamLoadListener(Audio533535 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(DownloadResult result) {
    audio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 keep the url in lastBadHtml. Other codes are ignored.
    if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE)
      audio.lastBadHtml = url;
  }
}
