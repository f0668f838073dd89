/*
 * Forwards the outcome of one AudioItem's stream lookup to the owning Audio533362: a loaded result
 * goes to showTrackInfo with the item, and an error may keep its text.
 */
package com.zenririo.aluthsongslk;

final class Audio533362StreamLoadListener implements StreamInfoTask.LoadListener {
    @Override
	public final void onLoaded(DownloadResult result) {
	audio.showTrackInfo(item, result);
    }
    
    @Override
	public final void onError(String html, int code) {
	// Only these two codes store the text in lastBadHtml; any other code is dropped with no
	// effect.
	if ((code == StreamInfoTask.NOT_STATUS_PAGE) || (code == StreamInfoTask.NOT_STATUS_LINE)) {
	    audio.lastBadHtml = html;
	}
    }

    Audio533362StreamLoadListener(Audio533362 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    final Audio533362 audio;
    final AudioItem item;
}
