package com.zenririo.aluthsongslk;

/**
 * Passes stream info results to the player.
 */
final class TrackLoadListener implements StreamInfoTask.LoadListener {
	
	final Podcast37367 owner;

	final AudioItem item;

	TrackLoadListener(Podcast37367 player, AudioItem track) {
		owner = player;
		item = track;
	}

	@Override
	public final void onLoaded(DownloadResult result) {
		owner.onStreamInfoLoaded(item, result);
	}

	@Override
	public final void onError(String errorMessage, int errorType) {
		// Only these error types record the message
		if (errorType == -3 || errorType == -1) {
			owner.streamErrorMessage = errorMessage;
		}
	}

}
