package com.zenririo.aluthsongslk;

final class Podcast37341$17 implements Runnable
{
    final Podcast37341 podcast;
    final AudioItem item;
    
    Podcast37341$17(final Podcast37341 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Podcast37341.access$3800(this.podcast);
        Podcast37341.access$4000(this.podcast);
        this.podcast.trackTitle = this.item.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";
        this.podcast.trackShoutcast = "";
        this.podcast.trackDescription = this.item.description;
        Podcast37341.access$3600(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
