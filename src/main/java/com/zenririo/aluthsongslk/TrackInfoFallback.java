/*
 * Runnable that closes dialog 3, marks the owner's info request as finished and shows dialog 2
 * with only the item's own title and description, leaving the other fields empty.
 */
package com.zenririo.aluthsongslk;

final class TrackInfoFallback implements Runnable {
	final Audio533186 owner;
	final AudioItem item;

	TrackInfoFallback(Audio533186 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null; owner.gettingInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
