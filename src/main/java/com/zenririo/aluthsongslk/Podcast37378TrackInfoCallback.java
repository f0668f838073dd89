/*
 * Callback that copies a lookup result for one audio item into Podcast37378's track info fields,
 * with blanks when the result is null, and then opens dialog 2.
 */
package com.zenririo.aluthsongslk;

final class Podcast37378TrackInfoCallback implements TrackInfoCallback {
	final Podcast37378 podcast;
	final AudioItem item;

	Podcast37378TrackInfoCallback(Podcast37378 p, AudioItem ai) {
		podcast = p;
		item = ai;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.trackInfoTitle = item.title;
		if (ti == null) {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		} else {
			podcast.trackInfoArtist = ti.artist;
			podcast.trackInfoAlbum = ti.album;
			podcast.trackInfoYear = ti.year;
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		// The dialog is prepared only after every field and showingTrackInfo are set.
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
