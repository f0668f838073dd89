package com.zenririo.aluthsongslk;

/**
 * Starts streaming the item without any track info.
 */
final class Podcast37376$17 implements Runnable {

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
	Podcast37376$17(Podcast37376 context, AudioItem item) {
		this.podcast = context;
		this.item = item;
	}

	@Override
	public final void run() {

		// Dismiss the retrieving track info dialog
		podcast.removeDialog(3);

		podcast.takePlayerOwnership();

		// Update the notification
		podcast.changeNotification();

		// Store some info about the track we are about to download
		podcast.trackTitle = item.title;
		// The fields have no track info, so they are blanked so nothing from the previous track
		// remains.
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackGenre = "";
		podcast.trackComment = "";
		podcast.trackUrl = item.url;

		podcast.updateBanner();

		podcast.streaming = true;

		// As with a track info result, dialog 3 is dismissed before dialog 2 is shown.
		podcast.showDialog(2);
	}
}
