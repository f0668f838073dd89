/*
 * Forwards a StreamInfoTask result for one AudioItem to Podcast37345.showTrackInfo. On selected
 * errors it records the url in lastBadHtml.
 */
package com.zenririo.aluthsongslk;

final class Podcast37345StreamLoadListener implements StreamInfoTask.LoadListener {

    final Podcast37345 outer;
    final AudioItem item;

    Podcast37345StreamLoadListener(Podcast37345 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Keep the HTML only for these failure stages
        if (code == StreamInfoTask.NOT_STATUS_PAGE
                || code == StreamInfoTask.NOT_STATUS_LINE) {
            // Any other error code is dropped without calling back into the activity.
            outer.lastBadHtml = url;
        }
    }
}
