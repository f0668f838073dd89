package com.zenririo.aluthsongslk;

final class Podcast37378$15 implements Downloader.LoadListener {
	final Podcast37378 podcast;
	final AudioItem item;

	Podcast37378$15(Podcast37378 p, AudioItem ai) {
		podcast = p;
		item = ai;
	}

	@Override
	public final void onLoaded(DownloadResult r) {
		Podcast37378.handleTrackResult(podcast, item, r);
	}

	@Override
	public final void onStatus(String tag, int statusCode) {
		// Only codes -3 and -1 record the tag; other codes are ignored, and the tag is never
		// cleared here.
		if ((statusCode == -3) || (statusCode == -1)) {
			podcast.failedTrackTag = tag;
		}					
	}
}
