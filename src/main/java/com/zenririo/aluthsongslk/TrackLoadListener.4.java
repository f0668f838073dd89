package com.zenririo.aluthsongslk;

/**
 * Binds one AudioItem to the activity so that stream-info results and statuses reach it for that
 * item.
 */
final class TrackLoadListener implements
        StreamInfoTask.LoadListener {
    final Audio533891 activity;
    final AudioItem item;

    TrackLoadListener(Audio533891 parent, AudioItem audio) {
        this.activity = parent;
        this.item = audio;
    }

    @Override
    public final void onResult(DownloadResult result) {
        activity.fetchTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String streamUrl, int status) {
        // only these two statuses record the URL
        if (status == -3 || status == -1) {
            activity.lastFailedUrl = streamUrl;
        }
    }
}
