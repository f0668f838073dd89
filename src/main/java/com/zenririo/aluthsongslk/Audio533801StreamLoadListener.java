/*
 * Hands a finished StreamInfoTask download for one AudioItem to Audio533801.loadTrackInfo, and on
 * failure may keep the string that came with the error in lastBadHtml. Both fields are final, so
 * one listener serves a single item.
 */
package com.zenririo.aluthsongslk;

final class Audio533801StreamLoadListener implements StreamInfoTask.LoadListener {
    final Audio533801 audio;
    final AudioItem item;

    Audio533801StreamLoadListener(Audio533801 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(DownloadResult downloadResult) {
        this.audio.loadTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url as lastBadHtml; other codes are dropped.
        if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE) {
            this.audio.lastBadHtml = url;
        }
    }
}
