/*
 * Receives the track info lookup result for one audio item, writes it into Podcast37382's track
 * info fields and opens dialog 2.
 */
package com.zenririo.aluthsongslk;

final class Podcast37382TrackInfoCallback implements TrackInfoCallback
{
    Podcast37382TrackInfoCallback(Podcast37382 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    final Podcast37382 podcast;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        // Title and description come from the item, never from the lookup result.
        podcast.trackInfoTitle = item.title;
        // A null result still opens the info dialog, with artist, album and year set to empty
        // strings rather than null.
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
        // The shoutcast field is blanked on both paths.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.refreshTrackInfoView();
        podcast.showingTrackInfo = true;
        // Dialog preparation follows the view refresh and the showingTrackInfo flag.
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
