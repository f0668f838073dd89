/*
 * Hands a StreamInfoTask outcome for one AudioItem to its Podcast37373: a loaded DownloadResult
 * goes to showTrackInfo with the item.
 */
package com.zenririo.aluthsongslk;

final class Podcast37373StreamLoadListener
implements StreamInfoTask.LoadListener {
    final Podcast37373 podcast;
    final AudioItem item;

    Podcast37373StreamLoadListener(Podcast37373 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult downloadResult) {
        this.podcast.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Other codes leave lastBadHtml as it was, while these two store the url that failed.
        if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE) {
            this.podcast.lastBadHtml = url;
        }
    }
}
