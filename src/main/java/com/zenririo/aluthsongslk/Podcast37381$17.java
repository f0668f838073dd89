package com.zenririo.aluthsongslk;

final class Podcast37381$17 implements Runnable
{
    final Podcast37381 podcast;
    final AudioItem item;

    Podcast37381$17(Podcast37381 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fills the same fields as Podcast37381$16 without a TrackInfo, so every lookup field is
        // set to empty.
        podcast.removeDialog(3);
        podcast.access$3800(podcast);
        podcast.access$4000(podcast);
        podcast.trackTitle = this.item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = this.item.description;
        podcast.access$3600(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
