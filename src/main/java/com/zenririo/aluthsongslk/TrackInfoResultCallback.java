package com.zenririo.aluthsongslk;

final class TrackInfoResultCallback implements TrackInfoCallback {

	final Audio533787 activity;

	final AudioItem item;

	TrackInfoResultCallback(Audio533787 activity, AudioItem audioitem) {
		super();
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public void onResult(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Audio533787.resetTrackInfo(activity);
		// The title and description always come from the item. A null trackinfo blanks artist,
		// album and year instead of leaving the previous values.
		activity.trackTitle = item.title;
		if (trackinfo != null) {
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
			activity.trackYear = trackinfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		// The shoutcast field is always cleared here, with or without trackinfo.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio533787.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.refreshTrackDisplay();
		activity.showDialog(2);
	}
}
