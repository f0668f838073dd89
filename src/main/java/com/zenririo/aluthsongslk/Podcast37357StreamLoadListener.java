/*
 * Routes a stream-info load for one item back to Podcast37357: a result goes to showTrackInfo with
 * that item, while an error sets lastBadHtml only for NOT_STATUS_PAGE or NOT_STATUS_LINE.
 */
package com.zenririo.aluthsongslk;

final class Podcast37357StreamLoadListener implements StreamInfoTask.LoadListener {
	final Podcast37357 podcast;
	final AudioItem item;

	Podcast37357StreamLoadListener(Podcast37357 podcast, AudioItem item) {
		this.podcast = podcast;

		this.item = item;
	}

	@Override
	public final void onLoaded(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 update lastBadHtml; every other code is ignored.
		if ((code == StreamInfoTask.NOT_STATUS_PAGE) || (code == StreamInfoTask.NOT_STATUS_LINE)) {
			podcast.lastBadHtml = url;
		}
	}
}
