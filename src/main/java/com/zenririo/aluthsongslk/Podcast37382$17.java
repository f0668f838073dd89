package com.zenririo.aluthsongslk;

final class Podcast37382$17 implements Runnable
{
    Podcast37382$17(Podcast37382 podcast, AudioItem item)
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
        // artist, album, genre and notes, and then shows dialog 2.
        podcast.removeDialog(3);
        Podcast37382.access$3800(podcast);
        Podcast37382.access$4000(podcast);
        podcast.infoTitle = item.title;
        podcast.infoArtist = "";
        podcast.infoAlbum = "";
        podcast.infoGenre = "";
        podcast.infoNotes = "";
        podcast.infoDescription = item.description;
        Podcast37382.access$3600(podcast);
        podcast.trackInfoRequested = true;
        podcast.showDialog(2);
    }
}
