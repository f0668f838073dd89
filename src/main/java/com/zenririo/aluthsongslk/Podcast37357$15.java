package com.zenririo.aluthsongslk;

final class Podcast37357$15 implements StreamInfoTask.LoadListener {
	final /* synthetic */ Podcast37357 podcast;
	final /* synthetic */ AudioItem item;

	Podcast37357$15(Podcast37357 paramPodcast37357, AudioItem paramAudioItem) {
		podcast = paramPodcast37357;

		item = paramAudioItem;
	}

	@Override
	public final void onLoaded(DownloadResult result) {
		Podcast37357.onTrackInfoLoaded(podcast, item, result);
	}

	@Override
	public final void onStatus(String msg, int id) {
		// Only status ids -3 and -1 update streamStatusMessage; every other id is ignored.
		if ((id == -3) || (id == -1)) {
			podcast.streamStatusMessage = msg;
		}
	}
}
