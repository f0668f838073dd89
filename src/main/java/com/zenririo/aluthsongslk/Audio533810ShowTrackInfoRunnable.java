/*
 * Shows track info for an AudioItem on an Audio533810 without lookup data. Dialog 3 is removed,
 * the state is reset and the dialog prepared, the title and description are taken from the item,
 * the other fields are emptied, and dialog 2 is shown.
 */
package com.zenririo.aluthsongslk;

	final class Audio533810ShowTrackInfoRunnable implements Runnable {
		final Audio533810 activity;
		final AudioItem item;

		Audio533810ShowTrackInfoRunnable(final Audio533810 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			this.activity.resetTrackInfoState();
			this.activity.prepareTrackInfoDialog();
			this.activity.trackInfoTitle = this.item.title;
			// The chained assignment sets artist, album and year to the same empty string in one
			// statement.
			this.activity.trackInfoYear = (this.activity.trackInfoAlbum = (this.activity.trackInfoArtist = ""));
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.item.description;
			this.activity.refreshTrackInfoViews();
			this.activity.trackInfoShowing = true;
			this.activity.showDialog(2);
		}
	}
