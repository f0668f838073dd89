package com.zenririo.aluthsongslk;

final class TrackResultListener implements Fetcher.ResultListener {
    final Audio533417 outer;

    final AudioItem track;

    TrackResultListener(Audio533417 outer, AudioItem track) {
        this.outer = outer;
        this.track = track;
    }

    @Override
    public final void onResult(TrackResult result) {
         outer.prepareNotificationBar(track, result);
    }

    @Override
    public final void onFailure(String rawHtml, int failureCode) {
        // Only failure codes -3 and -1 keep the raw HTML; other failures are dropped.
        if (failureCode == -3 || failureCode == -1) {
            outer.lastBadHtml = rawHtml;
        }
    }
}
