/*
 * Copies a tag-read result for one AudioItem onto Audio533787: dialog 3 closes, the fields are
 * reset and refilled, and dialog 2 is prepared and opened.
 */
package com.zenririo.aluthsongslk;

final class Audio533787TrackInfoResultCallback implements TrackInfoCallback {

	final Audio533787 activity;

	final AudioItem item;

	Audio533787TrackInfoResultCallback(Audio533787 activity, AudioItem audioitem) {
		super();
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null trackinfo gives empty artist, album and year; title and description always come
		// from the item.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoView();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
