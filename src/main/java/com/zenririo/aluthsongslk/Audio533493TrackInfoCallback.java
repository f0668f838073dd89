package com.zenririo.aluthsongslk;

final class Audio533493TrackInfoCallback implements TrackInfoCallback {
final AudioItem item;
private final Audio533493 outer;

Audio533493TrackInfoCallback(Audio533493 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The finished lookup is cleared first. Missing track info becomes empty strings, and the
		// ready flag is set before dialog 2 is shown.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast section is always cleared, even when track info exists.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
