/*
 * Turns a TrackInfo result into the Audio533825 track info dialog. After dialog 3 is removed and
 * the state reset, the title and description come from the AudioItem and artist, album and year
 * come from the result. Then the view refreshes and dialog 2 opens.
 */
package com.zenririo.aluthsongslk;

final class Audio533825TrackInfoCallback implements TrackInfoCallback {
	
	final Audio533825 owner;
	final AudioItem item;
	
	Audio533825TrackInfoCallback(Audio533825 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dismisses loading dialog
		owner.removeDialog(3);
		
		owner.resetTrackInfo();
		
		owner.trackInfoTitle = item.title;
		
		// Gets track info
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
			
		} else {
			// A null result leaves these three as empty strings rather than null.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.refreshTrackInfoView();
		
		owner.showingTrackInfo = true;
		// Unlike the runnable, preparation follows the refresh.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
