/*
 * Routes a stream info load for one item back to the Podcast37377 screen. Success goes to
 * showTrackInfo with that item, and two error codes store the url.
 */
package com.zenririo.aluthsongslk;

final class Podcast37377StreamLoadListener
    implements StreamInfoTask.LoadListener
{

    Podcast37377StreamLoadListener(Podcast37377 podcast37377, AudioItem audioitem)
    {
        podcast = podcast37377;
        item = audioitem;
    }

    @Override
    public final void onLoaded(DownloadResult downloadresult)
    {
        // The captured item, rather than any activity field, pairs this result with its track.
        podcast.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only error codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
        if(code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE)
            podcast.lastBadHtml = url;
    }

    private final Podcast37377 podcast;
    private final AudioItem item;
}
