package com.zenririo.aluthsongslk;

final class Podcast37374StreamLoadListener  implements StreamInfoTask.LoadListener {

    final Podcast37374 podcast;

    final AudioItem item;

     Podcast37374StreamLoadListener (
        Podcast37374  podcast
        , AudioItem item
    ) {
        super();
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onLoaded( DownloadResult result) {
        podcast.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError( String url,  int code) {
        // Only codes -3 and -1 record the url as the podcast's error; all other codes are
        // ignored.
        if (code == StreamInfoTask.NOT_STATUS_PAGE || code == StreamInfoTask.NOT_STATUS_LINE) {
            podcast.lastBadHtml = url;
        }

    }

}
