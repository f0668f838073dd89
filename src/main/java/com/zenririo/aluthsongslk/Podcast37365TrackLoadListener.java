package com.zenririo.aluthsongslk;

/*package*/ final class Podcast37365TrackLoadListener implements StreamInfoTask.LoadListener {
    /*package access*/ final Podcast37365 podcast;
    /*package access*/ final AudioItem item;

    /*package access*/ Podcast37365TrackLoadListener(Podcast37365 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these error codes are reported to the user.
        if (errorCode == StreamInfoTask.NOT_STATUS_PAGE || errorCode == StreamInfoTask.NOT_STATUS_LINE) {
            podcast.lastBadHtml = url;
        }
    }
}
