package com.zenririo.aluthsongslk;

final class Podcast37377$17
    implements Runnable
{

    Podcast37377$17(Podcast37377 podcast37377, AudioItem audioitem)
    {
    	podcast = podcast37377;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same result as a null trackinfo: metadata blanked, item URL and image kept, dialog 2
        // shown.
        podcast.removeDialog(3);
        Podcast37377.hideProgress(podcast);
        Podcast37377.resetPlayback(podcast);
        podcast.trackUrl = item.url;
        podcast.artist = "";
        podcast.album = "";
        podcast.genre = "";
        podcast.lyrics = "";
        podcast.imageUrl = item.imageUrl;
        Podcast37377.updateTrackViews(podcast);
        podcast.trackInfoLoaded = true;
        podcast.showDialog(2);
    }

    private final Podcast37377 podcast;
    private final AudioItem item;
}
