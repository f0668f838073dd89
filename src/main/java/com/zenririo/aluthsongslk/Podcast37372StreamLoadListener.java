/*
 * Passes a StreamInfoTask outcome for one AudioItem to its Podcast37372. Unlike the other
 * activities' listeners, a loaded DownloadResult goes to fetchTrackInfo rather than showTrackInfo.
 * The url of a matching error is stored in mLastBad7Html.
 */
package com.zenririo.aluthsongslk;

final class Podcast37372StreamLoadListener
implements StreamInfoTask.LoadListener
{
    final AudioItem item;
    final Podcast37372 podcast;

    Podcast37372StreamLoadListener(Podcast37372 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void onLoaded(DownloadResult downloadresult)
    {
        podcast.fetchTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only message codes -3 and -1 are kept in mLastBad7Html; all other codes are ignored.
        if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE)
        {
            podcast.mLastBad7Html = url;
        }
    }
}
