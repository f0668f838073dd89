package com.zenririo.aluthsongslk;

final class Podcast37378$16 implements TrackInfoCallback {
	final Podcast37378 podcast;
	final AudioItem item;

	Podcast37378$16(Podcast37378 p, AudioItem ai) {
		podcast = p;
		item = ai;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		// Dialog 3 is removed before dialog 2 is shown.
		podcast.removeDialog(3);
		Podcast37378.clearTrackInfo(podcast);
		podcast.infoTitle = item.title;
		// With no track info, artist, album and year are blank; title and description always come
		// from the item.
		if (ti == null) {
			podcast.infoArtist = "";
			podcast.infoAlbum = "";
			podcast.infoYear = "";
		} else {
			podcast.infoArtist = ti.artist;
			podcast.infoAlbum = ti.album;
			podcast.infoYear = ti.year;
		}
		podcast.infoComment = "";
		podcast.infoDescription = item.description;
		Podcast37378.updateDisplay(podcast);
		podcast.trackInfoShown = true;
		podcast.chunk();
		podcast.showDialog(2);
	}
}
