/*
 * Turns one AudioItem and the tags a lookup returned into the podcast screen's track info fields,
 * then removes dialog 3 and shows dialog 2. Title and description come from the item itself, while
 * artist, album and year come from the tags, or are set to empty strings when the lookup hands
 * back null.
 */
package com.zenririo.aluthsongslk;

final class Podcast37385TrackInfoCallback implements TrackInfoCallback {

		final Podcast37385 podcast;
		final AudioItem item;
		
		Podcast37385TrackInfoCallback(Podcast37385 podcast, AudioItem item) {
			this.podcast=podcast;
			this.item=item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			podcast.removeDialog(3);
			podcast.resetTrackInfo();
			podcast.trackInfoTitle = item.title;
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
			podcast.updateTrackInfoDisplay();

			podcast.showingTrackInfo = true;
			podcast.refreshTrackInfoState();
			podcast.showDialog(2);
		}
	}
