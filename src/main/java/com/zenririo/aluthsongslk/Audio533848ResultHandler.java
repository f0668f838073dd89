package com.zenririo.aluthsongslk;

/**
 * Forwards a fetched result to the owner, together with the item this handler was created for.
 */
final class Audio533848ResultHandler implements StreamInfoTask.LoadListener {
	final Audio533848 owner;
	final AudioItem item;
	
	Audio533848ResultHandler(Audio533848 audio533848, AudioItem audioItem) {
		super();
		this.owner = audio533848;
		this.item = audioItem;
	}
	
	/**
	 * Implements LoadListener.onLoaded() method.
	 */
	@Override
	public final void onLoaded(DownloadResult result) {
	    owner.showTrackInfo(item, result);				
	}

	@Override
	public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url as lastBadHtml. Other codes are ignored.
        if ((code == StreamInfoTask.NOT_STATUS_PAGE)
                || (code == StreamInfoTask.NOT_STATUS_LINE)) {
            owner.lastBadHtml = url;
        }	
	}
}
