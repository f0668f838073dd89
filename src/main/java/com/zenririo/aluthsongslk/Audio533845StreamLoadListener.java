/*
 * Passes a StreamInfoTask result for one AudioItem to Audio533845.showTrackInfo. On error it
 * copies the supplied text into lastBadHtml only when the code is one of two StreamInfoTask
 * constants; otherwise nothing happens.
 */
package com.zenririo.aluthsongslk;

final class Audio533845StreamLoadListener implements StreamInfoTask.LoadListener {

    Audio533845StreamLoadListener(final Audio533845 audio, final AudioItem item) {this.audio = audio; this.item = item;}


    @Override
    public final void onLoaded(final DownloadResult result) {
        audio.showTrackInfo(item, result);
    }


    @Override
    public final void onError(final String lastBadHtml, final int responseCode) {
        if (responseCode == StreamInfoTask.NOT_STATUS_PAGE || responseCode == StreamInfoTask.NOT_STATUS_LINE) audio.lastBadHtml = (lastBadHtml);
    }

    final Audio533845 audio;
    final AudioItem   item;
}
