/*
 * Forwards a StreamInfoTask outcome for one AudioItem to its Podcast37375. A loaded DownloadResult
 * goes with the item to showTrackInfo, and matching errors store the url in lastBadHtml.
 */
package com.zenririo.aluthsongslk;

final class Podcast37375StreamLoadListener implements StreamInfoTask.LoadListener
{

	final Podcast37375 outer;

	private final AudioItem item;

	Podcast37375StreamLoadListener(Podcast37375 podcast, AudioItem audioItem)
	{
		outer = podcast;
		item = audioItem;
	}

	@Override
	public final void onLoaded(DownloadResult result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 keep the url; every other code is ignored.
		if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE)
			outer.lastBadHtml = url;
	}
}
