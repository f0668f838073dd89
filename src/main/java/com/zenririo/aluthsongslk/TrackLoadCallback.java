/*
 * Passes a loaded stream result, together with its item, to the owner's showTrackInfo. On error,
 * keeps the returned HTML in lastBadHtml only for the NOT_STATUS_PAGE and NOT_STATUS_LINE statuses
 * and ignores all others.
 */
package com.zenririo.aluthsongslk;

import com.zenririo.aluthsongslk.StreamInfoTask.LoadListener;

/**
 * Callback after a track's stream info has been loaded.
 * 
 */
final class TrackLoadCallback implements LoadListener {

	final Audio533795 owner;
	final AudioItem item;
	
	TrackLoadCallback(final Audio533795 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final DownloadResult result) {

		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(final String html, final int status) {
		
		if ((status == StreamInfoTask.NOT_STATUS_PAGE) || (status == StreamInfoTask.NOT_STATUS_LINE)) {
			
			// store HTML
			owner.lastBadHtml = html;
		}
	}
}
