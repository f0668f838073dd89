/*
 * Passes a finished lookup for one item to the activity's onTrackInfoLoaded. On failure, it stores
 * the given string in lastBadHtml for two error codes only.
 */
package com.zenririo.aluthsongslk;

final class Audio533851StreamLoadListener implements StreamInfoTask.LoadListener {
    final AudioItem item;
    final Audio533851 audio;

    Audio533851StreamLoadListener(final Audio533851 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final DownloadResult trackResult) {
        // Passes the item captured at construction along with the result.
        audio.onTrackInfoLoaded(item, trackResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the url in lastBadHtml; every other code is ignored.
        if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE)
            audio.lastBadHtml = url;
    }
}
