/*
 * Forwards a stream status lookup for one item to Podcast37383: a loaded result goes to
 * showTrackInfo, and selected error codes leave the url in lastBadHtml.
 */
package com.zenririo.aluthsongslk;

final class Podcast37383StreamLoadListener implements StreamInfoTask.LoadListener {
      final Podcast37383 podcast;
      final AudioItem item;
      
      Podcast37383StreamLoadListener(Podcast37383 podcast, AudioItem item) {
                this.podcast = podcast;
                this.item = item;
     }
      
      @Override
      public final void onLoaded(DownloadResult result) {
                // Uses the item given at construction, so the result belongs to the item the
                // lookup began for.
                this.podcast.showTrackInfo(this.item, result);
     }
      
      @Override
      public final void onError(String url, int errno) {
                // Only errno -3 and -1 store the url in lastBadHtml; other codes are ignored.
                if((errno == StreamInfoTask.NOT_STATUS_PAGE) || (errno == StreamInfoTask.NOT_STATUS_LINE))
                          this.podcast.lastBadHtml = url;
     }
}
