package com.zenririo.aluthsongslk;

final class Podcast37378ShowTrackInfoRunnable implements Runnable {
	final Podcast37378 podcast;
	final AudioItem item;

	Podcast37378ShowTrackInfoRunnable(Podcast37378 p, AudioItem ai) {
		podcast = p;
		item = ai;
	}

	@Override
	public final void run() {
		// Same display as in Podcast37378TrackInfoCallback with no track info, but prepareTrackInfoDialog() runs
		// here before the fields are filled.
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
