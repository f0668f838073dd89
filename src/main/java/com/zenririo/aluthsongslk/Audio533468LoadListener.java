package com.zenririo.aluthsongslk;

/**
 * Forwards load results to the owner. States -3 and -1 record the URL in owner.lastBadHtml; other
 * states are ignored.
 */
final class Audio533468LoadListener implements StreamInfoTask.LoadListener
{
	final Audio533468 owner;
	final AudioItem item;
	
	Audio533468LoadListener(Audio533468 owner,
									AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(DownloadResult result)
	{
		owner.showTrackInfo(
				item,
				result);
	}

	@Override
	public final void onError(String urlStr, int state)
	{
		switch (state)
		{
			case StreamInfoTask.NOT_STATUS_PAGE :
			case StreamInfoTask.NOT_STATUS_LINE :
				owner.lastBadHtml = urlStr;
				break;
		}
	}
}
