package com.zenririo.aluthsongslk;

final class Podcast37350ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Podcast37350 podcast;

	Podcast37350ShowTrackInfoRunnable(final Podcast37350 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// This fills the same fields as Podcast37350TrackInfoDialogCallback, but with no lookup result, so
		// only the item's title and description are shown.
		this.podcast.removeDialog(3);
		this.podcast.pendingTrackInfoItem = null;
		this.podcast.stopRefreshAnimation();
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}

} // Runnable Podcast37350ShowTrackInfoRunnable
