package com.zenririo.aluthsongslk;

final class Podcast37357TrackInfoCallback implements TrackInfoCallback {
	final Podcast37357 podcast;
	final AudioItem item;

	Podcast37357TrackInfoCallback(Podcast37357 podcast, AudioItem item) {
		this.podcast = podcast;

		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo values) {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.trackInfoTitle = item.title;

		// A null result blanks artist, album and year so values from a previously shown track do
		// not remain.
		if (values != null) {
			podcast.trackInfoArtist = values.artist;
			podcast.trackInfoAlbum = values.album;
			podcast.trackInfoYear = values.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}

		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		// showingTrackInfo is set, and prepareTrackInfoDialog runs, before showDialog(2) is called.
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
