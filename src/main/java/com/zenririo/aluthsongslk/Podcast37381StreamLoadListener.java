/*
 * Hands a StreamInfoTask load for one item to the activity's showTrackInfo and, for two error
 * codes, records the url in lastBadHtml.
 */
package com.zenririo.aluthsongslk;

final class Podcast37381StreamLoadListener implements StreamInfoTask.LoadListener
{
    final Podcast37381 podcast;
    final AudioItem item;

    Podcast37381StreamLoadListener(Podcast37381 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onLoaded(DownloadResult result)
    {
        podcast.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int errNo)
    {
        // Only codes -3 and -1 keep the url. Every other code is ignored.
        switch (errNo)
        {
            // The codes are written as literal values, so this switch does not use
            // StreamInfoTask's named constants as the other listeners do.
            case -3:
            case -1:
                podcast.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
