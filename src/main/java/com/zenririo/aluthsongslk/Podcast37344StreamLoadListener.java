/*
 * Passes the outcome of a StreamInfoTask for one AudioItem to Podcast37344, where a loaded
 * DownloadResult goes to fetchTrackInfo.
 */
package com.zenririo.aluthsongslk;

final class Podcast37344StreamLoadListener implements StreamInfoTask.LoadListener {
       final Podcast37344  podcast;
       final AudioItem     item;

       Podcast37344StreamLoadListener(Podcast37344 podcast, AudioItem item) {
          this.podcast = podcast;
          this.item    = item;
       }

       @Override
       public final void onLoaded(final DownloadResult result) {
          podcast.fetchTrackInfo(item, result);
       }

       @Override
       public final void onError(final String url, final int code) {
          // Only NOT_STATUS_PAGE and NOT_STATUS_LINE store the url in lastHtml. Any other code
          // leaves it unchanged.
          if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE) podcast.lastHtml = url;
       }
    }
