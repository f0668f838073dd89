/*
 * Shows Podcast37385's info dialog 2 for one item without looked-up metadata, after closing dialog
 * 3 and calling resetTrackInfo and refreshTrackInfoState.
 */
package com.zenririo.aluthsongslk;

final class Podcast37385ShowTrackInfoRunnable implements Runnable {

		final Podcast37385 podcast;
		final AudioItem item;
		
		Podcast37385ShowTrackInfoRunnable(Podcast37385 podcast, AudioItem item) {
			this.podcast=podcast;
			this.item=item;
		}

		@Override
		public final void run() {
			podcast.removeDialog(3);
			podcast.resetTrackInfo();
			podcast.refreshTrackInfoState();
			podcast.trackInfoTitle = item.title;
			// Artist, album, year and shoutcast text are blanked so nothing from an earlier track
			// shows.
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.description;
			podcast.updateTrackInfoDisplay();

			podcast.showingTrackInfo = true;
			podcast.showDialog(2);
		}
	}
