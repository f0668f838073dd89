/*
 * Fills the owner's track-info fields for one item captured at construction, then replaces dialog
 * 3 with dialog 2. Title and description always come from the item, and artist, album and year
 * come from the lookup result.
 */
package com.zenririo.aluthsongslk;

final class Podcast37367TrackInfoCallbackImpl implements TrackInfoCallback {

	final Podcast37367 owner;

	final AudioItem item;

	Podcast37367TrackInfoCallbackImpl(final Podcast37367 player, final AudioItem track) {
		owner = player;
		item = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier item are not left
		// on screen.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoView();
		// Set before preparing and showing dialog 2.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
