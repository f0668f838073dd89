package com.zenririo.aluthsongslk;

final class Podcast37385$16 implements TrackInfoCallback {

		final Podcast37385 podcast;
		final AudioItem item;
		
		Podcast37385$16(Podcast37385 podcast, AudioItem item) {
			this.podcast=podcast;
			this.item=item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			podcast.removeDialog(3);
			Podcast37385.resetTrackInfo(podcast);
			podcast.trackInfoTitle = item.title;
			// A null trackInfo still shows the dialog, with artist, album and year blanked. Title
			// and description always come from the item.
			if (trackInfo != null) {
				podcast.trackInfoArtist = trackInfo.artist;
				podcast.trackInfoAlbum = trackInfo.album;
				podcast.trackInfoYear = trackInfo.year;
			}
			else {
				podcast.trackInfoArtist = "";
				podcast.trackInfoAlbum = "";
				podcast.trackInfoYear = "";
			}
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.description;
			Podcast37385.updateTrackInfoDisplay(podcast);

			podcast.showingTrackInfo = true;
			Podcast37385.refreshTrackInfoState(podcast);
			podcast.showDialog(2);
		}
	}
