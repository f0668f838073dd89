/*
 * Forwards a stream status lookup for one item to Podcast37385. A loaded result goes to
 * showShoutcastInfo with the item captured at construction, and selected error codes store the url
 * in lastBadHtml.
 */
package com.zenririo.aluthsongslk;

final class Podcast37385StreamLoadListener implements StreamInfoTask.LoadListener {

	final Podcast37385 podcast;
	final AudioItem item;
	
	Podcast37385StreamLoadListener(Podcast37385 podcast, AudioItem item) {
		this.podcast=podcast;
		this.item=item;
	}

	@Override
	public final void onLoaded(final DownloadResult result) {
		podcast.showShoutcastInfo(item, result);
	}

	@Override
	public final void onError(String url, final int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
		if (errorCode == StreamInfoTask.NOT_STATUS_PAGE || errorCode == StreamInfoTask.NOT_STATUS_LINE) {
			podcast.lastBadHtml=url;
		}
	}
}
