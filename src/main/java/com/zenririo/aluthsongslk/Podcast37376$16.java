package com.zenririo.aluthsongslk;

/**
 * Callback that receives the track info for the item about to be streamed.
 */
final class Podcast37376$16 implements TrackInfoCallback {

	/**
	 * The owning activity.
	 */
	final Podcast37376 podcast;

	/**
	 * The item we want to download.
	 */
	final AudioItem item;

	/**
	 * @param plRootActivity the owning activity
	 * @param item the item to download
	 */
	Podcast37376$16(Podcast37376 plRootActivity, AudioItem item) {
		this.podcast = plRootActivity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {

		// Dismiss the retrieving track info dialog
		podcast.removeDialog(3);
		podcast.takePlayerOwnership();
		// Store some info about the track we are about to download
		podcast.trackTitle = item.title;
		// A null trackInfo gives empty strings, so no track field is left null or holding the
		// previous track's values.
		if (trackInfo != null) {
			podcast.trackArtist = trackInfo.artist;
			podcast.trackAlbum = trackInfo.album;
			podcast.trackGenre = trackInfo.genre;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackGenre = "";
		}
		podcast.trackComment = "";
		podcast.trackUrl = item.url;
		// The track fields are filled first so the banner and notification show the new track.
		podcast.updateBanner();
		podcast.streaming = true;
		// Update the notification
		podcast.changeNotification();
		// Dialog 3 is removed before dialog 2 is shown.
		podcast.showDialog(2);
	}
}
