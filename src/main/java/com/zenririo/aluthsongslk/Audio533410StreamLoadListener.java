package com.zenririo.aluthsongslk;

final class Audio533410StreamLoadListener implements StreamInfoTask.LoadListener {
    final AudioItem item;
    final Audio533410 this$0;

    Audio533410StreamLoadListener(Audio533410 audio533410, AudioItem audioitem)
    {
        this$0 = audio533410;
        item = audioitem;
    }


	@Override
	public final void onLoaded(DownloadResult result)
    {
		this$0.showTrackInfo(item, result);
    }

	@Override
	public final void onError(String url, int httpStatusCode)
    {
        // Only codes -3 and -1 record the URL. All other errors are ignored.
        if (httpStatusCode == -3 || httpStatusCode == -1)
            this$0.lastBadHtml = url;
    }
}
