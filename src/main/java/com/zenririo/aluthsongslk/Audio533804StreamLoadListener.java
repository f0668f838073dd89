package com.zenririo.aluthsongslk;

final class Audio533804StreamLoadListener implements StreamInfoTask.LoadListener {
	Audio533804StreamLoadListener(Audio533804 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	public final void onLoaded(DownloadResult result) {
		outer.showTrackInfo(item, result);
	}

	/**
	 * The HTML is kept on outer only for codes -3 and -1. Other codes leave lastBadHtml
	 * unchanged.
	 */
	public final void onError(String html, int code) {
		if (code == StreamInfoTask.NOT_STATUS_PAGE ||
			code == StreamInfoTask.NOT_STATUS_LINE)
		{
			outer.lastBadHtml = html;
		}
	}

	final AudioItem item;
	final Audio533804 outer;
}
