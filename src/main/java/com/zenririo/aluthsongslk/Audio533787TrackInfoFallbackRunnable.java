package com.zenririo.aluthsongslk;

/**
 * Shows the same fields as Audio533787TrackInfoResultCallback with a null TrackInfo, except that
 * prepareTrackInfoDialog runs before the fields are assigned.
 */
final class Audio533787TrackInfoFallbackRunnable implements Runnable {
	
	final Audio533787 activity;
	final AudioItem item;
	
	Audio533787TrackInfoFallbackRunnable(Audio533787 activity, AudioItem audioitem) {
		super();
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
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
