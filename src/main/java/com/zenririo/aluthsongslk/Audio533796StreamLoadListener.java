/*
 * Passes the outcome of a StreamInfoTask load for one AudioItem to its Audio533796. A result goes
 * to onMetadataLoaded with the item, and an error stores its text in lastBadHtml only for two
 * StreamInfoTask codes.
 */
package com.zenririo.aluthsongslk;

final class Audio533796StreamLoadListener
implements StreamInfoTask.LoadListener {
    final Audio533796 audio;
    final AudioItem item;

    Audio533796StreamLoadListener(Audio533796 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(DownloadResult trackResult) {
        this.audio.onMetadataLoaded(this.item, trackResult);
    }

    @Override
    public final void onError(String html, int code) {
        // Any other code returns without touching lastBadHtml, so an earlier stored value
        // survives.
        if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE) {
            this.audio.lastBadHtml = html;
        }
    }
}
