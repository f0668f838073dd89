package com.zenririo.aluthsongslk;

final class Podcast37357$17 implements Runnable {
	final /* synthetic */ Podcast37357 podcast;
	final /* synthetic */ AudioItem item;

	Podcast37357$17(Podcast37357 paramPodcast37357, AudioItem paramAudioItem) {
		podcast = paramPodcast37357;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		// Only the title and description come from the item here; artist, album, genre and comment
		// are all blanked.
		podcast.removeDialog(3);
		Podcast37357.updateTrackInfoViews(podcast);
		Podcast37357.resetTrackInfo(podcast);
		podcast.infoTitle = item.title;
		podcast.infoArtist = "";
		podcast.infoAlbum = "";
		podcast.infoGenre = "";
		podcast.infoComment = "";
		podcast.infoDescription = item.description;
		Podcast37357.updateTrackInfoPanel(podcast);
		podcast.trackInfoReady = true;
		podcast.showDialog(2);
	}
}
