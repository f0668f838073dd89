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
		// Fields are set before adjustTrackInfoViews and showDialog(2), which build the dialog
		// from them.
		owner.removeDialog(3);
		owner.hideErrorDialog();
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
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.adjustTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.dismissSearchPane();
		owner.showDialog(2);
	}
}
