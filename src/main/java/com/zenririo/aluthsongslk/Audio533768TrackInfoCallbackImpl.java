/*
 * Fills Audio533768's track info from the lookup for one AudioItem and opens dialog 2. Title and
 * description always come from the item, and a null info leaves artist, album and year empty.
 */
package com.zenririo.aluthsongslk;

final class Audio533768TrackInfoCallbackImpl implements TrackInfoCallback {
	final Audio533768 activity;
	final AudioItem item;

	Audio533768TrackInfoCallbackImpl(Audio533768 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		/**
		 * Display the track info, falling back to empty details
		 */
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		if(info != null){
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is emptied on both branches.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoView();
		activity.showingTrackInfo = true;
		// prepareTrackInfoDialog comes after the view refresh here. Audio533768TrackInfoFallback
		// calls it before any field is set.
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
		return;

	}
}
