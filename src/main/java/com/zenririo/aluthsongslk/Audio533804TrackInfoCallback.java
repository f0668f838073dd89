/*
 * Fills an Audio533804's track info from a TrackInfo result plus the AudioItem, and shows dialog 2
 * after removing dialog 3. Title and description come from the item; artist, album and year come
 * from the result.
 */
package com.zenririo.aluthsongslk;

final class Audio533804TrackInfoCallback implements TrackInfoCallback {
	Audio533804TrackInfoCallback(Audio533804 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null info empties those three fields instead, and shoutcast is emptied in both cases.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		// The dialog is prepared only after the fields are set and the view refreshed.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

	final AudioItem item;
	final Audio533804 outer;	
}
