package com.zenririo.aluthsongslk;

/**
 * Callback after a track's info has been loaded.
 * 
 */
final class Audio533795TrackInfoCallback implements TrackInfoCallback {

	final Audio533795 owner;
	final AudioItem item;
	
	Audio533795TrackInfoCallback(final Audio533795 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		// Dialog 3 is removed before dialog 2 is shown with the loaded info.
		owner.removeDialog(3);

		// make sure to reset last track info
		owner.resetTrackInfo();

		// set values
		owner.trackInfoTitle = item.title;

		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// Without track info the fields are blanked, so values from an earlier track are not
			// shown.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// make visible
		owner.refreshTrackInfoView();

		owner.showingTrackInfo = true;

		// refresh dialog
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
