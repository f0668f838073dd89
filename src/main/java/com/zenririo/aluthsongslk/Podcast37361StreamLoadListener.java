package com.zenririo.aluthsongslk;

final class Podcast37361StreamLoadListener implements StreamInfoTask.LoadListener {
	final Podcast37361 podcast;
	final AudioItem item;

	Podcast37361StreamLoadListener(final Podcast37361 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final DownloadResult result) {
		this.podcast.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(final String url, final int code) {
		// Only codes -3 and -1 store the url as lastBadHtml. All other error codes
		// are ignored.
		if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE) {
			this.podcast.lastBadHtml = url;
		}
	}
}
