package com.zenririo.aluthsongslk;

final class Podcast37342$16 implements TrackInfoCallback {
    final Podcast37342 podcast;
    final AudioItem item;


	Podcast37342$16(Podcast37342 parent, AudioItem item) {
		podcast = parent;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. A null info clears artist, album and year,
		// so values from the previous track never show.
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.trackTitle = item.title;
		if (info != null) {
			podcast.trackArtist = info.artist;
			podcast.trackAlbum = info.album;
			podcast.trackYear = info.year;
		} else {
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
		}
		podcast.trackShoutcast = "";
		podcast.trackDescription = item.description;
		podcast.setTrackInfoText();
		podcast.showingTrackInfo = true;
		podcast.updatePlayer();
		podcast.showDialog(2);
	}
}
