/*
 * Applies a TrackInfo result for one track to an Audio533890. It removes dialog 3 and shows dialog
 * 2 with the track's title and description plus the result's artist, album and year. A null result
 * empties those three fields instead, and shoutcast is always emptied.
 */
package com.zenririo.aluthsongslk;

final class Audio533890TrackInfoCallback
	implements
	TrackInfoCallback {

	final AudioItem track;
	final Audio533890 outer;
		
	Audio533890TrackInfoCallback(Audio533890 outer, AudioItem track) {
		this.outer = outer;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		this.outer.trackInfoTitle = this.track.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.track.description;
		this.outer.refreshTrackInfoView();
		this.outer.showingTrackInfo = true;
		// The dialog is prepared only after every field is assigned and the view refreshed.
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
