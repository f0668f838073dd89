package com.zenririo.aluthsongslk;

final class Podcast37380$15 implements TrackLookup.ResultListener {
    final Podcast37380 this$0;
    final AudioItem val$item;

    Podcast37380$15(Podcast37380 podcast, AudioItem audioItem) {
        this$0 = podcast;
        val$item = audioItem;
    }

    @Override
    public final void onResult(TrackResult tr) {
        Podcast37380.showTrackInfo(this$0, this.val$item, tr);
    }

    @Override
    public final void onError(String url, int httpResponse) {
        // Only codes -3 and -1 record the url in lastBadHtml. Every other error code is ignored.
        if (httpResponse == -3 || httpResponse == -1) {
            this$0.lastBadHtml = url;
        }
    }
}
