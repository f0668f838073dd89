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
	 * The HTML is kept on outer only for parse results -3 and -1. Other codes leave lastBadHtml
	 * unchanged.
	 */
	public final void onError(String html, int parse_result) {
		if (parse_result == -3 ||
			parse_result == -1)
		{
			outer.lastBadHtml = html;
		}
	}

	final AudioItem item;
	final Audio533804 outer;
}
