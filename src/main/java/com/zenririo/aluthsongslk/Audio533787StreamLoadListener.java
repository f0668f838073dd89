/*
 * Receives the stream info result for one audio item: on success the activity shows the track
 * info, and on a not-status-page or not-status-line error the raw HTML is stored on the activity.
 */
package com.zenririo.aluthsongslk;

final class Audio533787StreamLoadListener implements StreamInfoTask.LoadListener {
	
	final Audio533787 activity;
	final AudioItem item;
	
	Audio533787StreamLoadListener(Audio533787 activity, AudioItem audioitem) {
		super();
		
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public void onLoaded(DownloadResult result) {	
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public void onError(String strHtml, int errorType) {	

		switch (errorType) {
		case StreamInfoTask.NOT_STATUS_PAGE:
			break;
		case StreamInfoTask.NOT_STATUS_LINE:
			break;
		default:
			// Other error types leave lastBadHtml unchanged.
			return;
		}
		activity.lastBadHtml = strHtml;
	}
}
