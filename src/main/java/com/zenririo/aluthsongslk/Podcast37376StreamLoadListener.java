package com.zenririo.aluthsongslk;

/**
 * Our stream info listener.
 */
final class Podcast37376StreamLoadListener implements StreamInfoTask.LoadListener {
	
	/**
	 * The owning activity.
	 */
	final Podcast37376 podcast;
	
	/**
	 * Our track
	 */
	final AudioItem item;
	
	/**
	 * @param plRootActivity the owning activity
	 * @param item the track
	 */
	Podcast37376StreamLoadListener(Podcast37376 plRootActivity, AudioItem item) {
		this.podcast = plRootActivity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(DownloadResult res) {
		// The result goes to the activity together with the track it was requested for.
		podcast.showTrackInfo(item, res);
	}
	
	@Override
	public final void onError(String url, int retCode) {
		// Only these return codes record the failing url
		if (retCode == StreamInfoTask.NOT_STATUS_PAGE || retCode == StreamInfoTask.NOT_STATUS_LINE) {
			// Only codes -3 and -1 record the url; any other code is ignored without effect.
			podcast.lastBadHtml = url;
		}
	}
}
