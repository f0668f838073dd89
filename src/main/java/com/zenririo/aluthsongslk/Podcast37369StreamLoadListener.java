/*
 * Routes a StreamInfoTask outcome for one AudioItem to its Podcast37369. A loaded DownloadResult
 * goes to showTrackInfo with the item, and a NOT_STATUS_PAGE or NOT_STATUS_LINE error sets
 * lastBadHtml to the url.
 */
package com.zenririo.aluthsongslk;

final class Podcast37369StreamLoadListener implements StreamInfoTask.LoadListener {
    final Podcast37369 activity;
    final AudioItem audioItem;

    Podcast37369StreamLoadListener(Podcast37369 podcast, AudioItem item) {
        this.activity = podcast;
        this.audioItem = item;
    }

    @Override
    public final void onError(String url, int code) {
        if ((code == StreamInfoTask.NOT_STATUS_PAGE) || (code == StreamInfoTask.NOT_STATUS_LINE))
            this.activity.lastBadHtml = url;
    }

    @Override
    public final void onLoaded(DownloadResult result) {
        this.activity.showTrackInfo(this.audioItem, result);
    }
}
