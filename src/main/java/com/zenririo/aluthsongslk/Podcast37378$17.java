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
		// Same display as in Podcast37378$16 with no track info, but chunk() runs here before the
		// fields are filled.
		podcast.removeDialog(3);
		Podcast37378.clearTrackInfo(podcast);
		podcast.chunk();
		podcast.infoTitle = item.title;
		podcast.infoArtist = "";
		podcast.infoAlbum = "";
		podcast.infoYear = "";
		podcast.infoComment = "";
		podcast.infoDescription = item.description;
		Podcast37378.updateDisplay(podcast);
		podcast.trackInfoShown = true;
		podcast.showDialog(2);
	}
}
