package com.zenririo.aluthsongslk;

final class Audio533493$18 implements Runnable {
final AudioItem item;
private final Audio533493 outer;

Audio533493$18(Audio533493 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
}


	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopTrackInfoRequest();
		outer.cancelTrackInfoTimeout();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackPath = item.path;
		outer.updateTrackInfo();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
