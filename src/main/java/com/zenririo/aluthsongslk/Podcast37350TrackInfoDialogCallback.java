/*
 * Handles a track-info lookup result for one item: it closes dialog 3, clears the pending item,
 * fills the podcast's track-info fields from the item and the result, then shows dialog 2.
 */
package com.zenririo.aluthsongslk;

final class Podcast37350TrackInfoDialogCallback implements TrackInfoCallback {
	final AudioItem item;
	final Podcast37350 podcast;

	Podcast37350TrackInfoDialogCallback(final Podcast37350 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.podcast.removeDialog(3);
		this.podcast.pendingTrackInfoItem = null;
		this.podcast.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year left as empty strings.
		if(trackInfo != null) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		}
		else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.stopRefreshAnimation();
		this.podcast.showDialog(2);
	}

}
