package com.zenririo.aluthsongslk;

/**
 * Bound to one item, so each result is reported against the item it was requested for.
 */
final class Podcast37342StreamLoadListener implements StreamInfoTask.LoadListener {
	Podcast37342StreamLoadListener(Podcast37342 parent, AudioItem item) {
		podcast = parent;
		this.item = item;
	}

	final Podcast37342 podcast;
	final AudioItem item;

	@Override
	public final void onLoaded(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// The url is kept only for codes -3 and -1. Other errors are dropped without notifying
		// the podcast.
		if (errorCode == StreamInfoTask.NOT_STATUS_PAGE || errorCode == StreamInfoTask.NOT_STATUS_LINE) {
			podcast.lastBadHtml = url;
		}
	}
}
