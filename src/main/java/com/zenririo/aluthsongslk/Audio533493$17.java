package com.zenririo.aluthsongslk;

final class Audio533493$17 implements TrackInfoCallback {
final AudioItem item;
private final Audio533493 outer;

Audio533493$17(Audio533493 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The request and timeout stop first. Missing track info becomes empty strings, and the
		// ready flag is set before dialog 2 is shown.
		outer.removeDialog(3);
		outer.stopTrackInfoRequest();
		outer.trackTitle = item.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		// The comment is always cleared, even when track info exists.
		outer.trackComment = "";
		outer.trackPath = item.path;
		outer.updateTrackInfo();
		outer.trackInfoReady = true;
		outer.cancelTrackInfoTimeout();
		outer.showDialog(2);
	}
}
