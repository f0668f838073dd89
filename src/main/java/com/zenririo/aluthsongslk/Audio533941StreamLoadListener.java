/*
 * Hands a StreamInfoTask result for one AudioItem to Audio533941.onTrackInfoLoaded. An error keeps
 * its text in lastBadHtml only for the two listed StreamInfoTask codes.
 */
package com.zenririo.aluthsongslk;

final class Audio533941StreamLoadListener implements StreamInfoTask.LoadListener {

    final AudioItem item;
    final Audio533941 audio;

    Audio533941StreamLoadListener(Audio533941 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult result) {
        audio.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE) {
            audio.lastBadHtml = html;
        }
    }
}
