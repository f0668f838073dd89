/*
 * Receives a StreamInfoTask result for one AudioItem: on success it passes the item and result to
 * the activity's showTrackInfo.
 */
package com.zenririo.aluthsongslk;

/**
 * Stream info load listener for task that retrieves track info
 */
final class Audio533768TrackLoadListener implements StreamInfoTask.LoadListener {
	final Audio533768 activity;
	final AudioItem item;

	Audio533768TrackLoadListener(Audio533768 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errCode) {
		// Only NOT_STATUS_PAGE and NOT_STATUS_LINE errors record the HTML in lastBadHtml; every
		// other error code is ignored.
		if ((errCode == StreamInfoTask.NOT_STATUS_PAGE) || (errCode == StreamInfoTask.NOT_STATUS_LINE))
			activity.lastBadHtml = html;
		return;
	}
}
