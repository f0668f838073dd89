package com.zenririo.aluthsongslk;

/**
 * Shows the track info dialog without stream metadata.
 * 
 */
final class TrackSetupRunnable implements Runnable {

	final Audio533795 owner;
	final AudioItem item;
	
	TrackSetupRunnable(final Audio533795 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);

		// make sure to reset last track info
		owner.resetTrackInfo();

		// Here the dialog is prepared before the fields are filled, unlike TrackInfoCallback.
		owner.prepareTrackInfoDialog();

		// set values
		owner.trackInfoTitle = item.title;
		// No stream metadata is available, so artist, album, year and shoutcast stay empty.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// make visible
		owner.refreshTrackInfoView();

		owner.showingTrackInfo = true;

		// refresh dialog
		owner.showDialog(2);
	}
}
