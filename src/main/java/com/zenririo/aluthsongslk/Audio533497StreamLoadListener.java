/*
 * Passes the outcome of one AudioItem's stream lookup back to Audio533497: a loaded DownloadResult
 * goes to showTrackInfo together with the item, and errors go through onError.
 */
package com.zenririo.aluthsongslk;

final class Audio533497StreamLoadListener implements StreamInfoTask.LoadListener {
    final AudioItem item;
    final Audio533497 audio;

    Audio533497StreamLoadListener(Audio533497 audio533497, AudioItem audioitem) {
        this.audio = audio533497;
        this.item = audioitem;
    }

    @Override
    public final void onLoaded(DownloadResult downloadresult) {
        // The item given to the constructor is paired with every loaded result.
        this.audio.showTrackInfo(this.item, downloadresult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only status codes -3 and -1 keep the url in lastBadHtml; other codes are ignored.
        if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE) {
            this.audio.lastBadHtml = url;
        }
    }
}
