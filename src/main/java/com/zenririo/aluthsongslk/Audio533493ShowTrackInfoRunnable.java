/*
 * Shows the Audio533493 track info dialog for one item without fetched details. It removes dialog
 * 3, resets and prepares, fills the title and description, refreshes the view, sets the flag and
 * opens dialog 2.
 */
package com.zenririo.aluthsongslk;

final class Audio533493ShowTrackInfoRunnable implements Runnable {
final AudioItem item;
private final Audio533493 outer;

Audio533493ShowTrackInfoRunnable(Audio533493 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
}


	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// Prepares before the fields are filled, so it only sees the values resetTrackInfo left.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
