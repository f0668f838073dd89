package com.zenririo.aluthsongslk;

/**
 * Holds the podcast and item captured when the fetch began, so the result is matched to that item.
 */
final class Podcast37372$15
implements Fetcher.ResultListener
{
    final AudioItem item;
    final Podcast37372 podcast;

    Podcast37372$15(Podcast37372 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        Podcast37372.access$2300(podcast, item, downloadresult);
    }

    @Override
    public final void onMessage(String s, int i)
    {
        // Only message codes -3 and -1 are kept in lastFetchMessage; all other codes are ignored.
        if (i == -3 || i == -1)
        {
            podcast.lastFetchMessage = s;
        }
    }
}
