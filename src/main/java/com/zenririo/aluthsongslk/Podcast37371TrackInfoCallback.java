/*
 * Fills Podcast37371's track-info fields for one captured item from a lookup result, then replaces
 * dialog 3 with dialog 2.
 */
package com.zenririo.aluthsongslk;

final  class Podcast37371TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Podcast37371 podcast;

	Podcast37371TrackInfoCallback(Podcast37371 activity, AudioItem info) {
		super();
		this.podcast = activity;
		this.item = info;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		podcast.removeDialog(0x3);
		podcast.resetTrackInfo();
		podcast.trackInfoTitle = item.title;
		// With null info, artist, album and year become empty strings, so nothing from a previous
		// item remains. Title and description always come from the item.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		// The flag is set and the view is refreshed before the dialog is prepared and shown.
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(0x2);
	}
}
