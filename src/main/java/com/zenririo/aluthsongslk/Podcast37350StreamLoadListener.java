/*
 * Passes a stream-info download result for one AudioItem to Podcast37350.showTrackInfoDialog. On
 * error, it at most records the url in lastBadHtml.
 */
package com.zenririo.aluthsongslk;

final class Podcast37350StreamLoadListener implements StreamInfoTask.LoadListener {
	final AudioItem item;
	final Podcast37350 podcast;

	Podcast37350StreamLoadListener(final Podcast37350 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onLoaded(final DownloadResult trackResult) {
		// The item comes from the constructor, so the result is paired with the item it was
		// requested for.
		this.podcast.showTrackInfoDialog(this.item, trackResult);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only codes -3 and -1 record the url in lastBadHtml; all other codes are ignored.
		switch(code) {
			case -3:
			case -1:
				this.podcast.lastBadHtml = url;
				break;
			default:
				break;
		}
	}

}
