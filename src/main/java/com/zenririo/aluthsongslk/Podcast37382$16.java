package com.zenririo.aluthsongslk;

final class Podcast37382$16 implements TrackInfoCallback
{
    Podcast37382$16(Podcast37382 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    final Podcast37382 podcast;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
        podcast.removeDialog(3);
        Podcast37382.access$3800(podcast);
        podcast.infoTitle = item.title;
        // A null result still opens the info dialog, with artist, album and genre set to empty
        // strings rather than null.
        if (trackinfo != null)
        {
            podcast.infoArtist = trackinfo.artist;
            podcast.infoAlbum = trackinfo.album;
            podcast.infoGenre = trackinfo.genre;
        } else
        {
            podcast.infoArtist = "";
            podcast.infoAlbum = "";
            podcast.infoGenre = "";
        }
        podcast.infoNotes = "";
        podcast.infoDescription = item.description;
        Podcast37382.access$3600(podcast);
        // This flag is set before showDialog(2), which comes last.
        podcast.trackInfoRequested = true;
        Podcast37382.access$4000(podcast);
        podcast.showDialog(2);
    }
}
