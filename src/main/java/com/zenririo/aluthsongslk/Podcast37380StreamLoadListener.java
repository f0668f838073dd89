package com.zenririo.aluthsongslk;

final class Podcast37380StreamLoadListener implements StreamInfoTask.LoadListener {
    final Podcast37380 this$0;
    final AudioItem val$item;

    Podcast37380StreamLoadListener(Podcast37380 podcast, AudioItem audioItem) {
        this$0 = podcast;
        val$item = audioItem;
    }

    @Override
    public final void onLoaded(DownloadResult tr) {
        this$0.showTrackInfo(this.val$item, tr);
    }

    @Override
    public final void onError(String url, int httpResponse) {
        // Only codes -3 and -1 record the url in lastBadHtml. Every other error code is ignored.
        if (httpResponse == -3 || httpResponse == -1) {
            this$0.lastBadHtml = url;
        }
    }
}
