/*
 * Forwards the result of a StreamInfoTask load for one AudioItem to Audio533825.onTrackInfoLoaded.
 * On error it keeps the supplied text in lastBadHtml, but only for two StreamInfoTask codes.
 */
package com.zenririo.aluthsongslk;

final class Audio533825StreamLoadListener implements StreamInfoTask.LoadListener {
	
	final Audio533825 owner;
	final AudioItem item;
	
	Audio533825StreamLoadListener(Audio533825 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(DownloadResult result) {
		owner.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onError(String bad_html, int err_no) {
		// Keeps the text for later use on these error codes
		if (err_no == StreamInfoTask.NOT_STATUS_PAGE || err_no == StreamInfoTask.NOT_STATUS_LINE) {
			// Other codes leave the previous lastBadHtml in place.
			owner.lastBadHtml = bad_html;
		}
	}

}
