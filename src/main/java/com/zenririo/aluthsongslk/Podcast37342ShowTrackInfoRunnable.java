package com.zenririo.aluthsongslk;

final class Podcast37342ShowTrackInfoRunnable implements Runnable {
    final Podcast37342 podcast;
    final AudioItem item;


	Podcast37342ShowTrackInfoRunnable(Podcast37342 parent, AudioItem item) {
		podcast = parent;
		this.item = item;
	}


	@Override
	public final void run() {
		// As the info callback with no metadata; prepareTrackInfoDialog runs before the fields are
		// set, not after.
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
