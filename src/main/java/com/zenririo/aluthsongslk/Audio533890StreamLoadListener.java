/*
 * Forwards a finished lookup for one track to the activity's showTrackInfo. On error, it keeps the
 * returned text only for the two status codes checked.
 */
package com.zenririo.aluthsongslk;

final class Audio533890StreamLoadListener
	implements StreamInfoTask.LoadListener {

	final AudioItem track;
	final Audio533890 outer;
	
	Audio533890StreamLoadListener(Audio533890 outer, AudioItem track) {
		this.outer = outer;
		this.track = track;
	}
	
	@Override
	public final void onLoaded(DownloadResult result) {
		this.outer.showTrackInfo(this.track, result);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Keep the response text of failed requests:
		if (responseCode == StreamInfoTask.NOT_STATUS_PAGE || responseCode == StreamInfoTask.NOT_STATUS_LINE) {
			// Overwrites any text kept from an earlier error.
			this.outer.lastBadHtml = html;
		}
	}
}
