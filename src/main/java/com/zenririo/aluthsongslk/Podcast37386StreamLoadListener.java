/*
 * Relays a stream status lookup for one AudioItem back to the podcast screen. A result goes to
 * showTrackInfo. An error coded NOT_STATUS_PAGE or NOT_STATUS_LINE stores the url in lastBadHtml,
 * and any other error code changes nothing.
 */
package com.zenririo.aluthsongslk;

	final class Podcast37386StreamLoadListener
	  implements StreamInfoTask.LoadListener
	{
	  final Podcast37386 podcast;
	  final AudioItem item;

	  Podcast37386StreamLoadListener(Podcast37386 podcast, AudioItem item)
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
	      podcast.lastBadHtml = url;
	  }
	}
