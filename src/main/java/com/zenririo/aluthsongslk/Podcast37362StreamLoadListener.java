/*
 * Receives the outcome of a stream-info download for one item. A loaded result goes to the
 * activity's showTrackInfo with that item, and two error codes store the url on the activity.
 */
package com.zenririo.aluthsongslk;

final class Podcast37362StreamLoadListener implements StreamInfoTask.LoadListener {
    final Podcast37362 podcast;
    final AudioItem item;

    Podcast37362StreamLoadListener(Podcast37362 podcast37362, AudioItem audioitem) {
        this.podcast = podcast37362;
        this.item = audioitem;
    }

    @Override
    public final void onLoaded(DownloadResult downloadresult) {
        this.podcast.showTrackInfo(this.item, downloadresult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml; every other code is
        // ignored.
        if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE) {
            // Only one url is kept, so a later matching error overwrites it.
            this.podcast.lastBadHtml = url;
        }
    }
}
