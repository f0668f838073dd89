package com.zenririo.aluthsongslk;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	final Audio533768 activity;
	final AudioItem item;

	TrackInfoCallbackImpl(Audio533768 inst, AudioItem copy) {
		activity = inst;
		item = copy;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		/**
		 * Display the track info, falling back to empty details
		 */
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackTitle = item.title;
		if(info != null){
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.resetTrackInfoPadding();
		activity.showingTrackInfo = true;
		activity.updateTrackInfoDialog();
		activity.showDialog(2);
		return;

	}
}
