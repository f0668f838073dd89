/*
 * Forwards a stream info load for one audio item to Podcast37384: a loaded result goes to
 * showTrackInfo with the item, and some errors record the url.
 */
package com.zenririo.aluthsongslk;

final class Podcast37384StreamLoadListener implements StreamInfoTask.LoadListener {
  final Podcast37384 podcast;
  
  final AudioItem audioItem;
  
  Podcast37384StreamLoadListener(Podcast37384 podcast, AudioItem audioItem) {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onLoaded(DownloadResult result) {
    // The item given at construction is paired with the result.
    this.podcast.showTrackInfo(this.audioItem, result);
  }
  
  @Override
  public final void onError(String url, int code) {
    // Only status codes -3 and -1 record the message in lastBadHtml; other codes are ignored.
    if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE)
      this.podcast.lastBadHtml = url; 
  }
}
