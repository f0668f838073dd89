/*
 * Hands the outcome of one AudioItem's stream lookup to Audio533471: a loaded result goes to
 * onTrackInfoLoaded with the item, and an error keeps its text only for two codes.
 */
package com.zenririo.aluthsongslk;

final class Audio533471StreamLoadListener implements StreamInfoTask.LoadListener {
    final Audio533471 activity;
    final AudioItem item;

    Audio533471StreamLoadListener(Audio533471 audio533471, AudioItem item) {
        this.activity = audio533471;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult result) {
        this.activity.onTrackInfoLoaded(this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Any other code is ignored.
        if (errorCode == StreamInfoTask.NOT_STATUS_PAGE || errorCode == StreamInfoTask.NOT_STATUS_LINE) {
            this.activity.lastBadHtml = html;
        }
    }
}
