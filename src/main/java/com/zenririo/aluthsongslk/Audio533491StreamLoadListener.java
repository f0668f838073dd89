package com.zenririo.aluthsongslk;

/**
 * A basic StreamInfoTask.LoadListener. Passes a fetched result on to the activity.
 */
final class Audio533491StreamLoadListener implements StreamInfoTask.LoadListener {
    final Audio533491 owner;
    final AudioItem item;

    Audio533491StreamLoadListener(Audio533491 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult result) {
        // Passes on the result together with the item that was requested.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only the url of these error codes is kept
        if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE) {
            owner.lastBadHtml = url;
        }
    }
}
