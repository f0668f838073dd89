/*
 * Relays a StreamInfoTask outcome for one AudioItem to its Podcast37364. A loaded DownloadResult
 * goes with the item to showTrackInfo, and a NOT_STATUS_PAGE or NOT_STATUS_LINE error stores the
 * url in lastBadHtml.
 */
package com.zenririo.aluthsongslk;

final class Podcast37364StreamLoadListener implements StreamInfoTask.LoadListener
{

	final Podcast37364 podcast;
	final AudioItem item;

	Podcast37364StreamLoadListener(Podcast37364 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onLoaded(DownloadResult result)
	{
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		if (errorCode == StreamInfoTask.NOT_STATUS_PAGE || errorCode == StreamInfoTask.NOT_STATUS_LINE)
		{
			podcast.lastBadHtml = url;
		}
	}

}
