package com.zenririo.aluthsongslk;

final class Podcast37357ShowTrackInfoRunnable implements Runnable {
	final Podcast37357 podcast;
	final AudioItem item;

	Podcast37357ShowTrackInfoRunnable(Podcast37357 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// Only the title and description come from the item here; artist, album, year and shoutcast
		// are all blanked.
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
