/*
 * Passes a successful stream-info download, together with its item, to the owner's showTrackInfo;
 * on error it shows nothing and may only store the received text in lastBadHtml.
 */
package com.zenririo.aluthsongslk;

final class TrackInfoResultListener implements StreamInfoTask.LoadListener {
    final Audio533188 owner;
    final AudioItem item;

    TrackInfoResultListener(Audio533188 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // Keep the received text only for these two result codes.
        if (resultCode == StreamInfoTask.NOT_STATUS_PAGE || resultCode == StreamInfoTask.NOT_STATUS_LINE) {
            owner.lastBadHtml = html;
        }
    }
}
