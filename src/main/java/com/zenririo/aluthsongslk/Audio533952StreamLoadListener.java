/*
 * Forwards a finished StreamInfoTask load for one AudioItem to Audio533952.showTrackInfo. On error
 * it stores the supplied text in lastBadHtml only for two StreamInfoTask codes; any other code
 * leaves that field alone.
 */
package com.zenririo.aluthsongslk;

// Listener for the results of a custom track info download.
final class Audio533952StreamLoadListener implements StreamInfoTask.LoadListener
{

	Audio533952StreamLoadListener(Audio533952 audio533952, AudioItem audioitem)
	{
		super();
		this.audio = audio533952;
		this.item = audioitem;
	}
	
	
	@Override
	public final void onLoaded(DownloadResult result)
	{
		this.audio.showTrackInfo(this.item, result);
	}

	
	@Override
	public final void onError(String url, int error)
	{
		if (error == StreamInfoTask.NOT_STATUS_PAGE || error == StreamInfoTask.NOT_STATUS_LINE)
			this.audio.lastBadHtml = url;
	}
	final Audio533952 audio;
	final AudioItem item;
}
