/*
 * Forwards the outcome of a stream-info load for one track to its Audio533453 screen. A success
 * passes the result, with the stored item, to showTrackInfo, and a failure can at most record its
 * url.
 */
package com.zenririo.aluthsongslk;

final class Audio533453StreamLoadListener implements StreamInfoTask.LoadListener
{
    final Audio533453 audio;
    final AudioItem item;

    Audio533453StreamLoadListener(Audio533453 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult result)
    {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int statusCode)
    {
        // Only codes -3 and -1 record the url. Any other error code is dropped without effect.
        if ((statusCode == StreamInfoTask.NOT_STATUS_PAGE) || (statusCode == StreamInfoTask.NOT_STATUS_LINE)) {
            // A plain assignment, so each matching failure replaces the url kept from the one
            // before.
            this.audio.lastBadHtml = url;
        }
    }
}
