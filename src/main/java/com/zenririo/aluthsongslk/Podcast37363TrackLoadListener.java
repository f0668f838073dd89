/*
 * Relays a stream-info download for one item to Podcast37363. A loaded result goes to
 * onTrackInfoLoaded with the item, and two error codes leave the url in lastBadHtml.
 */
package com.zenririo.aluthsongslk;

final class Podcast37363TrackLoadListener implements StreamInfoTask.LoadListener {

    final Podcast37363 owner;
    final AudioItem item;

    Podcast37363TrackLoadListener(Podcast37363 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult result) {
        owner.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the url in owner.lastBadHtml; any other code
        // is ignored.
        if(errorCode == StreamInfoTask.NOT_STATUS_PAGE || errorCode == StreamInfoTask.NOT_STATUS_LINE) {
            // A later matching error overwrites the stored url.
            owner.lastBadHtml = url;
        }
    }
}
