package com.zenririo.aluthsongslk;

/**
 * Fills the track info fields from a lookup result, then shows dialog 2 in place of dialog 3.
 */
final class Podcast37372$16
implements TrackInfoCallback
{
    final Podcast37372 podcast;
    final AudioItem item;

    Podcast37372$16(Podcast37372 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        Podcast37372.access$3800(podcast);
        podcast.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so no values from an earlier item remain.
        if (trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Always cleared, since this path never sets a value for it.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast37372.access$3600(podcast);
        // Set before showDialog(2) so the dialog sees the flag as already true.
        podcast.showingTrackInfo = true;
        Podcast37372.access$4000(podcast);
        podcast.showDialog(2);
    }
}
