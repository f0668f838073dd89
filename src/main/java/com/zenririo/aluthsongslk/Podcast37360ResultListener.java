package com.zenririo.aluthsongslk;

/**
 * Ties a fetch to one AudioItem so showTrackInfo receives the item together with its result.
 */
final class Podcast37360ResultListener implements StreamInfoTask.LoadListener {
	final Podcast37360 podcast;
	final AudioItem item;

	Podcast37360ResultListener(Podcast37360 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onLoaded(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two codes keep the url for later display
		if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE) {
			podcast.lastBadHtml = url;
		}
	}

}
