/*
 * Lookup listener for one item: success goes to the activity's onTrackInfoLoaded with that item,
 * and a failure may keep the given string in lastBadHtml.
 */
package com.zenririo.aluthsongslk;

final class Audio533855StreamLoadListener implements StreamInfoTask.LoadListener {
    Audio533855StreamLoadListener(Audio533855 activity, AudioItem item) {
	    this.outer = activity;
	    this.item = item;
	  }

	@Override
	public final void onLoaded(DownloadResult result) {
	      outer.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url. Others leave lastBadHtml
        // unchanged.
        if (code == StreamInfoTask.NOT_STATUS_PAGE
        ||  code == StreamInfoTask.NOT_STATUS_LINE)
            outer.lastBadHtml = url;
	}

	/**
	 * The activity that receives every result and the kept string; it is set once in the
	 * constructor.
	 */
	final Audio533855 outer;
	final AudioItem item;

}
