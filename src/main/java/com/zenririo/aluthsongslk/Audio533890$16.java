package com.zenririo.aluthsongslk;

final class Audio533890$16
	implements Fetcher.ResultListener {

	final AudioItem track;
	final Audio533890 outer;
	
	Audio533890$16(Audio533890 outer, AudioItem track) {
		this.outer = outer;
		this.track = track;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		Audio533890.showTrackInfo(this.outer, this.track, result);
	}

	@Override
	public final void onResponse(String html, int responseCode) {
		// Keep the response text of failed requests:
		if (responseCode == -3 || responseCode == -1) {
			this.outer.lastBadHtml = html;
		}
	}
}
