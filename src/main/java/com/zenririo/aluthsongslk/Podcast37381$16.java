package com.zenririo.aluthsongslk;

final class Podcast37381$16 implements TrackInfoCallback
{
    final Podcast37381 podcast;
    final AudioItem item;

    Podcast37381$16(Podcast37381 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null info leaves artist, album and year
        // as empty strings rather than null.
        podcast.removeDialog(3);
        this.podcast.access$3800(podcast);
        podcast.trackTitle = this.item.title;

        if (info != null)
        {
            podcast.trackArtist = info.artist;
            podcast.trackAlbum = info.album;
            podcast.trackYear = info.year;
        }
        else
        {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }

        // Always cleared, even when info is present.
        podcast.trackShoutcast = "";
        podcast.trackDescription = this.item.description;

        this.podcast.access$3600(podcast);
        podcast.showingTrackInfo = true;
        this.podcast.access$4000(podcast);
        podcast.showDialog(2);
    }
}
