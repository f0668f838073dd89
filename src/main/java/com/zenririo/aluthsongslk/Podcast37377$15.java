package com.zenririo.aluthsongslk;

final class Podcast37377$15
    implements StreamInfoTask.LoadListener
{

    Podcast37377$15(Podcast37377 podcast37377, AudioItem audioitem)
    {
        podcast = podcast37377;
        item = audioitem;
    }

    @Override
    public final void onLoaded(DownloadResult downloadresult)
    {
        Podcast37377.showTrackResult(podcast, item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 keep the message in fetchError; other codes are ignored.
        if(i == -3 || i == -1)
            podcast.fetchError = s;
    }

    private final Podcast37377 podcast;
    private final AudioItem item;
}
