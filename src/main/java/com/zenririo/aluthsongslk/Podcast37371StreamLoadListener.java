/*
 * Passes stream-info results for the item captured at construction to Podcast37371.showTrackInfo.
 * It keeps the url of some failures in lastBadHtml.
 */
package com.zenririo.aluthsongslk;

final  class Podcast37371StreamLoadListener implements StreamInfoTask.LoadListener {
	final AudioItem item;
	final Podcast37371 podcast;

	Podcast37371StreamLoadListener(Podcast37371 activity, AudioItem info) {
		super();
		this.podcast = activity;
		this.item = info;
	}

	@Override
	public final void onLoaded(final DownloadResult result) {
		((Podcast37371) this.podcast).showTrackInfo(item, result);
	}
	/**
	 * Only types -3 and -1 keep the returned HTML; all other types are ignored.
	 */
	@Override
	public final void onError(String url, int code) {
		// A later error with either kept code overwrites the url stored by an earlier one.
		switch (code) {
		case -3:
		case -1:
			podcast.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
