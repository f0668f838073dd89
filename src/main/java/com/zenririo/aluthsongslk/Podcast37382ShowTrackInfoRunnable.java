package com.zenririo.aluthsongslk;

final class Podcast37382ShowTrackInfoRunnable implements Runnable
{
    Podcast37382ShowTrackInfoRunnable(Podcast37382 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    final Podcast37382 podcast;
    final AudioItem item;

    @Override
    public final void run()
    {
        // This fills the info fields the same way a null track info result does, with empty
        // artist, album, year and shoutcast, and then shows dialog 2.
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoView();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
