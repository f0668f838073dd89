package com.zenririo.aluthsongslk;

final class Podcast37378$17 implements Runnable {
	final Podcast37378 podcast;
	final AudioItem item;

	Podcast37378$17(Podcast37378 p, AudioItem ai) {
		podcast = p;
		item = ai;
	}

	@Override
	public final void run() {
		// Same display as in Podcast37378$16 with no track info, but prepareTrackInfoDialog() runs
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
