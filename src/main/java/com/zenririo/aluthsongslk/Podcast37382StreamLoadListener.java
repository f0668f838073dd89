package com.zenririo.aluthsongslk;

final class Podcast37382StreamLoadListener implements StreamInfoTask.LoadListener
{
    Podcast37382StreamLoadListener(Podcast37382 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    final Podcast37382 podcast;
    final AudioItem item;

    @Override
    public final void onLoaded(DownloadResult result)
    {
        // The item and the result are passed on unchanged to showTrackInfo.
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 record the url as lastBadHtml. All other codes are ignored.
        if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE)
            podcast.lastBadHtml = url;
    }
}
