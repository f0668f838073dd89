/*
 * Turns a track-info lookup for one AudioItem into Podcast37342's track info dialog. Dialog 3 is
 * removed, the shared trackInfo fields are filled from the item and the result, and dialog 2 is
 * shown.
 */
package com.zenririo.aluthsongslk;

final class Podcast37342TrackInfoCallback implements TrackInfoCallback {
    final Podcast37342 podcast;
    final AudioItem item;


	Podcast37342TrackInfoCallback(Podcast37342 parent, AudioItem item) {
		podcast = parent;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);
		podcast.resetTrackInfo();
		podcast.trackInfoTitle = item.title;
		// A null info gives empty strings, not nulls, for artist, album and year.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
