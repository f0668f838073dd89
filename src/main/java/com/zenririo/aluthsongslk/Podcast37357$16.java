package com.zenririo.aluthsongslk;

final class Podcast37357$16 implements TrackInfoCallback {
	final /* synthetic */ Podcast37357 podcast;
	final /* synthetic */ AudioItem item;

	Podcast37357$16(Podcast37357 paramPodcast37357, AudioItem paramAudioItem) {
		podcast = paramPodcast37357;

		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo values) {
		podcast.removeDialog(3);
		Podcast37357.updateTrackInfoViews(podcast);
		podcast.infoTitle = item.title;

		// A null result blanks artist, album and genre so values from a previously shown track do
		// not remain.
		if (values != null) {
			podcast.infoArtist = values.artist;
			podcast.infoAlbum = values.album;
			podcast.infoGenre = values.genre;
		} else {
			podcast.infoArtist = "";
			podcast.infoAlbum = "";
			podcast.infoGenre = "";
		}

		podcast.infoComment = "";
		podcast.infoDescription = item.description;
		Podcast37357.updateTrackInfoPanel(podcast);
		// trackInfoReady is set, and resetTrackInfo runs, before showDialog(2) is called.
		podcast.trackInfoReady = true;
		Podcast37357.resetTrackInfo(podcast);
		podcast.showDialog(2);
	}
}
