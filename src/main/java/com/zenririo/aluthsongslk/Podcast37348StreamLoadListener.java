/*
 * Carries one AudioItem, held in var$tag, through a StreamInfoTask. onLoaded passes it with the
 * DownloadResult to showTrackInfo, and onError may record the failing url.
 */
package com.zenririo.aluthsongslk;

final class Podcast37348StreamLoadListener implements StreamInfoTask.LoadListener {

    /**
     * Both fields are final, so each listener serves exactly one podcast and one item.
     */
    Podcast37348StreamLoadListener(Podcast37348 podcast, AudioItem audioItemTag) {
        this.podcast = podcast;
        this.var$tag = audioItemTag;
    }

    @Override
    public final void onLoaded(DownloadResult result) {
        this.podcast.showTrackInfo(this.var$tag, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 store the url; other error codes are dropped silently.
        if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE) {
            this.podcast.lastBadHtml = url;
        }
    }

    final Podcast37348 podcast;
    final AudioItem var$tag;
}
