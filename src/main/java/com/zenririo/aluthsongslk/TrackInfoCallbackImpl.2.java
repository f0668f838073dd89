package com.zenririo.aluthsongslk;

final class TrackInfoCallbackImpl implements TrackInfoCallback {

	final Podcast37367 owner;

	final AudioItem item;

	TrackInfoCallbackImpl(final Podcast37367 player, final AudioItem track) {
		owner = player;
		item = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.resetTrackInfoRequest();
		owner.id3Title = item.title;
		if (ti != null) {
			owner.id3Artist = ti.artist;
			owner.id3Album = ti.album;
			owner.id3Year = ti.year;
		} else {
			owner.id3Artist = "";
			owner.id3Album = "";
			owner.id3Year = "";
		}
		owner.id3Comment = "";
		owner.id3Description = item.description;
		owner.updateTrackInfoViews();
		// Set before preparing and showing dialog 2.
		owner.trackInfoRequested = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
