package com.zenririo.aluthsongslk;

/**
 * Forwards a fetched result to the owner, together with the item this handler was created for.
 */
final class Audio533848ResultHandler implements HtmlProcessor.ResultListener {
	final Audio533848 owner;
	final AudioItem item;
	
	Audio533848ResultHandler(Audio533848 audio533848, AudioItem audioItem) {
		super();
		this.owner = audio533848;
		this.item = audioItem;
	}
	
	/**
	 * Implements ResultListener.onResultFetched() method.
	 */
	@Override
	public final void onResultFetched(TrackResult trackResult) {
	    owner.onResultFetched(item, trackResult);				
	}

	@Override
	public final void onHtmlFetched(String data, int index) {
        // Only indexes -3 and -1 keep the HTML as lastBadHtml. Other indexes are ignored.
        if ((index == -3)
                || (index == -1)) {
            owner.lastBadHtml = data;
        }	
	}
}
