/*
 * Forwards stream-info results for the item captured at construction to the podcast's
 * showTrackInfo. For certain failures it records the url in lastBadHtml.
 */
package com.zenririo.aluthsongslk;

final class Podcast37370StreamLoadListener implements StreamInfoTask.LoadListener {
	private final Podcast37370 podcast;
	private final AudioItem item;

    Podcast37370StreamLoadListener(Podcast37370 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * The result is paired with the captured item, not with whatever item is current when the
     * result arrives.
     */
    @Override
    public final void onLoaded(DownloadResult result) {
        this.podcast.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the url in lastBadHtml; all other errors are
        // ignored.
        if(errorCode == StreamInfoTask.NOT_STATUS_PAGE || errorCode == StreamInfoTask.NOT_STATUS_LINE) {
            this.podcast.lastBadHtml = url;
        }
    }
}
