/*
 * Receives the outcome of a StreamInfoTask load for one AudioItem. On success, the DownloadResult
 * and the item go to the owner's showTrackInfo; errors change nothing on screen.
 */
package com.zenririo.aluthsongslk;

import com.zenririo.aluthsongslk.StreamInfoTask.LoadListener;

final class Podcast37358ResultListener implements LoadListener {

    final AudioItem item;
    final Podcast37358 owner;

    Podcast37358ResultListener(Podcast37358 podcast, AudioItem item) {
        this.owner = podcast;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult res) {
        owner.showTrackInfo(item, res);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two codes record lastBadHtml. All other error codes are ignored.
        if (errorCode == StreamInfoTask.NOT_STATUS_PAGE || errorCode == StreamInfoTask.NOT_STATUS_LINE) {
            // Only the failing URL is kept, and a later error of either kind overwrites it.
            owner.lastBadHtml = url;
        }
    }

}
