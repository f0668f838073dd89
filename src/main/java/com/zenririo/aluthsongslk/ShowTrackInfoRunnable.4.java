package com.zenririo.aluthsongslk;

final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Podcast37350 podcast;

	ShowTrackInfoRunnable(final Podcast37350 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// This fills the same fields as TrackInfoDialogCallback, but with no lookup result, so
		// only the item's title and description are shown.
		this.podcast.removeDialog(3);
		Podcast37350.resetTrackInfo(this.podcast);
		Podcast37350.stopRefreshAnimation(this.podcast);
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		Podcast37350.refreshTrackInfoView(this.podcast);
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}

} // Runnable ShowTrackInfoRunnable
