/*
 * Item-only display returned by Podcast37367's newTrackInfoFallback. It removes dialog 3 and shows
 * dialog 2 with the item's title and description and blank artist, album, year and shoutcast
 * fields.
 */
package com.zenririo.aluthsongslk;

final class Podcast37367ShowTrackInfoTask implements Runnable {

	final Podcast37367 owner;

	final AudioItem item;

	Podcast37367ShowTrackInfoTask(final Podcast37367 player, final AudioItem track) {
		owner = player;
		item = track;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Here prepareTrackInfoDialog runs before any field is assigned.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
