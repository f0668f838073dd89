package com.zenririo.aluthsongslk;

final class Podcast37369$15 implements Fetcher.ResultListener {
    final Podcast37369 activity;
    final AudioItem audioItem;

    Podcast37369$15(Podcast37369 podcast, AudioItem item) {
        this.activity = podcast;
        this.audioItem = item;
    }

    @Override
    public final void onStatus(String html, int code) {
        // Only codes -3 and -1 store the HTML on the activity. Other codes are ignored.
        if ((code == -3) || (code == -1))
            this.activity.lastBadHtml = html;
    }

    @Override
    public final void onResult(TrackResult result) {
        // The captured item is passed along with every result.
        Podcast37369.access$2300(this.activity, this.audioItem, result);
    }
}
