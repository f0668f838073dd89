package com.zenririo.aluthsongslk;

final class TrackLoadListener implements Podcast37363_TrackInfoLoader.LoadListener {

    final Podcast37363 owner;
    final AudioItem item;

    TrackLoadListener(Podcast37363 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(Podcast37363_DownloadResult result) {
        owner.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in owner.lastBadHtml; any other code
        // is ignored.
        if(errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
