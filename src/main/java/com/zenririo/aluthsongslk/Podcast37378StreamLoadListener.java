package com.zenririo.aluthsongslk;

final class Podcast37378StreamLoadListener implements StreamInfoTask.LoadListener {
	final Podcast37378 podcast;
	final AudioItem item;

	Podcast37378StreamLoadListener(Podcast37378 p, AudioItem ai) {
		podcast = p;
		item = ai;
	}

	@Override
	public final void onLoaded(DownloadResult r) {
		podcast.showTrackInfo(item, r);
	}

	@Override
	public final void onError(String url, int statusCode) {
		// Only codes -3 and -1 record the url; other codes are ignored, and the url is never
		// cleared here.
		if ((statusCode == StreamInfoTask.NOT_STATUS_PAGE) || (statusCode == StreamInfoTask.NOT_STATUS_LINE)) {
			podcast.lastBadHtml = url;
		}					
	}
}
