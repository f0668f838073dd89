package com.zenririo.aluthsongslk;

final class StreamLoadListener implements StreamInfoTask.LoadListener {
    StreamLoadListener(Audio533855 activity, AudioItem item) {
	    this.outer = activity;
	    this.item = item;
	  }

	@Override
	public final void onLoaded(DownloadResult result) {
	      Audio533855.access$2900(outer, item, result);
	}

	@Override
	public final void onResponse(String text, int pollStatus) {
        // Only poll statuses -3 and -1 keep the response text. Others leave lastTrackHtml
        // unchanged.
        if (pollStatus == -3
        ||  pollStatus == -1)
            outer.lastTrackHtml = text;
	}

	final Audio533855 outer;
	final AudioItem item;

}
