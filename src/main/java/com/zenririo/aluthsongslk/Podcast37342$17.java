package com.zenririo.aluthsongslk;

final class Podcast37342$17 implements Runnable {
    final Podcast37342 podcast;
    final AudioItem item;


	Podcast37342$17(Podcast37342 parent, AudioItem item) {
		podcast = parent;
		this.item = item;
	}


	@Override
	public final void run() {
		// Same as the info callback with no metadata. Here updatePlayer runs before the fields are
		// set, not after.
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.updatePlayer();
		podcast.trackTitle = item.title;
		podcast.trackArtist = "";
		podcast.trackAlbum = "";
		podcast.trackYear = "";
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.setTrackInfoText();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
