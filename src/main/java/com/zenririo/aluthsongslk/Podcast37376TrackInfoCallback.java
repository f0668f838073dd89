package com.zenririo.aluthsongslk;

/**
 * Callback that receives the track info for the item about to be streamed.
 */
final class Podcast37376TrackInfoCallback implements TrackInfoCallback {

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
	Podcast37376TrackInfoCallback(Podcast37376 plRootActivity, AudioItem item) {
		this.podcast = plRootActivity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {

		// Dismiss the retrieving track info dialog
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		// Store some info about the track we are about to download
		podcast.trackInfoTitle = item.title;
		// A null trackInfo gives empty strings, so no track field is left null or holding the
		// previous track's values.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// The track fields are filled first so the view and the dialog show the new track.
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		// Prepare the track info dialog
		podcast.prepareTrackInfoDialog();
		// Dialog 3 is removed before dialog 2 is shown.
		podcast.showDialog(2);
	}
}
