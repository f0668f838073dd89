/*
 * Forwards a stream-info download for one AudioItem to Podcast37341. On success it calls
 * onTrackInfoLoaded with that item, and on error it at most records the bad HTML.
 */
package com.zenririo.aluthsongslk;

final class Podcast37341StreamLoadListener implements StreamInfoTask.LoadListener
{
    final Podcast37341 podcast;
    final AudioItem item;
    
    Podcast37341StreamLoadListener(final Podcast37341 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final DownloadResult downloadResult) {
        // The item comes from the constructor, so a late result is still paired with the request
        // that made it.
        this.podcast.onTrackInfoLoaded(this.item, downloadResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // lastBadHtml is kept only for codes -3 and -1. Other codes are ignored.
        if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE) {
            this.podcast.lastBadHtml = lastBadHtml;
        }
    }
}
