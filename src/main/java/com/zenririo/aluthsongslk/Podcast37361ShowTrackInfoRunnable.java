package com.zenririo.aluthsongslk;

final class Podcast37361ShowTrackInfoRunnable implements Runnable {
	final Podcast37361 podcast;
	final AudioItem item;

	Podcast37361ShowTrackInfoRunnable(final Podcast37361 podcast,final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	@Override
	public final void run() {
		//hide loading dialog
		this.podcast.removeDialog(3);
		
		this.podcast.resetTrackInfo();
		
		this.podcast.prepareTrackInfoDialog();
		
		//set the track info details
		this.podcast.trackInfoTitle = this.item.title;
		// No track info is available on this path, so the metadata is cleared rather than kept
		// from an earlier item.
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.refreshTrackInfoView();
		// Set after all fields and refreshTrackInfoView, as in the track-info callback.
		this.podcast.showingTrackInfo = true;
		
		this.podcast.showDialog(2);
	}
}
