/*
 * Shows track info for an AudioItem that has no looked-up data on an Audio533804. It removes
 * dialog 3, resets and prepares the dialog, fills the title and description from the item with the
 * other fields empty, then shows dialog 2.
 */
package com.zenririo.aluthsongslk;

final class Audio533804ShowTrackInfoRunnable implements Runnable {
	Audio533804ShowTrackInfoRunnable(Audio533804 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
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

	final AudioItem item;
	final Audio533804 outer;
}
