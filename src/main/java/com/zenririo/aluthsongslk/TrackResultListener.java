/*
 * Listener for one AudioItem's StreamInfoTask load: a result goes to showTrackInfo, and an error
 * may store the returned HTML on the activity.
 */
package com.zenririo.aluthsongslk;

final class TrackResultListener implements StreamInfoTask.LoadListener {
    final Audio533437 activity;
    final AudioItem item;

    TrackResultListener(Audio533437 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult res)
    {
        this.activity.showTrackInfo(item, res);
    }

    @Override
    public final void onError(String html, int status)
    {
        // The HTML is stored only for these two statuses; any other error status leaves
        // lastBadHtml unchanged.
        if (status == StreamInfoTask.NOT_STATUS_PAGE || status == StreamInfoTask.NOT_STATUS_LINE) {
        	this.activity.lastBadHtml = html;
        }
    }
}
