package com.zenririo.aluthsongslk;

/**
 * Shows the item in the track info dialog without any track info.
 */
final class Podcast37376ShowTrackInfoRunnable implements Runnable {

	/**
	 * The owning activity.
	 */
	final Podcast37376 podcast;

	/**
	 * The item we want to download.
	 */
	final AudioItem item;

	/**
	 * @param context the owning activity
	 * @param item the item to download
	 */
	Podcast37376ShowTrackInfoRunnable(Podcast37376 context, AudioItem item) {
		this.podcast = context;
		this.item = item;
	}

	@Override
	public final void run() {

		// Dismiss the retrieving track info dialog
		podcast.removeDialog(3);

		podcast.resetTrackInfo();

		// Prepare the track info dialog
		podcast.prepareTrackInfoDialog();

		// Store some info about the track we are about to download
		podcast.trackInfoTitle = item.title;
		// The fields have no track info, so they are blanked so nothing from the previous track
		// remains.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		podcast.refreshTrackInfoView();

		podcast.showingTrackInfo = true;

		// As with a track info result, dialog 3 is dismissed before dialog 2 is shown.
		podcast.showDialog(2);
	}
}
