/*
 * Routes one AudioItem's stream lookup back to Audio533515, sending a loaded result to
 * showTrackInfo and keeping error text in lastBadHtml only for two status codes.
 */
package com.zenririo.aluthsongslk;

/**
 * Load listener for one AudioItem. The result goes to showTrackInfo with the item.
 */
final class Audio533515StreamLoadListener
    implements StreamInfoTask.LoadListener
{

    @Override
    public final void onLoaded(DownloadResult result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String lastBadHtml, int responseCode)
    {
        // Any other responseCode is dropped with no effect.
        if(responseCode == StreamInfoTask.NOT_STATUS_PAGE || responseCode == StreamInfoTask.NOT_STATUS_LINE)
            activity.lastBadHtml = lastBadHtml;
    }

    Audio533515StreamLoadListener(Audio533515 audio533515, AudioItem audioitem)
    {
        activity = audio533515;
        item = audioitem;
    }

    final Audio533515 activity;
    final AudioItem item;
}
