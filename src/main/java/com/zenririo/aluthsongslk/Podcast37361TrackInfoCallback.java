package com.zenririo.aluthsongslk;

final class Podcast37361TrackInfoCallback implements TrackInfoCallback {
	final Podcast37361 podcast;
	final AudioItem item;

	Podcast37361TrackInfoCallback(final Podcast37361 podcast,final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		//hide loading dialog
		this.podcast.removeDialog(3);
		
		this.podcast.resetTrackInfo();
		
		//set the track info details
		this.podcast.trackInfoTitle = this.item.title;
		// Without track info, the fields are set to empty strings rather than left holding the
		// previous item's details.
		if (trackInfo != null) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.refreshTrackInfoView();
		// The flag is set only after every field is filled and refreshTrackInfoView has run.
		this.podcast.showingTrackInfo = true;
		
		this.podcast.prepareTrackInfoDialog();
		this.podcast.showDialog(2);
	}
}
