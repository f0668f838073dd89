package com.zenririo.aluthsongslk;

/**
 * Forwards load results to the owner. States -3 and -1 record the URL in owner.lastError; other
 * states are ignored.
 */
final class Audio533468LoadListener implements StreamInfoQueryObject.LoadListener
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
		Audio533468.access$2900(owner,
				item,
				result);
	}

	@Override
	public final void onStateChanged(String urlStr, int state)
	{
		switch (state)
		{
			case -3 :
			case -1 :
				owner.lastError = urlStr;
				break;
		}
	}
}
