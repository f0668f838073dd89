/*
 * Forwards stream-info results for one item to its owner. On error it keeps the rejected text in
 * lastBadHtml only for the two status-page error codes and ignores other errors.
 */
package com.zenririo.aluthsongslk;

final class TrackLoadListener implements StreamInfoTask.LoadListener {

	final Audio533186 owner;
	final AudioItem item;

	TrackLoadListener(Audio533186 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(DownloadResult result) {
		owner.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onError(String bad, int errorCode) {
		if (errorCode == StreamInfoTask.NOT_STATUS_PAGE || errorCode == StreamInfoTask.NOT_STATUS_LINE)
			owner.lastBadHtml = bad;
	}
}
