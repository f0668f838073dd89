/*
 * Receives StreamInfoTask results for one AudioItem: a successful DownloadResult goes to
 * showTrackInfo together with that item, while errors only record the failing URL.
 */
package com.zenririo.aluthsongslk;

final class Audio533483ResultListener implements StreamInfoTask.LoadListener {
    final Audio533483 audio;

    final AudioItem item;

    Audio533483ResultListener(Audio533483 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 replace lastBadHtml; all other codes are ignored.
        if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE) {
            this.audio.lastBadHtml = url;
        }
    }
}
