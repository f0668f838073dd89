/*
 * Fallback that shows dialog 2 for one item without lookup data. Title and description come from
 * the item, and artist, album, year and shoutcast are set to empty strings.
 */
package com.zenririo.aluthsongslk;

final  class Podcast37371ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Podcast37371 podcast;

	Podcast37371ShowTrackInfoRunnable(Podcast37371 activity, AudioItem info) {
		super();
		this.podcast = activity;
		this.item = info;
	}

	@Override
	public final void run() {
		podcast.removeDialog(0x3);
		podcast.resetTrackInfo();
		// The dialog is prepared before the fields are set, which is the reverse of
		// Podcast37371TrackInfoCallback's order. refreshTrackInfoView runs only after all fields
		// are set.
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.refreshTrackInfoView();
		podcast.showingTrackInfo = true;
		podcast.showDialog(0x2);
	}
}
