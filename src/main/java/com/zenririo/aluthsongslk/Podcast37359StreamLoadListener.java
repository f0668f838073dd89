package com.zenririo.aluthsongslk;

final class Podcast37359StreamLoadListener implements StreamInfoTask.LoadListener {
    final Podcast37359 podcast;
    final AudioItem item;

    Podcast37359StreamLoadListener(Podcast37359 podcastActivity, AudioItem audioItem) {
        podcast = podcastActivity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(DownloadResult result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only errors reported with channel index -3 or -1 are kept in lastBadHtml. Other
        // indexes are ignored.
        if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE) {
            podcast.lastBadHtml = url;
        }
    }
}
