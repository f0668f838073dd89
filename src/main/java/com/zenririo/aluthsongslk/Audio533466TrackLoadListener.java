package com.zenririo.aluthsongslk;

/* Receives the outcome of loading the stream info for a track. */
final class Audio533466TrackLoadListener implements StreamInfoTask.LoadListener {
    final Audio533466 activity;
    final AudioItem item;
    Audio533466TrackLoadListener(Audio533466 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult result) {
        activity.onTrackInfoReady(item, result);
    }

    @Override
    public final void onError(String rawHtml, int statusCode) {
        // Only codes -3 and -1 keep the raw HTML on the activity. Every other status code is
        // ignored.
        switch(statusCode) {
            case StreamInfoTask.NOT_STATUS_PAGE:
            case StreamInfoTask.NOT_STATUS_LINE:
                // remember the bad html response
                activity.lastBadHtml = rawHtml;
                break;
        }
    }
}
