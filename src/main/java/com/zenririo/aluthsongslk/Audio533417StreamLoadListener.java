/*
 * Delivers one StreamInfoTask outcome to an Audio533417 screen for the track captured at
 * construction. Success goes to showTrackInfo with that track, and a failure can only set
 * lastBadHtml.
 */
package com.zenririo.aluthsongslk;

final class Audio533417StreamLoadListener implements StreamInfoTask.LoadListener {
    final Audio533417 outer;

    final AudioItem track;

    Audio533417StreamLoadListener(Audio533417 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void onLoaded(DownloadResult result) {
         // The stored track is passed on, not one read from the screen when the result arrives.
         outer.showTrackInfo(track, result);
    }

    @Override
    public final void onError(String rawHtml, int failureCode) {
        // Only failure codes -3 and -1 keep the raw HTML; other failures are dropped.
        if (failureCode == StreamInfoTask.NOT_STATUS_PAGE || failureCode == StreamInfoTask.NOT_STATUS_LINE) {
            outer.lastBadHtml = rawHtml;
        }
    }
}
