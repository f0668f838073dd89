package com.zenririo.aluthsongslk;

final class TrackInfoFallback implements Runnable {
	final Audio533768 activity;
	final AudioItem item;

	TrackInfoFallback(Audio533768 inst, AudioItem copy) {
		activity = inst;
		item = copy;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// Shows the same dialog as a null TrackInfo would: only the item's title and description
		// are filled.
		activity.updateTrackInfoDialog();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.resetTrackInfoPadding();
		activity.showingTrackInfo = true;
		activity.showDialog(2);

	}
}
