/*
 * Applies a TrackInfo lookup for one AudioItem to an Audio533810. Dialog 3 is removed, the state
 * is reset, and the fields are filled before the views refresh and dialog 2 opens. Title and
 * description always come from the item, and shoutcast is always emptied.
 */
package com.zenririo.aluthsongslk;

	final class Audio533810TrackInfoCallback implements TrackInfoCallback {
		final Audio533810 activity;
		final AudioItem item;

		Audio533810TrackInfoCallback(final Audio533810 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			this.activity.removeDialog(3);
			this.activity.resetTrackInfoState();
			this.activity.trackInfoTitle = this.item.title;
			// A null trackInfo still shows the dialog, with artist, album and year emptied through
			// the chained assignment below.
			if (trackInfo != null) {
				this.activity.trackInfoArtist = trackInfo.artist;
				this.activity.trackInfoAlbum = trackInfo.album;
				this.activity.trackInfoYear = trackInfo.year;
			} else {
				this.activity.trackInfoYear = (this.activity.trackInfoAlbum = (this.activity.trackInfoArtist = ""));
			}
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item.description;
			this.activity.refreshTrackInfoViews();
			this.activity.trackInfoShowing = true;
			// Preparation happens after the fields are set and the views refreshed, the reverse of
			// the runnable's order.
			this.activity.prepareTrackInfoDialog();
			this.activity.showDialog(2);
		}
	}
