/*
 * Shows an AudioItem's track info on Audio533768 with no read tags: dialog 3 closes, title and
 * description come from the item, the other fields are emptied, and dialog 2 opens.
 */
package com.zenririo.aluthsongslk;

final class Audio533768TrackInfoFallback implements Runnable {
	final Audio533768 activity;
	final AudioItem item;

	Audio533768TrackInfoFallback(Audio533768 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// prepareTrackInfoDialog runs before the fields are assigned.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoView();
		activity.showingTrackInfo = true;
		activity.showDialog(2);

	}
}
