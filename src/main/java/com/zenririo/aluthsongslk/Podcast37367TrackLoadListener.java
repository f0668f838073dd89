/*
 * Passes a stream-info task's results for one track back to the player it was made for: success
 * shows the track's info, and two error types store the failing URL on the player.
 */
package com.zenririo.aluthsongslk;

final class Podcast37367TrackLoadListener implements StreamInfoTask.LoadListener {
	
	final Podcast37367 owner;

	final AudioItem item;

	Podcast37367TrackLoadListener(Podcast37367 player, AudioItem track) {
		owner = player;
		item = track;
	}

	@Override
	public final void onLoaded(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorType) {
		// Only these error types record the message
		if (errorType == StreamInfoTask.NOT_STATUS_PAGE || errorType == StreamInfoTask.NOT_STATUS_LINE) {
			owner.lastBadHtml = url;
		}
	}

}
