/*
 * Passes a StreamInfoTask result for one AudioItem back to the activity: on success fetchTrackInfo
 * gets the result, and on error the stream URL may be recorded.
 */
package com.zenririo.aluthsongslk;

final class Audio533891TrackLoadListener implements
        StreamInfoTask.LoadListener {
    final Audio533891 activity;
    final AudioItem item;

    Audio533891TrackLoadListener(Audio533891 parent, AudioItem item) {
        this.activity = parent;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult result) {
        activity.fetchTrackInfo(item, result);
    }

    @Override
    public final void onError(String streamUrl, int status) {
        // only these two statuses record the URL
        if (status == StreamInfoTask.NOT_STATUS_PAGE || status == StreamInfoTask.NOT_STATUS_LINE) {
            activity.lastFailedUrl = streamUrl;
        }
    }
}
