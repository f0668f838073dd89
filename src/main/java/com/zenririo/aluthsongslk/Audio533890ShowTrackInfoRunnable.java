/*
 * Shows dialog 2 for one track without lookup data. Dialog 3 is removed, the fields are reset and
 * the dialog is prepared. The title and description are then filled from the track, and the rest
 * are blanked.
 */
package com.zenririo.aluthsongslk;

final class Audio533890ShowTrackInfoRunnable
	implements
	Runnable {

	final AudioItem track;
	final Audio533890 outer;
		
	Audio533890ShowTrackInfoRunnable(Audio533890 outer, AudioItem track) {
		this.outer = outer;
		this.track = track;
	}
	
	@Override
	public final void run() {
		// Opens dialog 2 with only the track's own title and description, leaving every fetched
		// field blank.
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		this.outer.prepareTrackInfoDialog();
		this.outer.trackInfoTitle = this.track.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.track.description;
		this.outer.refreshTrackInfoView();
		// This is set before showDialog, so the flag is already true when dialog 2 opens.
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
