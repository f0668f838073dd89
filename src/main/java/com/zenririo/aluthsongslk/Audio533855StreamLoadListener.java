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
	public final void onError(String text, int pollStatus) {
        // Only poll statuses -3 and -1 keep the response text. Others leave lastBadHtml
        // unchanged.
        if (pollStatus == -3
        ||  pollStatus == -1)
            outer.lastBadHtml = text;
	}

	final Audio533855 outer;
	final AudioItem item;

}
