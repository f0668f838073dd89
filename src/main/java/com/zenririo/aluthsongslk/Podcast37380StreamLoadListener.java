/*
 * Forwards a StreamInfoTask outcome for one audio item to its Podcast37380 activity: a loaded
 * result goes to showTrackInfo with the item, and two error codes record the url in lastBadHtml.
 */
package com.zenririo.aluthsongslk;

final class Podcast37380StreamLoadListener implements StreamInfoTask.LoadListener {
    final Podcast37380 podcast;
    final AudioItem item;

    Podcast37380StreamLoadListener(Podcast37380 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        item = audioItem;
    }

    @Override
    public final void onLoaded(DownloadResult tr) {
        podcast.showTrackInfo(this.item, tr);
    }

    @Override
    public final void onError(String url, int httpResponse) {
        // Only codes -3 and -1 record the url in lastBadHtml. Every other error code is ignored.
        if (httpResponse == StreamInfoTask.NOT_STATUS_PAGE || httpResponse == StreamInfoTask.NOT_STATUS_LINE) {
            // A later matching error overwrites this value.
            podcast.lastBadHtml = url;
        }
    }
}
