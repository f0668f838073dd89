package com.zenririo.aluthsongslk;

final class Audio533493StreamLoadListener implements StreamInfoTask.LoadListener {
final AudioItem item;
 private final Audio533493 outer;

Audio533493StreamLoadListener(Audio533493 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
}


	@Override
	public final void onLoaded(DownloadResult downloadResult) {
		outer.showTrackInfo(item, downloadResult);
	}

	/**
	 * Only codes -3 and -1 keep the url on outer; any other code is dropped without effect.
	 */
	@Override
	public final void onError(String url, int code) {
		switch (code) {
		case StreamInfoTask.NOT_STATUS_PAGE:
		case StreamInfoTask.NOT_STATUS_LINE:
			outer.lastBadHtml = url;
			break;
		}
	}
}
