package com.zenririo.aluthsongslk;

/**
 * Stream-info listener bound to one item. Results are handed back to the podcast together with
 * that item.
 */
final class Podcast37356StreamLoadListener implements StreamInfoTask.LoadListener {
    final Podcast37356 podcast;
    final AudioItem item;

    Podcast37356StreamLoadListener(Podcast37356 podcast,
                   AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult result) {
        this.podcast.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url in lastBadHtml. Any other error code is
        // dropped here.
        if ((code == StreamInfoTask.NOT_STATUS_PAGE) || (code == StreamInfoTask.NOT_STATUS_LINE)) {
            this.podcast.lastBadHtml = url;
        }
    }
}
