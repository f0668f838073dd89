package com.zenririo.aluthsongslk;

/**
 * Shows the same fields as TrackInfoResultCallback with a null TrackInfo, except that
 * refreshTrackDisplay runs before the fields are assigned.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	
	final Audio533787 activity;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio533787 activity, AudioItem audioitem) {
		super();
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Audio533787.resetTrackInfo(activity);
		activity.refreshTrackDisplay();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio533787.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);	
	}
}
