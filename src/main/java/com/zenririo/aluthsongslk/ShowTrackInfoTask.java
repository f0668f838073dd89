package com.zenririo.aluthsongslk;

final class ShowTrackInfoTask implements Runnable {

	final Podcast37367 owner;

	final AudioItem item;

	ShowTrackInfoTask(final Podcast37367 player, final AudioItem track) {
		owner = player;
		item = track;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoRequest();
		owner.prepareTrackInfoDialog();
		owner.id3Title = item.title;
		owner.id3Artist = "";
		owner.id3Album = "";
		owner.id3Year = "";
		owner.id3Comment = "";
		owner.id3Description = item.description;
		owner.updateTrackInfoViews();
		owner.trackInfoRequested = true;
		owner.showDialog(2);
	}

}
