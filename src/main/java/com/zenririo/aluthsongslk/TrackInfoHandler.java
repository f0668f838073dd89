/*
 * Callback that closes dialog 3, clears the owner's pending request and fills the track-info
 * fields from the fetched TrackInfo, using empty strings when info is null, before showing dialog
 * 2.
 */
package com.zenririo.aluthsongslk;

final class TrackInfoHandler implements TrackInfoCallback {
	final Audio533186 owner;
	final AudioItem item;

	TrackInfoHandler(Audio533186 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Fields are set before showDialog(2), which builds the dialog
		// from them.
		owner.removeDialog(3);
		owner.infoTask = null; owner.gettingInfoItem = null;
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here, whether or not info arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
