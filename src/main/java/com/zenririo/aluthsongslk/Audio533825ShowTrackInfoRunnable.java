/*
 * Builds the Audio533825 track info from the AudioItem alone, with artist, album, year and
 * shoutcast cleared, then shows dialog 2 with showingTrackInfo set true.
 */
package com.zenririo.aluthsongslk;

final class Audio533825ShowTrackInfoRunnable implements Runnable {
	
	final Audio533825 owner;
	final AudioItem item;
	
	Audio533825ShowTrackInfoRunnable(Audio533825 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dismisses loading dialog
		owner.removeDialog(3);
		
		owner.resetTrackInfo();
		// The dialog is prepared here before any field is set, unlike in the callback.
		owner.prepareTrackInfoDialog();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.refreshTrackInfoView();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
