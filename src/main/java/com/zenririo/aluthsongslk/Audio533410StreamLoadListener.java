/*
 * Receives one StreamInfoTask outcome for an Audio533410 screen. A loaded DownloadResult goes to
 * showTrackInfo along with the item captured at construction, and a failure can at most set
 * lastBadHtml.
 */
package com.zenririo.aluthsongslk;

final class Audio533410StreamLoadListener implements StreamInfoTask.LoadListener {
    final AudioItem item;
    final Audio533410 audio;

    Audio533410StreamLoadListener(Audio533410 audio533410, AudioItem audioitem)
    {
        audio = audio533410;
        item = audioitem;
    }


	@Override
	public final void onLoaded(DownloadResult result)
    {
		// The item passed on is the one stored when this listener was built, not one read from the
		// screen now.
		audio.showTrackInfo(item, result);
    }

	@Override
	public final void onError(String url, int httpStatusCode)
    {
        // Only codes -3 and -1 record the URL. All other errors are ignored.
        if (httpStatusCode == StreamInfoTask.NOT_STATUS_PAGE || httpStatusCode == StreamInfoTask.NOT_STATUS_LINE)
            audio.lastBadHtml = url;
    }
}
